/*
 * Shows a BasePager page inside a generic titled screen. The caller hands over the pager and title
 * through the static AppData.temp and AppData.temp2 slots before starting the activity. Both are
 * cleared as soon as they are read, and the page is shown only when both arrive. The pager's data
 * is cleaned in onDestroy.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.pager.BasePager;

public class UserListActivity extends BaseActivity {
	
	private BasePager pager;
	private FrameLayout content;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlist);
		setContent();
	}

	// 页面和标题由调用方通过 AppData.temp / AppData.temp2 传入
	private void setContent()
	{
		if (AppData.temp != null && AppData.temp instanceof BasePager)
		{
			pager = (BasePager) AppData.temp;
			// The slot is cleared right away so that a later launch does not reuse this pager.
			AppData.temp = null;
		}
		if (AppData.temp2 != null)
		{
			title = AppData.temp2;
			AppData.temp2 = null;
		}
		// If either value is missing, no header is set and the screen stays empty.
		if (pager != null && title != null)
		{
			initHead(title, true, false, null);
			if (content == null)
			{
				content = (FrameLayout) findViewById(R.id.fl_content);	
			}
			content.addView(pager.getRootView());
			// The pager's root view is attached before refreshData is called.
			pager.refreshData();
		}
	}

	protected void onDestroy() {
		if (pager != null) {
			pager.cleanData();
		}
		if (content != null) {
			content.removeAllViews();
		}
		super.onDestroy();
	}
	

}
