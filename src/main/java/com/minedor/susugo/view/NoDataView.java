/*
 * Builds an empty-state placeholder from an image id and a hint text id and adds it to the given
 * RelativeLayout. Callers then toggle it with setVisible and setGone.
 */
package com.minedor.susugo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;

public class NoDataView {
	private View blankView;

	public NoDataView(Context context, RelativeLayout parentView, int imgBlankBgId, int imgBlankHintTxtId) {
		this.blankView = View.inflate(context, R.layout.include_blank_view,
				null);
		((ImageView) blankView.findViewById(R.id.img_blank)).setBackgroundResource(imgBlankBgId);
		((TextView)blankView.findViewById(R.id.txt_tip)).setText(imgBlankHintTxtId);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centers the placeholder by setting gravity on the whole parent, which also positions the
		// parent's other children.
		parentView.setGravity(Gravity.CENTER);
		parentView.addView(blankView, params);
		// Starts hidden until setVisible is called.
		setGone();
	}

	public void setVisible() {
		blankView.setVisibility(View.VISIBLE);
	}

	public void setGone() {
		blankView.setVisibility(View.GONE);
	}
}
