/*
 * Builds the settings screen: one cached layout whose rows share a single click listener that
 * opens activities or shows centered or bottom popups. onCreateView inflates or reuses the view
 * and finds its children, then init wires the listeners and fills the version and cache-size
 * labels. onResume runs init again, so the labels and the pay-account tag are refreshed each time
 * the screen returns. The clear-cache and logout dialogs share the popWindow field, and their
 * buttons dismiss through it. Confirming logout clears the session, stops two background services
 * and switches the main activity to its first tab.
 */
package com.minedor.susugo.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.AboutUsActivity;
import com.minedor.susugo.activity.AdviceActivity;
import com.minedor.susugo.activity.ChatActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.MyActivitySecond;
import com.minedor.susugo.activity.ReceiptAddressActivity;
import com.minedor.susugo.activity.ServiceProcActivity;
import com.minedor.susugo.activity.SetUserAccountActivity;
import com.minedor.susugo.activity.SetUserWechatAccountActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.PayAccount;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.service.SmackService;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.utils.UserAccountUtils;
import com.minedor.susugo.view.MyPopWindow;
import com.android.volley.Request;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment_Setting extends Fragment {
    public static final int REQUEST_BIND_ACCOUNT = 2100;
    private static final String TAG = "MyFragment_Setting";
    Button btnLogout = null;
    View layoutMyAddress;
    View layoutMyPublishProducts;
    View layoutOrderBuy;
    View layoutOrderSell;
    View layoutBindAlipay;
    View layoutBindWechatpay;
    View layoutFeedback;
    View layoutAboutUs;
    View layoutService;
    View layoutClearCache;
    View layoutVersion;
    View layoutSupport;
    View layoutNotify;
    TextView txtVersion, txtCache;
    View mainView = null;
    TextView txtAlipayAccount;
    private MyPopWindow popWindow;
    private List<PayAccount> accountList;
    /**
     * One listener serves every row and the logout button, dispatching on view id; a row with no
     * case, such as layoutVersion, falls to default and does nothing. The listener's intent field
     * is overwritten by each case that uses it.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        Intent intent = null;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutMyAddress:
                    intent = new Intent(getActivity(), ReceiptAddressActivity.class);
                    startActivity(intent);
                    break;
                case R.id.layoutMyPublishProducts:
                    intent = new Intent(getActivity(), MyActivitySecond.class);
                    // The product and order rows all open the same activity, each with its own
                    // action code (1, 2 or 3) and a matching title string.
                    intent.putExtra("action", 1);
                    intent.putExtra("title", getString(R.string.my_setting_product));
                    startActivity(intent);
                    break;
                case R.id.layoutOrderBuy:
                    intent = new Intent(getActivity(), MyActivitySecond.class);
                    intent.putExtra("action", 2);
                    intent.putExtra("title", getString(R.string.my_setting_order_buy));
                    startActivity(intent);
                    break;
                case R.id.layoutOrderSell:
                    intent = new Intent(getActivity(), MyActivitySecond.class);
                    intent.putExtra("action", 3);
                    intent.putExtra("title", getString(R.string.my_setting_order_sell));
                    startActivity(intent);
                    break;
                case R.id.layoutBindAlipay: {
                    Intent intent = new Intent(getActivity(), SetUserAccountActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.layoutBindWechatpay: {
                    Intent intent = new Intent(getActivity(), SetUserWechatAccountActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.layoutFeedback:
                    startActivity(new Intent(getActivity(), AdviceActivity.class));
                    break;
                case R.id.layoutSupport:
                    showSupportPopwin();
                    break;
                case R.id.layoutAboutUs:
                    startActivity(new Intent(getActivity(), AboutUsActivity.class));
                    break;
                case R.id.layoutService:
                    startActivity(new Intent(getActivity(), ServiceProcActivity.class));
                    break;
                case R.id.layoutNotify:
                    showNoticePopwin();
                    break;
                case R.id.layoutClearCache:
                    showCleanCachePopWindow(); // 清除缓存
                    break;
                case R.id.btnLogout:
                    logout();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AppData.mInstance is dereferenced without a check, so it must already exist when the
        // fragment is created; the request is made before the superclass call on every creation.
        AppData.mInstance.getServiceSupport();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // onCreateView always runs before onResume, so the views init touches are already found;
        // rerunning it recomputes the cache size and version text and re-reads the stored pay
        // account, so changes made in activities opened from here appear on return.
        init();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreations; a View can have only one parent, so a
        // reused view must be detached from its old parent before being returned, or adding it
        // again would throw IllegalStateException.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_my_setting, null);
        } else {
            ViewGroup parent = (ViewGroup) mainView.getParent();
            if (parent != null) {
                parent.removeView(mainView);
            }

        }
        // Runs on reuse too, re-reading the same children from the cached view.
        findViews();
        init();
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void findViews() {
        layoutMyAddress = mainView.findViewById(R.id.layoutMyAddress);
        layoutMyPublishProducts = mainView
                .findViewById(R.id.layoutMyPublishProducts);
        layoutOrderBuy = mainView.findViewById(R.id.layoutOrderBuy);
        layoutOrderSell = mainView.findViewById(R.id.layoutOrderSell);
        layoutBindAlipay = mainView.findViewById(R.id.layoutBindAlipay);
        layoutBindWechatpay = mainView.findViewById(R.id.layoutBindWechatpay);
        layoutFeedback = mainView.findViewById(R.id.layoutFeedback);
        layoutAboutUs = mainView.findViewById(R.id.layoutAboutUs);
        layoutService = mainView.findViewById(R.id.layoutService);
        layoutClearCache = mainView.findViewById(R.id.layoutClearCache);
        layoutVersion = mainView.findViewById(R.id.layoutVersion);
        layoutSupport = mainView.findViewById(R.id.layoutSupport);
        layoutNotify = mainView.findViewById(R.id.layoutNotify);
        txtAlipayAccount = (TextView) mainView
                .findViewById(R.id.txtAlipayAccount);
        txtVersion = (TextView) mainView.findViewById(R.id.txtVersion);
        txtCache = (TextView) mainView.findViewById(R.id.txtCache);
        btnLogout = (Button) mainView.findViewById(R.id.btnLogout);
    }

    /**
     * Sets the Alipay row's tag to the saved pay account or null, attaches the shared listener and
     * refreshes both labels; every step replaces earlier state, so calling it from both
     * onCreateView and onResume only repeats work.
     */
    private void init() {
        if (AppData.getPayAccount() != null) {
            layoutBindAlipay.setTag(AppData.getPayAccount());
        } else {
            layoutBindAlipay.setTag(null);
        }

        layoutMyAddress.setOnClickListener(onClick);
        layoutMyPublishProducts.setOnClickListener(onClick);
        layoutOrderBuy.setOnClickListener(onClick);
        layoutOrderSell.setOnClickListener(onClick);
        layoutBindAlipay.setOnClickListener(onClick);
        layoutBindWechatpay.setOnClickListener(onClick);
        layoutFeedback.setOnClickListener(onClick);
        layoutAboutUs.setOnClickListener(onClick);
        layoutService.setOnClickListener(onClick);
        layoutClearCache.setOnClickListener(onClick);
        layoutVersion.setOnClickListener(onClick);
        layoutSupport.setOnClickListener(onClick);
        layoutNotify.setOnClickListener(onClick);
        btnLogout.setOnClickListener(onClick);
        setVersionInfo(txtVersion);
        setCacheInfo(txtCache);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 加载账户信息（支付宝帐号）
     */
    private void loadPayAccountInfo() {
        Log.e(TAG, "loadPayAccountInfo");
        // Resets the row to its unbound state before the request, so a failed or non-matching
        // reply leaves it showing the bind prompt.
        layoutBindAlipay.setTag(null);
        txtAlipayAccount.setText(R.string.msg_bind_alipay);

        JSONObject json = new JSONObject();
        try {
            json.put("userid", AppData.currUser.userid);
            // The same account-type code is sent here and required on the reply below.
            json.put("usracctype", "02101");

        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        String url = URLUtil
                .createURL(
                        AppData.QUERY_USER_ACCOUNT,
                        json);

        // The reply is parsed whatever isSuccess says; a JSONException, as from a body that isn't
        // JSON, is only printed and the tag stays null.
        NetworkUtil.loadData(Request.Method.POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                try {
                    JSONObject jobj = new JSONObject(Result);
                    Gson gson = new Gson();
                    PayAccount account = gson.fromJson(jobj.getString("accountuser"),
                            PayAccount.class);
                    // Only an account whose type matches the requested code is saved in AppData
                    // and attached as the row's tag.
                    if (account != null && "02101".equals(account.usracctype)) {
                        AppData.setPayAccount(account);
                        layoutBindAlipay.setTag(account);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void showNoticePopwin() {
        View v = View.inflate(getActivity(),
                R.layout.view_popwindow_notice, null);

        View bg = v.findViewById(R.id.bg);
        View functionView = v.findViewById(R.id.functionView);

        TextView txtNoticeContent = (TextView) v.findViewById(R.id.txtNoticeContent);
        // ScrollingMovementMethod lets the long notice text scroll inside its TextView.
        txtNoticeContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        txtNoticeContent.setText(R.string.msg_use_notice_content);

        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.msg_use_notice);

        // A new centered popup is built on every tap and is not kept in a field.
        MyPopWindow  noticePopwin = new MyPopWindow(getActivity(), v, bg, functionView,
                MyPopWindow.PLACE_CENTER);
        noticePopwin.showPopupWindow();
    }

    private void showSupportPopwin() {
        View v = View.inflate(getActivity(),
                R.layout.view_popwindow_support, null);

        View bg = v.findViewById(R.id.bg);
        View functionView = v.findViewById(R.id.functionView);

        TextView txtPrivateMessage = (TextView) v.findViewById(R.id.txtPrivateMessage);
        // The label is the prompt text followed by the service nickname currently held in AppData.
        txtPrivateMessage.setText(getString(R.string.msg_private_msg) + AppData.service_nick_name);
        // 给textview设置监听事件
        txtPrivateMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 点击textview之后跳转到聊天界面
                Intent intent = new Intent();
                intent.setClass(getActivity(), ChatActivity.class);
                intent.putExtra("userid", AppData.service_ID);

                // The chat opens only when a service id is known; otherwise the tap does nothing.
                if (!TextUtils.isEmpty(AppData.service_ID)) {
                    startActivity(intent);
                }
            }
        });

        TextView txtCallPhone = (TextView) v.findViewById(R.id.txtCallPhone);
        // With no service phone, the msg_contact2 string is both shown here and dialled in the
        // handler below.
        if (TextUtils.isEmpty(AppData.service_phone)) {
            txtCallPhone.setText(getString(R.string.msg_contact1) + getString(R.string.msg_contact2));
        } else {
            txtCallPhone.setText(getString(R.string.msg_contact1) + AppData.service_phone);
        }

        txtCallPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = TextUtils.isEmpty(AppData.service_phone)
                        ? getString(R.string.msg_contact2) : AppData.service_phone;
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                // 系统默认的Action，调用拨号程序
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        MyPopWindow  noticePopwin = new MyPopWindow(getActivity(), v, bg, functionView,
                MyPopWindow.PLACE_CENTER);
        noticePopwin.showPopupWindow();
    }

    /**
     * Writes the app's versionName into the msg_last_version format; if the package lookup fails,
     * the label keeps its previous text.
     */
    private void setVersionInfo(TextView tv) {

        PackageManager packageManager = getActivity().getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(getActivity()
                    .getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        String version = packageInfo.versionName;

        tv.setText(String.format(
                getResources().getString(R.string.msg_last_version), version));
    }

    /**
     * Sums the internal and external cache directories recursively. getExternalCacheDir returns
     * null when shared storage is unavailable, and listFiles returns null for a missing directory;
     * the exception that follows is caught and the label keeps its old text.
     */
    private void setCacheInfo(TextView tv) {
        File file = getActivity().getCacheDir();
        File file_ex = getActivity().getExternalCacheDir();
        long size, size_ex;
        try {
            size = getFileSize(file);
            size_ex = getFileSize(file_ex);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Formatter turns the summed byte count into a localized size string.
        tv.setText(Formatter.formatFileSize(getActivity(), size + size_ex));
    }

    /**
     * Recurses into subdirectories and adds file lengths; a directory with a 100-byte file and a
     * subdirectory holding 50- and 25-byte files gives 100 + 50 + 25 = 175.
     */
    private long getFileSize(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    /**
     * On OK only the internal cache directory is deleted; the label is then recomputed from both
     * directories and the popup closed.
     */
    private void showCleanCachePopWindow() {
        View v = View.inflate(getActivity(),
                R.layout.view_popwindow_cancel_or_not, null);

        TextView title = (TextView) v.findViewById(R.id.txt);
        Button txtOk = (Button) v.findViewById(R.id.txtOk);
        Button txtCancel = (Button) v.findViewById(R.id.txtCancel);
        RelativeLayout bg = (RelativeLayout) v.findViewById(R.id.bg);
        RelativeLayout functionView = (RelativeLayout) v.findViewById(R.id.functionView);

        // Stored in the shared field so the button handlers below can dismiss it.
        popWindow = new MyPopWindow(getActivity(), v, bg, functionView,
                MyPopWindow.PLACE_CENTER);
        title.setText(getString(R.string.msg_clean_cache_or_not));
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The result of deleteFile is ignored; after a partial failure the recomputed size
                // shows what is left.
                deleteFile(getActivity().getCacheDir());
                setCacheInfo(txtCache);
                popWindow.dismiss();
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popWindow.dismiss();
            }
        });
        popWindow.showPopupWindow();
    }

    /**
     * Deletes depth-first and stops at the first failure, returning false and leaving the
     * remaining entries. On full success the directory passed in is removed too: cache/a.tmp and
     * cache/img/b.png go before cache/img, then cache itself. An empty directory skips the loop
     * and only the directory itself is deleted.
     */
    private static boolean deleteFile(File file) {
        boolean bln = false;
        File files[] = file.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                bln = deleteFile(f);
                if (!bln) {
                    return false;
                }
            } else {
                bln = f.delete();
                if (!bln) {
                    return false;
                }
            }
        }
        return file.delete();
    }


    /**
     * Shows a bottom-anchored popup asking to confirm logout.
     */
    private void logout() {
        View v = View.inflate(getActivity(), R.layout.view_popwindow_logout,
                null);

        View bg = v.findViewById(R.id.bg);
        View functionView = v.findViewById(R.id.functionView);
        popWindow = new MyPopWindow(getActivity(), v, bg, functionView,
                MyPopWindow.PLACE_BOTTOM);
        TextView txt_logout = (TextView) v.findViewById(R.id.txt_logout);
        TextView txt_cancel = (TextView) v.findViewById(R.id.txt_cancel);
        txt_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The stored account is cleared first, then MainActivity reacts if it is the
                // current AppData.temp; the popup closes, the chat services stop and tab 0 is
                // selected, and the global temp reference and pay account are cleared last.
                // MainActivity.mInstance must be non-null at this point.
                UserAccountUtils.getInstance(getActivity()).logout();
                if (AppData.temp != null && AppData.temp instanceof MainActivity) {
                    ((MainActivity) AppData.temp).onUserLogout();
                }
                popWindow.dismiss();
                stopService();
                MainActivity.mInstance.setTabHost(0);
                AppData.temp = null;
                AppData.setPayAccount(null);
            }
        });

        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popWindow.dismiss();
            }
        });
        popWindow.showPopupWindow();
    }

    /**
     * Stops SmackService and MessageListenerService; stopService only returns false when a service
     * isn't running. setClass sets the same component the constructor already set.
     */
    private void stopService() {
        Intent intentSmackService = new Intent(getActivity(), SmackService.class);
        intentSmackService.setClass(getActivity(), SmackService.class);
        getActivity().stopService(intentSmackService);

        Intent intentMessageListenerService = new Intent(getActivity(), MessageListenerService.class);
        getActivity().stopService(intentMessageListenerService);
    }
}
