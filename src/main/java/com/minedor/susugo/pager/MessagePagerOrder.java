/*
 * Shows the signed-in user's order messages in two collapsible lists, one for the buyer role and
 * one for the seller role, each row read from the local message log database. initView must run
 * first: it inflates the page, finds the views and gets the database helper. onLoadData then fills
 * both lists from the database. Visibility changes, list toggles and live inserts of new messages
 * all go through the shared handler, so they run on the thread that owns it. Tapping a row opens a
 * product or order screen and marks the row read. Long-pressing a row offers to delete it.
 */
package com.minedor.susugo.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.LoginActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.OrderDetailActivity;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;
import com.minedor.susugo.im.MessageAcceptManager;
import com.minedor.susugo.im.XmppConnectionManager;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.view.NetworkImageView;

import java.util.List;

/**
 * 订单消息
 */
public class MessagePagerOrder extends BasePager implements OnClickListener  {

	/**
	 * Private "what" codes for the handler, chosen to differ from
	 * MessageListenerService.NEW_MSG_ACCEPT, which the same handler also accepts.
	 */
	private static final int UN_LOGIN = 101;
	private static final int LOAD_DATA_OK = 102;
	private static final int CHANGE_BUYER_INFO_EXPAND = 103;
	private static final int CHANGE_SELLER_INFO_EXPAND = 104;
	/**
	 * These start false to match initView hiding both lists, so the first header tap expands a
	 * list.
	 */
	private boolean isBuyerListExpand = false;
	private boolean isSellerListExpand = false;

	private ScrollView sv_main;
	private RelativeLayout rl_buymsg;
	private ImageView iv_buyarr;
	private LinearLayout ll_buymsgs;
	private ImageView iv_newmsg_buy;
	private RelativeLayout rl_sellmsg;
	private ImageView iv_sellarr;
	private LinearLayout ll_sellmsgs;
	private ImageView iv_newmsg_sell;
	/**
	 * Both lists stay null until onLoadData runs while logged in; a NEW_MSG_ACCEPT message before
	 * that would prepend to a null list.
	 */
	private List<IMUser_IMLogDBHelper.IMOrderMsg> logsSeller;
	private List<IMUser_IMLogDBHelper.IMOrderMsg> logsBuyer;
	private LinearLayout layout_buyer_blank;
	private LinearLayout layout_seller_blank;
	private IMUser_IMLogDBHelper dbHelper;
	private TextView tv_unlogin;
	
	public MessagePagerOrder(Context context) {
		super(context);
	}

	/**
	 * Created at field init, so it binds to the looper of the thread that builds the pager;
	 * senders from other threads get their view changes run on that thread.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UN_LOGIN) {//用户未登录，提示登录
				tv_unlogin.setVisibility(View.VISIBLE);
				sv_main.setVisibility(View.GONE);
			} else if (msg.what == LOAD_DATA_OK) {// 数据加载完成
				tv_unlogin.setVisibility(View.GONE);
				sv_main.setVisibility(View.VISIBLE);
			}
			else if(msg.what == MessageListenerService.NEW_MSG_ACCEPT){// 收到一条新消息
				MessageAcceptManager.SusugoMessage sMsg = (MessageAcceptManager.SusugoMessage) msg.obj;
				IMUser_IMLogDBHelper.IMOrderMsg logNew = new IMUser_IMLogDBHelper.IMOrderMsg(sMsg);
				// The row id comes from arg1 rather than the parsed message, so it must match the
				// database id used later to mark the row read or delete it.
				logNew.id = msg.arg1;
				// type2 "01402" goes to the buyer list and "01401" to the seller list; a message
				// with any other type2 is dropped without showing.
				if ("01402".equals(logNew.type2)) {
					logsBuyer.add(0, logNew);
					addView(ll_buymsgs, logNew, true);
				} else if ("01401".equals(logNew.type2)) {
					logsSeller.add(0, logNew);
					addView(ll_sellmsgs, logNew, true);
				}
			}
			else if (msg.what == CHANGE_BUYER_INFO_EXPAND) {//展开或收起买方消息列表
				// Collapsed lists show the arrow at 0 degrees and expanded lists at 180, so each
				// tap flips visibility, arrow and flag together.
				if(isBuyerListExpand){
					ll_buymsgs.setVisibility(View.GONE);
					iv_buyarr.setRotation(0);
					isBuyerListExpand = false;
				}else{
					ll_buymsgs.setVisibility(View.VISIBLE);
					iv_buyarr.setRotation(180);
					isBuyerListExpand = true;
				}
			} else if (msg.what == CHANGE_SELLER_INFO_EXPAND) {//展开或收起卖方消息列表
				if(isSellerListExpand){
					ll_sellmsgs.setVisibility(View.GONE);
					iv_sellarr.setRotation(0);
					isSellerListExpand = false;
				}else{
					ll_sellmsgs.setVisibility(View.VISIBLE);
					iv_sellarr.setRotation(180);
					isSellerListExpand = true;
				}
			} 
		}
	};
	
	@Override
	public void initView() {
		dbHelper = IMUser_IMLogDBHelper.getInstance(mContext);
		mRootView = View.inflate(mContext, R.layout.page_order_msg, null);
		
		tv_unlogin = (TextView) mRootView.findViewById(R.id.tv_unlogin);
		tv_unlogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login screen opens if the app flag is false, or if the XMPP connection is
				// missing or dropped, even when the app flag says logged in.
				if (!AppData.isLogin || XmppConnectionManager.getInstance(mContext).connection == null
						|| !XmppConnectionManager.getInstance(mContext).connection.isConnected()) {
					// 用户未登录，启动登录界面进行登录
					MainActivity.mInstance.startActivityForResult(
							new Intent(mContext, LoginActivity.class), 0);
				} else {
					MessagePagerOrder.this.refreshData();
				}
			}
		});
		sv_main = (ScrollView) mRootView.findViewById(R.id.sv_main);

		rl_buymsg = (RelativeLayout) mRootView.findViewById(R.id.rl_buymsg);
		iv_buyarr = (ImageView) mRootView.findViewById(R.id.iv_buyarr);
		ll_buymsgs = (LinearLayout) mRootView.findViewById(R.id.ll_buymsgs);
		iv_newmsg_buy = (ImageView) mRootView.findViewById(R.id.iv_newmsg_buy);

		rl_sellmsg = (RelativeLayout) mRootView.findViewById(R.id.rl_sellmsg);
		iv_sellarr = (ImageView) mRootView.findViewById(R.id.iv_sellarr);
		ll_sellmsgs = (LinearLayout) mRootView.findViewById(R.id.ll_sellmsgs);
		iv_newmsg_sell = (ImageView) mRootView.findViewById(R.id.iv_newmsg_sell);

		layout_buyer_blank = (LinearLayout) mRootView.findViewById(R.id.layout_buyer_blank);
		layout_seller_blank = (LinearLayout) mRootView.findViewById(R.id.layout_seller_blank);
		
		rl_buymsg.setOnClickListener(this);
		rl_sellmsg.setOnClickListener(this);

		// Both lists start collapsed and both new-message dots start hidden; refreshNewmsgDot
		// shows the dots later.
		ll_buymsgs.setVisibility(View.GONE);
		ll_sellmsgs.setVisibility(View.GONE);
		iv_newmsg_buy.setVisibility(View.GONE);
		iv_newmsg_sell.setVisibility(View.GONE);

		isViewInited = true;
	}

	@Override
	public void onLoadData() {
		// When logged out, no database query runs and the lists keep whatever views they had.
		if (!AppData.isLogin) {
			handler.sendEmptyMessage(MessagePagerOrder.UN_LOGIN);
		} else {
			logsBuyer = dbHelper.getOrderLogsBuyer(AppData.currUser.userid);
			logsSeller = dbHelper.getOrderLogsSeller(AppData.currUser.userid);
			// Old rows are cleared before re-adding, so calling onLoadData again does not show a
			// row twice.
			ll_buymsgs.removeAllViews();
			ll_sellmsgs.removeAllViews();

			// 买方订单消息
			addDataView(logsBuyer, ll_buymsgs);
			// 卖方订单消息
			addDataView(logsSeller, ll_sellmsgs);

			handler.sendEmptyMessage(MessagePagerOrder.LOAD_DATA_OK);
		}
	}

	/**
	 * Each row goes in at index 0, so the display order reverses the query order: logs [A, B, C]
	 * end up shown as C, B, A.
	 */
	private void addDataView(List<IMUser_IMLogDBHelper.IMOrderMsg> logs, LinearLayout ll_msgs) {
		for (IMUser_IMLogDBHelper.IMOrderMsg msg : logs) {
			addView(ll_msgs, msg, true);
		}
	}

	/**
	 * Builds one row from the message. With addFirst true the row goes on top; with false it goes
	 * at the bottom.
	 */
	private void addView(LinearLayout ll_msgs, IMUser_IMLogDBHelper.IMOrderMsg msg, boolean addFirst) {
		View view = View.inflate(mContext, R.layout.list_item_order_msg, null);
		TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		NetworkImageView niv_img = (NetworkImageView) view.findViewById(R.id.niv_img);
		ImageView iv_dot = (ImageView) view.findViewById(R.id.iv_dot);
		tv_time.setText(msg.time);
		tv_content.setText(msg.content);
		niv_img.setDefaultImageResId(R.drawable.logo);
		niv_img.setErrorImageResId(R.drawable.logo);
		niv_img.setImageUrl("" + msg.rela_img_path, NetworkUtil.getImageLoader());
		// The unread dot shows only when isreaded is exactly "0"; any other value, including null,
		// hides it.
		if("0".equals(msg.isreaded)){
			iv_dot.setVisibility(View.VISIBLE);
		}else {
			iv_dot.setVisibility(View.GONE);
		}
		// The plain tag holds the message for the click, long-click and delete handlers; the tag
		// keyed by R.id.iv_dot holds this row's own dot so a click can hide it without searching
		// the row.
		view.setTag(msg);
		view.setTag(R.id.iv_dot, iv_dot);
		view.setOnClickListener(click);
		view.setOnLongClickListener(longClickListener);
		if (addFirst) {
			ll_msgs.addView(view, 0);
		} else {
			ll_msgs.addView(view);
		}
	}


	private OnClickListener click = new OnClickListener(){
		@Override
		public void onClick(View v) {
			String orderid = ((IMUser_IMLogDBHelper.IMOrderMsg) v.getTag()).rela_order_id;
			String ordertype = ((IMUser_IMLogDBHelper.IMOrderMsg) v.getTag()).rela_order_type;
			// Order type "01701" opens ProductActivity and "01702" opens OrderDetailActivity, both
			// with the same id extra; any other type opens nothing but still marks the row read
			// below.
			if ("01701".equals(ordertype)) {
				Intent intent = new Intent(mContext, ProductActivity.class);
				intent.putExtra("id", orderid);
				mContext.startActivity(intent);
			} else if ("01702".equals(ordertype)) {
				Intent intent = new Intent(mContext, OrderDetailActivity.class);
				intent.putExtra("id", orderid);
				String buyerorseller = ((IMUser_IMLogDBHelper.IMOrderMsg) v.getTag()).type2;
				// The role follows the same type2 codes that picked the list in the handler; any
				// other type2 leaves userRole unset.
				if ("01402".equals(buyerorseller)) {
					intent.putExtra("userRole", "buyer");
				} else if ("01401".equals(buyerorseller)) {
					intent.putExtra("userRole", "seller");
				}
				mContext.startActivity(intent);
			}

			((View) v.getTag(R.id.iv_dot)).setVisibility(View.GONE);
			// The database row is marked read by the id stored on the message, and then the main
			// screen's badges are refreshed to match.
			IMUser_IMLogDBHelper.getInstance(mContext).setOneOrderLogReaded(((IMUser_IMLogDBHelper.IMOrderMsg) v.getTag()).id);
			if (MainActivity.mInstance != null) {
				MainActivity.mInstance.refreshNewmsgDot();
			}
		}
	};
	
	/**
	 * 长按事件处理
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the row's click listener does not also
			// fire and open a screen.
			showDeleteDialog(v);
			return true;
		}
	};

	@SuppressLint("WrongViewCast")
	private void showDeleteDialog(View v) {
		// The id is read before the popup opens, so the OK handler deletes the row that was
		// long-pressed.
		final int logid = ((IMUser_IMLogDBHelper.IMOrderMsg) v.getTag()).id;
		
		View view = View.inflate(mContext, R.layout.view_popwindow_cancel_or_not,
				null);
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		TextView txtDescription = (TextView) view.findViewById(R.id.txt);
		RelativeLayout flbg = (RelativeLayout) view.findViewById(R.id.fl_popwindow_padding);

		// A focusable, full-screen popup takes input until it is dismissed; the padded background
		// fills the rest of the screen.
		final PopupWindow popWindow = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setTouchable(true);
		txtDescription.setText(mContext.getResources().getString(R.string.delete_orderlog_or_not));// 删除这条日志
		txtOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popWindow.dismiss();
				// The database row is deleted for the current user, and the view is only hidden,
				// not removed from its LinearLayout; logsBuyer and logsSeller keep the entry.
				IMUser_IMLogDBHelper.getInstance(mContext).deleteOrderLog(logid, AppData.currUser.userid);
				v.setVisibility(View.GONE);
			}
		});

		txtCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popWindow.dismiss();
			}
		});
		// Tapping outside the dialog content dismisses it just like Cancel.
		flbg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popWindow.dismiss();
			}
		});
		// The popup anchors to the page root view, so that view must already be attached to a
		// window.
		popWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// The headers only post toggle messages; the handler does the actual expand or collapse.
		switch (v.getId()) {
		case R.id.rl_buymsg:
			handler.sendEmptyMessage(MessagePagerOrder.CHANGE_BUYER_INFO_EXPAND);// 展开或收起买方消息列表
			break;
		case R.id.rl_sellmsg:
			handler.sendEmptyMessage(MessagePagerOrder.CHANGE_SELLER_INFO_EXPAND);// 展开或收起卖方消息列表
			break;
		default:
			break;
		}
	}
	
	/**
	 * 0 selects the buyer dot and 1 the seller dot; other values do nothing. The null checks make
	 * a call before initView a no-op.
	 */
	public void setRedDotVisibility(int witchDot, int visibility) {// 0:buy,1:sell
		if (witchDot == 0) {
			if (iv_newmsg_buy != null) {
				iv_newmsg_buy.setVisibility(visibility);
			}
		} else if (witchDot == 1) {
			if (iv_newmsg_sell != null) {
				iv_newmsg_sell.setVisibility(visibility);
			}
		}
	}

	/**
	 * Each dot shows while its unread count is above zero, so a zero count hides it.
	 */
	public void refreshNewmsgDot() {
		if (IMUser_IMLogDBHelper.getInstance(mContext).getUnreadmsgBuyerCount() == 0) {
			setRedDotVisibility(0, View.GONE);
		} else {
			setRedDotVisibility(0, View.VISIBLE);
		}

		if (IMUser_IMLogDBHelper.getInstance(mContext).getUnreadmsgSellerCount() == 0) {
			setRedDotVisibility(1, View.GONE);
		} else {
			setRedDotVisibility(1, View.VISIBLE);
		}
	}
}
