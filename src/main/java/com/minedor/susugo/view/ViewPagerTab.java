/*
 * Builds a tab strip that stays in step with a ViewPager: one inflated title view per title, a
 * sliding indicator image and optional per-tab icons. setTitleAndPager picks a fixed layout and
 * setTitleAndPager2 a horizontally scrolling one. Both rebuild the views with initViews before
 * addListeners wires tab clicks to the pager and pager events back to the tabs. prePage remembers
 * the selected tab so onPageSelected can restore its color and icon.
 */
package com.minedor.susugo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义标题栏
 *
 */

public class ViewPagerTab extends FrameLayout {

    private LinearLayout llContent1;
    private LinearLayout llContent2;
    private RelativeLayout rl_layout;
    private ImageView ivBlank;
    private ImageView ivTab;
    /**
     * Placeholder titles, replaced by the first setup call.
     */
    private String[] mTitle = new String[]{"text1", "text2", "text3", "text4"};
    /**
     * Icon ids in two halves: the first half holds each tab's normal icon, the second its selected
     * icon. With 3 tabs it needs 6 ids, and selecting tab 2 uses index 5. The array is kept across
     * later calls that pass no ids.
     */
    private int[] txtDrawableLeftIds = null;
    private List<View> mTvTitle = new ArrayList<>();
    private ViewPager vpContent;
    private HorizontalScrollView scrollTitle = null;
    boolean isScroll = false;

    public ViewPagerTab(Context context) {
        super(context);
    }

    public ViewPagerTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setTitleAndPager(String[] title, ViewPager pager) {
        mTitle = title;
        vpContent = pager;

        isScroll = false;

        initViews(isScroll);
        addListeners();

        // 重新设置一次，保持与viewpager的页码一致
        vpContent.setCurrentItem(1);
        // Returning to page 0 after page 1 makes it a real change, so onPageSelected runs and
        // recolors the first tab even if the pager already stood on page 0.
        vpContent.setCurrentItem(0);

        invalidate();
    }

    public void setTitleAndPager2(String[] title, ViewPager pager) {
        mTitle = title;
        vpContent = pager;

        // Only page 0 is set below, so if the pager is already on it, no page callback fires.
        isScroll = true;

        initViews(isScroll);
        addListeners();

        // 重新设置一次，保持与viewpager的页码一致
        vpContent.setCurrentItem(0);

        invalidate();
    }

    /**
     * 设置标题栏数据
     *
     * @param title
     */
    public void setTitleAndPager(String[] title, int[] imgIds, boolean isScrool, ViewPager pager) {
        // Stored before delegating, because initViews reads it while building the title views.
        txtDrawableLeftIds = imgIds;

        if (isScrool) {
            setTitleAndPager2(title, pager);
        } else {
            setTitleAndPager(title, pager);
        }
    }


    private void addListeners() {
        // 点击标题跳转到对应页面
        for (int i = 0; i < mTvTitle.size(); i++) {
            final int cur = i;
            mTvTitle.get(cur).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    vpContent.setCurrentItem(cur);
                }
            });
        }

        //初始选中第一个标题
        if (txtDrawableLeftIds != null) {
            ((ViewHolder) mTvTitle.get(0).getTag()).tvTitle.setTextColor(getResources().getColor(R.color.main_color));
            // length / 2 + 0 picks tab 0's selected icon from the second half of the array.
            Drawable drawable = getResources().getDrawable(txtDrawableLeftIds[txtDrawableLeftIds.length / 2 + 0]);
            ((ViewHolder) mTvTitle.get(0).getTag()).imgIndicatior.setImageDrawable(drawable);
        }

        // Replaces any listener set earlier, so repeated setup calls don't stack handlers.
        vpContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ((ViewHolder) mTvTitle.get(prePage).getTag()).tvTitle.setTextColor(getResources().getColor(R.color.txt_black));
                ((ViewHolder) mTvTitle.get(position).getTag()).tvTitle.setTextColor(getResources().getColor(R.color.main_color));

                if (txtDrawableLeftIds != null) {
                    // The tab being left gets its normal icon from the first half, and the new tab
                    // gets its selected icon from the second half.
                    Drawable drawable = getResources().getDrawable(txtDrawableLeftIds[prePage]);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    (((ViewHolder) mTvTitle.get(prePage).getTag()).imgIndicatior).setImageDrawable(drawable);

                    drawable = getResources().getDrawable(txtDrawableLeftIds[txtDrawableLeftIds.length / 2 + position]);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    (((ViewHolder) mTvTitle.get(position).getTag()).imgIndicatior).setImageDrawable(drawable);
                }

                prePage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Moves the indicator by whole indicator widths plus the swipe fraction. With
                // width 120, on page 1 halfway to page 2, x = 120 × 1.5 = 180.
                ViewHelper.setX(ivTab, ivTab.getWidth() * (position + positionOffset));

                if (isScroll) {
                    // In scrolling mode, the strip scrolls by the same offset.
                    scrollTitle.scrollTo((int) (ivTab.getWidth() * (position + positionOffset)), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initViews(boolean isScroll) {
        removeAllViews();
        View view;
        if (!isScroll) {
            view = View.inflate(getContext(), R.layout.view_viewpagertab_ll, null);
        } else {
            view = View.inflate(getContext(), R.layout.view_viewpagertab_hs, null);
            // In scrolling mode the inflated root is itself the HorizontalScrollView that
            // onPageScrolled uses.
            scrollTitle = (HorizontalScrollView) view;
        }

        addView(view);

        ivBlank = (ImageView) view.findViewById(R.id.iv_blank);
        ivTab = (ImageView) view.findViewById(R.id.iv_indicator);
        rl_layout = (RelativeLayout) view.findViewById(R.id.rl_layout);
        llContent1 = (LinearLayout) view.findViewById(R.id.ll_content1);
        llContent2 = (LinearLayout) view.findViewById(R.id.ll_content2);

        // 初始化标题栏按钮
        llContent1.removeAllViews();
        mTvTitle.clear();
        // Reset together with the title list so the old index can't point past the new tabs.
        prePage = 0;

        for (int i = 0; i < mTitle.length; i++) {
            View titleView;
            if (!isScroll) {
                titleView = View.inflate(getContext(), R.layout.view_viewpagertable_titletext, null);
            } else {
                titleView = View.inflate(getContext(), R.layout.view_viewpagertable_titletext_hs, null);
            }

            TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_title);
            ImageView ivTitle = (ImageView) titleView.findViewById(R.id.iv_title);
            ImageView imgIndicatior = (ImageView) titleView.findViewById(R.id.img_indicatior);

            // Every tab receives the same LayoutParams object taken from the template layout.
            titleView.setLayoutParams(rl_layout.getLayoutParams());
            if (txtDrawableLeftIds != null) {
                imgIndicatior.setImageResource(txtDrawableLeftIds[i]);
            }
            tvTitle.setText(mTitle[i]);
            // The red-dot image starts hidden, and setRedDotVisibility shows it per tab.
            ivTitle.setVisibility(View.GONE);
            ViewHolder vh = new ViewHolder();
            vh.tvTitle = tvTitle;
            vh.ivTitle = ivTitle;
            vh.imgIndicatior = imgIndicatior;
            titleView.setTag(vh);

            llContent1.addView(titleView);
            mTvTitle.add(titleView);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivBlank.getLayoutParams();
        // Gives the spacer beside the indicator a weight of one less than the tab count, for
        // example 3 for 4 titles.
        params.weight = mTitle.length - 1;
        ivBlank.setLayoutParams(params);
    }

    /**
     * Cached on each title view as its tag, so listeners reach its text and images without
     * lookups.
     */
    private class ViewHolder {
        public TextView tvTitle;
        public ImageView ivTitle;
        public ImageView imgIndicatior;
    }

    //上一个选中的页码
    private int prePage = 0;

    /**
     * index must be below the title count of the last setup call.
     */
    public void setRedDotVisibility(int index, int visibility) {
        ((ViewHolder) mTvTitle.get(index).getTag()).ivTitle.setVisibility(visibility);
    }
}
