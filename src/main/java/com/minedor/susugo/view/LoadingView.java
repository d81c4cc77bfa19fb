/*
 * Shows one modal, non-cancelable loading dialog at a time, with a frame animation and optional
 * hint text, and keeps it in a shared static field. A background timer closes the dialog if it is
 * still showing after ten seconds, then runs the optional callback. dismissLoadingDialog closes
 * the latest dialog early.
 */
package com.minedor.susugo.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minedor.susugo.R;

public class LoadingView {
    /**
     * Holds only the latest dialog. Each call closes the one before, and each timer thread checks
     * its own dialog.
     */
    public static Dialog loading;
    public static void showLoadingDialog(Context context, String hintTxt, int loadingImg, final NoDataCallBack noDataCallBack){
        View view = View.inflate(context, R.layout.view_loading, null);
        ImageView img = (ImageView) view.findViewById(R.id.img);
        TextView txt = (TextView) view.findViewById(R.id.txt);
        if (hintTxt != null) {
            txt.setText(hintTxt);
        }
        // Zero selects the default animation. Any resource passed in must also be a frame
        // animation, because the background is cast to AnimationDrawable.
        if (loadingImg != 0) {
            img.setBackgroundResource(loadingImg);
        } else {
            img.setBackgroundResource(R.anim.loading);
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) img.getBackground();
        animationDrawable.start();

        if (loading != null) {
            loading.dismiss();
        }
        final Dialog dialog = loading = new Dialog(context, R.style.loading_dialog);
        loading.setCancelable(false);
        loading.setContentView(view);
        loading.show();
        // After 10 seconds, this call's dialog, if still showing, is closed and the callback runs,
        // on this background thread.
        new Thread() {
            public void run() {
                SystemClock.sleep(10000);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if(noDataCallBack != null){
                        noDataCallBack.noDataCallBack();
                    }
                }
            }

            ;
        }.start();
    }
    /**
     * Runs on the timer thread, and only when that call's dialog was still showing at the
     * ten-second mark.
     */
    public interface NoDataCallBack{
        void noDataCallBack();
    }
    /**
     * Needs at least one earlier showLoadingDialog call, because loading starts out null.
     */
    public static void dismissLoadingDialog(){
        loading.dismiss();
    }
}
