/*
 * Shows the focus tab: after asking the host BaseActivity to show its navigation dialog, it builds
 * a HomeProductPager with setFocus(true), loads its data and returns the pager's root view.
 */
package com.minedor.susugo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.pager.HomeProductPager;

public class MyFocusFragment extends Fragment {

	private static final String TAG = "MyFocusFragment";
	View mainView = null;

	HomeProductPager homeProductPage = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((BaseActivity) getActivity()).showNavDialog(TAG,R.drawable.navi_focus,
				2001);


		homeProductPage = new HomeProductPager(getActivity(), "");
		homeProductPage.setFocus(true);
		homeProductPage.loadData();

		mainView = homeProductPage.getRootView();

		return mainView;
	}

	/**
	 * Does nothing until onCreateView has built the pager; after that it repeats the same
	 * focus-mode load on it.
	 */
	public void refresh() {
		if (homeProductPage != null) {
			homeProductPage.setFocus(true);
			homeProductPage.loadData();
		}
	}

}
