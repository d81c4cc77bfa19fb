/*
 * Publishes new products, updates existing ones, uploads product photos and loads a product for
 * editing. Results go to the Handler set through setHandler, tagged with PublishProductActivity's
 * HANDLER_WHAT_ codes or with GET_PHOTOS_IDS. The state code passed in picks the endpoint:
 * PUBLISH_ codes for commitProcuct and UPDATA_PRODUCT_ codes for updateProduct. The shared
 * instance keeps the latest Context and Handler, and failures cast that Context to BaseActivity to
 * close its loading indicator, so it must be a BaseActivity.
 */
package com.minedor.susugo.activityhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.activity.PublishProductActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.utils.UploadImageUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * >>>>>>>>发布订单业务逻辑
*/
public class PublishProductActivity_helper {
	
	protected static final String TAG = "PublishProductActivity_helper";
	/**
	 * Codes 1000 to 1002 select an update endpoint, 1003 to 1005 select a publish endpoint, and
	 * 1006 tags the Message that carries uploaded photo ids.
	 */
	public static final int UPDATA_PRODUCT_DFB = 1000;
	public static final int UPDATA_PRODUCT_QG = 1001;
	public static final int UPDATA_PRODUCT_YS = 1002;
	public static final int PUBLISH_QG = 1005;
	public static final int PUBLISH_YS = 1004;
	public static final int PUBLISH_DFB = 1003;
	public static final int GET_PHOTOS_IDS= 1006;
	public static PublishProductActivity_helper mInstance=null;
	/**
	 * Static and overwritten by every getInstance call; callbacks read it when they run, so they
	 * use whichever Context was passed last.
	 */
	public static Context mContext ;
	
	private Handler mHandler = null;
	public UploadImageUtil uploadImageUtil = UploadImageUtil.getInstance();
	private PublishProductActivity_helper(){}
	
	public static PublishProductActivity_helper  getInstance(Context context){
		
		mContext = context;
		if(mInstance == null){
			mInstance = new PublishProductActivity_helper();
		}
		
		return mInstance;
	}
	
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	/**
	 *  发布宝贝
	 * @param state 订单状态：留个播报，期购，预售
	 * @param json 订单数据
	 */
	public void commitProcuct(int state,String json){
		// A state that matches none of the three PUBLISH_ codes leaves url null, and that null is
		// still passed to URLUtil.createURL.
		String url = null;
		if(state==PublishProductActivity_helper.PUBLISH_QG)
			url = AppData.PUBLISH_PRODUCT_QG;
		else if(state==PublishProductActivity_helper.PUBLISH_YS)
			url = AppData.PUBLISH_PRODUCT_YS;
		else if(state==PublishProductActivity_helper.PUBLISH_DFB)
			url = AppData.PUBLISH_PRODUCT_DFB;
		
		try {
			JSONObject 	jsonObject;
			jsonObject = new JSONObject(json);
			url=URLUtil.createURL(url, jsonObject);
			 NetworkUtil.loadData(NetworkUtil.METODO_POST,url, new NetworkUtil.NetCallback() {
				
				@Override
				public void getResult(boolean isSuccess, String Result) {
					// isSuccess is not checked, so a failed request's Result goes straight to the
					// parser; a parse error ends in the same failure toast and closeLoading call.
					JSONObject json;
					try {
						json = new JSONObject(Result);
				   // Only flag "0" posts HANDLER_WHAT_PRODUCT carrying the new "preorderid"; any
				   // other flag shows a toast and closes the loading indicator.
				   if(json.getString("flag").equals("0")){
					   Message msg=new Message();
						msg.what=PublishProductActivity.HANDLER_WHAT_PRODUCT;
						msg.obj=json.getString("preorderid");
						mHandler.sendMessage(msg);
				   }
				   else {
					Toast.makeText(mContext, "发布宝贝失败，请重试...", Toast.LENGTH_SHORT).show();
					   ((BaseActivity) mContext).closeLoading(null);
				}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "发布宝贝失败，请重试...", Toast.LENGTH_SHORT).show();
					((BaseActivity) mContext).closeLoading(null);
				}
				
				
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	/**
	 *  修改宝贝
	 * @param state 留待播报，期购
	 * @param json
	 */
	public void updateProduct(int state,String json){
		String url = null;
		// UPDATA_PRODUCT_YS and UPDATA_PRODUCT_DFB both use the UPDATE_PRODUCT_YS endpoint; any
		// other state leaves url null.
		if(state==PublishProductActivity_helper.UPDATA_PRODUCT_QG)
			url = AppData.UPDATE_PRODUCT_QG;//留待播报-期购
		else if(state==PublishProductActivity_helper.UPDATA_PRODUCT_YS||state==PublishProductActivity_helper.UPDATA_PRODUCT_DFB)
			url = AppData.UPDATE_PRODUCT_YS;//预售
		
		
		JSONObject 	jsonObject;
		try {
			jsonObject = new JSONObject(json);
			url=URLUtil.createURL(url, jsonObject);
			NetworkUtil.loadData(NetworkUtil.METODO_POST,url, new NetworkUtil.NetCallback() {
				
				@Override
				public void getResult(boolean isSuccess, String Result) {
					
					JSONObject json;
					try {
						json = new JSONObject(Result);
				   if(json.getString("flag").equals("0")){
					   Message msg=new Message();
						msg.what=PublishProductActivity.HANDLER_WHAT_UPDATE;
						msg.obj=json.getString("preorderid");
						mHandler.sendMessage(msg);
				   }
				   else {
						// The server's "msg" is shown through the application instance; unlike the
						// parse-error path, closeLoading is not called here.
						ToastUtil.showToast(AppData.mInstance,json.getString("msg"));
						
				}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "发布宝贝失败，请重试...", Toast.LENGTH_SHORT).show();
					((BaseActivity) mContext).closeLoading(null);
				}
				
				
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	
	
	/**
	 * <b>功能描述：上传宝贝的图片为网络URL.</b>
	 * <p>
	 */
	public void commitPhoto(List<Bitmap> photos){

		// UploadImageUtil uploads the bitmaps and returns their ids. On success the id list is
		// posted with GET_PHOTOS_IDS; on failure a toast is shown and the loading indicator is
		// closed.
		uploadImageUtil.commitImages(photos, UploadImageUtil.UPLOAD_PRODUCT_IMAGE, new UploadImageUtil.CommitImagesCallBack() {
			
			@Override
			public void successCallBack(List<String> ids) {
				Log.e(TAG, "ids="+ids.toString());
				Message msg=new Message();
				msg.obj=ids;
				msg.what=GET_PHOTOS_IDS;
				mHandler.sendMessage(msg);

			}
			@Override
			public void unsuccessCallBack(String result) {
				Log.e(TAG, "result:"+result);
				Toast.makeText(mContext, "照片上传失败，请重试...", Toast.LENGTH_SHORT).show();
				   ((BaseActivity) mContext).closeLoading(null);
			}
		});
		
	}
	/**
	 *  获取修改原始数据
	 * @param id
	 */
	public void loadProductDetail(String id){

		
		// Builds the same request as ProductActivity_helper.loadProductDetail, but
		// AppData.currUser must be non-null here.
		JSONObject json = new JSONObject();
		try {
			//预售单ID
			json.put("preorderid", id);
			//用户ID
			json.put("userid", AppData.currUser.userid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url =  URLUtil.createURL(AppData.PRODUCT_DETAIL_URL, json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				try {
					JSONObject json;
						json = new JSONObject(Result);
						int flag = json.getInt("flag");
						// The reply is parsed before isSuccess is checked, so a failed request
						// still goes through the parser and lands in the catch.
						if(isSuccess && flag == 0){
							getModel(json.getJSONObject("preorderinfo").toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				
				
			}
		});
	
		
	}
	
	
	private void getModel(String json){
		
		Type listType=new TypeToken<Product>(){}.getType();
		Gson gson=new Gson();
		Product model = gson.fromJson(json, listType);
		
		Message msg = new Message();
		msg.obj = model;
		// HANDLER_WHAT_PRODUCT2 keeps this detail result apart from the publish result, which uses
		// HANDLER_WHAT_PRODUCT.
		msg.what = PublishProductActivity.HANDLER_WHAT_PRODUCT2;
		mHandler.sendMessage(msg);
		
		Log.e("model", model.toString());
	}
}
