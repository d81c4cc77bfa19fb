/*
 * Logs users in and out against the server and keeps the logged-in user in AppData, shared
 * preferences and a local user database. A password login first requests an encrypt value for a
 * random key, then sends the password hashed with that value together with the same key. A
 * third-party login sends the platform uid and profile directly. On success, cacheUserInfo fills
 * AppData from the reply and saveUserInfo records the user for loadLoginDBUserLog; logout clears
 * the in-memory and preference state. Outcomes go to LoginCallback, while JSON parse errors are
 * only printed.
 */
package com.minedor.susugo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.UserInfo_DBHelper;
import com.minedor.susugo.model.DBUser;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.model.User;
import com.minedor.susugo.third_login.umeng.ThirdPartyLoginManager;
import com.minedor.susugo.third_login.umeng.WeiboThirdPartLoginManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountUtils
{
	private final static String TAG = "UserAccountUtils";

	/**
	 * Opened from the first context given to getInstance; loadLoginDBUserLog and
	 * cleanLocalLoginInfo reopen the same file from the current context instead.
	 */
	private SharedPreferences sp = null;

	//登录类型
	/**
	 * QQ
	 */
	public final static String UserRegistration_QQ = "00501";
	/**
	 * 微信
	 */
	public final static String UserRegistration_WE_CHAT = "00503";
	/**
	 * 新浪微博
	 */
	public final static String UserRegistration_SINA = "00504";

	//上下文
	private Context mContext;

	private static UserAccountUtils mInstance;

	/**
	 * 单例，获取实例化对象
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized UserAccountUtils getInstance(Context context)
	{
		// Each call swaps in the newest context, while sp keeps the preferences opened from the
		// first one.
		if (mInstance == null)
		{
			mInstance = new UserAccountUtils(context);
		}
		mInstance.mContext = context;
		return mInstance;
	}

	/**
	 * 私有化默认构造函数
	 * 
	 * @param context
	 */
	private UserAccountUtils(Context context)
	{
		this.mContext = context;
		sp = mContext.getSharedPreferences(
				"appinfo.spfile", Context.MODE_PRIVATE);
	}

	/**
	 * 登录
	 * 
	 * @param username
	 *            用户名
	 * @param userpass
	 *            密码
	 * @param callback
	 *            回调
	 */
	public void login(String username, String userpass,
			LoginCallback callback)
	{
		//获取登录密钥
		accessLoginMekeyAndLogin(username,userpass, callback);
	}

	/**
	 * 获取登录秘钥
	 * 
	 * @param username
	 *            用户名
	 * @param userpass
	 *            密码
	 * @param callback
	 *            回调
	 */
	private void accessLoginMekeyAndLogin(final String username,final String userpass,
			final LoginCallback callback)
	{
		// isSuccess true means the server answered without a usable encrypt value and becomes
		// onOtherFailer; false means the request itself failed and becomes onBadNet.
		accessLoginKey(new OnLoginKeyCallback()
		{
			@Override
			public void onKeyBack(String key, String mekey)
			{
				login(username, userpass, callback, mekey, key);
			}

			@Override
			public void onKeyFailed(boolean isSuccess, String result)
			{
				if (isSuccess)
				{
					callback.onOtherFailer(result);
				} else
				{
					callback.onBadNet();
				}
			}
		});
	}
	
	/**
	 * 获取登录密钥
	 * @param onLoginKeyCallback
	 */
	public void accessLoginKey(final OnLoginKeyCallback onLoginKeyCallback)
	{
		JSONObject json = new JSONObject();
		// The key is 16 characters drawn by SecureRandom from 36 lowercase letters and digits. It
		// is final so the same key is both sent here and handed to onKeyBack, which passes it to
		// the login request.
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuffer sb = new StringBuffer();
		Random random = new SecureRandom();
		for (int i = 0; i < 16; i++)
		{
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		final String key = sb.toString();
		try
		{
			json.put("key", key);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		String URL = URLUtil
				.createURL(AppData.GET_MEKEY, json);
		NetworkUtil.loadDataFullCallback(NetworkUtil.METODO_POST, URL, new NetworkUtil.NetCallback()
		{
			@Override
			public void getResult(boolean isSuccess, String Result)
			{
				if(isSuccess)
				{
					try
					{
						JSONObject json = new JSONObject(Result);
						// Flag 0 delivers the encrypt value. Flag 4 starts over with a newly
						// generated key and the same callback, as often as the server keeps
						// answering 4. Any other flag, or a reply lacking flag or encrypt, goes to
						// onKeyFailed(true, ...).
						int flag = json.getInt("flag");
						if(flag==0)
						{
							String mekey = json.getString("encrypt");
							onLoginKeyCallback.onKeyBack(key, mekey);
						}else if(flag==4)
						{
							accessLoginKey(onLoginKeyCallback);
						}else
						{
							onLoginKeyCallback.onKeyFailed(true, Result);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						onLoginKeyCallback.onKeyFailed(true, Result);
					}
				}else
				{
					onLoginKeyCallback.onKeyFailed(false, Result);
				}
			}
		});
	}

	/**
	 * @param username
	 *            用户名
	 * @param userpass
	 *            密码
	 * @param callback
	 *            回调
	 * @param mekey
	 * @param key
	 */
	private void login(final String username,final String userpass,
			final LoginCallback callback, String mekey,
			String key)
	{
		JSONObject json = new JSONObject();
		try
		{
			// The password sent is MD5(MD5(userpass) + mekey), so it is tied to the encrypt value
			// obtained for this key, which is sent alongside it.
			json.put("userlongid", username);

			// 先用MD5加密处理一下密码
			String userpassOne = TransformMD5.encodeByMD5(userpass);
			// 然后密码的MD5跟encrypt拼接字符串，再用MD5加密处理一次
			String userpassTwo = TransformMD5
					.encodeByMD5(userpassOne + mekey);
			json.put("userpass", userpassTwo);
			json.put("key", key);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// 构造服务接口的URL
		String url = URLUtil.createURL(
				AppData.LOGIN_URL, json);
		// 请求服务接口
		NetworkUtil.loadDataFullCallback(NetworkUtil.METODO_POST, url,  new NetworkUtil.NetCallback()
		{
			@Override
			public void getResult(boolean isSuccess, String Result)
			{
				if (isSuccess)
				{
					try
					{
						// A JSON error, including one thrown inside cacheUserInfo, is only
						// printed: no callback runs, and AppData may already hold part of the new
						// user state.
						JSONObject json = new JSONObject(Result);
						String flag = json.getString("flag");
						if ("0".equals(flag))
						{
							cacheUserInfo(json);

							// Must follow cacheUserInfo, which sets the AppData.userSessionId and
							// AppData.currUser passed here.
							saveUserInfo(username, userpass, AppData.userSessionId,AppData.currUser);
							
							if (callback != null)
							{
								callback.onSuccess(Result);
							}
						} else if ("4".equals(flag) || "10".equals(flag))
						{
							// 用户名或密码错误
							if (callback != null)
							{
								callback.onWrongUsernameOrPass(Result);
							}
						} else
						{
							// 其他错误
							if (callback != null)
							{
								callback.onOtherFailer(Result);
							}
						}
					} catch (Resources.NotFoundException e)
					{
						e.printStackTrace();
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				} else
				{
					// 网络错误
					if (callback != null)
					{
						callback.onBadNet();
					}
				}

			}
		});
	}
	
	/**
	 * 第三方登录
	 * 
	 * @param uid
	 *            用户id
	 * @param nickname
	 *            昵称
	 * @param userhead
	 *            userhead
	 * @param platform
	 *            三方参数
	 */
	public void loginWithThirdpartUid(String platform, final String uid,String nickname, String userhead,
			final LoginCallback callback)
	{
		// No key exchange precedes this request, unlike the password login; the platform code is
		// sent as userregistration.
		JSONObject json = new JSONObject();
		try
		{
			json.put("userlongid", uid);
			json.put("usernickname", nickname);
			json.put("userhead", userhead);
			json.put("userregistration", platform);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// 构造服务接口的URL
		String url = URLUtil.createURL(
				AppData.THIRD_PARTY_LOGIN, json);
		// 请求服务接口
		NetworkUtil.loadDataFullCallback(NetworkUtil.METODO_POST, url,  new NetworkUtil.NetCallback()
		{
			@Override
			public void getResult(boolean isSuccess, String Result)
			{
				if (isSuccess)
				{
					try
					{
						JSONObject json = new JSONObject(Result);
						String flag = json.getString("flag");
						if ("0".equals(flag))
						{
							// 缓存登录的用户信息
							cacheUserInfo(json);
							
							// 保存用户信息
							saveUserInfo(uid, AppData.userSessionId,AppData.currUser);

							if (callback != null)
							{
								callback.onSuccess(Result);
							}
						}else if ("1".equals(flag)) 
						{
							//flag为1时不回调
						}else
						{
							// 其他错误
							if (callback != null)
							{
								callback.onOtherFailer(Result);
							}
						}
					} catch (Resources.NotFoundException e)
					{
						e.printStackTrace();
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				} else
				{
					// 网络错误
					if (callback != null)
					{
						callback.onBadNet();
					}
				}

			}
		});
	}

	/**
	 * 通过userid刷新用户信息
	 * 
	 * @param callback
	 *            回调
	 */
	public void refreshUserInfo(final RefreshUICallback callback)
	{
		// Does nothing and never calls back when no user is logged in. The reply is parsed without
		// checking isSuccess, so doOnSuccess runs only if the text holds a userinfo object;
		// otherwise the exception is printed.
		if (AppData.currUser != null)
		{
			JSONObject json = new JSONObject();
			try
			{
				json.put("userid", AppData.currUser.userid);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			// 构造服务接口的URL
			String url = URLUtil.createURL(
					AppData.GET_USER_INFO_BY_ID, json);
			Log.e("url", url);
			// 请求服务接口
			NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback()
			{
				@Override
				public void getResult(boolean isSuccess, String Result)
				{
					try
					{
						JSONObject jobj = new JSONObject(Result);
						Gson gson = new Gson();
						User user = gson.fromJson(jobj.getString("userinfo"),
								User.class);
						// Only attuseridbynum and userflower of the refreshed user are copied into
						// AppData; the rest of the parsed User is dropped.
						AppData.updateAttuseridbynum(user.attuseridbynum);
						AppData.updateUserflower(user.userflower);
						if (callback != null)
						{
							callback.doOnSuccess();
						}
					} catch (JsonSyntaxException e)
					{
						e.printStackTrace();
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 获取本地登录用户的登录DB对象
	 * 
	 * @return 用户DB对象
	 */
	public DBUser loadLoginDBUserLog()
	{
		String curruserid;
		// 当前用户
		if (AppData.currUser != null)
		{
			curruserid = AppData.currUser.userid;
		} else
		{
			curruserid = mContext.getSharedPreferences(
					"appinfo.spfile",
					Context.MODE_PRIVATE).getString("current_login_user", "");
		}
		return TextUtils.isEmpty(curruserid) ? null : UserInfo_DBHelper
				.getInstance(mContext).loadUserLogByUserid(curruserid);
	}

	/**
	 * 注销
	 */
	public void logout()
	{
		//发送注销请求
		JSONObject json = new JSONObject();
		try
		{
			// Requires a logged-in user, since AppData.currUser is dereferenced before any
			// request. The empty callback ignores the server's reply, and the steps below run
			// whatever its outcome.
			json.put("userid", AppData.currUser.userid);
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		String url = URLUtil.createURL(AppData.LOGOUT_URL, json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback()
		{
			@Override
			public void getResult(boolean isSuccess, String Result)
			{

			}
		});
		
		//第三方退出登陆
		ThirdPartyLoginManager.getInstance(mContext).logoutAll();
		
		//退出其它第三方登录
		Log.e(TAG, "退出步骤1---------调用WeiboThirdPartLoginManager.weiboLogout()---------");
		WeiboThirdPartLoginManager.getInstance(mContext).weiboLogout();
		
		//清除本地登录信息
		cleanLocalLoginInfo();
	}
	
	/**
	 * 清除本地登录数据
	 */
	private void cleanLocalLoginInfo()
	{
		// 清除本地缓存的登录用户信息
		AppData.currUser = null;
		AppData.userSessionId = null;
		AppData.isLogin = false;

		// 清除本地缓存的默认登录用户信息
		SharedPreferences sp = mContext.getSharedPreferences(
				"appinfo.spfile", Context.MODE_PRIVATE);

		// An empty string, not a removed key, marks that no user is current.
		sp.edit().putString("current_login_user", "").commit();

	}
	
	/**
	 * 缓存登录用户的信息，用户id等
	 * 
	 * @param json
	 *            json数据
	 * @throws JSONException
	 *             json异常
	 */
	public void cacheUserInfo(JSONObject json) throws JSONException
	{
		// Reads usersinfo, addrinfo and userSessionID in that order and sets isLogin last, so a
		// missing key throws after currUser is replaced but before the session and login flag are
		// set. An address whose userid is empty is stored as no default address.
		String userInfo = json.getString("usersinfo");
		Gson gson = new Gson();
		AppData.currUser = gson.fromJson(userInfo, User.class);

		AppData.currUser.defaultAddr = gson.fromJson(
				json.getString("addrinfo"), ReceiptAddress.class);
		if (TextUtils.isEmpty(AppData.currUser.defaultAddr.getUserid()))
		{
			AppData.currUser.defaultAddr = null;
		}

		// 记录用户Session
		AppData.userSessionId = json.getString("userSessionID");
		// 标示登录状态
		AppData.isLogin = true;

	}

	/**
	 * 保存用户登录成功的信息
	 * 
	 * @param username
	 *            用户名
	 * @param userpass
	 *            用户密码
	 * @param userSessionId
	 * @param currUser
	 */
	public void saveUserInfo(final String username, final String userpass,
			String userSessionId, User currUser)
	{
		// Writes the database record first, then three preference entries, each in its own commit;
		// loadLoginDBUserLog reads current_login_user when currUser is null.
		UserInfo_DBHelper.getInstance(mContext).saveOneUserLog(currUser.userid,
				username, userpass,userSessionId, currUser);
		sp.edit().putString("current_login_user", currUser.userid).commit();
		sp.edit().putString("last_login_success_user", currUser.userid)
				.commit();
		sp.edit().putBoolean("last_login_is_third", false).commit();
	}
	
	/**
	 * 保存用户登录成功的信息
	 * 
	 * @param username
	 *            用户名
	 * @param userSessionId
	 * @param currUser
	 */
	public void saveUserInfo(final String username,
			String userSessionId, User currUser)
	{
		// No password reaches the database here, and last_login_is_third is set to true rather
		// than false.
		UserInfo_DBHelper.getInstance(mContext).saveOneUserLog(currUser.userid,
				username,userSessionId, currUser);
		sp.edit().putString("current_login_user", currUser.userid).commit();
		sp.edit().putString("last_login_success_user", currUser.userid)
				.commit();
		sp.edit().putBoolean("last_login_is_third", true).commit();
	}


	/**
	 * A login attempt ends in at most one of these methods; none runs on a JSON parse error, nor
	 * on a third-party flag of 1.
	 */
	public static interface LoginCallback
	{
		/**
		 * 登录网络成功，服务可以获取到
		 */
		public void onSuccess(String result);

		/**
		 * 用户名或密码错误
		 */
		public void onWrongUsernameOrPass(String result);

		/**
		 * 网络错误
		 */
		public void onBadNet();

		/**
		 * 登录失败，非网络和非用户名密码错误的失败 所有错误暂定为参数错误
		 * 
		 * @param result
		 *            返回的结果
		 */
		public void onOtherFailer(String result);
	}

	public static interface RefreshUICallback
	{
		/**
		 * 当刷新用户数据成功后，的回调，刷新用户相关的UI
		 */
		void doOnSuccess();
	}
	
	/**
	 * onKeyBack returns the generated key together with the server's encrypt value for it.
	 */
	public interface OnLoginKeyCallback
	{
		public void onKeyBack(String key,String mekey);

		/**
		 * The key request failed: isSuccess false on a network error, else the server's reply.
		 */
		public void onKeyFailed(boolean isSuccess, String result);
	}
}
