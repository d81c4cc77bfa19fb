package com.minedor.susugo.activity;

import android.os.Handler;

/**
 * 与一个用户聊天。
 */
public class ChatActivity extends BaseActivity {

	public static ChatActivity mInstance = null;
	public static String CHAT_TO_NOW = "";
	public static String placeholder = "[face]";
	public static int[] faceIds = {};

	public Handler handler = new Handler();
}
