/*
 * Uploads a list of bitmaps as one multipart POST, then links the returned image ids to a product
 * or a user through JSON requests. commitImages first asks AppData.UPLOAD_IMAGE_NEW for an upload
 * URL and hands the bitmaps to an UploadThread. That thread streams them through an HttpPost and
 * reports the accepted ids to a CommitImagesCallBack. The type set by commitImages on the shared
 * singleton is read later by the upload thread to pick the image format and by buildRelevancy to
 * pick the endpoint. So commitImages must run before buildRelevancy for the intended type, and two
 * uploads of different types overwrite each other's type.
 */
package com.minedor.susugo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.minedor.susugo.app.AppData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageUtil
{
	private final static String TAG = "UploadImageUtil";
	
	/**
	 * Values for type: UPLOAD_USER_HEAD makes the upload thread encode PNG at quality 100 and
	 * buildRelevancy link one image to a user; any other value is handled as product images,
	 * encoded as JPEG at 90 and linked as a list.
	 */
	public final static int UPLOAD_PRODUCT_IMAGE = 1;
	public final static int UPLOAD_USER_HEAD = 2;
	
	private static UploadImageUtil mInstance = null;
	Context mContext = null;
	String id = null;
	/**
	 * Written by commitImages and read both on the upload thread and in buildRelevancy; it stays
	 * at product images until commitImages sets it.
	 */
	int type = UPLOAD_PRODUCT_IMAGE;
	
	private UploadImageUtil()
	{
		
	}
	
	public static UploadImageUtil getInstance()
	{
		if(mInstance==null)
		{
			mInstance = new UploadImageUtil();
		}
		return mInstance;
	}
	
	/**
	 * 上传多张图片
	 * @param bitmaps 图片集合
	 */
	public void commitImages(final List<Bitmap> bitmaps,int type,final CommitImagesCallBack callback)
	{
		// Only a success reply whose JSON holds a url field starts the upload thread; a network
		// failure or a reply without url goes to unsuccessCallBack with the raw reply.
		Log.e(TAG, "commitImages");
		this.type = type;
		String url = AppData.UPLOAD_IMAGE_NEW;
		NetworkUtil.loadDataWithError(NetworkUtil.METODO_GET, url, new NetworkUtil.NetCallback()
		{
			@Override
			public void getResult(boolean isSuccess, String Result)
			{
				if(isSuccess)
				{
					try
					{
						JSONObject json = new JSONObject(Result);
						String url = json.getString("url");
						new UploadThread(bitmaps,url,callback).start();
					} catch (JSONException e)
					{
						e.printStackTrace();
						callback.unsuccessCallBack(Result);
					}
				}else
				{
					callback.unsuccessCallBack(Result);
				}
			}
		});
		
	}
	
	/**
	 * 解除商品与图片id之间的联系
	 * @param productId 商品id
	 * @param productImgIds 多个图片id
	 */
	public void unbuildRelevancy(String productId,String[] productImgIds)
	{
		// If building the JSON throws, the partly filled object is still sent. The reply's flag is
		// parsed but passed nowhere, so the caller learns nothing of the outcome.
		JSONObject json = new JSONObject();
		try
		{
			json.put("flag", "unlink");
			json.put("commodity", productId);
			JSONArray jsonArrayIds = new JSONArray();
			for (String id : productImgIds)
			{
				jsonArrayIds.put(id);
			}
			json.put("images", jsonArrayIds);
			Log.e(TAG, "图片解绑定:json="+json.toString());
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		String url = URLUtil.createURL(AppData.LINK_PRODUCT_IMAGE, json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback()
		{
			@Override
			public void getResult(boolean isSuccess, String Result)
			{
				if(isSuccess)
				{
					try
					{
						JSONObject json = new JSONObject(Result);
						String flag = json.getString("flag");
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * 建立商品与图片id之间的联系
	 * @param ids
	 * @param productId
	 */
	public void buildRelevancy(final List<String> ids,final String productId,final CallbackRelevancy callbackRelevancy)
	{
		Log.e(TAG, "buildRelevancy");
			// For product images all ids go into an images array under commodity; otherwise
			// productId is sent as user and only the first id as image, so an empty list throws
			// IndexOutOfBoundsException, which the JSONException catch does not stop.
			JSONObject json = new JSONObject();
			//构造服务接口的url
			String url;
			if(type==UPLOAD_PRODUCT_IMAGE)
			{
				try
				{
					json.put("commodity", productId);
					JSONArray jsonArrayIds = new JSONArray();
					for (String id : ids)
					{
						jsonArrayIds.put(id);
					}
					json.put("images", jsonArrayIds);
				} catch (JSONException e2)
				{
					e2.printStackTrace();
				}
				url = URLUtil.createURL(AppData.LINK_PRODUCT_IMAGE,json);
			}else
			{
				try
				{
					json.put("user", productId);
					json.put("image", ids.get(0));
				} catch (JSONException e2)
				{
					e2.printStackTrace();
				}
				url = URLUtil.createURL(AppData.LINK_USER_IMAGE,json);
			}
			
			
			//通过服务接口建立商品与图片id的关系
			NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback()
			{
				@Override
				public void getResult(boolean isSuccess, String Result)
				{
					if(isSuccess)
					{
						try
						{
							JSONObject json = new JSONObject(Result);
							// getString throws when the reply lacks flag, so such a reply skips
							// the callback; the flag's value is not checked, and failed requests
							// never reach callbackRelevancy either.
							String flag = json.getString("flag");
							callbackRelevancy.getResult(json);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			});
	}
	
	/**
	 * 建立商品与图片id之间的联系
	 * @param ids
	 * @param productId
	 */
	public void buildRelevancy(final List<String> ids,final String productId,final CallbackBuildRelevancy callbackBuildRelevancy)
	{
		// Same request as the other overload, but the success reply must carry userhead, whose
		// value is cast to String for getUserheadUrl.
		Log.e(TAG, "buildRelevancy");
		JSONObject json = new JSONObject();
		//构造服务接口的url
		String url;
		if(type==UPLOAD_PRODUCT_IMAGE)
		{
			try
			{
				json.put("commodity", productId);
				JSONArray jsonArrayIds = new JSONArray();
				for (String id : ids)
				{
					jsonArrayIds.put(id);
				}
				json.put("images", jsonArrayIds);
			} catch (JSONException e2)
			{
				e2.printStackTrace();
			}
			url = URLUtil.createURL(AppData.LINK_PRODUCT_IMAGE,json);
		}else
		{
			try
			{
				json.put("user", productId);
				json.put("image", ids.get(0));
			} catch (JSONException e2)
			{
				e2.printStackTrace();
			}
			url = URLUtil.createURL(AppData.LINK_USER_IMAGE,json);
		}
		
		
		//通过服务接口建立商品与图片id的关系
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback()
		{
			@Override
			public void getResult(boolean isSuccess, String Result)
			{
				if(isSuccess)
				{
					try
					{
						JSONObject json = new JSONObject(Result);
						String flag = json.getString("flag");
						Log.e(TAG, "userheadUrl="+json.get("userhead"));
						callbackBuildRelevancy.getUserheadUrl((String) json.get("userhead"));
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	public interface CallbackRelevancy
	{
		public void getResult(JSONObject json);
	}
	
	public interface CallbackBuildRelevancy
	{
		public void getUserheadUrl(String userheadUrl);
	}
	
	
	
	
	
	
	/**
	 * On success the id list is delivered from this worker thread, while any failure is posted to
	 * the main looper with a null result.
	 */
	class UploadThread extends Thread
	{
		List<Bitmap> bitmaps = null;
		String name = null;
		String url = null;
		CommitImagesCallBack callback = null;
		public UploadThread(List<Bitmap> bitmaps,String url,CommitImagesCallBack callback)
		{
			this.bitmaps = bitmaps;
			this.url = url;
			this.callback = callback;
		}
		@Override
		public void run()
		{
			Log.e(" start upload", "start upload");
			List<String> ids = new LinkedList<String>();
			try
			{
		        HttpPost post = new HttpPost();
		        String fileName = "cheer.png";
		        String contentType = "image/png";
		        	
				post.openConnection(url);
				// Each bitmap becomes one form part under the same field and file name; only the
				// last is passed isLast, so the closing boundary follows it.
				for(int i=0;i<bitmaps.size();i++)
				{
					Bitmap bitmap = bitmaps.get(i);
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            baos.reset();
		            if(type==UploadImageUtil.UPLOAD_USER_HEAD)
		            {
		            	bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		            }else
		            {
		            	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		            }
		            byte[] bytes = baos.toByteArray();
		            InputStream inputStream = new ByteArrayInputStream(bytes);
		            Log.e("start addItem", "addItem bitmap length="+bytes.length);
					post.addItem(fileName, contentType, inputStream,i==bitmaps.size()-1 ? true:false);
					Log.e("end addItem", "addItem");
				}
				
				// Reading the response completes the request; postAndGetResponse returns null if
				// the read fails.
				String reply = post.postAndGetResponse();
				Log.e("reply", reply);
				JSONObject json = new JSONObject(reply);
				JSONArray jArrRet = json.getJSONArray("ret");
				JSONArray jArrId = json.getJSONArray("id");
				// ret and id are parallel arrays and only indices whose ret is 0 add an id, e.g.
				// ret [0,1,0] with id [a,b,c] gives [a,c], so the result can be shorter than the
				// bitmap list and no longer matches it by index.
				for(int j=0;j<jArrRet.length();j++)
				{
					int flag = jArrRet.getInt(j);
					if(flag==0)
					{
						String id = jArrId.getString(j);
						ids.add(id);
					}
				}
				Thread.sleep(10);
				Log.e(TAG, "图片的ids="+ids);
				callback.successCallBack(ids);
			} catch (Exception e)
			{
				e.printStackTrace();
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.unsuccessCallBack(null);
					}
				});
			}
			// Thread's own run does nothing here, since no Runnable was given to the constructor.
			super.run();
		}
	}
	
	/**
	 * Calls must go openConnection, then addItem once per part, then postAndGetResponse, because
	 * addItem writes to the stream openConnection opened.
	 */
	class HttpPost 
	{
		static final String      CRLF       = "\r\n";
		static final String      CRLFCRLF   = CRLF + CRLF;
		
		private int              connectTimeout = 10000;
		private int              readTimeout    = 10000;
		private String           BOUNDARY       = null;  // please set before addItem
		private String           dataStart      = null;  // the header on start
		private String           dataLine       = null;  // the header between items
		private String           dataEnd        = null;  // the header on end
		private HttpURLConnection httpConn      = null;
		private OutputStream     os             = null;
		private InputStream      in             = null;

		public int openConnection(String destUrl) throws Exception
		{
			Log.e(TAG, "openConnection");
			int result = 0;
		    try 
		    {      
		        URL url = new URL(destUrl);
		        URLConnection conn = url.openConnection();
		        httpConn = (HttpURLConnection)conn;

		        Random rand = new Random();
		        // Two random longs are concatenated, e.g. 123 and -45 give 123-45, so a minus sign
		        // may appear inside the boundary.
		        BOUNDARY = String.valueOf(rand.nextLong()) + String.valueOf(rand.nextLong());

		        dataStart = "--" + BOUNDARY + CRLF;
		        dataLine  = CRLF; // the next item's dataStart opens its part
		        // For two parts the body is --B CRLF headers CRLF CRLF bytes CRLF --B CRLF headers
		        // CRLF CRLF bytes CRLF --B-- CRLF; the CRLF after a part's bytes is the
		        // delimiter's leading line break.
		        dataEnd   = CRLF + "--" + BOUNDARY + "--" + CRLF;
		        
		        httpConn.setRequestMethod("POST");
		        httpConn.setDoOutput(true);
		        httpConn.setDoInput (true);
		        httpConn.setUseCaches(false);
		        httpConn.setConnectTimeout(connectTimeout);
		        httpConn.setReadTimeout   (readTimeout   );
		        httpConn.setRequestProperty("connection", "keep-alive");
		        httpConn.setRequestProperty("Content-type", "multipart/form-data;boundary=" + BOUNDARY);
		        httpConn.connect();

		        os = httpConn.getOutputStream();
		    }
		    catch (Exception e) 
		    {
		        e.printStackTrace();
		        // On failure os stays null, so the first addItem throws and UploadThread's catch
		        // reports the failure; this return code is not read there.
		        result = 1;
		    }
		    return result;
		}

		public int addItem(String fileName, String contentType, InputStream inputStream,boolean isLast) throws Exception
		{
			int result = 0;
		    // For cheer.png this yields Content-Disposition: form-data; name="cheer.png";
		    // filename="cheer.png", then the Content-Type line and a blank line.
		    String temp =        "\"; filename=\"" + fileName + "\"" + CRLF;
		    temp += "Content-Type: "   + contentType            + CRLF + CRLF;
		    String dataItem = "Content-Disposition: form-data; name=\"" + fileName + temp;

		    try
		    {
		        byte[] buffer = new byte[1024];
		        int    rn;

		        os.write(dataStart.getBytes());
		        os.write(dataItem.getBytes());
		        while((rn=inputStream.read(buffer, 0, 1024))>0)
		            os.write(buffer,0,rn);
		        
		        if(isLast)
		        	os.write(dataEnd.getBytes());
		        else
		        	os.write(dataLine.getBytes());
		        os.flush();
		    }
		    catch(IOException e)
		    {
		    	e.printStackTrace();
		    	result = 1;
		    }
		    finally
		    {
		        // The input stream is closed whether writing succeeded or not; an IOException
		        // while writing shows only as a return value of 1.
		        if (inputStream != null)
		            inputStream.close();
		    }
		    return result;
		}

		public String postAndGetResponse()
		{
			Log.e(TAG, "postAndGetResponse");
		    // Collects the whole body until end of stream and decodes it with the platform default
		    // charset; the connection is disconnected in every case.
		    byte[] buf = new byte[1024];
		    // 累积整个响应内容，避免超过缓冲区长度时被截断
		    ByteArrayOutputStream response = new ByteArrayOutputStream();

		    try
		    {
		    	Log.e("getInputStream", "getInputStream");
		        in = httpConn.getInputStream();
		        Log.e("getInputStream", "getInputStream end");
		        while (true)
		        {
		            int total = in.read(buf, 0, buf.length);
		            if (total <= 0) break;
		            response.write(buf, 0, total);
		            Log.e("getInputStream", "read ");
		        }
		        Log.e("getInputStream", "read end");
		    }
		    catch (Exception e)
		    {
		        e.printStackTrace();
		        return null;
		    }
		    finally
		    {
		        httpConn.disconnect();
		    }
		    return response.toString();
		}
	}
	
	/**
	 * 上传图片的回调接口
	 *
	 */
	public interface CommitImagesCallBack 
	{
		/**
		 * 图片上传成功的回调返回图片ids
		 */
		void successCallBack(List<String> ids);
		void unsuccessCallBack(String Result);
	}
	
}
