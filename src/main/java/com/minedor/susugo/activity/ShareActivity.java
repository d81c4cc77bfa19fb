/*
 * Offers three share buttons, each passing a platform constant to the ThirdPartyShare instance,
 * which carries out the share. onCreate fetches that instance before wiring the shared click
 * listener, so it exists by the time any button can be tapped.
 */
package com.minedor.susugo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.minedor.susugo.R;
import com.minedor.susugo.third_login.umeng.ThirdPartyShare;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareActivity extends BaseActivity
{

	protected final static String TAG = ShareActivity.class.getName();

	Context mActivity;

	Button btnWeChat, btnSina, btnQzone;

	ThirdPartyShare thirdPartyShare = null;

	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_share);
		super.onCreate(savedInstanceState);
		mActivity = this;
		thirdPartyShare = ThirdPartyShare.getInstance(this);

		btnWeChat = (Button) findViewById(R.id.btnWeChat);
		btnSina = (Button) findViewById(R.id.btnSina);
		btnQzone = (Button) findViewById(R.id.btnQzone);

		btnWeChat.setOnClickListener(click);
		btnSina.setOnClickListener(click);
		btnQzone.setOnClickListener(click);

	}

	View.OnClickListener click = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			// The WeChat button shares to WEIXIN_CIRCLE and the Qzone button to SHARE_MEDIA.QQ;
			// this switch is the only place buttons map to platforms.
			case R.id.btnWeChat:
				thirdPartyShare.performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;

			case R.id.btnSina:
				thirdPartyShare.performShare(SHARE_MEDIA.SINA);
				break;

			case R.id.btnQzone:
				thirdPartyShare.performShare(SHARE_MEDIA.QQ);
				break;

			default:
				break;
			}
		}
	};
}
