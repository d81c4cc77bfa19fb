/*
 * Shows the WeChat account screen by setting its layout and a header titled with the WeChat
 * binding string, and does nothing more.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;

import com.minedor.susugo.R;

/**
 * 设置微信账户
 *
 */
public class SetUserWechatAccountActivity extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_user_wechat_account);

		initHead(R.string.msg_bind_wechatpay, true, false, null);

	}


}
