/*
 * Handles account actions: registration with an encrypted password followed by automatic login and
 * the start of the chat and message services, nickname and signature updates, loading your own or
 * another user's profile, an attention lookup and a flower rating. Each request is a JSONObject
 * that URLUtil.createURL turns into a URL. Results go to the newest Handler and toasts to the
 * newest Context in BaseController's mHandlers and mContexts, so the calling screen must be
 * registered there before it makes a request.
 */
package com.minedor.susugo.activityhelper;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Message;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;
import com.minedor.susugo.model.User;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.service.SmackService;
import com.minedor.susugo.utils.AESUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.utils.TransformMD5;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.utils.UserAccountUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UserController extends BaseController{
	
	
    /**
     * Message.what codes posted to the newest Handler, one for each kind of success.
     */
    public static final int REGISTER_SUCCESS = 1000;
    public static final int RENAME_SUCCESS = 1001;
    public static final int NOTICE_SUCCESS = 1002;
    public static final int GETUSERINFO_SUCCESS = 1003;
    public static final int GETOTHER_SUCCESS = 1004;
    public static final int ATTENTION_SUCCESS = 1005;
    public static final int RATING_SUCCESS = 1006;
    
	/**
	 * Typed as BaseController and cast back to UserController in getInstance; created on the first
	 * call.
	 */
	private static BaseController mInstance = null;
	
	private UserController(){}
	
	
	public static UserController getInstance(){
		if(mInstance == null){
			mInstance = new UserController();
		}
		return (UserController) mInstance;
	}
	
	/**
	 * Takes the first six characters of the decimal absolute value of a SecureRandom int as a
	 * per-request key; for example, -123456789 gives "123456". That key plus the email is hashed
	 * by TransformMD5, and the part of the hash from index 16 to the end becomes the AES key for
	 * the password. Returns "AESKey" and "AESPwd", or null if encryption throws.
	 */
	public static Map<String,String> getAESKeyAndTransformPwd(String pwd,String email) {
    	 Random random = new SecureRandom(); 
         int randomInt = random.nextInt();
         String AESKey = (""+Math.abs(randomInt)).substring(0, 6);
         
         String AESKey2 = TransformMD5.encodeByMD5(AESKey+email);
         String AESPwd;
         Map<String, String> map = null;
         try {
			 AESPwd = AESUtil.Encrypt(pwd, AESKey2.substring(16,AESKey2.length()));
			 map = new HashMap<String,String>();
			 map.put("AESKey", AESKey);
			 map.put("AESPwd", AESPwd);
         } catch (Exception e) {
			e.printStackTrace();
		} 
         return map;
     }
	
	/**
	 * 注册用户
	 * @param email
	 * @param pwd
	 * @param nickname
	 */
	public void registerUser(final String email, final String pwd,final String nickname) {
		
		JSONObject json = new JSONObject();
        try {
       	 // The six-character key is sent as "instanceid" next to the encrypted password; the plain
       	 // password is kept only for the login that follows.
       	 Map<String, String> map = getAESKeyAndTransformPwd(pwd,email);
       	 String AESKey = map.get("AESKey");
       	 String AESPwd = map.get("AESPwd");
       	 json.put("userlongid", email);
       	 json.put("userpass", AESPwd);
       	 json.put("usernickname", nickname);
       	 json.put("instanceid", AESKey);
       	 
        } catch (JSONException e1) {
       	 e1.printStackTrace();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        String url =  URLUtil.createURL(AppData.REGISTER_URL, json);
        
        // A failed request shows net_error and posts nothing.
        NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess){
           		 try {
           			 
           			 // Login starts with the plain email and password, and REGISTER_SUCCESS is
           			 // posted right away without waiting for the login, whose outcome arrives in
           			 // its own callbacks.
           			 login(email, pwd);
           			 Message msg = new Message();
           			msg.what = REGISTER_SUCCESS;
           			 mHandlers.getLast().sendMessage(msg);
           			 
           		 } catch (Resources.NotFoundException e) {
           			 e.printStackTrace();
           		 }
				} else{
				Toast.makeText(mContexts.getLast(), R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
    }

	
	/**
	 * UserAccountUtils performs the login. Only onSuccess starts the services; each failure shows
	 * a toast on the newest Context.
	 */
	private void login(String email,final String pwd) {
		UserAccountUtils.getInstance(mContexts.getLast()).login(email, pwd, new UserAccountUtils.LoginCallback() {

			@Override
			public void onWrongUsernameOrPass(String result) {
				Toast.makeText(mContexts.getLast(), R.string.data_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String result) {
				//启动推送
				startService(pwd);
				
			}

			@Override
			public void onOtherFailer(String result) {
				Toast.makeText(mContexts.getLast(), R.string.data_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onBadNet() {
				Toast.makeText(mContexts.getLast(), R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Both services are started with the application instance, and the password goes to
	 * SmackService as the "pwd" extra.
	 */
	private void startService(String pwd){
    	//启动推送
    	//预先启动聊天服务和工作
    	Intent intentSmackService = new Intent(AppData.mInstance, SmackService.class);
    	// setClass repeats the target class already given to the constructor.
    	intentSmackService.setClass(AppData.mInstance, SmackService.class);
    	intentSmackService.putExtra("pwd", pwd);
    	AppData.mInstance.startService(intentSmackService);
    	
    	Intent intentMessageListenerService = new Intent(AppData.mInstance, MessageListenerService.class);
    	AppData.mInstance.startService(intentMessageListenerService);
    }
	
	/**
	 * Any successful request counts, since no flag is checked. The cached nickname in AppData is
	 * updated before RENAME_SUCCESS is posted, so the receiver reads the new name;
	 * AppData.currUser must be non-null.
	 */
	public void setUserNickname(final String newNick){
		JSONObject json = new JSONObject();
		try {
			//姓名
			json.put("usernickname", newNick);
			//用户id
			json.put("userid", AppData.currUser.userid);
			//userSessionID
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url =  URLUtil.createURL(AppData.SET_USER_NICKNAME, json);
		NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess){
					try {
						Toast.makeText(mContexts.getLast(), mContexts.getLast().getResources().getString(R.string.msg_set_nickname_ok), Toast.LENGTH_SHORT).show();
						AppData.updateUsernick(newNick);
						Message msg = new Message();
						msg.what = RENAME_SUCCESS;
						mHandlers.getLast().sendMessage(msg);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						Toast.makeText(mContexts.getLast(), R.string.data_error, Toast.LENGTH_SHORT).show();
					}
				}
				else{
					Toast.makeText(mContexts.getLast(), R.string.net_error, Toast.LENGTH_SHORT).show();
					
				}
				
			}
		});
	}

	/**
	 * 发布签名
	 * @param notice
	 */
	public void setNotice(final String notice) {
		
		// Same pattern as setUserNickname, sending the signature as "usernote" and updating
		// AppData before NOTICE_SUCCESS is posted.
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("userid", AppData.currUser.userid);
			jobj.put("usernote", notice);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url =  URLUtil.createURL(AppData.NOTICE, jobj);
		NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if(isSuccess){
					Toast.makeText(mContexts.getLast(), R.string.msg_notice_save, Toast.LENGTH_SHORT).show();
					AppData.updateNotice(notice);
					Message msg = new Message();
					msg.what = NOTICE_SUCCESS;
					mHandlers.getLast().sendMessage(msg);
				}
				else{
					Toast.makeText(mContexts.getLast(), R.string.net_error, Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
	}

	
	/**
	 * Fills user_to in place with the head image (as both its local and its net favicon) and the
	 * nickname, then posts that same object, so the caller's IMUser changes too. This happens only
	 * on flag 0.
	 */
	public void loadUserInfo(final IMUser_IMLogDBHelper.IMUser user_to){
		JSONObject json = new JSONObject();
		try {
			//用户id
			json.put("userid", user_to.getUserId());
			//userSessionID
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url =  URLUtil.createURL(AppData.GET_USER_INFO_BY_ID, json);
		NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess){
					try {
						JSONObject jobj = new JSONObject(Result);
						int flag = jobj.getInt("flag");
						if(flag == 0){
							
							Gson gson = new Gson();
							// "userinfo" is read as a string and then parsed by Gson into User.
							User result_user = gson.fromJson(jobj.getString("userinfo"), User.class);
							user_to.setFaviconLocal(result_user.userhead);
							user_to.setFaviconNet(result_user.userhead);
							user_to.setUsername(result_user.usernickname);
							Message msg = new Message();
	    					msg.what = GETUSERINFO_SUCCESS;
	    					msg.obj = user_to;
	    					mHandlers.getLast().sendMessage(msg);
						}
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} 
					 catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * 加载其他用户信息
	 * @param otherUserid 用户id
	 */
	
	
	public void getOtherInfo(String otherUserid){
		
		JSONObject json = new JSONObject();
		try {
			//用户id
			json.put("userid", otherUserid);
			//userSessionID
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url =  URLUtil.createURL(AppData.GET_USER_INFO_BY_ID, json);
		NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess){
					try {
						JSONObject jobj = new JSONObject(Result);
						
						Gson gson = new Gson();
						User other = gson.fromJson(jobj.getString("userinfo"), User.class);
						Message msg = new Message();
    					msg.what = GETOTHER_SUCCESS;
    					msg.obj = other;
    					mHandlers.getLast().sendMessage(msg);
						
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * 获取关注信息
	 * @param otherUserid
	 */
	public void getAttentionInfo(String otherUserid){
		
		JSONObject json = new JSONObject();
		try {
			//我的id
			json.put("attuserid", AppData.currUser.userid);
			//用户id
			json.put("attuseridby", otherUserid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url =  URLUtil.createURL(AppData.SEARCH_WHETHER_ATTENTION, json);
		NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess){
					try {
						JSONObject jobj = new JSONObject(Result);
						String innerResult = jobj.getString("attentioninfo");
						// 校验内层数据是否为合法 JSON
						new JSONObject(innerResult);
						Message msg = new Message();
    					msg.what = ATTENTION_SUCCESS;
    					msg.obj = innerResult;
    					mHandlers.getLast().sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * The rating is sent as "userflower" together with the note. Only flag 0 shows rating_success
	 * and posts RATING_SUCCESS; a failed request or any other flag ends with nothing shown.
	 */
	public void giftsFlwer(String id,String userid,String buyersid,String note,int rating){
		JSONObject json = new JSONObject();
		try {
			json.put("predetailid", id);
			json.put("userid", userid);
			json.put("buyersid", buyersid);
			json.put("userflower", rating);
			json.put("flowerlognote", note);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url =  URLUtil.createURL(AppData.RATING, json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess){
					try {
						JSONObject jobj = new JSONObject(Result);
						int flag = jobj.getInt("flag");
						if(flag == 0){
							//提示评价成功
							ToastUtil.showToast(mContexts.getLast(), R.string.rating_success);
							Message msg = new Message();
	    					msg.what = RATING_SUCCESS;
	    					mHandlers.getLast().sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
