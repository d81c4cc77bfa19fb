/*
 * Changes the current user's password and then forces a fresh login. The OK handler checks the
 * three fields, then asks UserAccountUtils for a login key, passing an OnLoginKey callback that
 * holds both passwords. When the key arrives, the callback builds the request and posts it to the
 * password-update endpoint. On success it logs out, resets the main screen, stops the chat
 * services, opens LoginActivity and closes both the settings screen and this one.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.UserController;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.service.SmackService;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.TransformMD5;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.utils.UserAccountUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePwdActivity extends BaseActivity {
	private EditText et_curPwd;
	private EditText et_newPwd;
	private EditText et_newPwd2;
	private Button btn_ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_update_pwd);
		initHead(R.string.msg_update_pwd, true, false, null);
		findView();
		initView();
	}

	private void findView() {
		et_curPwd = (EditText) findViewById(R.id.et_curPwd);
		et_newPwd = (EditText) findViewById(R.id.et_newPwd);
		et_newPwd2 = (EditText) findViewById(R.id.et_newPwd2);
		btn_ok = (Button) findViewById(R.id.btn_ok);
	}

	private void initView() {
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pwd = et_curPwd.getText().toString();
				String newPwd = et_newPwd.getText().toString();
				String newPwd2 = et_newPwd2.getText().toString();

				// Nothing is sent unless every check passes. Each failure has already shown a
				// toast and moved focus.
				if (checkPwd(pwd, newPwd, newPwd2)) {
					updatePwd(pwd, newPwd);
				}
			}

			private void updatePwd(String pwd, String newPwd) {
				UserAccountUtils.getInstance(UpdatePwdActivity.this)
						.accessLoginKey(new OnLoginKey(pwd, newPwd));
			}

			// 检查密码格式
			private boolean checkPwd(String pwd, String newPwd, String newPwd2) {
				// Checks run in a fixed order: emptiness of each field in screen order, then
				// URLUtil.checkPwd on each field, then whether the two new entries match. The
				// first failing check decides the message and focus. For example, current "abc",
				// new "x" and confirm "" reports the blank confirmation, even if "abc" would fail
				// the format check.
				if (TextUtils.isEmpty(pwd)) {
					Toast.makeText(UpdatePwdActivity.this,
							R.string.msg_pwd_blank, Toast.LENGTH_SHORT).show();
					et_curPwd.requestFocus();
				} else if (TextUtils.isEmpty(newPwd)) {
					Toast.makeText(UpdatePwdActivity.this,
							R.string.msg_newpwd_blank, Toast.LENGTH_SHORT)
							.show();
					et_newPwd.requestFocus();
				} else if (TextUtils.isEmpty(newPwd2)) {
					Toast.makeText(UpdatePwdActivity.this,
							R.string.msg_newpwd2_blank, Toast.LENGTH_SHORT)
							.show();
					et_newPwd2.requestFocus();
				} else if (!URLUtil.checkPwd(pwd)) {
					Toast.makeText(UpdatePwdActivity.this,
							R.string.pwd_error_hint, Toast.LENGTH_SHORT).show();
					et_curPwd.requestFocus();
				} else if (!URLUtil.checkPwd(newPwd)) {
					Toast.makeText(UpdatePwdActivity.this,
							R.string.pwd_error_hint, Toast.LENGTH_SHORT).show();
					et_newPwd.requestFocus();
				} else if (!URLUtil.checkPwd(newPwd2)) {
					Toast.makeText(UpdatePwdActivity.this,
							R.string.pwd_error_hint, Toast.LENGTH_SHORT).show();
					et_newPwd2.requestFocus();
				} else if (!newPwd.equals(newPwd2)) {
					Toast.makeText(UpdatePwdActivity.this,
							R.string.pwd_error_hint2, Toast.LENGTH_SHORT)
							.show();
					et_newPwd2.requestFocus();
				} else {
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * 关闭service
	 */
	private void stopService() {
		// 停止 SmackService
		Intent intentSmackService = new Intent(this, SmackService.class);
		intentSmackService.setClass(this, SmackService.class);
		// The single-Intent call resolves to the Context overload, not to this no-argument private
		// method, so there is no recursion.
		this.stopService(intentSmackService);
		// 停止 MessageListenerService
		Intent intentMessageListenerService = new Intent(this,
				MessageListenerService.class);
		this.stopService(intentMessageListenerService);
	}

	/**
	 * Stores both passwords until the asynchronous key request answers, because the request body
	 * can only be built once the key and mekey are known.
	 */
	class OnLoginKey implements UserAccountUtils.OnLoginKeyCallback {
		String pwd;
		String newPwd;

		public OnLoginKey(String pwd, String newPwd) {
			super();
			this.pwd = pwd;
			this.newPwd = newPwd;
		}

		@Override
		public void onKeyFailed(boolean isSuccess, String result) {
			// isSuccess true means the key request got a response the code could not use, so it
			// shows data_error. False means it shows net_error.
			Toast.makeText(UpdatePwdActivity.this, isSuccess ? R.string.data_error : R.string.net_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onKeyBack(String key, String mekey) {
			JSONObject json = new JSONObject();
			try {
				// The new password goes out in AES form produced with the user's mail, and the
				// generated AES key is sent as instanceid. The old password is sent as
				// MD5(MD5(pwd) + mekey), so the value depends on the mekey returned with this key.
				Map<String, String> map = UserController
						.getAESKeyAndTransformPwd(newPwd, AppData.currUser.usermail);
				String userpassOne = TransformMD5.encodeByMD5(pwd);
				// 传输过程中的密码加密
				String userpassTwo = TransformMD5.encodeByMD5(userpassOne + mekey);
				json.put("newpwd", map.get("AESPwd"));
				json.put("instanceid", map.get("AESKey"));
				json.put("key", key);
				json.put("oldpwd", userpassTwo);
				json.put("userid", AppData.currUser.userid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String url = URLUtil
					.createURL(
							AppData.UPDATE_PASSWORD,
							json);
			NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {

				@Override
				public void getResult(boolean isSuccess, String Result) {
					if (isSuccess) {
						try {
							Toast.makeText(
									UpdatePwdActivity.this,
									UpdatePwdActivity.this.getResources()
											.getString(
													R.string.msg_update_pwd_ok),
									Toast.LENGTH_SHORT).show();
							// The order matters: log out and reset MainActivity before opening
							// LoginActivity, so the new login starts with no signed-in user. The
							// static instances are null-checked because those screens may not be
							// alive.
							UserAccountUtils.getInstance(UpdatePwdActivity.this)
									.logout();
							if (MainActivity.mInstance != null) {
								MainActivity.mInstance.onUserLogout();
								MainActivity.mInstance.setTabBgColor(0);
							}
							stopService();
							UpdatePwdActivity.this
									.startActivity(new Intent(
											UpdatePwdActivity.this,
											LoginActivity.class));
							if (SettingActivity.mInstance != null) {
								SettingActivity.mInstance.finish();
							}
							UpdatePwdActivity.this.finish();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							Toast.makeText(UpdatePwdActivity.this,
									R.string.data_error, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Toast.makeText(UpdatePwdActivity.this,
								R.string.net_error, Toast.LENGTH_SHORT).show();
					}
				}
			});

		}
	}
}
