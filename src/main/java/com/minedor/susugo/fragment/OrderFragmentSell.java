/*
 * Hosts only the sell side: six OrderSellerPager pages in a ViewPager, bound to a ViewPagerTab
 * strip whose titles come from R.array.sell_state. Before inflating its layout, onCreateView asks
 * the host activity to show a navigation dialog. onActivityCreated then looks up the views and
 * binds the adapter. Every onStart refreshes the pages whose data is already initialized.
 */
package com.minedor.susugo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.pager.BasePager;
import com.minedor.susugo.pager.OrderSellerPager;
import com.minedor.susugo.view.ViewPagerTab;

import java.util.ArrayList;
import java.util.List;

public class OrderFragmentSell extends Fragment {
	private static final String TAG ="OrderFragmentSell";

	View mainView = null;

	ViewPagerTab vptsell = null;

	ViewPager vpsell = null;

    SellOrderAdapter sellOrderAdapter = null;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		findViews();
		init();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Casts the host to BaseActivity before inflating, so this fragment must be attached to a
	 * BaseActivity subclass; any other host throws ClassCastException here. It passes TAG, a
	 * drawable and a fixed number to showNavDialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((BaseActivity) getActivity()).showNavDialog(TAG, R.drawable.navi_sell_order, 2001);
		mainView = inflater.inflate(R.layout.fragment_order_sell, container, false);
		return mainView;
	}

	private void findViews() {
		vpsell = (ViewPager) mainView.findViewById(R.id.vpsell);
		vptsell = (ViewPagerTab) mainView.findViewById(R.id.vptsell);
	}

	private void init() {
		// Created only once per fragment instance, so the six pagers and their loaded data are
		// reused on later binds.
		if (sellOrderAdapter == null) {
			sellOrderAdapter = new SellOrderAdapter();
		}
		vpsell.setAdapter(sellOrderAdapter);
		String[] titles = getResources().getStringArray(R.array.sell_state);
		vptsell.setTitleAndPager2(titles, vpsell);
	}


	class SellOrderAdapter extends PagerAdapter {
		private List<BasePager> page = new ArrayList<BasePager>();

		public SellOrderAdapter() {
			// Fixed order of six pages. Each position in the pager maps straight to this list
			// index, and the title strip gets its labels separately from R.array.sell_state.
			page.add(new OrderSellerPager(getActivity(), ""));
			page.add(new OrderSellerPager(getActivity(), "00902"));
			page.add(new OrderSellerPager(getActivity(), "00904"));
			page.add(new OrderSellerPager(getActivity(), "00903"));
			page.add(new OrderSellerPager(getActivity(), "00905"));
			page.add(new OrderSellerPager(getActivity(), "00907"));

		}

		public void refresh() {
			for (BasePager sellerPager : page) {
				// The cast is valid because only OrderSellerPager objects are added. Pages not yet
				// initialized are left alone.
				if (sellerPager.isDataInited) {
					((OrderSellerPager)  sellerPager).refresh();
				}
			}
		}

		@Override
		public int getCount() {
			return page.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The returned root view doubles as the key object checked by isViewFromObject.
			View view = page.get(position).getRootView();
			page.get(position).loadData();
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	public void onStart() {

		// Refreshes on every start, with no hidden-state check, unlike OrderFragment.
		if (sellOrderAdapter != null) {
			sellOrderAdapter.refresh();
		}
		super.onStart();
	}

}
