/*
 * Converts between dip and pixels using the density of a Context that setContext must supply
 * before either method is called.
 */
package com.minedor.susugo.utils;

import android.content.Context;

public class DensityUtil {

	private static Context mContext;
	public static void setContext(Context mContext) {
		DensityUtil.mContext = mContext;
	}
	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 */
	public static int dip2pix(int dip) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
		// + 0.5 = 5 px.
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dip
	 */
	public static int pix2dip(int pix) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (pix / scale + 0.5f);
	}
}
