/*
 * Hosts only the buy side: a ViewPager of three OrderBuyerPager pages bound to a ViewPagerTab
 * strip whose titles come from R.array.buy_state. The view is inflated in onCreateView, and its
 * children are looked up and bound in onActivityCreated. Every onStart refreshes the pages that
 * already hold data. The adapter creates its pages once, and the pager attaches, loads and
 * detaches their views as the user swipes.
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
import com.minedor.susugo.pager.BasePager;
import com.minedor.susugo.pager.OrderBuyerPager;
import com.minedor.susugo.view.ViewPagerTab;

import java.util.ArrayList;
import java.util.List;

public class OrderFragmentBuy extends Fragment {

	View mainView = null;

	ViewPagerTab vptbuy = null;

	ViewPager vpbuy = null;

	BuyOrderAdapter buyOrderAdapter = null;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		findViews();
		// init uses the views that findViews fetched, so the two calls must stay in this order.
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_order_buy, container, false);
		return mainView;
	}

	private void findViews() {
		vpbuy = (ViewPager) mainView.findViewById(R.id.vpbuy);
		vptbuy = (ViewPagerTab) mainView.findViewById(R.id.vptbuy);
	}

	private void init() {
		// Kept in a field, so the same pages are reused if onActivityCreated runs again while the
		// fragment instance survives.
		if (buyOrderAdapter == null) {
			buyOrderAdapter = new BuyOrderAdapter();
		}
		vpbuy.setAdapter(buyOrderAdapter);
		String[] titles = getResources().getStringArray(R.array.buy_state);
		vptbuy.setTitleAndPager(titles, vpbuy);
	}

	class BuyOrderAdapter extends PagerAdapter {
		private List<BasePager> page = new ArrayList<BasePager>();

		public BuyOrderAdapter() {
			page.add(new OrderBuyerPager(getActivity(), ""));
			page.add(new OrderBuyerPager(getActivity(), "01102"));
			page.add(new OrderBuyerPager(getActivity(), "01101"));

		}

		public void refresh() {
			for (BasePager buyerPager : page) {
				if (buyerPager.isDataInited) {
					((OrderBuyerPager) buyerPager).refresh();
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
			View view = page.get(position).getRootView();
			// loadData runs on every instantiation, including when a page scrolled out of range is
			// recreated.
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
		// With no hidden check, this refresh runs on every start, including the first one right
		// after onActivityCreated.
		if (buyOrderAdapter != null) {
			buyOrderAdapter.refresh();
		}
		super.onStart();
	}

}
