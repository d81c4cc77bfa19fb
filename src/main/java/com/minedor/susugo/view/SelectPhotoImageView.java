/*
 * An ImageView that reports its measured width and height to an optional listener at the end of
 * each measure pass.
 */
package com.minedor.susugo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 选择照片的格子图片，测量后把宽高告诉监听器（用于做成正方形）。
 */
public class SelectPhotoImageView extends ImageView {

	private OnMeasureListener onMeasureListener;

	public SelectPhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
		this.onMeasureListener = onMeasureListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports after super.onMeasure so the getMeasured values hold this pass's result.
		// Measuring can run several times per layout, so the listener may fire repeatedly.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (onMeasureListener != null) {
			onMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	public interface OnMeasureListener {
		void onMeasureSize(int width, int height);
	}
}
