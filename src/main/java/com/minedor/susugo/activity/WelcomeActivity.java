/*
 * Full-screen splash screen. A background thread waits 1.5 seconds, then opens the guide screen on
 * first run or the main screen otherwise, and this screen finishes either way. It also starts
 * loading pay account info through AppData. checkVersion compares the server's Android app version
 * with the installed versionCode and shows an update popup when the server's version is higher.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.MyPopWindow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎类
 *
 */
public class WelcomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wel_activity);
        // The 1.5-second sleep runs on this thread rather than the main thread; startActivity and
        // finish are then called from it.
        new Thread() {
            @Override
            public void run() {
                try {
                    checkGuideVersion();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        AppData.mInstance.loadPayAccountInfo(null);
        super.onCreate(savedInstanceState);
    }

    private void checkGuideVersion() throws InterruptedException {

        SharedPreferences sharedPreferences = getSharedPreferences(
                "appinfo.spfile", MODE_PRIVATE);
        // -1 means the key has never been saved. Example: on first launch -1 is less than 1, so
        // the guide opens and 1 is stored; later launches read 1 and go to MainActivity.
        int savedGuide_version = sharedPreferences.getInt("guide_version", -1);
        Thread.sleep(1500);
        if (1 > savedGuide_version) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("guide_version", 1);
            // commit writes synchronously, so the flag is stored before the guide starts.
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(this, GuideActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Asks the server for the "androidversion" system info entry.
     */
    private void checkVersion() {
        JSONObject json = new JSONObject();
        try {
            json.put("sysinfokey", "androidversion");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url;
        url = AppData.CHECK_VERSION;
        url = URLUtil.createURL(url, json);
        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                if (isSuccess) {
                    try {
                        JSONObject json = new JSONObject(Result);
                        int flag = json.getInt("flag");
                        // Only flag 0 is handled. If any of the four sysinfo keys is missing, a
                        // JSONException is thrown before the comparison runs.
                        if (flag == 0) {
                            json = json.getJSONObject("sysinfo");
                            int vewsion = json.getInt("appversion");
                            json.getString("appisneed");
                            json.getString("appnote");
                            json.getString("applocation");
                            Log.e("vewsion", vewsion + "");
                            int versionCode = getPackageManager().getPackageInfo("com.minedor.susugo", 0).versionCode;
                            Log.e("versionCode", getPackageManager().getPackageInfo("com.minedor.susugo", 0).versionCode + "");
                            Log.e("versionName", getPackageManager().getPackageInfo("com.minedor.susugo", 0).versionName + "");
                            // Example: a server appversion of 5 against an installed versionCode
                            // of 4 shows the update popup; equal or lower values show nothing.
                            if (vewsion > versionCode) {
                                showUpdateDialog();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void showUpdateDialog() {
        View popView = View.inflate(WelcomeActivity.this, R.layout.view_popwindow_update, null);
        View mainView = popView.findViewById(R.id.mainView);
        View updateView = popView.findViewById(R.id.updateView);
        // The popup is centred, with mainView and updateView passed in the same argument order as
        // the notice popup's background and function views.
        MyPopWindow popWindow = new MyPopWindow(WelcomeActivity.this, popView, mainView, updateView, MyPopWindow.PLACE_CENTER);
        popWindow.showPopupWindow();
    }
}
