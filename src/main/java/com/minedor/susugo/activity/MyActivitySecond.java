/*
 * Hosts one content fragment chosen by the integer "action" extra, with the header title taken
 * from the "title" extra. init reads both extras, sets the header, and puts one fragment into
 * contentLayout with replace. That fragment is the product list, the buy or sell order list, or a
 * camera fragment. When a started activity returns RESULT_OK, the product list's pager reloads its
 * data. A publish popup can start PublishProductActivity in one of two modes and then close this
 * screen.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.fragment.CameraFragment;
import com.minedor.susugo.fragment.MyProductFragment;
import com.minedor.susugo.fragment.OrderFragmentBuy;
import com.minedor.susugo.fragment.OrderFragmentSell;
import com.minedor.susugo.view.MyPopWindow;

public class MyActivitySecond extends BaseActivity {
	private static final String TAG = "MyActivitySecond";
    /**
     * Values of the "action" extra; init matches each value to one fragment.
     */
    public static final int MY_PUBLISH_PRODUCTS = 1;
    public static final int MY_ORDER_BUY = 2;
    public static final int MY_ORDER_SELL = 3;
    public static final int TEST = 4;
   
	boolean isCreate;
    FragmentManager fm;
    FragmentTransaction ft;
    MyProductFragment myProductFragment;
    OrderFragmentBuy orderFragmentBuy;
    OrderFragmentSell orderFragmentSell;
    Fragment testFragment = null;
    private MyPopWindow popWindow;
    private TextView btnTravel;
    private TextView btnLocal;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place while the base
		// class's onCreate runs.
		setContentView(R.layout.activity_my_second);
		super.onCreate(savedInstanceState);
		isCreate = true;
		init();
	}
	
	private void init() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras must not be null here. An absent "action" reads as 0, which matches no case,
		// so no fragment is added.
		int action = bundle.getInt("action");
		String title = bundle.getString("title");
		
		initHead(title, true, false, null);
		fm = getSupportFragmentManager();
		// replace: a recreated screen drops the fragment it restored, so only the new one shows.
		FragmentTransaction ft;
		switch (action) {
			case MY_PUBLISH_PRODUCTS:
				// Only the product list shows the header's right-side area. The order lists hide
				// it, and TEST leaves it as it is.
				layoutRight.setVisibility(View.VISIBLE);
				myProductFragment = new MyProductFragment();
				ft = fm.beginTransaction();
				ft.replace(R.id.contentLayout, myProductFragment);
				ft.commit();
				break;
			case MY_ORDER_BUY:
				layoutRight.setVisibility(View.GONE);
				orderFragmentBuy = new OrderFragmentBuy();
				ft = fm.beginTransaction();
				ft.replace(R.id.contentLayout, orderFragmentBuy);
				ft.commit();
				break;
			case MY_ORDER_SELL:
				layoutRight.setVisibility(View.GONE);
				orderFragmentSell = new OrderFragmentSell();
				ft = fm.beginTransaction();
				ft.replace(R.id.contentLayout, orderFragmentSell);
				ft.commit();
				break;
			case TEST:
				testFragment = new CameraFragment();
				ft = fm.beginTransaction();
				ft.replace(R.id.contentLayout, testFragment);
				ft.commit();
				break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "requestCode=" + requestCode);
		Log.e(TAG, "resultCode=" + resultCode);
		// myProductFragment is created only for MY_PUBLISH_PRODUCTS.
		if (resultCode == RESULT_OK && myProductFragment != null) {
			myProductFragment.mMyProductPager.refreshData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressWarnings("unused")
	private void gotoPublish() {
		// Builds the publish-mode popup. Both buttons share the click listener below, which relies
		// on popWindow being set here before either button can be clicked.
		View popView = View.inflate(this, R.layout.view_popwindow_publish_method, null);
		View bg = popView.findViewById(R.id.bg);
		View functionView = popView.findViewById(R.id.functionView);
		btnTravel = (TextView) popView.findViewById(R.id.btn_travel);
		btnLocal = (TextView) popView.findViewById(R.id.btn_local);
		
		btnTravel.setOnClickListener(click);
		btnLocal.setOnClickListener(click);
		popWindow = new MyPopWindow(MyActivitySecond.this, popView, bg, functionView, MyPopWindow.PLACE_CENTER);
		popWindow.showPopupWindow();
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_travel:
					Intent intent = new Intent(MyActivitySecond.this, PublishProductActivity.class);
					// Each button passes its own fixed preorderway code and from=1. It then closes
					// the popup and finishes this screen, so this screen is not left behind the
					// publish screen.
					intent.putExtra("preorderway", "01801");
					intent.putExtra("from", 1);
					startActivity(intent);
					popWindow.dismiss();
					finish();
					break;
				case R.id.btn_local:
					intent = new Intent(MyActivitySecond.this, PublishProductActivity.class);
					intent.putExtra("preorderway", "01802");
					intent.putExtra("from", 1);
					startActivity(intent);
					popWindow.dismiss();
					finish();
					break;
			}
		}
	};

	@Override
	public void onBackPressed() {
        // Back never calls the base handler. When closeNavDialog returns true the screen finishes.
        // Otherwise a showing loading dialog is dismissed first, and only a later Back finishes.
        if (closeNavDialog()) {
        	finish();
        }
        else {
			if (loading != null && loading.isShowing())
				loading.dismiss();
			else
				finish();
		}
	}
}
