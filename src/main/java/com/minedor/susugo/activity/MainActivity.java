/*
 * Runs the app's main screen: a four-tab bottom bar whose tabs swap fragments inside contentView
 * using hide/show transactions, with previousFragment recording the visible one so the next switch
 * knows what to hide. onCreate calls checkVersion, findViews and init in that order; init needs
 * the views from findViews, and initPopWindow creates txtFocus, which setTabHost(0) later uses.
 * The version check answers later through a callback and shares checkDone, isNeedUpdate and
 * isResume with onWindowFocusChanged. Through these flags the update dialog appears either when
 * the reply comes after focus or on the next focus gain. Notification and elsewhere-login extras
 * are read from the current intent, which onNewIntent replaces, and are removed once handled so
 * they act a single time.
 */
package com.minedor.susugo.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;
import com.minedor.susugo.fragment.HomeFragment;
import com.minedor.susugo.fragment.MessageFragment;
import com.minedor.susugo.fragment.MyFocusFragment;
import com.minedor.susugo.fragment.MyFragment;
import com.minedor.susugo.im.XmppConnectionManager;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.NetworkUtil.NetCallback;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.utils.UserAccountUtils;
import com.minedor.susugo.utils.UserAccountUtils.RefreshUICallback;
import com.minedor.susugo.view.MyPopWindow;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity
{
	/**
	 * Set in onCreate; onResume and onWindowFocusChanged read state through this static reference.
	 */
	public static MainActivity mInstance = null;
	/**
	 * Compared with Message.arg1 in handler rather than with an activity request code; a message
	 * carrying this arg1 opens the buy-order list.
	 */
	public static int REQUEST_CODE_BOOK_SUCCESS = 1001;// 预定成功的返回
	public static int REQUEST_CODE_EDIT_PRODUCTS = 2001;// 编辑商品
	public static int REQUEST_CODE_EDIT_PRODUCTS_OK = 2002;// 编辑商品
	/**
	 * tabImages and tabTxts are parallel arrays: index i is the icon and label of the tab that
	 * setTabHost(i) selects.
	 */
	public ImageView[] tabImages;
	public TextView[] tabTxts;
	public
	RelativeLayout head;

	public HomeFragment homeFragment;
	public MyFragment myFragment;
	public MessageFragment messageFragment;
	public MyFocusFragment myFocusFragment;
	LinearLayout layoutHome, layoutOrder, layoutMessage, layoutMy;
	ImageView txtPulish = null;
	FragmentManager fm = null;
	FragmentTransaction ft = null;
	ImageView iv_dot_new_msg;

	/**
	 * The fragment now visible; every switch hides it first and then reassigns it, so it must be
	 * non-null, which init guarantees.
	 */
	public Fragment previousFragment = null;
	boolean isHome = true;
	/**
	 * Toggled by the txtFocus click handler and reset to false when the home tab is selected.
	 */
	boolean isFocus = false;
	boolean updateDialogIsShowing = false;

	TextView txtFocus;
	/**
	 * Becomes true on the first window focus gain; lets the version callback show its dialog at
	 * once instead of deferring it.
	 */
	boolean isResume = false;
	/**
	 * Set only when a version reply with flag 0 has been parsed.
	 */
	boolean checkDone = false;
	/**
	 * Marks an update dialog still owed; cleared as soon as the dialog is shown.
	 */
	boolean isNeedUpdate = false;
	private boolean isElseWhereLoginedDialogShowing = false;
	
	private static final String TAG = "MainActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mInstance = this;
		// Started before the views exist; its callback only shows a dialog once isResume is true,
		// so it never touches views too early.
		checkVersion();
		findViews();
		init();
	}
	
	/**
	 * Same switch as setTabHost(2), reached from a notification; it also sets
	 * resumeFromNotification_order so the message fragment can react when it resumes.
	 */
	private void changeToOrdermsgPage() {
		ft = fm.beginTransaction();
		ft.hide(previousFragment);
		if (messageFragment.isAdded())
			ft.show(messageFragment);
		else
			ft.add(R.id.contentView, messageFragment);
		// commitAllowingStateLoss lets this run from onStart even after state was saved, at the
		// cost of losing the change if saved state is restored.
		ft.commitAllowingStateLoss();
		initHead(R.string.message, false, false, null);
		previousFragment = messageFragment;
		visibleHead();
		setTabBgColor(2);
		messageFragment.resumeFromNotification_order = true;
	}
	
	private void changeToPrimsgPage()
	{
		ft = fm.beginTransaction();
		ft.hide(previousFragment);
		if (messageFragment.isAdded())
			ft.show(messageFragment);
		else
			ft.add(R.id.contentView, messageFragment);
		ft.commitAllowingStateLoss();
		initHead(R.string.message, false, false, null);
		previousFragment = messageFragment;
		visibleHead();
		setTabBgColor(2);
		// Same as changeToOrdermsgPage, except that it raises the private-message flag instead of
		// the order flag.
		messageFragment.resumeFromNotification_pri = true;
	}
	
	
	
	@Override
	protected void onStart()
	{
		// Read before super.onStart; fm and messageFragment already exist because init ran in
		// onCreate.
		boolean fromNotification = getIntent().getBooleanExtra("from_notification", false);
		if(fromNotification)
		{
			boolean isOrderMsg = getIntent().getBooleanExtra("is_order_msg", false);
			if(isOrderMsg){
				changeToOrdermsgPage();
			}else{
				changeToPrimsgPage();
			}
			// Removing the extra keeps later onStart calls, such as returning from another screen,
			// from switching to messages again.
			getIntent().removeExtra("from_notification");
		}
		
		super.onStart();
	}
	
	@Override
	protected void onPause()
	{
		// The focus popup is dismissed on pause so it does not outlive the visible screen.
		if (popWindowIsShowing)
		{
			popWindow.dismiss();
			popWindowIsShowing = false;
		}
		super.onPause();
	}

	private void findViews()
	{
		layoutHome = (LinearLayout) findViewById(R.id.layoutHome);
		layoutOrder = (LinearLayout) findViewById(R.id.layoutOrder);
		layoutMessage = (LinearLayout) findViewById(R.id.layoutMessage);
		layoutMy = (LinearLayout) findViewById(R.id.layoutMy);
		txtPulish = (ImageView) findViewById(R.id.txtPublish);
		// The order of ids fixes the tab index: imageView1/txtTitle1 is tab 0, and so on up to tab
		// 3.
		tabImages = new ImageView[] { (ImageView) findViewById(R.id.imageView1), (ImageView) findViewById(R.id.imageView2), (ImageView) findViewById(R.id.imageView3), (ImageView) findViewById(R.id.imageView4) };
		tabTxts = new TextView[] { (TextView) findViewById(R.id.txtTitle1), (TextView) findViewById(R.id.txtTitle2), (TextView) findViewById(R.id.txtTitle3), (TextView) findViewById(R.id.txtTitle4) };
		iv_dot_new_msg=(ImageView) findViewById(R.id.iv_dot_new_msg);
		head = (RelativeLayout) findViewById(R.id.head);
	}

	private void init()
	{
		// All four fragments are created up front, but only homeFragment is attached here; the
		// others are added on their first visit.
		homeFragment = new HomeFragment();
		messageFragment = new MessageFragment();
		myFragment = new MyFragment();
		myFocusFragment = new MyFocusFragment();

		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		ft.replace(R.id.contentView, homeFragment); // a recreated screen drops the tabs it restored
		ft.commitAllowingStateLoss();
		initHead(R.string.home_title, false, false, null);
		setTabBgColor(0);
		previousFragment = homeFragment;

		// 监听
		layoutHome.setOnClickListener(click);
		layoutOrder.setOnClickListener(click);
		layoutMessage.setOnClickListener(click);
		layoutMy.setOnClickListener(click);
		txtPulish.setOnClickListener(click);
		// Must come after setContentView-based lookups, and must run before any setTabHost(0)
		// because that case writes to txtFocus.
		initPopWindow();

	}

	/**
	 * Index 0 shows home, 1 the focus list, 2 messages and 3 the user page; any other index does
	 * nothing. Tabs 1 and 3 need AppData.isLogin and a currUser, otherwise LoginActivity is
	 * started with request code 0 and the current tab stays as it is.
	 */
	public
	void setTabHost(int index)
	{
		switch (index)
		{
			case 0:
				ft = fm.beginTransaction();
				ft.hide(previousFragment);
				// homeFragment was attached in init, so it only needs showing.
				ft.show(homeFragment);
				ft.commitAllowingStateLoss();
				previousFragment = homeFragment;
				initHead(R.string.home_title, false, true, homeFragment.getRightView());
				setTabBgColor(0);
				visibleHead();
				isHome = true;
				isFocus = false;
				homeFragment.clear();
				// Puts the popup label back in line with isFocus being false.
				txtFocus.setText(R.string.my_focus);
				txtHead.setClickable(true);
				break;
			case 1:

				if (AppData.isLogin && AppData.currUser != null)
				{
					ft = fm.beginTransaction();
					ft.hide(previousFragment);
					// Each fragment is added once and then only shown; adding an already added
					// fragment makes the FragmentManager throw an IllegalStateException.
					if (myFocusFragment.isAdded())
						ft.show(myFocusFragment);
					else
						ft.add(R.id.contentView, myFocusFragment);
					ft.commitAllowingStateLoss();
					previousFragment = myFocusFragment;
					initHead(R.string.msg_attuser, false, true, getRightImageView(R.drawable.icon_search, new OnClickListener() {

						@Override
						public void onClick(View v)
						{
							startActivity(new Intent(MainActivity.this, SearchUsernickActivity.class));
						}
					}));
					visibleHead();
					myFocusFragment.refresh();
					isHome = false;
					if (popWindowIsShowing)
					{
						popWindow.dismiss();
						popWindowIsShowing = false;
					}
					setTabBgColor(1);

				} else
				{
					startActivityForResult(new Intent(this, LoginActivity.class), 0);
				}
				break;
			case 2:
				ft = fm.beginTransaction();
				ft.hide(previousFragment);
				if (messageFragment.isAdded())
					ft.show(messageFragment);
				else
					ft.add(R.id.contentView, messageFragment);
				ft.commitAllowingStateLoss();
				initHead(R.string.message, false, false, null);
				previousFragment = messageFragment;
				visibleHead();
				setTabBgColor(2);

				isHome = false;

				if (popWindowIsShowing)
				{
					popWindow.dismiss();
					popWindowIsShowing = false;
				}
				txtHead.setClickable(false);

				break;
			case 3:
				if (AppData.isLogin && AppData.currUser != null)
				{
					// Re-tapping the user tab while it is already visible skips the network
					// refresh; example: previousFragment is myFragment, so isRefresh becomes
					// false.
					boolean isRefresh = true;
					if (previousFragment instanceof MyFragment)
						isRefresh = false;

					ft = fm.beginTransaction();
					ft.hide(previousFragment);
					if (myFragment.isAdded())
						ft.show(myFragment);
					else
						ft.add(R.id.contentView, myFragment);
					ft.commitAllowingStateLoss();
					previousFragment = myFragment;
					hideHead();
					setTabBgColor(3);
					isHome = false;
					if (popWindowIsShowing)
					{
						popWindow.dismiss();
						popWindowIsShowing = false;
					}
					if (isRefresh)
					{
						// User info is fetched asynchronously and the fragment is updated only on
						// success, while refreshList is started right away.
						UserAccountUtils.getInstance(MainActivity.this).refreshUserInfo(new RefreshUICallback() {
							
							@Override
							public void doOnSuccess()
							{
								myFragment.refreshUserInfo();
							}
						});
						myFragment.refreshList();
					}
				} else
				{
					startActivityForResult(new Intent(this, LoginActivity.class), 0);
				}
				break;
			default:
				break;
		}
	}

	/****
	 * 当用户退出后执行的操作
	 */
	public
	void onUserLogout()
	{
		// showHomeFragment runs first so that previousFragment points at homeFragment before
		// clearTempData swaps out the other instances.
		showHomeFragment();
		clearTempData();
	}

	private void showHomeFragment()
	{
		ft = fm.beginTransaction();
		ft.hide(previousFragment);
		ft.show(homeFragment);
		ft.commitAllowingStateLoss();
		visibleHead();
		initHead(R.string.home_title, false, true, homeFragment.getRightView());
		previousFragment = homeFragment;
		setTabBgColor(0);
		isHome = true;
		txtHead.setClickable(true);
	}

	/**
	 * 清除临时数据。
	 */
	public
	void clearTempData()
	{
		 // The old instances stay attached but hidden; the new ones report isAdded false, so the
		 // next visit to tab 2 or 3 adds a fresh fragment with no data from the previous user.
		 myFragment = new MyFragment();
		 messageFragment = new MessageFragment();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (txtHead != null)
		{
			// While the user page is showing, the header shows the current user's nickname.
			if (AppData.currUser != null && mInstance.previousFragment != null && mInstance.previousFragment instanceof MyFragment)
			{
				txtHead.setText(AppData.currUser.usernickname);
			}
		}
		if(myFragment!=null)
		myFragment.refreshOnUsernickOrUserheadChange();
		refreshNewmsgDot();
	}

	
	/**
	 * A full-screen focusable popup; while its flag is set, onBackPressed ignores the back key.
	 */
	private void showElseWhereLoginDialog()
	{
		isElseWhereLoginedDialogShowing = true;
		View view = View.inflate(this, R.layout.view_popwindow_cancel_or_not, null);
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		TextView txtDescription = (TextView) view.findViewById(R.id.txt);
		final PopupWindow popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setTouchable(true);
		txtDescription.setText(getResources().getString(R.string.msg_relogin_on_elsewhere_login));
		txtOk.setText("重新登录");
		txtOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				popWindow.dismiss();
				isElseWhereLoginedDialogShowing = false;
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
			}
		});
		txtCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				popWindow.dismiss();
				isElseWhereLoginedDialogShowing = false;
			}
		});
		// Anchored to the decor view, which is why it is shown from onWindowFocusChanged, once the
		// window is attached.
		popWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public
	void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain; the elsewhere-login case returns early, so isResume is not set
		// and no update dialog is shown on that pass.
		if (hasFocus)
		{
			
			Intent intent = getIntent();
			//异地登录
			boolean onElseWhereLogin = intent.getBooleanExtra("on_elsewhere_login", false);
			if(onElseWhereLogin)
			{
				System.out.println("onElseWhereLogin");
				// Removed before the logout steps so that the next focus gain does not repeat
				// them.
				intent.removeExtra("on_elsewhere_login");
				// Logs out the messaging connection, then the account, and only then resets the
				// tabs and shows the dialog.
				XmppConnectionManager.getInstance(mInstance).logout();
				UserAccountUtils.getInstance(mInstance).logout();
				onUserLogout();
				
				showElseWhereLoginDialog();
				return;
			}
			
			// Covers a version reply that arrived before the window had focus.
			if (checkDone && isNeedUpdate)
			{
				showUpdateDialog(appisneed, appnote, downloadUrl, vewsion);
				isNeedUpdate = false;
			}
			isResume = true;
		}

	}
	
	

	/**
	 * Created during construction on the main thread, so it is bound to the main looper and its
	 * handler may start activities.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.arg1 == REQUEST_CODE_BOOK_SUCCESS)
			{
				Intent i = new Intent(MainActivity.this, MyActivitySecond.class);
				i.putExtra("action", MyActivitySecond.MY_ORDER_BUY);
				i.putExtra("title", getString(R.string.my_setting_order_buy));
				startActivity(i);
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected
	void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Without this, getIntent keeps returning the first intent and onStart and
		// onWindowFocusChanged would never see the new extras.
		setIntent(intent); // // 必须要调用这句
	}

	/**
	 * One listener serves the tab bar, the publish button and the views inside the purchase-type
	 * and help popups, choosing what to do by view id.
	 */
	OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.layoutHome:
					setTabHost(0);
					break;
				case R.id.layoutOrder:
					setTabHost(1);
					break;
				case R.id.layoutMessage:
					setTabHost(2);
					break;
				case R.id.layoutMy:
					setTabHost(3);
					break;
				case R.id.txtPublish:
					if (AppData.isLogin && AppData.currUser != null)
					{
						// The purchase-type chooser opens only when the inherited
						// checkPayAccountExist returns false.
						if (!MainActivity.this.checkPayAccountExist())
						{
							showPurchaseTypePopWin();
						}
					} else
					{
						startActivityForResult(new Intent(MainActivity.this, LoginActivity.class), 0);
					}

					break;
				case R.id.imgBack:
					helpPopwin.dismiss();
					break;
				// Each of the three type buttons starts PublishProductActivity with its own
				// preorderway code and from=1, then closes both popups.
				case R.id.imgLocalType:
				{
					Intent intent=new Intent(MainActivity.this,PublishProductActivity.class);
					intent.putExtra("preorderway", "01802");
					intent.putExtra("from", 1);
					startActivity(intent);
					if (popWindowIsShowing){
						popWindow.dismiss();
						popWindowIsShowing = false;
					}
					// Not null here, because these ids exist only in the view that
					// showPurchaseTypePopWin inflates before assigning this field.
					purchaseTypePopwin.dismiss();
				}
					break;
				case R.id.imgTravelType:
				{
					Intent intent=new Intent(MainActivity.this,PublishProductActivity.class);
					intent.putExtra("preorderway", "01801");
					intent.putExtra("from", 1);
					startActivity(intent);
					if (popWindowIsShowing){
						popWindow.dismiss();
						popWindowIsShowing = false;
					}
					purchaseTypePopwin.dismiss();
				}
					break;
				case R.id.imgLocalGoods:
				{
					Intent intent=new Intent(MainActivity.this,PublishProductActivity.class);
					intent.putExtra("preorderway", "01803");
					intent.putExtra("from", 1);
					startActivity(intent);
					if (popWindowIsShowing) {
						popWindow.dismiss();
						popWindowIsShowing = false;
					}
					purchaseTypePopwin.dismiss();
				}
					break;
				case R.id.imgHelp:
					showHelpPopwinow();
					break;
				default:
					break;
			}

		}

	};

	/**
	 * Selects the icon and colours the label of tab curr and greys the rest; example: curr=2
	 * selects index 2 and deselects 0, 1 and 3, and a value outside 0–3 deselects all four.
	 */
	public
	void setTabBgColor(int curr)
	{
		for (int i = 0; i < tabImages.length; i++)
		{
			if (i == curr)
			{
				tabImages[i].setSelected(true);
				tabTxts[i].setTextColor(getResources().getColor(R.color.main_color));
			} else
			{
				tabImages[i].setSelected(false);
				tabTxts[i].setTextColor(getResources().getColor(R.color.bg_gray3));
			}
		}
	}

	public
	void refreshNewmsgDot()
	{
		// Posted to the UI thread so callers on background threads can request a refresh; the dot
		// is hidden only when buyer, seller and private unread counts add up to zero.
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				if (iv_dot_new_msg != null) {
					if ((IMUser_IMLogDBHelper.getInstance(MainActivity.this).getUnreadmsgBuyerCount()
							+ IMUser_IMLogDBHelper.getInstance(MainActivity.this).getUnreadmsgSellerCount()
							+ IMUser_IMLogDBHelper.getInstance(MainActivity.this).getUnreadmsgPrivateCount()) == 0) {
						iv_dot_new_msg.setVisibility(View.GONE);
					} else {
						iv_dot_new_msg.setVisibility(View.VISIBLE);
					}
				}
				if(messageFragment!=null)
					messageFragment.refreshNewmsgDot();
			}
		});
		
	}

	@Override
	public
	void onBackPressed()
	{
		// The back key is handled in priority order: the update dialog, then the inherited
		// closeNavDialog, which must return true to go on. After that, an open elsewhere-login
		// dialog swallows the key, the help popup closes before the purchase popup, and the last
		// step is the double-press exit.
		if (updateDialogIsShowing)
		{
			uopdatePopWindow.dismiss();
			updateDialogIsShowing = false;
		} else if (closeNavDialog())
		{
			if (!isElseWhereLoginedDialogShowing)
			{
				if (purchaseTypePopwin != null && purchaseTypePopwin.isShowing())
				{
					if (helpPopwin != null && helpPopwin.isShowing())
					{
						helpPopwin.dismiss();
					} else
					{
						purchaseTypePopwin.dismiss();
					}
				} else
				{
					setDoubleClickExit();
				}
			}
		}
	}

	PopupWindow popWindow = null;
	boolean popWindowIsShowing = false;

	/**
	 * Builds the txtFocus label in code and wraps it in popWindow; tapping it switches the home
	 * list between its two modes, or asks for login when no user is logged in.
	 */
	public
	void initPopWindow()
	{
		txtFocus = new TextView(this);
		txtFocus.setText(R.string.my_focus);
		txtFocus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txtFocus.setBackgroundResource(R.drawable.focus);
		txtFocus.setTextColor(Color.WHITE);
		txtFocus.setWidth((int) getResources().getDimension(R.dimen.my_focus_width));
		txtFocus.setHeight((int) getResources().getDimension(R.dimen.my_focus_height));
		txtFocus.setGravity(Gravity.CENTER);
		txtFocus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				if (AppData.isLogin && AppData.currUser != null)
				{
					if (isFocus)
					{
						// Example: isFocus true, tap gives false, homeFragment.setFocus(false),
						// the label reads my_focus and the header home_popwindow; starting from
						// false, the two texts swap the other way.
						isFocus = !isFocus;
						homeFragment.setFocus(isFocus);
						txtFocus.setText(R.string.my_focus);
						txtHead.setText(R.string.home_popwindow);
						if (popWindowIsShowing)
						{
							popWindow.dismiss();
							popWindowIsShowing = false;
						}
					} else
					{
						isFocus = !isFocus;
						homeFragment.setFocus(isFocus);
						txtFocus.setText(R.string.home_popwindow);
						txtHead.setText(R.string.my_focus);
						if (popWindowIsShowing)
						{
							popWindow.dismiss();
							popWindowIsShowing = false;
						}
					}
				} else
				{
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
				}
			}
		});

		popWindow = new PopupWindow(txtFocus, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK, whatever the request code, refreshes the message pager, which covers
		// returning from LoginActivity after a successful login.
		if (resultCode == RESULT_OK) {
			if (messageFragment != null) {
				messageFragment.refreshMsgPagerOnlogined();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void refreshMyproductListAfterEditProduct(){
		if(myFragment!=null)
			myFragment.refreshMyProductList();
	}
	
	
	 private MyPopWindow purchaseTypePopwin;
	/**
	 * A new popup and view are built on each call, and the field always holds the latest one for
	 * the click and back handlers.
	 */
	private void showPurchaseTypePopWin()
	{
		View view = View.inflate(this, R.layout.view_popwindow_select_purchase_type, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		ImageView imgTravelType = (ImageView) view.findViewById(R.id.imgTravelType);
		ImageView imgLocalType = (ImageView) view.findViewById(R.id.imgLocalType);
		ImageView imgLocalGoods = (ImageView) view.findViewById(R.id.imgLocalGoods);
		ImageView imgHelp=(ImageView) view.findViewById(R.id.imgHelp);
		imgTravelType.setOnClickListener(click);
		imgLocalType.setOnClickListener(click);
		imgLocalGoods.setOnClickListener(click);
		imgHelp.setOnClickListener(click);
		purchaseTypePopwin = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_BOTTOM);
		purchaseTypePopwin.showPopupWindow();
	}

	private MyPopWindow helpPopwin;

	private
	void showHelpPopwinow()
	{
		View view = View.inflate(this, R.layout.view_popwindow_help, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		ImageView imgBack = (ImageView) view.findViewById(R.id.imgBack);
		imgBack.setOnClickListener(click);
		helpPopwin = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		helpPopwin.showPopupWindow();
	}

	/**
	 * Filled in by the checkVersion callback and passed to showUpdateDialog later when the dialog
	 * was deferred.
	 */
	int vewsion = 0;
	String appisneed = null, appnote = null, downloadUrl = null;

	private
	void checkVersion()
	{
		JSONObject json = new JSONObject();
		try
		{
			int versionCode = getPackageManager().getPackageInfo("com.minedor.susugo", 0).versionCode;	
			SharedPreferences sharedPreferences = getSharedPreferences("appinfo.spfile", MODE_PRIVATE);
			// The uuid is made once and stored; later launches read the stored value, so the id
			// stays the same across runs.
			AppData.appuuid = sharedPreferences.getString("uuid", "");
			if(AppData.appuuid.equals(""))
			{
				AppData.appuuid = UUID.randomUUID().toString();
				sharedPreferences.edit().putString("uuid", AppData.appuuid).commit();		
			}

			json.put("id", AppData.appuuid);
			json.put("type", "02001");
			json.put("ver", versionCode+"");
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		String url = URLUtil.createURL(AppData.CHECK_VERSION, json);
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetCallback() {

			@Override
			public void getResult(boolean isSuccess, String Result)
			{
				// A failed request, a non-zero flag or a parse error leaves checkDone false, so no
				// update dialog appears.
				if (isSuccess)
				{
					try
					{
						JSONObject json = new JSONObject(Result);
						int flag = json.getInt("flag");
						if (flag == 0)
						{
							json = json.getJSONObject("sysinfo");
							vewsion = json.getInt("appversion");
							appisneed = json.getString("appisneed");
							appnote = json.getString("appnote");
							downloadUrl = json.getString("applocation");
							PackageManager manager = getPackageManager();
							PackageInfo info = manager.getPackageInfo("com.minedor.susugo", 0);
							int versionCode = info.versionCode;
							checkDone = true;
							Log.e("appversion",""+vewsion); 
							Log.e("versionCode", ""+versionCode); 
							// Example: server appversion 12 and installed versionCode 10 set
							// isNeedUpdate; the dialog shows at once if the window already had
							// focus, otherwise on the next focus gain.
							if (vewsion > versionCode)
							{
								// 更新
								isNeedUpdate = true;
								if (isResume)
								{
									showUpdateDialog(appisneed, appnote, downloadUrl, vewsion);
									isNeedUpdate = false;
								}
							}
						}

					} catch (JSONException e)
					{
						e.printStackTrace();
					} catch (NameNotFoundException e)
					{
						e.printStackTrace();
					}
				}

			}
		});
	}

	MyPopWindow uopdatePopWindow = null;
	boolean notifyVersion = false;

	/**
	 * 
	 * @param appisneed
	 *            "02301" 强制更新，"02302" 可关闭的更新提示
	 * @param appnote
	 *            更新说明
	 * @param downloadUrlStr
	 * @param newVersion
	 *            新版本号
	 */
	private
	void showUpdateDialog(final String appisneed, String appnote, final String downloadUrlStr, final int newVersion)
	{
		// Returns without showing anything when the user ticked the checkbox for this same
		// version; example: notify=true and this_version=12 skip version 12 but still show version
		// 13.
		final SharedPreferences sp = getSharedPreferences("appinfo.spfile", MODE_PRIVATE);
		notifyVersion = sp.getBoolean("notify", false);
		int notifyVersionCode = sp.getInt("this_version", 0);
		Log.e("", "notifyVersion = " + notifyVersion + "   notifyVersionCode" + notifyVersionCode);
		if (notifyVersion && notifyVersionCode==newVersion)
		{
			return;
		} else
		{
			updateDialogIsShowing = true;
			View popView = View.inflate(this, R.layout.view_popwindow_update, null);
			View mainView = popView.findViewById(R.id.mainView);
			View updateView = popView.findViewById(R.id.updateView);
			CheckBox checkBox = (CheckBox) popView.findViewById(R.id.umeng_update_id_check);
			Button btnOk = (Button) popView.findViewById(R.id.umeng_update_id_ok);
			Button btnCancel = (Button) popView.findViewById(R.id.umeng_update_id_cancel);
			TextView txtContent = (TextView) popView.findViewById(R.id.umeng_update_content);
			txtContent.setText(appnote);
			// Assigned to a field so that onBackPressed can dismiss it while updateDialogIsShowing
			// is true.
			uopdatePopWindow = new MyPopWindow(this, popView, mainView, updateView, MyPopWindow.PLACE_CENTER);
			uopdatePopWindow.setClickBackgroundGone(false);
			uopdatePopWindow.showPopupWindow();
			uopdatePopWindow.setOnWindowClosedListener(new MyPopWindow.OnWindowClosedListener() {
				
				@Override
				public
				void onClosed() {
					// For the forced code the process ends here, before the preference below is
					// written.
					if (appisneed.equals("02301")) {
						// 强制更新
						System.exit(0);
					}
					// Stores the checkbox state as it is on close; leaving it unticked stores
					// false, so the dialog returns on the next launch.
					sp.edit().putBoolean("notify", notifyVersion).putInt("this_version", newVersion).commit();
				}
			});
			if (appisneed.equals("02301")){
				btnCancel.setText(R.string.exit);
			}
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					notifyVersion = isChecked;
				}
			});
			btnOk.setOnClickListener(new OnClickListener() {

				@SuppressLint("NewApi")
				@Override
				public void onClick(View arg0)
				{
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					// Opens the download page under AppData.IP through an ACTION_VIEW intent and
					// leaves the dialog open.
					Uri content_url = Uri.parse(AppData.IP + "/download.html");
					intent.setData(content_url);
					startActivity(intent);

				}
			});
			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0)
				{
					if (appisneed.equals("02301"))
					{
						// 强制更新
						System.exit(0);
					} else if (appisneed.equals("02302"))
					{
						uopdatePopWindow.dismiss();
					}

				}
			});
		}
	}

	/**
	 * On a received broadcast it opens the package installer on the fixed path susugo/susugo.apk
	 * in external storage, then deletes that file from a background thread.
	 */
	class CompleteReceiver extends BroadcastReceiver
	{

		long downloadId = 0;

		public
		CompleteReceiver(long downloadId)
		{
			super();
			this.downloadId = downloadId;
		}

		@Override
		public
		void onReceive(Context context, Intent intent)
		{

			// get the download id
			long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			Log.e("onReceive DownloadId", completeDownloadId + "    " + intent.getAction());

			// The path is fixed, not looked up from the download id carried by the broadcast.
			final File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/susugo/susugo.apk");
			Log.e("file", file.getAbsolutePath());
			Intent intentOpenApk = new Intent();
			intentOpenApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentOpenApk.setAction("android.intent.action.VIEW");
			intentOpenApk.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			startActivity(intentOpenApk);
			new Thread()
			{
				public
				void run()
				{
					try
					{
						// 1000 × 60 × 5 = 300000 ms, so the file is kept for five minutes, giving
						// the installer time to read it before it is deleted.
						Thread.sleep(1000 * 60 * 5);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					file.delete();
				};
			}.start();

		}
	};

}
