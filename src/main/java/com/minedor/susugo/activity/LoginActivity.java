/*
 * Handles sign-in with an email and password, or through WeChat, QQ or Weibo. All buttons share a
 * single click listener that dispatches on the view id. WeChat and QQ go through the Umeng-based
 * ThirdPartyLoginManager, and Weibo goes through WeiboThirdPartLoginManager; all three end in
 * loginWithUid, which sends a platform code, uid, nickname and avatar URL to UserAccountUtils.
 * Every successful login starts SmackService and MessageListenerService, reloads the pay account
 * info, returns RESULT_OK and finishes. onActivityResult forwards authorization results to the
 * SDKs, and it also closes this screen when a registration started from here succeeds.
 */
package com.minedor.susugo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.UserInfo_DBHelper;
import com.minedor.susugo.model.DBUser;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.service.SmackService;
import com.minedor.susugo.third_login.umeng.ThirdPartyLoginManager;
import com.minedor.susugo.third_login.umeng.WeiboThirdPartLoginManager;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.utils.UserAccountUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *登录Activity
 */
public class LoginActivity extends BaseActivity{

		private static final String TAG = "LoginActivity";

	    /**
	     * The request code used when starting RegisterActivity; onActivityResult compares against
	     * it to pass a successful registration on to this screen's caller.
	     */
	    public final int FROM_LOGIN = 0x00;
	    
	    /**
	     * The provider code of the current third-party attempt. onActivityResult reads it to keep
	     * Weibo results away from the Umeng SSO handler, and loginWithUid sends it to the server.
	     */
	    String platform = null;

		TextView txtRegister = null;
		TextView txtForgetPwd = null;
		Button btnLogin = null;
		CheckBox chkRememberPwd = null;

		EditText edtEmail = null;
		EditText edtPwd = null;

		/**
		 * Used only in onActivityResult, to look up the Umeng SSO handler for a request code.
		 */
		private UMSocialService loginController = UMServiceFactory.getUMSocialService("com.umeng.login");
		
		
		private String email;
		private String pwd;
		private boolean isConfirmPwd = false;

		private SharedPreferences sp;

		private ImageView iv_login_weixin;

		private ImageView iv_login_qq;

		private ImageView iv_login_weibo;

		WeiboThirdPartLoginManager weiboThirdPartLoginManager;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setContentView(R.layout.activity_login);
			super.onCreate(savedInstanceState);
			sp = getSharedPreferences("appinfo.spfile", Context.MODE_PRIVATE);
			// Must be created before any click, because both the Weibo click and onActivityResult
			// use it without a null check.
			weiboThirdPartLoginManager = WeiboThirdPartLoginManager.getInstance(this);
			findViews();
			
			// Runs after findViews because it attaches listeners to, and fills, the views found
			// there.
			init();
		}

		private void init() {
			loadLocalInfo();
			btnLogin.setOnClickListener(click);
			txtRegister.setOnClickListener(click);
			txtForgetPwd.setOnClickListener(click);
			iv_login_weixin.setOnClickListener(click);
			iv_login_qq.setOnClickListener(click);
			iv_login_weibo.setOnClickListener(click);
		}

		/**
		 * Fills in the form only when the last login was not third-party, a user id was stored
		 * under "last_login_success_user", and UserInfo_DBHelper has a record for that id.
		 * Otherwise the fields stay empty.
		 */
		private void loadLocalInfo() {
			Log.e("LASR_LOGIN_IS_THIRD", sp.getBoolean("last_login_is_third", false)+"");
			if (!sp.getBoolean("last_login_is_third", false)) {
				final String lastuserid = sp.getString("last_login_success_user", "");
				if (!TextUtils.isEmpty(lastuserid)) {
					DBUser dbuser = UserInfo_DBHelper.getInstance(this).loadUserLogByUserid(lastuserid);
					if (dbuser != null) {
						edtEmail.setText(dbuser.username);
						edtPwd.setText(dbuser.userpass);
						AppData.mInstance.loadPayAccountInfo(null);
					}
				}
			}
			
		}

		public void findViews() {

			btnLogin = (Button) findViewById(R.id.btnLogin);
			txtRegister = (TextView) findViewById(R.id.txtRegister);
			txtForgetPwd = (TextView) findViewById(R.id.txtForgetPwd);

			edtEmail = (EditText) findViewById(R.id.edtEmail);
			edtPwd = (EditText) findViewById(R.id.edtPwd);
			
			iv_login_weixin = (ImageView)findViewById(R.id.iv_login_weixin);
			iv_login_qq = (ImageView)findViewById(R.id.iv_login_qq);
			iv_login_weibo = (ImageView)findViewById(R.id.iv_login_weibo);
		}

		View.OnClickListener click = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.txtRegister:// 注册
					Intent startIntent = new Intent(LoginActivity.this,RegisterActivity.class);
					// Started for a result so that a RESULT_OK coming back with FROM_LOGIN also
					// finishes this screen.
					startActivityForResult(startIntent, FROM_LOGIN);
					break;

				case R.id.txtForgetPwd:// 忘记密码
					Intent retrieveIntent = new Intent(LoginActivity.this, RetrieveActivity.class);
					startActivity(retrieveIntent);
					break;

				case R.id.btnLogin:// 登录
					email = edtEmail.getText().toString();
					pwd = edtPwd.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edtPwd.getWindowToken(), 0);
					// The email is checked before the password. Each failure shows its own long
					// toast, and no request is sent.
					if (URLUtil.checkEmail(email)) {
						if (URLUtil.checkPwd(pwd)) {
							final UserAccountUtils utils = UserAccountUtils.getInstance(LoginActivity.this);
							utils.login(email, pwd, new UserAccountUtils.LoginCallback() {
								
								@Override
								public void onWrongUsernameOrPass(String result) {
									Toast.makeText(LoginActivity.this, R.string.error_username_or_userpass, Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onSuccess(String result) {
									// The email path passes the typed password to SmackService as
									// the "pwd" extra, while the third-party path passes the uid
									// instead.
									AppData.mInstance.getServiceSupport();
									startService(pwd);
									setResult(RESULT_OK);
									AppData.mInstance.loadPayAccountInfo(null);
									finish();
								}
								
								@Override
								public void onOtherFailer(String result) {
									Toast.makeText(LoginActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onBadNet() {
									Toast.makeText(LoginActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
								}
							});
							
																					
					
						} else {
							Toast.makeText(LoginActivity.this,
									R.string.pwd_error_hint, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(LoginActivity.this,
								R.string.email_error_hint, Toast.LENGTH_LONG)
								.show();
					}

					break;
				case R.id.iv_login_weixin:
					// Set before authorization begins so that onActivityResult, which runs during
					// the SSO round trip, sees a code other than "00504" and forwards the result
					// to Umeng.
					platform = "00503";
					ThirdPartyLoginManager.getInstance(LoginActivity.this).thirdPartyLogin(SHARE_MEDIA.WEIXIN,new ThirdPartyLoginManager.ThirdPartyLoginCallback() {
						
						@Override
						public void onUncomplete() {
							
						}
						
						@Override
						public void onStart() {
							
						}
						
						@Override
						public void onComplete(Map<String, String> info) {
							loginWithUid(info,SHARE_MEDIA.WEIXIN);
						}
					} );
					break;
				case R.id.iv_login_qq:
					platform = "00501";
					ThirdPartyLoginManager.getInstance(LoginActivity.this).thirdPartyLogin(SHARE_MEDIA.QQ,new ThirdPartyLoginManager.ThirdPartyLoginCallback() {
						
						@Override
						public void onUncomplete() {
							
						}
						
						@Override
						public void onStart() {
							
						}
						
						@Override
						public void onComplete(Map<String, String> info) {
							loginWithUid(info,SHARE_MEDIA.QQ);
						}
					});
					break;
				case R.id.iv_login_weibo:
					weiboThirdPartLoginManager.weiboGetUserinfo(new WeiboThirdPartLoginManager.WeiboCallBack() {
						
						@Override
						public void getResponse(String response) {
							try {
								Log.e(TAG,"response="+response);
								result = response;
								handler.sendEmptyMessage(0);
								JSONObject result = new JSONObject(response);
								
								String idstr = result.getString("idstr");//id
		
								String screen_name = result.getString("screen_name");//微博名称
								String profile_image_url = result.getString("profile_image_url");//头像地址
		
								Map<String, String> info = new HashMap<String, String>();
								info.put("uid", idstr);
								info.put("screen_name", screen_name);
								info.put("profile_image_url", profile_image_url);
								
								loginWithUid(info, SHARE_MEDIA.SINA);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
					break;
				
				}
				
			}
		};
		String result ;
		
		/**
		 * Handles messages only through the base Handler behaviour. The Weibo callback posts an
		 * empty message to it.
		 */
		public Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
			
		};
		
		
		/**
		 * The keys differ by provider: QQ and SINA use screen_name and profile_image_url, while
		 * WeChat uses nickname and headimgurl. Any other mode sends empty strings.
		 */
		private void loginWithUid(final Map<String, String> info,SHARE_MEDIA mode) {
			final String uid = info.get("uid");
			String nickname = "";
			String headurl = "";
			if (mode == SHARE_MEDIA.QQ || mode == SHARE_MEDIA.SINA) {
				nickname = info.get("screen_name");
				headurl = info.get("profile_image_url");
			} else if (mode == SHARE_MEDIA.WEIXIN) {
				nickname = info.get("nickname");
				headurl = info.get("headimgurl");
			} else if (mode == SHARE_MEDIA.SINA) {
				nickname = info.get("screen_name");
				headurl = info.get("profile_image_url");
			}
			Log.e("loginWithUid", "loginInfo"+info.toString());
			// The dialog's callback closes the loading indicator. The success, other-failure and
			// bad-network callbacks below also close it.
			showProgressingDialog(LoginActivity.this, new NoDataCallBack() {
				
				@Override
				public void noDataCallBack() {
					closeLoading(null);
				}
				
			});
			
			// Derives platform from mode again, overwriting any value left by the click handler:
			// WEIXIN gives "00503", SINA "00504" and QQ "00501".
			if (mode == SHARE_MEDIA.WEIXIN) {
				platform = "00503";
			} else if (mode == SHARE_MEDIA.SINA) {
				platform = "00504";
			} 
			if (mode == SHARE_MEDIA.QQ) {
				platform = "00501";
			}
			
			
			UserAccountUtils.getInstance(LoginActivity.this).loginWithThirdpartUid(platform, uid, nickname, headurl, new UserAccountUtils.LoginCallback() {
				
				@Override
				public void onWrongUsernameOrPass(String result) {
				}
				
				@Override
				public void onSuccess(String result) {
					// The uid takes the place of a password when the messaging service is started.
					startService(uid);
					AppData.mInstance.loadPayAccountInfo(null);
					closeLoading(null);
					setResult(RESULT_OK);
					finish();
				}
				
				@Override
				public void onOtherFailer(String result) {
					closeLoading(null);
					Toast.makeText(LoginActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onBadNet() {
					closeLoading(null);
					Toast.makeText(LoginActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			});
			
		}
		
	
		
		/**
		 * 启动服务
		 */
		private void startService(String pwd) {
			// 启动服务
			Intent intentSmackService = new Intent(this,SmackService.class);
			intentSmackService.setClass(this, SmackService.class);
			// Carries the password on the email path, or the third-party uid on the other path.
			intentSmackService.putExtra("pwd", pwd);
			startService(intentSmackService);
			// 启动服务
			Intent intentMessageListenerService = new Intent(this,MessageListenerService.class);
			startService(intentMessageListenerService);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			//微信与qq回调
			UMSsoHandler ssoHandler = loginController.getConfig().getSsoHandler(requestCode);
			// A Umeng handler exists only for request codes that Umeng registered. It is skipped
			// when the current platform is the Weibo code, and the Weibo manager below receives
			// every result regardless.
			if(ssoHandler != null && !"00504".equals(platform)){
				Toast.makeText(this, "--------------友盟授权回调------------", Toast.LENGTH_SHORT).show();
		       ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		    }
			
			//微博回调
			weiboThirdPartLoginManager.setAuthorizeCallBack(requestCode, resultCode, data);
			
	        // A successful registration counts as a login, so RESULT_OK is passed on to this
	        // screen's caller.
	        if (requestCode == FROM_LOGIN && resultCode == RESULT_OK) {
	            setResult(RESULT_OK);
	            finish();
	        }
	    }
}
