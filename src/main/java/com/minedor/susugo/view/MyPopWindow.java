/*
 * Wraps PopupWindow as a full-screen overlay shown over the activity's decor view. With the
 * five-argument constructor, the place value picks the panel's enter and exit animations, and a
 * backdrop tap or the back key dismisses the window. showPopupWindow and closePopupWindow then
 * animate the panel and fade the backdrop. Every dismissal path goes through the overridden
 * dismiss, which notifies the closed listener first.
 */
package com.minedor.susugo.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.minedor.susugo.R;

/**
 * Full-screen popup with a transparent background. The five-argument constructor adds a tappable
 * backdrop (bg), a panel (functionView) and per-placement animations.
 */
public class MyPopWindow extends PopupWindow {
    /**
     * Placement codes passed to the five-argument constructor, which setAnimation maps to
     * animation resources.
     */
    public static final int PLACE_TOP = 1;
    public static final int PLACE_CENTER = 2;
    public static final int PLACE_BOTTOM = 3;
    public static final int PLACE_RIGHT = 4;

    protected static final String TAG = "MyPopWindow";
    private Activity context;
    private View view;
    private View bg;
    private View functionView;
    OnWindowClosedListener onWindowClosedListener;
    public int place;
    public int anim_in_bg;
    public int anim_in_view;
    public int anim_out_bg;
    public int anim_out_view;
    /**
     * Display width and height in pixels, read once in each constructor.
     */
    public int w;
    public int h;
    public int animationStyle;
    View parentView;
    /**
     * When false, backdrop taps no longer dismiss the window, but the back key still does.
     */
    boolean clickBackgroundGone = true;
    /**
     * Leaves bg and functionView null and sets no animations, so only showLoadingPopupWindow and
     * dismiss suit a window built this way.
     */
    public MyPopWindow(Activity context, View view){
        this.context = context;
        this.view = view;
        h = context.getWindowManager().getDefaultDisplay().getHeight();
        w = context.getWindowManager().getDefaultDisplay().getWidth();
        // 设置弹出窗体的View
        setContentView(view);
        // 设置弹出窗体的宽
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(false);
        setOutsideTouchable(true);

        // 刷新状态
        update();

        // 实例化一个全透明的ColorDrawable

        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);

    }

    /**
     * bg and functionView must be non-null, since click listeners are attached to both here.
     */
    public MyPopWindow(final Activity context, View view, View bg, View functionView, int place) {
        this.context = context;
        this.view = view;
        this.bg = bg;
        this.functionView = functionView;
        this.place = place;
        h = context.getWindowManager().getDefaultDisplay().getHeight();
        w = context.getWindowManager().getDefaultDisplay().getWidth();
        // 设置弹出窗体的View
        setContentView(view);
        // 设置弹出窗体的宽
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(false);
        setOutsideTouchable(true);

        // 刷新状态
        update();

        // 实例化一个全透明的ColorDrawable

        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 设置弹出窗体的背景
        setBackgroundDrawable(dw);

        //根据位置决定使用的动画
        setAnimation(place);


        //设置点击背景消失对话框
        bg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(clickBackgroundGone) {
                    Log.e(TAG, "setOnclickListener");
                    dismiss();
                }
            }
        });
        // An empty listener makes the panel clickable, so taps on it are consumed there instead of
        // passing to views behind it.
        functionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        //按返回键关闭窗口
        setFocusable(true);
        // The window is made focusable above and the content view takes focus, so its key listener
        // receives the back key.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()){
                    dismiss();
                }
                // Returning false leaves the key event unconsumed, even after dismissing.
                return false;
            }
        });
    }

    public void setClickBackgroundGone(boolean flag){
        clickBackgroundGone = flag;
    }


    /**
     * Acts as a toggle: when already showing, it dismisses at once with no exit animation. When
     * opening, it plays anim_in_view on the panel and fades the backdrop in.
     */
    public void showPopupWindow() {
        if (!isShowing()) {
            showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            Animation ani_in = AnimationUtils.loadAnimation(context, anim_in_view);
            ani_in.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            functionView.startAnimation(ani_in);
            bg.startAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_in_bg));
        } else {
            dismiss();
        }
    }

    /**
     * Shows or hides with no animation and touches neither bg nor functionView, so it also works
     * after the two-argument constructor.
     */
    public void showLoadingPopupWindow() {
        if (!isShowing()) {
            showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else {
            dismiss();
        }
    }
    /**
     * PLACE_TOP uses the center animations. Any other value sets no ids, so anim_in_view and
     * anim_out_view keep their current values.
     */
    private void setAnimation(int place){
        switch (place) {
            case PLACE_TOP:
            case PLACE_CENTER:
                anim_in_view = R.anim.anim_in_center;
                anim_out_view = R.anim.anim_out_center;
                break;
            case PLACE_BOTTOM:
                anim_in_view = R.anim.anim_in_bottom;
                anim_out_view = R.anim.anim_out_bottom;
                break;
            case PLACE_RIGHT:
                anim_in_view = R.anim.anim_in_right;
                anim_out_view = R.anim.anim_out_right;
        }
    }
    public void setOnWindowClosedListener(OnWindowClosedListener listener){
        onWindowClosedListener = listener;
    }
    public void setCustomAnimation(int animationStyle){
        this.animationStyle = animationStyle;
    }

    /**
     * Looks up the framework's status_bar_height dimension by name and returns its size in pixels,
     * or 0 when the platform has no such resource.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Plays the exit animation on the panel and fades the backdrop, and the window is dismissed
     * only when the panel animation ends. The closed listener is called here at once and again by
     * dismiss at the end, so it runs twice per call.
     */
    public void closePopupWindow() {
        if (this != null && this.isShowing()) {
            Animation ani_out = AnimationUtils.loadAnimation(context, anim_out_view);

            ani_out.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Keeps the content visible while the exit animation runs.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dismiss();
                }
            });
            functionView.startAnimation(ani_out);

            bg.startAnimation(AnimationUtils.loadAnimation(context,R.anim.fade_out_bg));
            if (onWindowClosedListener != null){
                onWindowClosedListener.onClosed();
            }
        }
    }

    public interface OnWindowClosedListener{
        void onClosed();
    }
    /**
     * Every close passes through here, whether by backdrop tap, back key, toggle or
     * closePopupWindow, so the listener fires before the window is removed.
     */
    @Override
    public void dismiss() {
        if (onWindowClosedListener != null){
            onWindowClosedListener.onClosed();
        }
        super.dismiss();
    }
}
