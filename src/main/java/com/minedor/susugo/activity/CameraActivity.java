/*
 * Full-screen host for a CameraFragment. On first creation it reads a file path from the launching
 * intent's action string and adds the fragment to contentLayout. The window flag and layout are
 * set before super.onCreate, and the static mInstance holds the most recently created instance.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.minedor.susugo.R;
import com.minedor.susugo.fragment.CameraFragment;

public class CameraActivity extends BaseActivity {
    public static CameraActivity mInstance = null;

    public static final int CAMERA_DONE = 1;
    public static final int CAMERA_CANCEL = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        super.onCreate(savedInstanceState);

        // A recreated activity gets its camera fragment back from the saved state.
        if (savedInstanceState == null) {
            init();
        }


        mInstance = CameraActivity.this;
    }

    private void init() {
        Intent intent = getIntent();

        // The file path travels in the intent's action, not in an extra.
        String filePath = intent.getAction();

        CameraFragment testFragment = new CameraFragment(filePath);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.contentLayout, testFragment);//第一个参数是放在哪个容器里面
        ft.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
