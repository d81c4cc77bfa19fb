/*
 * Wraps Volley for the app's string and image requests and recovers sessions that the server
 * rejects. initInstance must run first: it stores the Context used for toasts and navigation and
 * builds the queue that every other method submits to. All loadData variants go through
 * innerLoadData, whose listener checks the JSON flag. When the flag is 2, it logs in again through
 * UserAccountUtils and repeats the request; otherwise it passes the body to the caller's
 * NetCallback. Images are fetched through an ImageLoader backed by an in-memory LRU cache of
 * bitmaps.
 */
package com.minedor.susugo.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.LoginActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.DBUser;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {

	static NetworkUtil mInstance = null;
	private static RequestQueue mQueue = null;
	private static List<Request<String>> mStringRequests = null;
	private static ImageLoader mImageLoader = null;
	/**
	 * GET类型连接方式
	 */
	public static final int METODO_GET = Request.Method.GET ;

	/**
	 * POST类型连接方式
	 */
	public static final int METODO_POST = Request.Method.POST;
	
	static MyImageCache imageCache = null;
	
	private NetworkUtil() {
	}

	public static NetworkUtil initInstance(Context context) {
		// A new queue is created on every call, and it replaces the previous one for all later
		// requests.
		mQueue = Volley.newRequestQueue(context);
		mContext = context;
		if (mInstance == null) {
			mInstance = new NetworkUtil();
		}
		return mInstance;
	}
	
	/**
	 * The loader is built once, with the queue current at that moment, so initInstance must
	 * already have run; a later initInstance does not change the loader's queue.
	 */
	public static ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			if (imageCache == null) {
				imageCache = new MyImageCache();
			}
			mImageLoader = new ImageLoader(mQueue, imageCache);
		}
		return mImageLoader;
	}

	public static MyImageCache getImageCache() {
		if (imageCache == null) {
			imageCache = new MyImageCache();
		}
		return imageCache;
	}

	public static class MyImageCache implements ImageLoader.ImageCache {

		/**
		 * Static, so constructing another MyImageCache replaces the bitmap store for every
		 * instance, including those obtained through getImageCache and instance().
		 */
		private static LruCache<String, Bitmap> mMemoryCache;
		private static MyImageCache lruImageCache;

		private MyImageCache() {
			final int maxMemory = (int) Runtime.getRuntime().maxMemory();
			// The budget is one eighth of the maximum heap, counted in bytes: a 64 MB heap allows
			// 8 MB of bitmaps, and sizeOf below measures each entry in bytes to match.
			final int cacheSize = maxMemory / 8;
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {

					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		public static MyImageCache instance() {
			if (lruImageCache == null)
				lruImageCache = new MyImageCache();
			return lruImageCache;
		}

		@Override
		public Bitmap getBitmap(String key) {
			return mMemoryCache.get(key);
		}

		@Override
		public void putBitmap(String key, Bitmap bitmap) {
			// An existing bitmap for the key is kept, and a new one under the same key is dropped.
			if(getBitmap(key) == null){
				mMemoryCache.put(key, bitmap);
			}
		}

		public void removeCache(String Key) {
			// Removes only the entry whose key is the given key prefixed with "#W0#H0".
			mMemoryCache.remove("#W0#H0"+Key);
		}
	}
	
	/**
	 * Volley request that carries an optional form map, returned by getParams, and decodes the
	 * body as UTF-8, falling back to the platform charset.
	 */
	private static class StringRequest extends Request<String> {


		private final Response.Listener<String> mListener;
		private Map mMap;

		public StringRequest(int method,String url, Map map,
							 Response.Listener<String> listener,
							 Response.ErrorListener errorListener) {
			super(method, url, errorListener);
			this.mListener = listener;
			if (map == null) {
				mMap = null;
			} else {
				mMap = map;
			}
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			// Null for GET requests built by innerLoadData; for POST it holds the single "json"
			// parameter.
			return mMap;
		}

		public StringRequest(String URL, Response.Listener<String> mListener,
				Response.ErrorListener errorListener) {
			this(Method.GET, URL, null, mListener, errorListener);
		}

		@Override
		protected void deliverResponse(String response) {
			mListener.onResponse(response);
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			String parsed;
			try {
				parsed = new String(response.data, "utf-8");
			} catch (UnsupportedEncodingException e) {
				parsed = new String(response.data);
			}
			return Response.success(parsed,
					HttpHeaderParser.parseCacheHeaders(response));
		}

	}

	protected static final String TAG = "NetworkUtil";

	/**
	 * 该方法仅当请求成功的时候才会返回
	 * 如果数据要做出错回调，且和成功回调使用同一个方法时，使用loadDataWithError
	 */
	public static String loadData(int method, final String URL,
			final NetCallback callback) {
		return innerLoadData(method, URL, callback, false, false);
	}
	
	/**
	 * 该方法能象callback返回出错的结果，此时不要再做出错的判断了，因为json包含的flag错误这时候不会返回的
	 */
	public static String loadDataWithError(int method, final String URL,
			final NetCallback callback) {
		return innerLoadData(method, URL, callback, true, false);
	}
	
	public static String loadDataFullCallback(int method, final String URL,
			final NetCallback callback) {
		return innerLoadData(method, URL, callback, true, true);
	}
	
	/**
	 * 发起请求，POST时把url中json=后面的部分作为参数提交
	 * @param callError 出错时是否回调，false时出错只弹出提示
	 * @param callFail 为true时不检查返回json中的flag，直接回调
	 * @return 总是返回null
	 */
	private static String innerLoadData(int method, final String URL,
			final NetCallback callback, final boolean callError, final boolean callFail) {
		// Replaced on each call, so the list only ever holds the latest request.
		mStringRequests = new ArrayList<Request<String>>();
		Map dataMap = null;
		// Any method other than GET or POST leaves the URL empty and sends no parameters.
		String newURL = "";
		Log.e("NetworkUtil", URL);
		if (method == METODO_POST) {
			// A POST URL without "?json=" makes indexOf return -1, and substring then throws. The
			// JSON text is URL-encoded before it is stored as the form value.
			newURL = URL.substring(0, URL.indexOf("?json="));
			String result = URL.substring(URL.indexOf("?json=") + "?json=".length());
			dataMap = new HashMap();

			try {
				result = URLEncoder.encode(result, "UTF-8");
			} catch (Exception e2) {
				e2.printStackTrace();
				Log.e(TAG, e2.getMessage());
			}

			dataMap.put("json", result);
		} else if (method == METODO_GET) {
			newURL = URL;
		}
		
		StringRequest stringRequest = new StringRequest(method, newURL, dataMap,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.e(TAG, URL.substring(URL.lastIndexOf("/")) + "response : " + response.toString());
						if (!callFail) {
							try {
								JSONObject json = new JSONObject(response);
								int flag = json.getInt("flag");
								// Without a stored account, a flag-2 response is dropped and the
								// callback never runs.
								if (flag == 2) {
									DBUser dbuser = UserAccountUtils.getInstance(mContext).loadLoginDBUserLog();
									if (dbuser != null) {
										// retryCount is shared by all requests and is reset only
										// here. It goes from 0 to 1 to 2 across two re-logins, and
										// the third flag-2 response sends the user to
										// LoginActivity and clears the session.
										if (retryCount >= 2) {
											Toast.makeText(mContext, R.string.msg_confirm_pwd, Toast.LENGTH_SHORT).show();
											Intent intent = new Intent(mContext, LoginActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
											intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
										    mContext.startActivity(intent);
											retryCount = 0;
											AppData.currUser = null;
											AppData.userSessionId = null;
											AppData.isLogin = false;
											return;
										} else {
											String pwd = dbuser.userpass;
											String username = dbuser.username;
											loginAndRerequest(pwd, username, method, URL, callback);

											retryCount += 1;
										}
									}
									return;
								}
								// Any other nonzero flag shows the server's msg when it is not
								// empty, then stops without calling back.
								if (flag != 0) {
									String msg = json.getString("msg");
									if (!msg.equals("")) {
										ToastUtil.showToast(mContext, msg);
									}
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						callback.getResult(true, response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "onErrorResponse : " + error.getMessage());
						if (callError) {
							callback.getResult(false, error.getMessage());
						} else {
							ToastUtil.showToast(mContext, mContext.getString(R.string.net_error));
						}
					}
				});

		mStringRequests.add(stringRequest);
		mQueue.add(stringRequest);
		mQueue.start();

		return null;
	}

	private static Context mContext = null;
	private static int retryCount = 0;

	/**
	 * Logs in again with the saved username and password. On success, the original URL gets the
	 * new session id and is sent through loadData, so the repeat uses the default flag handling
	 * rather than the first call's callError and callFail.
	 */
	private static void loginAndRerequest(final String pwd, final String username, final int method, final String url, final NetCallback callback) {
		System.out.println("重新登录了");
		UserAccountUtils.getInstance(mContext).login(username, pwd, new UserAccountUtils.LoginCallback() {
			
			@Override
			public void onWrongUsernameOrPass(String result) {
				// A rejected password clears the session state and opens LoginActivity, just as
				// the retry limit in innerLoadData does.
				Toast.makeText(mContext, R.string.msg_confirm_pwd, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(mContext, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  
			    mContext.startActivity(intent);
				AppData.currUser = null;
				AppData.userSessionId = null;
				AppData.isLogin = false;
			}
			
			@Override
			public void onSuccess(String result) {
				String newURL = resetSessionIDinURL(url);
				System.out.println("newURL : " + newURL);
				loadData(method, newURL, callback);
			}
			
			@Override
			public void onOtherFailer(String result) {
				Toast.makeText(mContext, R.string.data_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onBadNet() {
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 把url里面json的userSessionID替换为当前的会话ID
	 */
	public static String resetSessionIDinURL(String oldURL) {
		// Expects the URL to hold ".do?json=" followed by a JSON object. The object's
		// userSessionID is replaced with the current one, and the object is reattached after the
		// same key. Without the key, substring throws; unparsable JSON leaves jobj null, so the
		// final toString throws.
		String key = ".do?json=";
		String trueUrlHead = oldURL.substring(0, oldURL.indexOf(key));
		String trueUrlNail = oldURL.substring(oldURL.indexOf(key) + key.length());
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(trueUrlNail);
			jobj.put("userSessionID", UnicodeUtil.toUnicode(AppData.userSessionId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return trueUrlHead + key + jobj.toString();
	}

	public static void loadNetBitmap(String imgUrl,int maxWidth,int maxHeight,Response.Listener<Bitmap> responseListener,Response.ErrorListener responseErrorListener) {
		// Volley scales the decoded image down to fit within maxWidth by maxHeight and decodes it
		// as RGB_565, two bytes per pixel.
		ImageRequest imageRequest = new ImageRequest(imgUrl, responseListener, maxWidth, maxHeight, Bitmap.Config.RGB_565, responseErrorListener);
		mQueue.add(imageRequest);
		mQueue.start();
	}

	/**
	 * success is true with the response body, or false with the Volley error message.
	 */
	public interface NetCallback {
		public void getResult(boolean success, String result);
	}

}
