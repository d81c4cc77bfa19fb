/*
 * Puts a FlowerLogPager's root view into the fl_content frame and loads its data at creation.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.minedor.susugo.R;
import com.minedor.susugo.pager.FlowerLogPager;

public class FlowerLogActivity extends BaseActivity {

	private FlowerLogPager pager;
	private FrameLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flower_log);
		initHead(R.string.msg_flower_log, true, false, null);
		
		pager= new FlowerLogPager(this);
		content= (FrameLayout) findViewById(R.id.fl_content);
		content.addView(pager.getRootView());
		
		pager.refreshData();
	}
	
	@Override
	protected void onDestroy() {
		// The pager's data is cleared and its view detached before super.onDestroy runs.
		pager.cleanData();
		content.removeAllViews();
		super.onDestroy();
	}
}
