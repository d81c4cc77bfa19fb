/*
 * Shows the app's version and the total size of its internal and external cache directories, links
 * to other screens, and lets the user clear the cache after confirming. onCreate sets the layout
 * and header. findViews then binds the views and fills the version and cache labels, and initViews
 * gives every row one shared click listener. The clean-cache row and the clean-cache button both
 * open a confirm popup. Its OK button deletes the internal cache directory, counts both caches
 * again and closes the popup. While that popup is showing, Back only closes it.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.view.MyPopWindow;

import java.io.File;

public class MoreSettingActivity extends BaseActivity {
	private RelativeLayout rl_service_proc;
	private RelativeLayout rl_about_us;
	private RelativeLayout rl_version;
	private RelativeLayout rl_clean_cache;
	private RelativeLayout rl_advice;
	private TextView tv_version;
	private TextView tv_cache;
	private Button btn_clean_cache;
	private MyPopWindow popWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_setting);
		initHead(R.string.more, true, false, null);
		findViews();
		initViews();

	}
	
	private void findViews() {
		rl_service_proc = (RelativeLayout) findViewById(R.id.rl_service_proc);
		rl_about_us = (RelativeLayout) findViewById(R.id.rl_about_us);
		rl_version = (RelativeLayout) findViewById(R.id.rl_version);
		rl_clean_cache = (RelativeLayout) findViewById(R.id.rl_clean_cache);
		rl_advice = (RelativeLayout) findViewById(R.id.rl_advice);
		
		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_cache = (TextView) findViewById(R.id.tv_cache);
		
		btn_clean_cache = (Button) findViewById(R.id.btn_clean_cache);
		
		setVersionInfo(tv_version);
		setCacheInfo(tv_cache);
	}

	/**
	 * Parses versionName as a double and puts it into the msg_last_version format string. If the
	 * package lookup fails, the label keeps its old text.
	 */
	private void setVersionInfo(TextView tv) {
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		String version = packageInfo.versionName;
		tv.setText(String.format(getResources().getString(R.string.msg_last_version), Double.parseDouble(version)));
	}
	
	@SuppressWarnings("deprecation")
	private void setCacheInfo(TextView tv) {
		File insideCache = getCacheDir();
		File outCache = getExternalCacheDir();
		long size = 0;
		long cacheSize = 0;
		try {
			size = getFileSize(insideCache);
			cacheSize = getFileSize(outCache);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		tv.setText(Formatter.formatFileSize(this, size + cacheSize));
	}
	
	/**
	 * Sums file lengths depth first, recursing into subdirectories; a directory's own entry adds
	 * nothing. If listFiles returns null, reading its length throws, and setCacheInfo catches
	 * that. Example: a directory holding a 100-byte file and a subdirectory with a 50-byte file
	 * gives 100 + 50 = 150.
	 */
	private long getFileSize(File f) throws Exception {
		long size = 0;
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}
	
	/**
	 * Deletes children before their parent, because a directory must be empty before it can be
	 * deleted, then deletes dir itself. It returns false at the first child that fails and leaves
	 * the remaining entries in place.
	 */
	private static boolean deleteFile(File dir) {	
		File[] files = dir.listFiles();
		for (File file : files) {
			boolean success = true;
			if (file.isDirectory()) {
				success = deleteFile(file);
			} else {
				success = file.delete();
			}
			if (!success) {
				return false;
			}
		}
		return dir.delete();
	}
	
	/**
	 * Every row and the clean button share one listener, which dispatches on view id. A view whose
	 * id has no case does nothing when clicked.
	 */
	private void initViews() {
		rl_service_proc.setOnClickListener(click);
		rl_about_us.setOnClickListener(click);
		rl_version.setOnClickListener(click);
		rl_clean_cache.setOnClickListener(click);
		rl_advice.setOnClickListener(click);
		btn_clean_cache.setOnClickListener(click);
	}
	
	/**
	 * Click events
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_service_proc:
				startActivity(new Intent(MoreSettingActivity.this, ServiceProcActivity.class));
				break;
			case R.id.rl_about_us:
				startActivity(new Intent(MoreSettingActivity.this, AboutUsActivity.class));
				break;
			case R.id.rl_clean_cache:
				showCleanCachePopWindow();
				break;
			case R.id.btn_clean_cache:
				showCleanCachePopWindow();
				break;
			case R.id.rl_advice:
				startActivity(new Intent(MoreSettingActivity.this, AdviceActivity.class));
				break;
			}
		}
	};
	
	/**
	 * Inflates a new popup on each call and keeps it in popWindow so onBackPressed can find and
	 * dismiss it.
	 */
	private void showCleanCachePopWindow() {
		View popView = View.inflate(this, R.layout.view_popwindow_cancel_or_not, null);
		TextView title = (TextView) popView.findViewById(R.id.txt);
		Button txtOk = (Button) popView.findViewById(R.id.txtOk);
		Button txtCancel = (Button) popView.findViewById(R.id.txtCancel);
		RelativeLayout bg = (RelativeLayout) popView.findViewById(R.id.bg);
		RelativeLayout functionView = (RelativeLayout) popView.findViewById(R.id.functionView);
		popWindow = new MyPopWindow(this, popView, bg, functionView, MyPopWindow.PLACE_CENTER);
		title.setText(getString(R.string.msg_clean_cache_or_not));
		txtOk.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The size is counted again only after the delete, so the label shows what is
				// left.
				deleteFile(getCacheDir());
				setCacheInfo(tv_cache);
				popWindow.dismiss();
			}
		});
		
		txtCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		
		popWindow.showPopupWindow();
	}
	
	@Override
	public void onBackPressed() {
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}
}
