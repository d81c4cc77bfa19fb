package com.minedor.susugo.fragment;

import android.os.Handler;
import android.support.v4.app.Fragment;

/**
 * 消息页: 订单消息和私信。
 */
public class MessageFragment extends Fragment {

	public boolean resumeFromNotification_order = false;
	public boolean resumeFromNotification_pri = false;

	public Handler handler = new Handler();

	public void refreshNewmsgDot() {
	}

	public void refreshMsgPagerOnlogined() {
	}
}
