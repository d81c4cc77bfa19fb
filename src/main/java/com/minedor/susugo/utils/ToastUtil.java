/*
 * Shows a short toast from either a text or a string resource id, and does nothing when the
 * context is null.
 */
package com.minedor.susugo.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void showToast(Context context, String content){
		if (context != null) {
			Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
		}
	}
	public static void showToast(Context context, int content){
		if (context != null) {
			Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
		}
	}
}
