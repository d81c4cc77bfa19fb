package com.minedor.susugo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 选择照片的格子图片，测量后把宽高告诉监听器（用于做成正方形）。
 */
public class SelectPhotoImageView extends ImageView {

	private OnMeasureListener onMeasureListener;
	private int lastWidth = -1, lastHeight = -1;

	public SelectPhotoImageView(Context context) {
		super(context);
	}

	public SelectPhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
		this.onMeasureListener = onMeasureListener;
		lastWidth = lastHeight = -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// 尺寸没变就不再回调，避免监听器里 setLayoutParams 引起反复布局
		if (onMeasureListener != null && (width != lastWidth || height != lastHeight)) {
			lastWidth = width;
			lastHeight = height;
			onMeasureListener.onMeasureSize(width, height);
		}
	}

	public interface OnMeasureListener {
		void onMeasureSize(int width, int height);
	}
}
