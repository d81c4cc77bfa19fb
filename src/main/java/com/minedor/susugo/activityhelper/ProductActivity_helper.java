/*
 * Fetches a pre-order product's detail, books it, adds or removes it from favourites and pages
 * through its comments, all through NetworkUtil. Parsed results go to the Handler registered
 * through setHandler as Messages tagged with ProductActivity's MESSAGE_WHAT_ codes. One shared
 * instance holds that Handler, so setHandler must be called before any request whose callback
 * posts a Message, and the most recent caller receives every reply. Each request puts its fields
 * into a JSONObject that URLUtil.createURL turns into the URL, and replies carry a "flag" field
 * where 0 means success.
 */
package com.minedor.susugo.activityhelper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Comment;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity_helper {

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	public static ProductActivity_helper mInstance=null;

	/**
	 * Receives every result Message; it stays null until setHandler is called, and the callbacks
	 * call sendMessage on it directly.
	 */
	private Handler mHandler = null;
	
	public static ProductActivity_helper getInstance(){
		if(mInstance == null){
			mInstance = new ProductActivity_helper();
		}
		return mInstance;
	}
	
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	
	
	
	/**
	 * 获取具体的预售单信息
	 * @param id
	 */
	public void loadProductDetail(String id){

		
		// When AppData.currUser is null, userid is sent as an empty string instead of failing.
		JSONObject json = new JSONObject();
		try {
			//预售单ID
			json.put("preorderid", id);
			//用户ID
			json.put("userid", AppData.currUser == null?"":AppData.currUser.userid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url =  URLUtil.createURL(AppData.PRODUCT_DETAIL_URL, json);
		// Only a successful request whose reply has flag 0 reaches getModel; other flags, a failed
		// request or malformed JSON end without any Message.
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if(isSuccess){
					try {
						JSONObject json = new JSONObject(Result);
						int flag = json.getInt("flag");
						if(flag == 0){
							// The product object sits under "preorderinfo" and is turned back into
							// a string so Gson can parse it.
							getModel(json.getJSONObject("preorderinfo").toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	
		
	}
	
	
	private void getModel(String json){
		
		// Gson fills Product by matching JSON field names, and the model is posted with
		// MESSAGE_WHAT_PRODUCT.
		Type listType=new TypeToken<Product>(){}.getType();
		Gson gson=new Gson();
		Product model = gson.fromJson(json, listType);
		
		Message msg = new Message();
		msg.obj = model;
		msg.what = ProductActivity.MESSAGE_WHAT_PRODUCT;
		mHandler.sendMessage(msg);
		
		Log.e("model", model.toString());
	}
	
	/**
	 * 预定预售单
	 */
	public void bookProduct(String json){
		// The caller's JSON string supplies all the request fields; if it cannot be parsed, the
		// outer catch stops before any request is sent.
		try {
			Log.e("bookProduct", json);
			JSONObject jsonObj = new JSONObject(json);
			String url = URLUtil.createURL(AppData.BOOK_PRODUCT, jsonObj);
			NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
				@Override
				public void getResult(boolean isSuccess, String Result) {
					if(isSuccess){
						try {
							JSONObject jsonObject = new JSONObject(Result);
							int flag = jsonObject.getInt("flag");
							// Both outcomes use MESSAGE_WHAT_BOOK: obj is "" on flag 0 and the
							// server's "msg" text on flag 1, so the receiver tells them apart by
							// whether the text is empty. Other flag values send nothing.
							Message msg = new Message();
							msg.what = ProductActivity.MESSAGE_WHAT_BOOK;
							if(flag == 0){
								msg.obj = "";
								mHandler.sendMessage(msg);
							}else if(flag ==1 ){
								msg.obj = jsonObject.getString("msg");
								mHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} );
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Reads AppData.currUser.userid with no null check, so a user must be logged in; the reply is
	 * ignored, so the screen gets no confirmation.
	 */
	public void collect(String preorderid){
		JSONObject json = new JSONObject();
		try {
			//预售单ID
			json.put("preorderid", preorderid);
			//用户ID
			json.put("userid", AppData.currUser.userid);
			// Putting "preorderid" again replaces the same key with the same value, so the request
			// carries it once.
			json.put("preorderid", preorderid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		String url =  URLUtil.createURL(AppData.COLLECT, json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				
			}
		} );
	}
	
	/**
	 * Same shape as collect but sent to the UNCOLLECT endpoint; again the reply is ignored.
	 */
	public void uncollect(String preorderid){
		JSONObject json = new JSONObject();
		try {
			//预售单ID
			json.put("preorderid", preorderid);
			//用户ID
			json.put("userid", AppData.currUser.userid);
			json.put("preorderid", preorderid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		String url =  URLUtil.createURL(AppData.UNCOLLECT, json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				
			}
		} );
	}
	
	/**
	 * page is sent as "curPage". The whole reply body is parsed into a CommentBean without
	 * checking any flag.
	 */
	public void getConmmentsById(String productId,int page){
		JSONObject json = new JSONObject();
		try {
			//预售单ID
			json.put("preorderid", productId);
			json.put("curPage", page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		String url =  URLUtil.createURL(AppData.PRODUCT_COMMENTS_DETAIL, json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if(isSuccess){
					// Expects the top level of the reply to hold curPage, pageCount, rowCoun and
					// flowerloglist, which map onto CommentBean's fields.
					Type listType=new TypeToken<CommentBean>(){}.getType();
					Gson gson=new Gson();
					CommentBean commBean = gson.fromJson(Result, listType);
					Message msg = new Message();
					msg.what= ProductActivity.MESSAGE_WHAT_COMMENTS;
					msg.obj = commBean;
					mHandler.sendMessage(msg);
				}
			}
		} );
	}
	

	/**
	 * One page of comments plus paging totals; a non-static inner class, so each instance is tied
	 * to a helper instance.
	 */
	public class CommentBean implements Serializable{

		
		/**
		 * 取出的当前页面
		 */
		public int curPage;
		/**
		 * 总页面
		 */
		public int pageCount;
		/**
		 * 总行数
		 */
		public int rowCoun;
		
		/**
		 * 评论数据
		 */
		public List<Comment> flowerloglist;

		/**
		 * 把获取的数据追加到当前
		 * @param data
		 */
		public void add(CommentBean data) {
			// Appends another page's comments to this list, and both lists must be non-null; the
			// paging numbers are not copied. For example, page 1 with 10 comments plus page 2 with
			// 10 gives a list of 20 while curPage stays 1.
			flowerloglist.addAll(data.flowerloglist);
		}
		
		
	}

}
