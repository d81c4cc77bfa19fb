/*
 * Shared base for the app's activities. onCreate loads the theme's close animations, and every
 * finish replays them. Setting a layout by resource id forces portrait and a hidden soft keyboard.
 * Around pause and resume it hides the keyboard and reports lifecycle events to Umeng analytics.
 * Subclasses build a title bar through initHead and the getRight*View helpers, which expect the
 * layout to contain the head views. Loading feedback comes as a reusable popup progress indicator
 * or a non-cancelable animated dialog with a 10-second timeout, each paired with a close method
 * that acts only while it is showing; a preferences file records which one-time navigation hints
 * were shown, so onCreate must run before showNavDialog.
 */
package com.minedor.susugo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.utils.DensityUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity {
    private static final String TAG = "BaseActivity";
    public TextView txtHead = null;
    View leftView = null;
    LinearLayout layoutRight = null;
    /**
     * Time of the last first press in setDoubleClickExit; starting at 0 puts the first call in the
     * toast branch.
     */
    long startTime = 0;
    protected View blankView;//空view
    public final int MESSAGE_LINKED_ERROR = 1003;//服务器繁忙,获取数据失败
    public final int MESSAGE_UPLOAD_ERROR = 1004;//上传失败
    public final int MESSAGE_BIND_SUCCESS = 1005;//绑定成功
    public final int MESSAGE_BIND_ERROR = 1006;//绑定失败
    public final int MESSAGE_UNBIND_SUCCESS = 1007;//解绑成功
    public final int MESSAGE_UNBIND_ERROR = 1008;//解绑失败

    /**
     * Close-transition animation ids read from the theme in onCreate; they stay 0 when the theme's
     * window animation style lacks them, and overridePendingTransition takes 0 as no animation.
     */
    protected int activityCloseEnterAnimation;
    protected int activityCloseExitAnimation;
    public final int NAV_PLACE_CENTER = 2001;//底部导航提示,位置居中
    public final int NAV_PLACE_BOTTOM = 2002;//底部导航提示,位置底部,紧挨着布局顶部
    /**
     * Preferences holding the one-time navigation hint flags; null until onCreate runs, so
     * showNavDialog must come after super.onCreate.
     */
    SharedPreferences navSp;
    public Dialog navDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First read the window animation style resource from the theme, then read the two close
        // animations from that style; each TypedArray is recycled before the next is obtained.
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();

        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);

        activityStyle.recycle();
        navSp = getSharedPreferences("navigation_dialog", MODE_PRIVATE);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every layout set by resource id locks the screen to portrait and starts with the
        // keyboard hidden; the View-based setContentView overloads do not get these settings.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);//软键盘默认关闭模式
        super.setContentView(layoutResID);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void clickRight(View view) {
        Log.e("clickRight", "clickRight");
    }

    /**
     * Takes a View so it can be bound as a layout onClick handler; it closes with the same
     * animations as finish().
     */
    public void finish(View view) {
        super.finish();
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

    @Override
    public void finish() {
        // Setting the close animations here makes every finish use them, including the
        // double-click exit and the default back-key handling.
        super.finish();
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

    /**
     * activity头部控件的初始化
     *
     * @param lableId    标签id值
     * @param isLeftView 是否显示左部view
     * @param isRightView 是否显示右部view
     * @param view 右部view
     */
    public void initHead(int lableId, boolean isLeftView, boolean isRightView, View view) {
        txtHead = (TextView) findViewById(R.id.txtHead);
        leftView = findViewById(R.id.layoutHeadLeft);
        layoutRight = (LinearLayout) findViewById(R.id.layoutHeadRight);
        txtHead.setText(lableId);
        layoutRight.removeAllViews();
        if (isLeftView) {
            leftView.setVisibility(View.VISIBLE);
        }
        if (isRightView) {
            layoutRight.setVisibility(View.VISIBLE);
            // The view is added only when isRightView is true, so callers pass null otherwise.
            layoutRight.addView(view);
        }
    }

    /**
     * 隐藏头部
     */
    public void hideHead() {
        findViewById(R.id.head).setVisibility(View.GONE);
    }


    /**
     * 显示头部
     */
    public void visibleHead() {
        findViewById(R.id.head).setVisibility(View.VISIBLE);
    }


    /**
     * activity头部控件的初始化
     *
     * @param lablestr   标签str值
     * @param isLeftView 是否显示左部view
     * @param isRightView 是否显示右部view
     * @param view 右部view
     */
    public void initHead(String lablestr, boolean isLeftView, boolean isRightView, View view) {
        // Runs the id-based version with a placeholder string to do the lookups and visibility
        // setup, then replaces the title with lablestr.
        initHead(R.string.msg_default, isLeftView, isRightView, view);
        txtHead.setText(lablestr);
    }

    /**
     * 获取右部的textview
     *
     * @param labelId       文本id值
     * @param txtClick 点击监听器
     * @return
     */
    public View getRightTextView(int labelId, View.OnClickListener txtClick) {
        // Builds a white label for initHead's right slot; the dimension resource is already
        // converted to pixels, hence COMPLEX_UNIT_PX.
        TextView txtRight = new TextView(this);
        txtRight.setText(labelId);
        txtRight.setOnClickListener(txtClick);
        txtRight.setTextColor(getResources().getColor(R.color.white));
        float txt_title_s = getResources().getDimension(R.dimen.txt_title_s);
        txtRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt_title_s);
        return txtRight;
    }

    /**
     * 返回右部图片view
     * @param imgId 图片资源id
     * @param imgClick 该view点击监听器
     * @return
     */
    public ImageView getRightImageView(int imgId,View.OnClickListener imgClick) {
        ImageView image = new ImageView(this);
        image.setImageResource(imgId);
        image.setOnClickListener(imgClick);
        // The icon is a 24dp square converted to pixels by DensityUtil.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DensityUtil.dip2pix(24), DensityUtil.dip2pix(24));
        image.setLayoutParams(lp);
        return image;
    }

    /**
     * 双击退出程序
     */
    public void setDoubleClickExit() {
        // Exit needs two calls within 2000 ms. A call at time t shows the toast and stores t; a
        // call at t+1500 finishes; a call at t+2500 shows the toast again and restarts the window.
        if (System.currentTimeMillis() - startTime > 2000) {
            startTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.exit_app), Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Created by the first showProgressBar call and reused by every later call.
     */
    MyPopWindow popProgress = null;//菊花或horizontal seek bar

    /**
     * 显示加载图标,默认不带提示文字
     *
     * @param flag 1:菊花 2:seek bar
     */
    public void showProgressBar(int flag) {
        // The flag only matters on the first call, because later calls reuse the same popup: after
        // showProgressBar(1), a call with 2 still shows the spinner. A flag other than 1 or 2
        // leaves both bars as the layout defines them.
        if (popProgress == null) {
            View loadView = View.inflate(BaseActivity.this, R.layout.view_pop_progress, null);
            ProgressBar progressing = (ProgressBar) loadView.findViewById(R.id.progressing);
            ProgressBar loading = (ProgressBar) loadView.findViewById(R.id.loading);
            if (flag == 1) {
                progressing.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
            } else if (flag == 2) {
                progressing.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }
            popProgress = new MyPopWindow(BaseActivity.this, loadView);
            popProgress.setClickBackgroundGone(false);
        }
        popProgress.showLoadingPopupWindow();
    }

    /**
     * 隐藏加载图标,默认不带提示文字
     *
     */
    public void closeProgressBar() {
        // Does nothing when no popup was ever created or it is already dismissed.
        if (popProgress != null && popProgress.isShowing()) {
            popProgress.dismiss();
        }
    }

    /**
     * 检测是否绑定了支付账户,没有绑定,跳转到绑定Activity
     *
     * @return 是否绑定了支付账户
     */
    public boolean checkPayAccountExist() {
        // Returns true when no pay account is stored, after a toast and starting
        // SetUserAccountActivity with request code 0 so its result reaches onActivityResult;
        // returns false when an account exists.
        if (AppData.getPayAccount() == null) {
            //未绑定
            ToastUtil.showToast(BaseActivity.this, R.string.please_bind_payaccount);
            Intent intent = new Intent(BaseActivity.this, SetUserAccountActivity.class);
            startActivityForResult(intent, 0);
            return true;
        }
        return false;
    }

    /**
     * Newest dialog from showLoadingDialog, which closeLoading dismisses.
     */
    Dialog loading;

    /**
     * 显示加载dialog
     *
     * @param context       上下文对象
     * @param layoutContent 正常界面的layout
     * @param content       dialog中的文字
     * @param noDataCallBack 没有获取到数据的处理回调
     */
    public void showLoadingDialog(Context context, View layoutContent, String content, int backgroundResId, final NoDataCallBack noDataCallBack) {
        Log.e(TAG, "显示加载dialog");
        // The normal content stays hidden while loading; closeLoading makes it visible again.
        if (layoutContent != null) {
            layoutContent.setVisibility(View.GONE);
        }
        View view = View.inflate(context, R.layout.view_loading, null);
        ImageView img = (ImageView) view.findViewById(R.id.img);
        TextView txt = (TextView) view.findViewById(R.id.txt);
        // With null content the text view keeps the text and visibility from the layout.
        if (content != null) {
            txt.setText(content);
            txt.setVisibility(View.VISIBLE);
        }
        // 0 selects the default loading animation. Whichever resource is used must be an animation
        // list, because the background is cast to AnimationDrawable and started.
        if (backgroundResId != 0) {
            img.setBackgroundResource(backgroundResId);
        } else {
            img.setBackgroundResource(R.anim.loading);
        }
        AnimationDrawable drawable = (AnimationDrawable) img.getBackground();
        drawable.start();
        // Each call closes the dialog before and replaces this field, so closeLoading only sees the
        // newest dialog; the timeout keeps its own.
        if (loading != null) {
            loading.dismiss();
        }
        final Dialog dialog = loading = new Dialog(context, R.style.loading_dialog);
        // Not cancelable, so the back key cannot dismiss it; only closeLoading, a newer call or
        // the timeout dismisses it.
        loading.setCancelable(false);
        loading.setContentView(view);
        loading.show();

        // Timeout: after 10 seconds, this call's dialog, if still showing, is dismissed and the
        // callback runs. The callback runs on this background thread, not the main thread.
        new Thread() {
            public void run() {
                SystemClock.sleep(10000);
                if (dialog.isShowing()) {

                    dialog.dismiss();
                    if (noDataCallBack != null) {
                        noDataCallBack.noDataCallBack();
                    }
                }
            }

            ;
        }.start();
    }

    /**
     *
     * @param layoutContent 是否显示正常界面布局
     */
    public void closeLoading(View layoutContent) {
        // Restores layoutContent only while the dialog is still showing; if the timeout already
        // dismissed it, the content stays hidden and only the callback can react.
        if (loading != null && loading.isShowing()) {
            Log.e(TAG, "关闭dialog");
            loading.dismiss();
            if (layoutContent != null) {
                layoutContent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        // Umeng session tracking is paired: resume is reported here, pause in onPause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard through the decor view's window token, so it does not stay up
        // over the next screen.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);//关闭软键盘
        }
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * loading dialog,提示正在加载,无数据则返回.
     *
     * @param context
     * @param noDataCallBack 获取不到数据时的处理
     */

    public void showProgressingDialog(Context context, NoDataCallBack noDataCallBack) {
        Log.e(TAG, "");
        // Same loading dialog with the progressing animation, no text and no content view to hide
        // or restore.
        showLoadingDialog(context, null, null, R.anim.progressing, noDataCallBack);

    }

    /**
     * 获取不到数据的处理
     */
    public interface NoDataCallBack {
        public void noDataCallBack();
    }

    /**
     * 当请求后台成功,返回的数据集合为空,应设置没有数据的空view
     *
     * @param context      上下文对象
     * @param parent       父布局
     * @param imgId        图片资源文件
     * @param textResId    文字资源文件
     */
    public void setNoDataView(Context context, RelativeLayout parent, int imgId, int textResId) {
        // Each call inflates a fresh blank view and points blankView at it, so two calls add two
        // views to parent.
        blankView = View.inflate(context, R.layout.include_blank_view, null);
        if (imgId != 0) {
            ((ImageView) blankView.findViewById(R.id.img_blank)).setImageResource(imgId);
        }
        if (textResId != 0) {
            ((TextView) blankView.findViewById(R.id.txt_tip)).setText(textResId);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Centers the children of parent and fills it with the blank view.
        parent.setGravity(Gravity.CENTER);
        parent.addView(blankView, layoutParams);
    }

    /**
     * 当请求后台成功,返回的数据集合为空,应设置没有数据的空view
     *
     * @param context      上下文对象
     * @param parent       父布局
     * @param imgId        图片资源文件
     * @param textResId    文字资源文件
     */
    public void setNoDataView(Context context, LinearLayout parent, int imgId, int textResId) {
        // Same steps as the RelativeLayout version, but for a LinearLayout parent.
        blankView = View.inflate(context, R.layout.include_blank_view, null);
        if (imgId != 0) {
            ((ImageView) blankView.findViewById(R.id.img_blank)).setImageResource(imgId);
        }
        if (textResId != 0) {
            ((TextView) blankView.findViewById(R.id.txt_tip)).setText(textResId);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parent.setGravity(Gravity.CENTER);
        parent.addView(blankView, layoutParams);
    }


    /**
     * 首次进入用户界面时,显示导航提示,提示用户如何进入下一界面
     *
     * @param sp_key   用于记录是否显示该Activity曾经的导航提示
     * @param backgroundResId 背景图片
     * @param place   图片位置:
     *                (NAV_PLACE_CENTER)居中
     *                (NAV_PLACE_BOTTOM)距离底部底部的距离
     */
    public void showNavDialog( String sp_key, int backgroundResId, int place) {
        // A key that was never stored defaults to true, so a hint shows the first time its key is
        // used. After showing, the key is written as false, so that hint never shows again.
        boolean isShowNav = navSp.getBoolean(sp_key, true);
        if (isShowNav) {
            View view = View.inflate(this, R.layout.view_navigation, null);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            View btnDismiss1 = view.findViewById(R.id.btn_dismiss1);
            View btnDismiss2 = view.findViewById(R.id.btn_dismiss2);
            // Only the dismiss button matching place gets a click listener; for any other place
            // value neither button is wired.
            if (place == NAV_PLACE_CENTER) {
                btnDismiss1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navDialog.dismiss();
                    }
                });
            } else if (place == NAV_PLACE_BOTTOM) {
                btnDismiss2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navDialog.dismiss();
                    }
                });
            }
            img.setBackgroundResource(backgroundResId);
            // navDialog is replaced on each showing; the listeners read the field when clicked, so
            // they dismiss whichever dialog it holds then.
            navDialog = new Dialog(this, R.style.navigation_dialog);
            navDialog.setContentView(view);
            navDialog.show();
            // commit writes synchronously, so the flag is stored before this method returns.
            navSp.edit().putBoolean("" + sp_key, false).commit();
        }
    }

    /**
     * 关闭导航dialog
     *
     * @return
     */
    public boolean closeNavDialog() {
        // Returns false when it dismissed a showing hint and true when none was showing.
        boolean noShowing = true;
        if (navDialog != null && navDialog.isShowing()) {
            navDialog.dismiss();
            noShowing = false;
            Log.e(TAG, "closeNavDialog=false");
        } else {
            Log.e(TAG, "closeNavDialog=true");
            noShowing = true;
        }
        return noShowing;
    }


}
