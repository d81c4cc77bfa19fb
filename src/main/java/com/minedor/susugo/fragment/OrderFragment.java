/*
 * Shows two switchable sections, buy and sell, each a ViewPager paired with a ViewPagerTab title
 * strip. onCreateView inflates the layout. onActivityCreated then looks up the views and opens the
 * buy section. Tapping txtBuy or txtSell recolors the two labels and swaps which section is
 * visible. Each section's adapter holds a fixed list of BasePager pages that it builds once and
 * reuses across switches, and it loads a page's data each time the pager instantiates that page.
 * The hidden flag, kept in step by onHiddenChanged, decides whether onStart asks both adapters to
 * refresh the pages that already have data.
 */
package com.minedor.susugo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.pager.BasePager;
import com.minedor.susugo.pager.OrderBuyerPager;
import com.minedor.susugo.pager.OrderSellerPager;
import com.minedor.susugo.view.ViewPagerTab;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends Fragment {

	View mainView = null;

	ViewPagerTab vptbuy = null;
	ViewPagerTab vptsell = null;

	ViewPager vpbuy = null;
	ViewPager vpsell = null;

	TextView txtBuy;
	TextView txtSell;

	BuyOrderAdapter buyOrderAdapter = null;
	SellOrderAdapter sellOrderAdapter = null;

	LinearLayout buyLayout = null;
	LinearLayout sellLayout = null;
	/**
	 * Starts true and is cleared at the end of onActivityCreated. After that, onHiddenChanged
	 * mirrors show/hide calls so that onStart skips refreshing while the fragment is hidden.
	 */
	boolean hidden = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// findViews must run first because init dereferences the looked-up views. mainView is set
		// by onCreateView, which runs before this callback.
		findViews();
		init();
		hidden = false;
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_order, container, false);
		return mainView;
	}

	@Override
	public void onStart() {
		// Each adapter stays null until its section has been opened once, so the sell adapter is
		// skipped until txtSell is first tapped.
		if(!hidden) {
            Log.e("OrderFragment", "OrderFragment -----> onStart   refresh");
            if (buyOrderAdapter != null) {
                buyOrderAdapter.refresh();
            }
            if (sellOrderAdapter != null) {
                sellOrderAdapter.refresh();
            }
		}else{
			Log.e("OrderFragment", "OrderFragment -----> onStart   no refresh");
		}
		super.onStart();
	}


	@Override
    public void onHiddenChanged(boolean hidden) {
		Log.e("onHiddenChanged", hidden+"");
		this.hidden = hidden;
        super.onHiddenChanged(hidden);
    }

	private void findViews() {
		vpbuy = (ViewPager) mainView.findViewById(R.id.vpbuy);
		vptbuy = (ViewPagerTab) mainView.findViewById(R.id.vptbuy);
		vpsell = (ViewPager) mainView.findViewById(R.id.vpsell);
		vptsell = (ViewPagerTab) mainView.findViewById(R.id.vptsell);

		txtBuy = (TextView) mainView.findViewById(R.id.txtBuy);
		txtSell = (TextView) mainView.findViewById(R.id.txtSell);

		buyLayout = (LinearLayout) mainView.findViewById(R.id.buyLayout);
		sellLayout = (LinearLayout) mainView.findViewById(R.id.sellLayout);

	}

	private void init() {
		txtSell.setOnClickListener(click);
		txtBuy.setOnClickListener(click);
		initBuyViewPager();
	}

	private void initBuyViewPager() {
		// Only one section is visible at a time. The adapter is created on the first switch and
		// reused afterwards, so its pagers and their loaded state survive toggling back and forth.
		sellLayout.setVisibility(View.GONE);
		buyLayout.setVisibility(View.VISIBLE);
		if (buyOrderAdapter == null) {
			buyOrderAdapter = new BuyOrderAdapter();
		}
		// Setting the adapter again on every switch makes the ViewPager destroy and re-instantiate
		// its current pages, so loadData runs on them again.
		vpbuy.setAdapter(buyOrderAdapter);
		String[] titles = getResources().getStringArray(R.array.buy_state);
		vptbuy.setTitleAndPager(titles, vpbuy);
	}

	private void initSellViewPager() {
		sellLayout.setVisibility(View.VISIBLE);
		buyLayout.setVisibility(View.GONE);
		if (sellOrderAdapter == null) {
			sellOrderAdapter = new SellOrderAdapter();
		}
		vpsell.setAdapter(sellOrderAdapter);
		String[] titles = getResources().getStringArray(R.array.sell_state);
		vptsell.setTitleAndPager2(titles, vpsell);
	}

	/**
	 * Built with the fragment instance. getResources inside onClick needs the fragment attached,
	 * which holds while its labels can be tapped.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txtBuy:
				txtBuy.setTextColor(getResources().getColor(R.color.white));
				txtSell.setTextColor(getResources().getColor(R.color.bg_gray2));
				initBuyViewPager();
				break;
			case R.id.txtSell:
				txtBuy.setTextColor(getResources().getColor(R.color.bg_gray2));
				txtSell.setTextColor(getResources().getColor(R.color.white));
				initSellViewPager();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The page list is filled once in the constructor and never changed, so getCount is fixed at
	 * three and a pager position is a direct list index.
	 */
	class BuyOrderAdapter extends PagerAdapter {
		private List<BasePager> page = new ArrayList<BasePager>();

		public BuyOrderAdapter() {
			page.add(new OrderBuyerPager(getActivity(), ""));
			page.add(new OrderBuyerPager(getActivity(), "01102"));
			page.add(new OrderBuyerPager(getActivity(), "01101"));

		}

		public void refresh() {
			for (BasePager buyerPager : page) {
				// The cast holds because the constructor adds only OrderBuyerPager instances.
				// Pagers whose isDataInited is false are skipped here.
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
			// instantiateItem returns the page's root view itself as the key object, so identity
			// comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Page objects outlive their views. destroyItem only detaches the view, and a later
			// instantiateItem re-adds the same root view and calls loadData again.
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

	/**
	 * Same pattern as BuyOrderAdapter, but with six OrderSellerPager pages built once in the
	 * constructor, so getCount is six.
	 */
	class SellOrderAdapter extends PagerAdapter {
		private List<BasePager> page = new ArrayList<BasePager>();

		public SellOrderAdapter() {
			page.add(new OrderSellerPager(getActivity(), ""));
			page.add(new OrderSellerPager(getActivity(), "00902"));
			page.add(new OrderSellerPager(getActivity(), "00904"));
			page.add(new OrderSellerPager(getActivity(), "00903"));
			page.add(new OrderSellerPager(getActivity(), "00905"));
			page.add(new OrderSellerPager(getActivity(), "00907"));

		}

		public void refresh() {
			for (BasePager sellerPager : page) {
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
}
