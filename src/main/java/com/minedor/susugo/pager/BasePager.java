/*
 * Base for lazily built pages: getRootView builds the layout through initView on first use,
 * loadData fetches only once while refreshData fetches every time, and bgHandler switches between
 * the loading text, the content view and the retry panel. Subclasses that use the state messages
 * must call initBackView from initView first, since the handler works on the views it stores.
 */
package com.minedor.susugo.pager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.susugo.R;

public abstract class BasePager {
	private static final String TAG = BasePager.class.getSimpleName();
	protected View mRootView;
	public Context mContext;
	LinearLayout ll_bad_net;
	TextView tv_no_data;
	TextView tv_loading_data;
	View mMainView;
	public boolean isViewInited = false;
	public boolean isDataInited = false;

	// 正在加载中
	static final int IS_LOADING = 9001;
	// 服务器正常响应 数据为0
	static final int NO_DATA = 9002;
	// 加载失败
	static final int BAD_NET = 9003;
	// 加载成功
	static final int LOAD_OVER = 9004;

	/**
	 * Each message leaves just one of the three views visible; NO_DATA and LOAD_OVER both show the
	 * content view, so an empty result must be drawn by the content view itself.
	 */
	Handler bgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IS_LOADING:
				mMainView.setVisibility(View.GONE);
				tv_loading_data.setVisibility(View.VISIBLE);
				ll_bad_net.setVisibility(View.GONE);
				break;
			case NO_DATA:
				mMainView.setVisibility(View.VISIBLE);
				tv_loading_data.setVisibility(View.GONE);
				ll_bad_net.setVisibility(View.GONE);
				break;
			case BAD_NET:
				mMainView.setVisibility(View.GONE);
				tv_loading_data.setVisibility(View.GONE);
				ll_bad_net.setVisibility(View.VISIBLE);
				break;
			case LOAD_OVER:
				mMainView.setVisibility(View.VISIBLE);
				tv_loading_data.setVisibility(View.GONE);
				ll_bad_net.setVisibility(View.GONE);
				break;
			}
		}
	};

	public BasePager(Context context) {
		mContext = context;
	}

	/**
	 * 初始化布局文件
	 */
	public abstract void initView();

	/**
	 * initView must assign mRootView, otherwise every call builds the layout again and returns
	 * null.
	 */
	public View getRootView() {
		if (mRootView == null) {
			initView();
		}
		return mRootView;
	}

	/**
	 * 初始化数据
	 */
	public void loadData() {
		// The flag is set as soon as onLoadData returns, which for an asynchronous load is before
		// data arrives, so a repeat call during loading starts no second request.
		if (!isDataInited) {
			onLoadData();
			isDataInited=true;
		}
	}

	public abstract void onLoadData();

	public void refreshData() {
		onLoadData();
		isDataInited = true;
	}

	public void cleanData() {
		// Pages that support clearing must override this; the base version always throws.
		throw new RuntimeException("必须重写此方法");
	}

	void initBackView(View view, String txtNoData, View mainView) {
		this.mMainView = mainView;
		this.tv_loading_data = (TextView) view
				.findViewById(R.id.tv_loading_data);
		ll_bad_net = (LinearLayout) view.findViewById(R.id.ll_bad_net);
		// Tapping the retry panel reloads through refreshData, which runs even after the first
		// load is done.
		ll_bad_net.setOnClickListener(refreshClick);
	}

	View.OnClickListener refreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refreshData();
		}
	};

	public TextView getBlankTextView(int txtNoData) {
		TextView tv = (TextView) View.inflate(mContext,
				R.layout.view_nodata_text, null);
		tv.setText(mContext.getResources().getString(txtNoData));
		return tv;
	}
}
