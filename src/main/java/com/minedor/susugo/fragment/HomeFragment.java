package com.minedor.susugo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minedor.susugo.pager.HomeProductPager;

/**
 * 首页: 商品列表。
 */
public class HomeFragment extends Fragment {

	HomeProductPager homeProductPager = null;
	View rightView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		homeProductPager = new HomeProductPager(getActivity(), "");
		homeProductPager.loadData();
		return homeProductPager.getRootView();
	}

	public View getRightView() {
		if (rightView == null) {
			rightView = new View(getActivity());
		}
		return rightView;
	}

	public void clear() {
		if (homeProductPager != null) {
			homeProductPager.clear();
		}
	}

	public void setFocus(boolean isFocus) {
		if (homeProductPager != null) {
			homeProductPager.setFocus(isFocus);
			homeProductPager.loadData();
		}
	}
}
