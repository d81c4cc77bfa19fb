/*
 * Builds the user profile screen. onCreateView shows the host BaseActivity's navigation dialog,
 * inflates or reuses one root view, fills the header and counters from AppData.currUser, embeds a
 * MyFragment_Setting child and creates the follow and fans pagers. onCreate starts a user-info
 * request whose callback updates two counters, and onResume rewrites the header from
 * AppData.currUser. Taps open other activities and hand objects to them through the static
 * AppData.temp and AppData.temp2 fields. The host must be a BaseActivity, because onCreateView
 * casts to it.
 */
package com.minedor.susugo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.activity.FlowerLogActivity;
import com.minedor.susugo.activity.SearchUsernickActivity;
import com.minedor.susugo.activity.SettingActivity;
import com.minedor.susugo.activity.UserListActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.pager.AttentionPager;
import com.minedor.susugo.pager.AttuserPager;
import com.minedor.susugo.pager.MyFansPager;
import com.minedor.susugo.pager.MyProductPager;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.UserAccountUtils;
import com.minedor.susugo.view.NetworkImageView;

public class MyFragment extends Fragment implements OnClickListener {

	/**
	 * Request code sent with the SettingActivity launch in headClick; onActivityResult gets it
	 * back and only logs it.
	 */
	public static final int SETTING_ACTIVITY = 100;

	private static final String TAG = "MyFragment";
	private TextView tv_attentionnum, tv_attuseridbynum, tvFlower;

	private LinearLayout ll_attentionnum, ll_attuseridbynum, ll_userflower;

	private TextView txtHead;
	private TextView txtId;
	private TextView txtNotify;
	private AttuserPager mAttuserPager;
	private MyFansPager mMyFansPager;
	private View view;
	private NetworkImageView ivUserHead;
	private RelativeLayout layoutMyContent;


	/**
	 * Created in the constructor, but addSettingFragment swaps it for any instance the child
	 * manager already holds, so contentLayout never gets a second settings child.
	 */
	MyFragment_Setting myFragment_Setting = null;

	FragmentManager fm = null;
	FragmentTransaction ft = null;
	private AttentionPager mAttentionPager;
	private MyProductPager mMyProductPager;
	private String[] mTitle;


	public MyFragment() {
		myFragment_Setting = new MyFragment_Setting();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((BaseActivity) getActivity()).showNavDialog(TAG, R.drawable.navi_my,
				2001);


		// Reuse the root view; detach it from its previous parent first
		if (view == null) {
			Log.e(TAG, "RootView is null");
			view = inflater.inflate(R.layout.fragment_my, null);
		} else {
			Log.e(TAG, "RootView not null");
			// A View can have only one parent, so a reused root still attached to the old
			// container would make the new attach throw IllegalStateException.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		Log.e("MyFragment onCreateView", "onCreateView");


		// These run on every view creation, so listeners are rebound and both pagers are rebuilt
		// as fresh instances each time.
		initHead();
		addSettingFragment();
		mAttuserPager = new AttuserPager(getActivity(), this);
		mMyFansPager = new MyFansPager(getActivity(), this);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Finds the header widgets in the root view and fills them from AppData.currUser; an empty
	 * counter string shows as "0", e.g. attentionnum "" gives "0" while "15" stays "15".
	 */
	private void initHead() {
		ivUserHead = (NetworkImageView) view.findViewById(R.id.iv_userhead);
		ivUserHead.setDefaultImageResId(R.drawable.ic_login_portrait);
		ivUserHead.setErrorImageResId(R.drawable.ic_login_portrait);
		ivUserHead.setImageUrl("" + AppData.currUser.userhead,
				NetworkUtil.getImageLoader());

		tvFlower = (TextView) view.findViewById(R.id.tv_userflower);
		tvFlower.setText(TextUtils.isEmpty(AppData.currUser.userflower) ? "0"
				: AppData.currUser.userflower);

		ll_attentionnum = (LinearLayout) view
				.findViewById(R.id.ll_attentionnum);
		ll_attuseridbynum = (LinearLayout) view
				.findViewById(R.id.ll_attuseridbynum);
		ll_userflower = (LinearLayout) view.findViewById(R.id.ll_userflower);
		ll_attentionnum.setOnClickListener(this);
		ll_attuseridbynum.setOnClickListener(this);
		ll_userflower.setOnClickListener(this);

		tv_attentionnum = (TextView) view.findViewById(R.id.tv_attentionnum);
		tv_attuseridbynum = (TextView) view
				.findViewById(R.id.tv_attuseridbynum);
		tv_attentionnum
				.setText(TextUtils.isEmpty(AppData.currUser.attentionnum) ? "0"
						: AppData.currUser.attentionnum);
		tv_attuseridbynum
				.setText(TextUtils.isEmpty(AppData.currUser.attuseridbynum) ? "0"
						: AppData.currUser.attuseridbynum);

		txtHead = (TextView) view.findViewById(R.id.txtHead);

		ImageView ivSearch = (ImageView) view.findViewById(R.id.iv_icon1);
		txtId = (TextView) view.findViewById(R.id.txtId);
		txtNotify = (TextView) view.findViewById(R.id.txtNotify);
		layoutMyContent = (RelativeLayout) view
				.findViewById(R.id.layoutMyContent);

		ivSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Hands this fragment to the search screen through the shared static AppData.temp
				// field, not through the intent.
				AppData.temp = MyFragment.this;
				startActivity(new Intent(getActivity(),
						SearchUsernickActivity.class));
			}
		});

		layoutMyContent.setOnClickListener(headClick);
	}

	private void addSettingFragment() {

		// The settings screen is a child of this fragment, so the child manager handles it inside
		// contentLayout of this fragment's own view.
		fm = getChildFragmentManager();
		// After the activity is recreated, the child manager has already restored the settings child.
		if (fm.findFragmentById(R.id.contentLayout) != null) {
			myFragment_Setting = (MyFragment_Setting) fm.findFragmentById(R.id.contentLayout);
		}
		ft = fm.beginTransaction();
		// With a reused root view the child is already added, so it is only shown; adding it a
		// second time would throw.
		if (myFragment_Setting.isAdded()) {
			ft.show(myFragment_Setting);
		} else {
			ft.add(R.id.contentLayout, myFragment_Setting);
		}
		ft.commit();
	}

	OnClickListener headClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stores the host activity rather than the fragment in AppData.temp;
			// startActivityForResult on the fragment routes the result to onActivityResult here.
			AppData.temp = MyFragment.this.getActivity();
			startActivityForResult(new Intent(getActivity(),
					SettingActivity.class), SETTING_ACTIVITY);
		}
	};

	public AttuserPager getAttuserPager() {
		return mAttuserPager;
	}

	public MyFansPager getMyFansPager() {
		return mMyFansPager;
	}

	public void refreshOnUsernickOrUserheadChange() {
		if (mMyProductPager != null) {
			mMyProductPager.refreshListviewUserhead();
		}

		if (mAttentionPager != null) {
			mAttentionPager.refreshListviewUserhead();
		}
	}

	/**
	 * Both counter rows open UserListActivity and differ only in the pager put in AppData.temp and
	 * the title in AppData.temp2; each branch then asks UserAccountUtils to refresh user info with
	 * a null callback, so nothing here updates the views when that refresh ends.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ll_attentionnum:
			AppData.temp = mAttuserPager;
			AppData.temp2 = getResources().getString(R.string.msg_attuser2);
			intent = new Intent(getActivity(), UserListActivity.class);
			startActivity(intent);
			UserAccountUtils.getInstance(getActivity()).refreshUserInfo(null);
			break;
		case R.id.ll_attuseridbynum:
			AppData.temp = mMyFansPager;
			AppData.temp2 = getResources().getString(R.string.msg_fans2);
			intent = new Intent(getActivity(), UserListActivity.class);
			startActivity(intent);
			UserAccountUtils.getInstance(getActivity()).refreshUserInfo(null);
			break;
		case R.id.ll_userflower:
			intent = new Intent(getActivity(), FlowerLogActivity.class);
			startActivity(intent);
			UserAccountUtils.getInstance(getActivity()).refreshUserInfo(null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// Runs after the view exists, which refreshUserInfo relies on because it writes txtHead,
		// txtId and txtNotify without null checks.
		refreshUserInfo();
		super.onResume();
	}

	/**
	 * Does nothing when AppData.currUser is null. A null or empty usernote becomes "", so a null
	 * note inserts an empty string into the template rather than "null".
	 */
	public void refreshUserInfo() {
		if (AppData.currUser != null) {
			txtHead.setText(AppData.currUser.usernickname);
			txtId.setText(String.format(getResources().getString(R.string.msg_id), AppData.currUser.userid));
			txtNotify.setText(String.format(
					getResources().getString(R.string.msg_user_instruction),
					AppData.currUser.usernote != null && !AppData.currUser.usernote.isEmpty() ? AppData.currUser.usernote : ""));

			if (ivUserHead != null) {
				// The URL with "1" appended is set first, so the second call with the real URL
				// always differs from the one last set, even when userhead is null.
				ivUserHead.setImageUrl(AppData.currUser.userhead + "1",
	                                   NetworkUtil.getImageLoader());
				ivUserHead.setImageUrl("" + AppData.currUser.userhead,
									   NetworkUtil.getImageLoader());
			}
			if (tvFlower != null)
				tvFlower.setText(TextUtils.isEmpty(AppData.currUser.userflower) ? "0"
						: AppData.currUser.userflower);

			if (tv_attentionnum != null)
				tv_attentionnum
						.setText(TextUtils.isEmpty(AppData.currUser.attentionnum) ? "0"
								: AppData.currUser.attentionnum);
			if (tv_attuseridbynum != null)
				tv_attuseridbynum
						.setText(TextUtils
								.isEmpty(AppData.currUser.attuseridbynum) ? "0"
								: AppData.currUser.attuseridbynum);

		}

	}

	/**
	 * Refreshes whichever of the product and attention pagers are set; refreshMyProductList below
	 * refreshes the product pager alone.
	 */
	public void refreshList() {
		if (mMyProductPager != null) {
			mMyProductPager.refreshData();
		}
		if (mAttentionPager != null) {
			mAttentionPager.refreshData();
		}
	}

	public void refreshMyProductList() {
		if (mMyProductPager != null) {
			mMyProductPager.refreshData();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the user-info request as soon as the fragment is created, before onCreateView has
		// inflated any views.
		loadUserInfo();
	}

	private void loadUserInfo() {
		UserAccountUtils.getInstance(getActivity()).refreshUserInfo(new UserAccountUtils.RefreshUICallback() {

			@Override
			public void doOnSuccess() {
				// The null checks cover a reply arriving before initHead has found the TextViews;
				// only the flower and fans counters change here.
				if (tvFlower != null)
					tvFlower.setText(TextUtils.isEmpty(AppData.currUser.userflower) ? "0"
							: AppData.currUser.userflower);
				if (tv_attuseridbynum != null)
					tv_attuseridbynum.setText(TextUtils.isEmpty(AppData.currUser.attuseridbynum) ? "0"
							: AppData.currUser.attuseridbynum);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs both codes and leaves handling to the superclass, so SETTING_ACTIVITY results get
		// no extra processing here.
		Log.e(TAG, "requestCode=" + requestCode);
		Log.e(TAG, "resultCode=" + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

	}

}
