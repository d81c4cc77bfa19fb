/*
 * Shows two pages under a ViewPagerTab, order messages and private chats, each with a red dot for
 * unread items. Both page views are built once in onCreateView and handed to the ViewPager.
 * Visibility drives loading: onResume and onHiddenChanged call onShow. onShow reloads the order
 * page only when the logged-in user changed, and always reloads the private list from the local
 * database. The handler forwards new order messages to the order page and reloads the private list
 * for other messages. The handler and the public refresh methods return early until isViewInited
 * is set.
 */
package com.minedor.susugo.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.ChatActivity;
import com.minedor.susugo.activity.LoginActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;
import com.minedor.susugo.db.IMUser_IMLogDBHelper.IMUser;
import com.minedor.susugo.im.MessageAcceptManager.SusugoMessage;
import com.minedor.susugo.pager.MessagePagerOrder;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.view.NetworkImageView;
import com.minedor.susugo.view.ViewPagerTab;
import com.minedor.susugo.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息页: 订单消息(MessagePagerOrder)和私信。
 */
public class MessageFragment extends Fragment {

	/**
	 * Set from outside before this fragment is shown. onShow consumes whichever flag is set,
	 * checking the order flag first, switches to that page and resets the flag.
	 */
	public boolean resumeFromNotification_order = false;
	public boolean resumeFromNotification_pri = false;

	private ViewPagerTab vpt;
	private ViewPager viewPagerMessage;
	private MessagePagerOrder orderPager;
	/** 订单消息页已载入的用户, 未载入时为null */
	private String orderPagerUser = null;
	private View privatePage;
	private XListView xlv_msg;
	private TextView tv_unlogin;
	/**
	 * Replaced rather than edited on each load. The adapter reads it by position.
	 */
	private List<IMUser> imUsers = new ArrayList<IMUser>();
	private PrivateMsgAdapter privateMsgAdapter = new PrivateMsgAdapter();
	/**
	 * Set at the end of onCreateView. It guards every path that touches the views built there.
	 */
	private boolean isViewInited = false;

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only new-message notifications are handled, and only once the views exist.
			if (msg.what != MessageListenerService.NEW_MSG_ACCEPT || !isViewInited) {
				return;
			}
			if (((SusugoMessage) msg.obj).isOrderMsg()) {
				// 订单消息交给订单消息页; 该页还没有当前用户的数据时整页载入
				if (currUserid().equals(orderPagerUser)) {
					// The order page already has this user's data, so it gets a copy of the
					// message. The original is still being dispatched and cannot be sent again.
					orderPager.handler.sendMessage(Message.obtain(msg));
				} else {
					// The order page holds another user's data or none at all, so it is reloaded
					// in full instead.
					loadOrderPager(true);
				}
			} else {
				loadPrivateMsg();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message, container, false);
		vpt = (ViewPagerTab) view.findViewById(R.id.vpt);
		viewPagerMessage = (ViewPager) view.findViewById(R.id.viewPagerMessage);

		orderPager = new MessagePagerOrder(getActivity());
		FrameLayout orderItem = (FrameLayout) inflater.inflate(R.layout.viewpager_item_system_message, null);
		// The order page root is wrapped in an item layout before it goes into the pager.
		orderItem.addView(orderPager.getRootView());

		View privateItem = inflater.inflate(R.layout.viewpager_item_private_message, null);
		privatePage = inflater.inflate(R.layout.page_private_msg, null);
		((FrameLayout) privateItem.findViewById(R.id.privateMessageLayout)).addView(privatePage);
		initPrivatePage();

		// Fixed at two pages. Index 0 is orders and 1 is private, matching the red-dot and
		// setCurrentItem indexes used below.
		final View[] pages = { orderItem, privateItem };
		viewPagerMessage.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages are built once and re-added. destroyItem only detaches them, so their
				// state survives paging.
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		vpt.setTitleAndPager(new String[] { getString(R.string.msg_system), getString(R.string.msg_private) },
				viewPagerMessage);
		isViewInited = true;
		return view;
	}

	private void initPrivatePage() {
		tv_unlogin = (TextView) privatePage.findViewById(R.id.tv_unlogin);
		tv_unlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started through MainActivity so the login result returns to it with request code
				// 0.
				MainActivity.mInstance.startActivityForResult(new Intent(getActivity(), LoginActivity.class), 0);
			}
		});
		xlv_msg = (XListView) privatePage.findViewById(R.id.xlv_msg);
		xlv_msg.setPullLoadEnable(false);
		xlv_msg.setPullRefreshEnable(false);
		xlv_msg.setEmptyView(privatePage.findViewById(R.id.blankView));
		xlv_msg.setAdapter(privateMsgAdapter);
		xlv_msg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getView stores each row's IMUser as a tag, so the click does not have to map its
				// position to imUsers. Rows without a tag are ignored.
				IMUser user = (IMUser) view.getTag(R.id.tv_name);
				if (user == null) {
					return;
				}
				IMUser_IMLogDBHelper.getInstance(getActivity()).setUserIsreaded(user.getUserId(), AppData.currUser.userid);
				startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("userid", user.getUserId()));
			}
		});
		xlv_msg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				IMUser user = (IMUser) view.getTag(R.id.tv_name);
				if (user != null) {
					showDeleteDialog(user);
				}
				// Returning true consumes the long press even when there is no user.
				return true;
			}
		});
	}

	/**
	 * Returns an empty string, not null, when logged out, so equals can be called on the result
	 * directly.
	 */
	private static String currUserid() {
		return AppData.isLogin && AppData.currUser != null ? AppData.currUser.userid : "";
	}

	private void loadOrderPager(boolean force) {
		// force always reloads. Otherwise the page reloads only when the current user differs from
		// the one it was loaded for, including the first call, when orderPagerUser is null.
		if (force || !currUserid().equals(orderPagerUser)) {
			// Recorded before refreshData so later calls treat the page as belonging to this user.
			orderPagerUser = currUserid();
			orderPager.refreshData();
		}
	}

	/** 私信列表: 从本地数据库读出对话过的用户 */
	private void loadPrivateMsg() {
		// Logged out: show the login prompt and an empty list.
		if (currUserid().length() == 0) {
			tv_unlogin.setVisibility(View.VISIBLE);
			imUsers = new ArrayList<IMUser>();
		} else {
			tv_unlogin.setVisibility(View.GONE);
			imUsers = IMUser_IMLogDBHelper.getInstance(getActivity()).getAllUser(AppData.currUser.userid);
		}
		privateMsgAdapter.notifyDataSetChanged();
		// The unread dots are recomputed after every list reload.
		refreshNewmsgDot();
	}

	/** 显示时刷新, 从通知进入时切换到对应的页 */
	private void onShow() {
		// Nothing to refresh before onCreateView has built the views.
		if (!isViewInited) {
			return;
		}
		loadOrderPager(false);
		loadPrivateMsg();
		// The order flag wins if both are set. The private flag then stays set until the next
		// onShow.
		if (resumeFromNotification_order) {
			resumeFromNotification_order = false;
			viewPagerMessage.setCurrentItem(0);
		} else if (resumeFromNotification_pri) {
			resumeFromNotification_pri = false;
			viewPagerMessage.setCurrentItem(1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden fragment still resumes with its activity. In that case it refreshes only once
		// shown, through onHiddenChanged.
		if (!isHidden()) {
			onShow();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			onShow();
		}
	}

	public void refreshNewmsgDot() {
		// getActivity is null while the fragment is detached, and the database helper needs a
		// context.
		if (!isViewInited || getActivity() == null) {
			return;
		}
		IMUser_IMLogDBHelper db = IMUser_IMLogDBHelper.getInstance(getActivity());
		// Page 0's dot covers unread buyer and seller order messages together. Page 1's dot covers
		// private messages.
		vpt.setRedDotVisibility(0, db.getUnreadmsgBuyerCount() + db.getUnreadmsgSellerCount() == 0 ? View.GONE : View.VISIBLE);
		vpt.setRedDotVisibility(1, db.getUnreadmsgPrivateCount() == 0 ? View.GONE : View.VISIBLE);
		orderPager.refreshNewmsgDot();
	}

	public void refreshMsgPagerOnlogined() {
		if (!isViewInited) {
			return;
		}
		// After a login the order page is reloaded even if the same user was shown before.
		loadOrderPager(true);
		loadPrivateMsg();
	}

	private void showDeleteDialog(final IMUser user) {
		View view = View.inflate(getActivity(), R.layout.view_popwindow_cancel_or_not, null);
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		TextView txtDescription = (TextView) view.findViewById(R.id.txt);
		// The dialog is full-screen and focusable, so it covers the list while open.
		final PopupWindow popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setTouchable(true);
		txtDescription.setText(R.string.delete_imuser_or_not);
		txtOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
				// Deletes the contact for the current user, then reloads the list and the main
				// screen's unread indicator.
				IMUser_IMLogDBHelper.getInstance(getActivity()).deleteUser(user.getUserId(), AppData.currUser.userid);
				loadPrivateMsg();
				if (MainActivity.mInstance != null) {
					MainActivity.mInstance.refreshNewmsgDot();
				}
			}
		});
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		popWindow.showAtLocation(privatePage, Gravity.BOTTOM, 0, 0);
	}

	private class PrivateMsgAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return imUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return imUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when available. Every field below is set again, so values
			// from the old row are overwritten.
			View view = convertView != null ? convertView : View.inflate(getActivity(), R.layout.list_item_private_msg, null);
			IMUser user = imUsers.get(position);
			NetworkImageView imgHead = (NetworkImageView) view.findViewById(R.id.imgHead);
			imgHead.setDefaultImageResId(R.drawable.ic_login_portrait);
			imgHead.setErrorImageResId(R.drawable.ic_login_portrait);
			// Concatenation turns a null avatar URL into the text "null".
			imgHead.setImageUrl("" + user.getFaviconNet(), NetworkUtil.getImageLoader());
			((TextView) view.findViewById(R.id.tv_name)).setText(user.getUsername());
			((TextView) view.findViewById(R.id.tv_time)).setText(user.getLastTime());
			// A null last message is shown as empty.
			String content = user.getLastContent() == null ? "" : user.getLastContent();
			// 含表情的消息显示为[表情]
			((TextView) view.findViewById(R.id.tv_content)).setText(content.contains(ChatActivity.placeholder)
					? getString(R.string.face_placeholder) : content);
			((ImageView) view.findViewById(R.id.iv_red_dot)).setVisibility("0".equals(user.isreaded) ? View.VISIBLE : View.GONE);
			// Read back by the click and long-click listeners.
			view.setTag(R.id.tv_name, user);
			return view;
		}
	}
}
