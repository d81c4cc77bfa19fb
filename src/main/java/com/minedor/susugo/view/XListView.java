/*
 * Adds pull-to-refresh and load-more to a ListView. During a touch move, finger travel divided by
 * 1.8 grows the header container's height or the footer's bottom margin. On release, a header
 * taller than its natural height calls onRefresh. A footer margin beyond 50 dp calls onLoadMore.
 * Scrolling to rest on the last row, or tapping the footer, also loads more. mPullRefreshing and
 * mPullLoading block repeats until the caller reports completion through stopRefresh or
 * stopLoadMore. The view keeps its own scroll listener and forwards events to the caller's.
 */
package com.minedor.susugo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.R;

/**
 * 下拉刷新、上拉加载更多的 ListView。
 * 固定有一个头部（位置 0，条目点击时 position 要减 1）和一个尾部。
 * 下拉超过头部高度松手刷新；上拉、滚动到底部或点击尾部加载更多。
 */
public class XListView extends ListView {

	/**
	 * NORMAL shows the pull hint, READY shows the release hint, and LOADING shows the progress
	 * bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	// 拉动距离与手指移动距离之比
	private static final float OFFSET_RADIO = 1.8f;
	// 上拉超过该距离（dp）松手加载更多
	private static final int PULL_LOAD_MORE_DELTA = 50;
	private static final int ROTATE_DURATION = 180;

	/**
	 * -1 means no gesture is being tracked. It is reset on up or cancel, so the next gesture
	 * starts fresh.
	 */
	private float mLastY = -1;
	/**
	 * The caller's listener. mInnerScrollListener feeds it, because the superclass listener is set
	 * to the inner one.
	 */
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	// 头部：mHeaderView（加入 ListView）> mHeaderContainer（高度 = 可见高度）> 布局 xlistview_header
	private LinearLayout mHeaderContainer;
	private View mHeaderContent;
	private View mHeaderArrow, mHeaderProgressBar;
	private TextView mHeaderHintView, mHeaderTimeView;
	/**
	 * The header layout's natural height. A pull beyond it arms a refresh, and resetHeaderHeight
	 * holds the header at it while refreshing.
	 */
	private int mHeaderViewHeight;
	/**
	 * The last header state shown, used to choose which arrow rotation to run on a transition.
	 */
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private Animation mRotateUpAnim, mRotateDownAnim;

	// 尾部：mFooterView（加入 ListView）> 布局 xlistview_footer（bottomMargin = 上拉距离）
	private View mFooterLayout;
	private View mFooterProgressBar;
	private TextView mFooterHintView;
	/**
	 * PULL_LOAD_MORE_DELTA in pixels. At density 2 this is 100 px.
	 */
	private int mPullLoadMoreDelta;
	/**
	 * Off by default. The footer stays hidden and startLoadMore does nothing until
	 * setPullLoadEnable(true).
	 */
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Installed through super because this class's own setOnScrollListener only stores the
		// caller's listener.
		super.setOnScrollListener(mInnerScrollListener);
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. At density 1.5, 50 dp gives 75.5, which becomes
		// 75.
		mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * density + 0.5f);

		// 头部
		View header = View.inflate(context, R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHintView = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) header.findViewById(R.id.xlistview_header_time);
		// UNSPECIFIED in both directions gives the layout's preferred size before it is attached.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderViewHeight = header.getMeasuredHeight();
		// If measuring yields 0, a 60 dp fallback keeps the refresh threshold above zero.
		if (mHeaderViewHeight <= 0) {
			mHeaderViewHeight = (int) (60 * density + 0.5f);
		}
		// 内容固定为完整高度，底部对齐，容器高度变化时只露出下面的一部分
		mHeaderContainer = new LinearLayout(context);
		mHeaderContainer.setOrientation(LinearLayout.VERTICAL);
		mHeaderContainer.setGravity(Gravity.BOTTOM);
		mHeaderContainer.addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mHeaderViewHeight));
		LinearLayout headerView = new LinearLayout(context);
		// The container starts at height 0, which hides the header until it is pulled.
		// getHeaderVisibleHeight reads this same height.
		headerView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Passing false makes the header unselectable, so tapping it does not fire item clicks,
		// but it still occupies position 0.
		addHeaderView(headerView, null, false);

		// The arrow turns up (0 to -180 degrees) on entering READY and back down on leaving it.
		// fillAfter keeps the final angle between animations.
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(ROTATE_DURATION);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(ROTATE_DURATION);
		mRotateDownAnim.setFillAfter(true);
		// Sets the initial hint and hides the progress bar. mHeaderState is already NORMAL, so no
		// rotation runs.
		showHeaderState(STATE_NORMAL);

		// 尾部，在 setAdapter 之前加入
		mFooterLayout = View.inflate(context, R.layout.xlistview_footer, null);
		mFooterProgressBar = mFooterLayout.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHintView = (TextView) mFooterLayout.findViewById(R.id.xlistview_footer_hint_textview);
		LinearLayout footerView = new LinearLayout(context);
		footerView.setOrientation(LinearLayout.VERTICAL);
		footerView.addView(mFooterLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A footer click loads more. setPullLoadEnable switches clickability with the flag, and
		// startLoadMore checks the flag again.
		mFooterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);
		// This needs mFooterLayout to be set already. It also hides the footer at start.
		setPullLoadEnable(false);
	}

	/** 是否允许下拉刷新 */
	public void setPullRefreshEnable(boolean enable) {
		// Disabling clears the refreshing flag without notifying the listener and collapses the
		// header. The content becomes INVISIBLE, not GONE.
		mEnablePullRefresh = enable;
		if (!enable) {
			mPullRefreshing = false;
			setHeaderVisibleHeight(0);
			showHeaderState(STATE_NORMAL);
		}
		if (mHeaderContent != null) {
			mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** 是否允许加载更多；没有更多页时关闭 */
	public void setPullLoadEnable(boolean enable) {
		// Every call, even one that enables, clears mPullLoading and the margin. A load still in
		// progress therefore no longer blocks a new one.
		mEnablePullLoad = enable;
		mPullLoading = false;
		setFooterBottomMargin(0);
		showFooterState(STATE_NORMAL);
		mFooterLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterLayout.setClickable(enable);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/** 刷新完成，收起头部 */
	public void stopRefresh() {
		// Call on the main thread once the onRefresh work is done. Until then the header stays
		// open at its natural height and further refreshes are blocked.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			resetHeaderHeight();
		}
		showHeaderState(STATE_NORMAL);
	}

	/** 加载更多完成 */
	public void stopLoadMore() {
		// Clears the flag so the next load can start. The hint returns to NORMAL.
		if (mPullLoading) {
			mPullLoading = false;
		}
		showFooterState(STATE_NORMAL);
	}

	/** 头部显示的上次刷新时间 */
	public void setRefreshTime(String time) {
		if (mHeaderTimeView != null) {
			mHeaderTimeView.setText(time);
		}
	}

	/**
	 * The given listener is only stored. mInnerScrollListener forwards to it, and null stops the
	 * forwarding.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the position when no DOWN event was seen, so the first MOVE gets a zero delta
		// instead of one measured from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down. It is measured from the previous event, not
			// from the start of the gesture.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes the move when the first row is visible and the header is already
			// open or the finger moves down. Pushing up while the header is open therefore shrinks
			// it first. Otherwise the footer takes the move when no load is running, the last row
			// is visible, and the footer is open or the finger moves up. Example: 90 px of finger
			// travel adds 50 px.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 下拉头部
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && !mPullLoading
					&& getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// 上拉尾部
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// startRefresh sets mPullRefreshing before resetHeaderHeight runs, so a pull that
			// triggers a refresh stays open at the natural height instead of collapsing.
			if (getHeaderVisibleHeight() > 0) {
				if (mEnablePullRefresh && !mPullRefreshing
						&& getHeaderVisibleHeight() > mHeaderViewHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			// Past the threshold this starts a load. Either way the margin drops back to 0 on
			// release.
			if (getFooterBottomMargin() > 0) {
				if (getFooterBottomMargin() > mPullLoadMoreDelta) {
					startLoadMore();
				}
				setFooterBottomMargin(0);
			}
			break;
		}
		// The superclass still receives every event, so the list keeps scrolling and handling item
		// clicks.
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		// Set before onRefresh so the release handling that follows holds the header open, and a
		// second release cannot start another refresh.
		mPullRefreshing = true;
		showHeaderState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	/**
	 * The single entry for the footer click, the release and the idle-at-bottom paths. The guard
	 * prevents overlapping loads until stopLoadMore or setPullLoadEnable runs.
	 */
	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		showFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void updateHeaderHeight(float delta) {
		// The int cast truncates the delta, so 1.5 px adds 1.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		// While refreshing, the header keeps its LOADING look and only its height changes.
		if (!mPullRefreshing) {
			showHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight ? STATE_READY
					: STATE_NORMAL);
		}
		// Pins the list to its first row while the header grows.
		setSelection(0);
	}

	/** 松手后：刷新中停在头部高度，否则收起 */
	private void resetHeaderHeight() {
		// Example with mHeaderViewHeight 120. Not refreshing: collapses to 0. Refreshing at 180:
		// shrinks to 120. Refreshing at 80: stays at 80.
		int height = getHeaderVisibleHeight();
		if (!mPullRefreshing) {
			setHeaderVisibleHeight(0);
		} else if (height > mHeaderViewHeight) {
			setHeaderVisibleHeight(mHeaderViewHeight);
		}
	}

	private void updateFooterHeight(float delta) {
		// The hint switches to READY past mPullLoadMoreDelta and back to NORMAL when pushed under
		// it.
		int margin = getFooterBottomMargin() + (int) delta;
		setFooterBottomMargin(margin);
		showFooterState(margin > mPullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Clamped at 0, because a negative LayoutParams height would read as MATCH_PARENT (-1) or
		// WRAP_CONTENT (-2).
		lp.height = Math.max(height, 0);
		mHeaderContainer.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		// The cast holds because init added mFooterLayout to a LinearLayout with
		// LinearLayout.LayoutParams.
		return ((LinearLayout.LayoutParams) mFooterLayout.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterLayout.getLayoutParams();
		// Clamped at 0 for the same reason as the header height, so pushing down never leaves a
		// negative margin.
		lp.bottomMargin = Math.max(margin, 0);
		mFooterLayout.setLayoutParams(lp);
	}

	private void showHeaderState(int state) {
		// LOADING hides the arrow and drops its angle. Otherwise the arrow rotates only on
		// entering or leaving READY, so staying in READY does not replay the animation.
		if (state == STATE_LOADING) {
			mHeaderArrow.clearAnimation();
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHintView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			if (state == STATE_READY) {
				if (mHeaderState != STATE_READY) {
					mHeaderArrow.clearAnimation();
					mHeaderArrow.startAnimation(mRotateUpAnim);
				}
				mHeaderHintView.setText(R.string.xlistview_header_hint_ready);
			} else {
				// Leaving READY turns the arrow back down. Coming from NORMAL or LOADING, it only
				// clears any leftover angle.
				if (mHeaderState == STATE_READY) {
					mHeaderArrow.startAnimation(mRotateDownAnim);
				} else {
					mHeaderArrow.clearAnimation();
				}
				mHeaderHintView.setText(R.string.xlistview_header_hint_normal);
			}
		}
		mHeaderState = state;
	}

	private void showFooterState(int state) {
		// The footer has no arrow. LOADING swaps the hint for the progress bar, and the other
		// states choose the hint text.
		if (state == STATE_LOADING) {
			mFooterHintView.setVisibility(View.INVISIBLE);
			mFooterProgressBar.setVisibility(View.VISIBLE);
		} else {
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterHintView.setVisibility(View.VISIBLE);
			mFooterHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	private final OnScrollListener mInnerScrollListener = new OnScrollListener() {
		// Loads more when scrolling stops with the last row (the footer) visible. This applies
		// only if the adapter has rows besides the header and footer, so an empty list does not
		// load by itself.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 用户滑动停止在最后一项（尾部）时加载更多
			if (scrollState == SCROLL_STATE_IDLE && getCount() > getHeaderViewsCount()
					+ getFooterViewsCount() && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			// Forwards to the caller's listener after the load-more check.
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if (mScrollListener != null) {
				mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	};

	/** 刷新、加载更多回调 */
	public interface IXListViewListener {
		/**
		 * Called on the main thread from touch handling. The caller must later call stopRefresh,
		 * or the header stays open and refresh stays blocked.
		 */
		void onRefresh();

		/**
		 * Must be followed by stopLoadMore, or by setPullLoadEnable(false) when no pages remain.
		 * Otherwise further loads stay blocked.
		 */
		void onLoadMore();
	}
}
