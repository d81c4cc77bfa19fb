/*
 * Supplies one network image per URL to a ViewPager. The page count equals the array length, or 0
 * for a null array. Pages are created on demand and removed when the pager discards them.
 */
package com.minedor.susugo.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.minedor.susugo.R;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.view.NetworkImageView;

/**
 * 商品详情图片轮播，每页一张网络图片。页数等于图片数（不循环）。
 */
public class LooperViewPagerAdapter extends PagerAdapter {

	private String[] imgUrls;
	private Context mContext;

	public LooperViewPagerAdapter(String[] imgUrls, Context context) {
		this.imgUrls = imgUrls;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return imgUrls == null ? 0 : imgUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new view is built for every page. Nothing is cached between instantiate and destroy.
		NetworkImageView imageView = new NetworkImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setDefaultImageResId(R.drawable.a20141222163104);
		imageView.setErrorImageResId(R.drawable.img_blank);
		// Concatenation turns a null entry into the text "null". The default image shows while
		// loading and the error image on failure.
		imageView.setImageUrl("" + imgUrls[position], NetworkUtil.getImageLoader());
		container.addView(imageView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
