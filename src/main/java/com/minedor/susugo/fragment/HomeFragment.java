/*
 * Builds the home screen: an "all" tab followed by one tab and product page per category loaded by
 * HomeFragment_helper, plus a bottom pop-up filter. Categories arrive later as message 1001 on the
 * handler, which rebuilds the pagers and the tab strip. The filter (countryClassify, country,
 * preorderway, placeName) is kept in this fragment. It is pushed to every HomeProductPager
 * whenever it changes, and also to pagers created by a later category load. clear and setFocus are
 * called by the host and passed on to all pagers.
 */
package com.minedor.susugo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.activityhelper.HomeFragment_helper;
import com.minedor.susugo.pager.HomeProductPager;
import com.minedor.susugo.utils.CountryUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.ViewPagerTab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页: 分类标签(vptCatgory) + 每个分类一页商品列表(HomeProductPager, 下拉刷新、上拉加载)。
 * 筛选窗口(search_text 或标题栏右侧按钮)选热门国家、其它地区、购买方式, 作用于所有分类页。
 */
public class HomeFragment extends Fragment {

	private static final String TAG = "HomeFragment";
	/**
	 * Normal and selected tab icons. Tabs past the sixth reuse them in a cycle.
	 */
	private static final int[] CATGORY_ICONS = { R.drawable.icon_catgory01_normal, R.drawable.icon_catgory02_normal,
			R.drawable.icon_catgory03_normal, R.drawable.icon_catgory04_normal, R.drawable.icon_catgory05_normal,
			R.drawable.icon_catgory06_normal };
	private static final int[] CATGORY_ICONS_SELECT = { R.drawable.icon_catgory01_select, R.drawable.icon_catgory02_select,
			R.drawable.icon_catgory03_select, R.drawable.icon_catgory04_select, R.drawable.icon_catgory05_select,
			R.drawable.icon_catgory06_select };
	// 购买方式: 代购, 本地, 本地商品
	private static final String[] WAYS = { "01801", "01802", "01803" };
	/**
	 * WAYS, WAY_IDS, WAY_ON and WAY_OFF are parallel arrays indexed by the same purchase-way
	 * position.
	 */
	private static final int[] WAY_IDS = { R.id.img_methodTravelBuy, R.id.img_methodNativeBuy, R.id.img_methodNativeGoods };
	private static final int[] WAY_ON = { R.drawable.icon_lvyou_on, R.drawable.icon_bendi_on, R.drawable.icon_guonei_on };
	private static final int[] WAY_OFF = { R.drawable.icon_lvyou_off, R.drawable.icon_bendi_off, R.drawable.icon_guonei_off };

	View mainView = null;
	View rightView = null;
	TextView searchText;
	ViewPagerTab vptCatgory;
	ViewPager vpProduct;
	/**
	 * Cleared and refilled on each category load. ProductPagerAdapter reads it by position.
	 */
	List<HomeProductPager> pagers = new ArrayList<HomeProductPager>();
	// 当前筛选条件
	String countryClassify = "", country = "", preorderway = "", placeName = null;
	MyPopWindow selectPopWindow;

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The payload is a list of category maps with "name" and "code" keys, as initCatgory
			// reads them.
			if (msg.what == 1001) {
				initCatgory((List<Map<String, String>>) msg.obj);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((BaseActivity) getActivity()).showNavDialog(TAG, R.drawable.navi_home, 2001);

		mainView = inflater.inflate(R.layout.fragment_home, container, false);
		searchText = (TextView) mainView.findViewById(R.id.search_text);
		vptCatgory = (ViewPagerTab) mainView.findViewById(R.id.vptCatgory);
		vpProduct = (ViewPager) mainView.findViewById(R.id.vpProduct);
		searchText.setOnClickListener(selectClick);

		HomeFragment_helper helper = HomeFragment_helper.getInstance();
		// The handler is registered before loading so the category result has somewhere to go.
		helper.setHandler(handler);
		helper.loadCatgory();
		return mainView;
	}

	/** 分类到达后: "全部" + 各分类, 每个分类一个商品页 */
	void initCatgory(List<Map<String, String>> catgorys) {
		// Index 0 is the "all" tab, so titles is one longer than catgorys, and category i-1 fills
		// title i.
		String[] titles = new String[catgorys.size() + 1];
		// All normal icons come first, then all selected ones. With 3 categories, the 4 tabs use
		// icons[0..3] normal and icons[4..7] selected.
		int[] icons = new int[titles.length * 2];
		pagers.clear();
		for (int i = 0; i < titles.length; i++) {
			titles[i] = i == 0 ? getString(R.string.all_catgory) : catgorys.get(i - 1).get("name");
			icons[i] = CATGORY_ICONS[i % CATGORY_ICONS.length];
			icons[titles.length + i] = CATGORY_ICONS_SELECT[i % CATGORY_ICONS.length];
			// The "all" page gets an empty category code.
			HomeProductPager pager = new HomeProductPager(getActivity(), i == 0 ? "" : catgorys.get(i - 1).get("code"));
			// New pages start with the filter already chosen, so a category reload keeps the
			// current filter.
			pager.setClassify(countryClassify, country, preorderway);
			pagers.add(pager);
		}
		vpProduct.setAdapter(new ProductPagerAdapter());
		vptCatgory.setTitleAndPager(titles, icons, true, vpProduct);
	}

	/** 标题栏右侧: 打开筛选窗口 */
	public View getRightView() {
		// Created on the first call and reused on later ones.
		if (rightView == null) {
			rightView = ((BaseActivity) getActivity()).getRightImageView(R.drawable.icon_home_search, selectClick);
		}
		return rightView;
	}

	/** 清除筛选条件并重新加载 */
	public void clear() {
		// Resets all four filter fields and passes the reset to each pager through its clear
		// method.
		countryClassify = "";
		country = "";
		preorderway = "";
		placeName = null;
		for (HomeProductPager pager : pagers) {
			pager.clear();
		}
		// searchText is null until onCreateView has run, and clear may be called before that.
		if (searchText != null) {
			searchText.setText(R.string.select_country);
		}
	}

	public void setFocus(boolean isFocus) {
		for (HomeProductPager pager : pagers) {
			pager.setFocus(isFocus);
		}
	}

	/**
	 * Keeps the current preorderway. Every pager gets the combined filter.
	 */
	private void select(String classify, String country, String name) {
		countryClassify = classify;
		this.country = country;
		placeName = name;
		for (HomeProductPager pager : pagers) {
			pager.setClassify(countryClassify, this.country, preorderway);
		}
		// A null placeName means no place is chosen, so the default prompt is shown.
		searchText.setText(placeName == null ? getString(R.string.select_country) : placeName);
		// select is only reached from clicks inside the pop-up, so selectPopWindow is set by then.
		selectPopWindow.dismiss();
	}

	View.OnClickListener selectClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showSelectPopWindow();
		}
	};

	/** 筛选窗口: 热门国家 / 其它地区 / 购买方式 */
	void showSelectPopWindow() {
		// A fresh pop-up is built on each open, so its way icons reflect the current preorderway.
		final View view = View.inflate(getActivity(), R.layout.view_popwindow_select, null);
		final TextView categoryCountry = (TextView) view.findViewById(R.id.categoryCountry);
		final TextView categoryDistrict = (TextView) view.findViewById(R.id.categoryDistrict);
		final GridView gridHotCountries = (GridView) view.findViewById(R.id.grid_hotCountries);
		final ListView listDistrict = (ListView) view.findViewById(R.id.list_district);

		final String[] hotCountries = getResources().getStringArray(R.array.hot_country);
		gridHotCountries.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.category_item, R.id.txtCategory, hotCountries));
		gridHotCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A hot country uses classify "01901", with the country name as both the filter
				// value and the label.
				select("01901", hotCountries[position], hotCountries[position]);
			}
		});

		final List<Map<String, String>> districts = CountryUtil.getInstance(getActivity()).getSearchCountry();
		List<String> names = new ArrayList<String>();
		for (Map<String, String> district : districts) {
			names.add(district.get("name"));
		}
		listDistrict.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.category_item, R.id.txtCategory, names));
		listDistrict.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Map<String, String> district = districts.get(position);
				String classify = district.get("classify");
				// Only a district whose classify is "01901" passes its name as the country. Other
				// districts filter by classify alone, with an empty country.
				select(classify, classify.equals("01901") ? district.get("name") : "", district.get("name"));
			}
		});

		View.OnClickListener tabClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shared by both tab labels. The one tapped decides which list shows and which
				// label is highlighted.
				boolean isCountry = v.getId() == R.id.categoryCountry;
				gridHotCountries.setVisibility(isCountry ? View.VISIBLE : View.GONE);
				listDistrict.setVisibility(isCountry ? View.GONE : View.VISIBLE);
				categoryCountry.setTextColor(getResources().getColor(isCountry ? R.color.main_color : R.color.txt_black));
				categoryDistrict.setTextColor(getResources().getColor(isCountry ? R.color.txt_black : R.color.main_color));
			}
		};
		categoryCountry.setOnClickListener(tabClick);
		categoryDistrict.setOnClickListener(tabClick);

		for (int i = 0; i < WAYS.length; i++) {
			final int index = i;
			ImageView img = (ImageView) view.findViewById(WAY_IDS[i]);
			// Shows the "on" icon only for the way currently in effect.
			img.setImageResource(WAYS[i].equals(preorderway) ? WAY_ON[i] : WAY_OFF[i]);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 再点一次取消
					preorderway = WAYS[index].equals(preorderway) ? "" : WAYS[index];
					// Re-applies the unchanged place with the new way, which also updates every
					// pager and closes the window.
					select(countryClassify, country, placeName);
				}
			});
		}

		selectPopWindow = new MyPopWindow(getActivity(), view, view.findViewById(R.id.bg),
				view.findViewById(R.id.functionView), MyPopWindow.PLACE_BOTTOM);
		selectPopWindow.showPopupWindow();
	}

	class ProductPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pagers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pagers.get(position).getRootView();
			// loadData runs every time the ViewPager instantiates the page, including when a
			// destroyed page is re-created by paging.
			pagers.get(position).loadData();
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
