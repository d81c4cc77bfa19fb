/*
 * A four-page onboarding pager in which every page is built from the same layout holding three
 * image parts. Each part is sized and spaced as a fraction of the screen size stored in AppData,
 * so the layout scales with the device. On the last page the third image becomes a button that
 * opens MainActivity and closes this guide.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;

/**
 *
 * 引导页
 */
public class GuideActivity extends BaseActivity {

	private static final String TAG = "GuideActivity";
	
	ViewPager viewPagerGuide = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_guide);
		super.onCreate(savedInstanceState);
		
		viewPagerGuide = (ViewPager) findViewById(R.id.viewPagerGuide);
		viewPagerGuide.setAdapter(new GuidePagerAdapter());
		// Keeps one page on each side alive; pages further away are destroyed through destroyItem
		// and inflated again when the user returns to them.
		viewPagerGuide.setOffscreenPageLimit(1);
	}
	
	/**
	 * Rewrites the view's existing LayoutParams in place, so the view must already have params.
	 * For example, on a 720x1280 screen, w=0.83333333 and h=0.09375 give 600x120 px. The change is
	 * picked up because it is made before the page is added to the container.
	 */
	public void setParams(View v,float w,float h) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.width = (int) (AppData.screenWidth * w);
		params.height = (int) (AppData.screenHeight * h);
	}
	
	/**
	 * Same as above, but with an absolute pixel height so that the height can be derived from the
	 * screen width.
	 */
	public void setParams(View v,float w,int h) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.width = (int) (AppData.screenWidth * w);
		params.height = h;
	}
	
	/**
	 * Does nothing unless the params are MarginLayoutParams. Left and right margins scale with the
	 * screen width, and top and bottom margins scale with the screen height.
	 */
	public void setMargins (View v, float l, float t, float r, float b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins((int) (AppData.screenWidth * l), (int) (AppData.screenHeight * t),
					(int) (AppData.screenWidth * r), (int) (AppData.screenHeight * b));
			v.requestLayout();
		}
	}
	
	class GuidePagerAdapter extends PagerAdapter {
		
		/**
		 * Holds one row per page and one column per image part. getCount returns the number of
		 * rows, but instantiateItem gives the button only to position 3.
		 */
		int[][] imgPartResIds = {
								{R.drawable.guide1_01,R.drawable.guide1_02,R.drawable.guide1_03},
								{R.drawable.guide2_01,R.drawable.guide2_02,R.drawable.guide2_03},
								{R.drawable.guide3_01,R.drawable.guide3_02,R.drawable.guide3_03},
								{R.drawable.guide4_01,R.drawable.guide4_02,R.drawable.guide4_03},
								};

	
	
		@Override
		public int getCount() {
			return imgPartResIds.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container,final int position) {
			View view = View.inflate(GuideActivity.this, R.layout.pager_guide, null);
			
			ImageView imgPart1 = (ImageView) view.findViewById(R.id.img_part1);
			ImageView imgPart2 = (ImageView) view.findViewById(R.id.img_part2);
			ImageView imgPart3 = (ImageView) view.findViewById(R.id.img_part3);
			
			setParams(imgPart1, 0.83333333f, 0.09375f);
			setMargins(imgPart1, 0, 0.14609376f, 0, 0);
			
			// Both sides are taken from the screen width, so the image is square: 666x666 px on a
			// 720-wide screen.
			setParams(imgPart2, 0.925f, (int)(0.925f*AppData.screenWidth));
			setMargins(imgPart2, 0, 0.0453125f, 0, 0);
			
			if (position < 3) {
				setParams(imgPart3, 0.29166666f, 0.0234375f);
				setMargins(imgPart3, 0, 0.07109375f, 0, 0);
				
				view.setClickable(false);
				
				
			} else if (position == 3) {
				Log.e(TAG, "立即出发");
				
				// On a 720-wide screen this gives 400x80 px, a 5:1 ratio that does not depend on
				// the screen height.
				setParams(imgPart3, 0.5555556f, (int)(0.11111112f*AppData.screenWidth));
				setMargins(imgPart3, 0, 0.03515625f, 0, 0);
				
				imgPart3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GuideActivity.this,MainActivity.class);
						startActivity(intent);
						finish();
					}
				});
			}
			imgPart1.setBackgroundResource(imgPartResIds[position][0]);
			imgPart2.setBackgroundResource(imgPartResIds[position][1]);
			imgPart3.setBackgroundResource(imgPartResIds[position][2]);

			
			// The page must be added to the container before it is returned; destroyItem removes
			// the same view object.
			container.addView(view);

			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View)object);

		}
	}

}
