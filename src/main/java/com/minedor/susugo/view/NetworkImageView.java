/*
 * Adds nothing to Volley's NetworkImageView beyond exposing its two constructors under this
 * package's class name.
 */
package com.minedor.susugo.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 网络图片控件，直接使用 Volley 的 NetworkImageView。
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

	public NetworkImageView(Context context) {
		super(context);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
