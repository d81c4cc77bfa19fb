/*
 * Shows another user's profile page. On creation it refuses to open when nobody is logged in or
 * when the id is the current user's own. Otherwise it asks UserController for the other user's
 * profile and the mutual-follow state, and loads that user's products into the content frame.
 * Replies come back to the handler: the profile reply fills the header and wires the click
 * listeners, and the attention reply sets the two follow flags and the icon. The follow button
 * posts an add or remove request, and on success it updates the local flag and pushes the change
 * to whichever follow list, fan list or search screen was passed in through AppData.temp3.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.UserController;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.OtherUser;
import com.minedor.susugo.model.SearchedUser;
import com.minedor.susugo.model.User;
import com.minedor.susugo.pager.AttuserPager;
import com.minedor.susugo.pager.MyFansPager;
import com.minedor.susugo.pager.OthersAttentionPager;
import com.minedor.susugo.pager.OthersProductPager;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：查看其他用户的主页
 */
public class ViewOthersActivity extends BaseActivity {

    private FrameLayout contentLayout = null;

    private NetworkImageView iv_userhead;
    private TextView tv_userflower;
    private TextView tv_attentionnum;
    private TextView tv_attuseridbynum;
    private ImageView iv_icon1;
    private ImageView iv_icon2;
    private TextView txtHead;
    private TextView txtId;
    private TextView txtNotify;
    private ImageView imgBack;


    private UserController userController = null;

    /**
     * Null until the GETOTHER_SUCCESS message arrives; the click listener and showNoticePopwin
     * read it, which is why the listeners are attached only in that handler case.
     */
    private User other;

    private String otherUserid;

    private OthersProductPager mMyProductPager;
    private OthersAttentionPager mAttentionPager;
    /**
     * True when the current user follows the other user; set from the ATTENTION_SUCCESS reply and
     * after each successful add or cancel request.
     */
    private boolean meAttOther;
    /**
     * True when the other user follows the current user; only the ATTENTION_SUCCESS reply changes
     * it, since adding or cancelling a follow does not affect it.
     */
    private boolean otherAttMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_others);

        // findView must run before initData, because initData touches iv_icon1, iv_icon2 and
        // contentLayout; getTempData runs even when initData has already called finish().
        findView();
        initData();
        getTempData();
    }

    /**
     * Takes the screens that opened this one from the shared AppData.temp3 list, keeping the last
     * object of each recognised type and ignoring any other objects; the list is cleared
     * afterwards so a later profile screen does not pick up these references.
     */
    private void getTempData() {
        if(AppData.temp3 != null && AppData.temp3.size() > 0) {
            for(Object obj : AppData.temp3) {
                if(obj instanceof AttuserPager) {
                    attuserPager = (AttuserPager) obj;
                }else if(obj instanceof MyFansPager) {
                    myFansPager = (MyFansPager) obj;
                }else if(obj instanceof SearchUsernickActivity) {
                    searchUsernickActivity = (SearchUsernickActivity) obj;
                }
            }
        }
        AppData.temp3 = null;
    }

    /**
     * Each stays null unless the caller put it in AppData.temp3; the follow callbacks check for
     * null before syncing.
     */
    private AttuserPager attuserPager;
    private MyFansPager myFansPager;
    private SearchUsernickActivity searchUsernickActivity;

    private void findView() {
        iv_userhead = (NetworkImageView) findViewById(R.id.iv_userhead);
        iv_userhead.setDefaultImageResId(R.drawable.ic_login_portrait);
        iv_userhead.setErrorImageResId(R.drawable.ic_login_portrait);
        tv_userflower = (TextView) findViewById(R.id.tv_userflower);
        tv_attentionnum = (TextView) findViewById(R.id.tv_attentionnum);
        tv_attuseridbynum = (TextView) findViewById(R.id.tv_attuseridbynum);
        contentLayout = (FrameLayout) findViewById(R.id.contentLayout);
        iv_icon1 = (ImageView) findViewById(R.id.iv_icon1);
        iv_icon2 = (ImageView) findViewById(R.id.iv_icon2);
        txtHead = (TextView) findViewById(R.id.txtHead);
        txtId = (TextView) findViewById(R.id.txtId);
        txtNotify = (TextView) findViewById(R.id.txtNotify);
        imgBack = (ImageView) findViewById(R.id.imgBack);
    }

    private void initData() {

        userController = UserController.getInstance();
        // The handler is given to the controller here and handed back in onDestroy; the
        // getOtherInfo and getAttentionInfo results arrive as the messages it handles.
        userController.start(this, handler);

        if(AppData.currUser == null) {
            Toast.makeText(ViewOthersActivity.this, "未登录不能查看他人信息", Toast.LENGTH_SHORT).show();
            // finish() does not stop onCreate, so getTempData still runs after this branch.
            finish();
        }else {
            otherUserid = getIntent().getStringExtra("userid");
            if(AppData.currUser.userid.equals(otherUserid)) {
                Toast.makeText(ViewOthersActivity.this, "这是您自己", Toast.LENGTH_SHORT).show();
                finish();
            }else {
                // Both requests run in parallel, so the profile and attention replies may arrive
                // in either order; setAttentionIcon does not depend on other.
                userController.getOtherInfo(otherUserid);
                //获取是否关注其他人及其他人是否关注自己
                if(AppData.currUser != null){
                    if(iv_icon1 != null){
                        // The chat and follow icons become visible now, but clicks do nothing
                        // until GETOTHER_SUCCESS attaches clickTitle.
                        iv_icon1.setVisibility(View.VISIBLE);
                    }
                    if(iv_icon2 != null){
                        iv_icon2.setVisibility(View.VISIBLE);
                    }
                    userController.getAttentionInfo(otherUserid);
                }else{
                    if(iv_icon1 != null){
                        iv_icon1.setVisibility(View.GONE);
                    }
                    if(iv_icon2 != null){
                        iv_icon2.setVisibility(View.GONE);
                    }
                }

                // The product pager is keyed by the other user's id, and its root view is added to
                // contentLayout only once.
                mMyProductPager = new OthersProductPager(this, otherUserid);
                mMyProductPager.loadData();
                contentLayout.addView(mMyProductPager.getRootView());
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Runs even when initData finished early, because controller start was called before the
        // login check.
        userController.end(this, handler);
        super.onDestroy();
    }

    private View.OnClickListener clickTitle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // iv_icon1 opens the chat with this user, txtNotify shows the notice popup, imgBack
            // closes the screen, and iv_icon2 toggles following.
            switch (v.getId()) {
                case R.id.iv_icon1:
                    Intent intent = new Intent(ViewOthersActivity.this, ChatActivity.class);
                    intent.putExtra("userid", otherUserid);
                    startActivity(intent);
                    break;
                case R.id.txtNotify:
                    showNoticePopwin();
                    break;
                case R.id.imgBack:
                    finish();
                    break;
                case R.id.iv_icon2:
                    // A snapshot of the other user with the current follow flags encoded as "1" or
                    // "0"; the request callbacks update it and pass it to the sync targets.
                    final SearchedUser info = new SearchedUser();
                    info.userid = other.userid;
                    info.userhead = other.userhead;
                    info.usernickname = other.usernickname;
                    info.attuseridnum = meAttOther ? "1" : "0";
                    info.attuseridbynum = otherAttMe ? "1" : "0";

                    // Example: meAttOther false and otherAttMe true leads to addFocus, and on
                    // success the icon switches to the mutual-follow image.
                    if(meAttOther) {//已关注则取消关注
                        cancelFocus(AppData.currUser.userid, otherUserid, info);
                    }else {
                        addFocus(AppData.currUser.userid, otherUserid, info);
                    }
                    break;
            }
        }
    };

    /**
     * Created on the thread that builds the activity, so the messages it handles run on the main
     * thread and can touch views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UserController.GETOTHER_SUCCESS:
                    other = (User) msg.obj;
                    iv_icon1.setOnClickListener(clickTitle);
                    iv_icon2.setOnClickListener(clickTitle);
                    imgBack.setOnClickListener(clickTitle);
                    txtNotify.setOnClickListener(clickTitle);
                    txtHead.setText(other.usernickname);
                    txtId.setText(String.format(getResources().getString(R.string.msg_id), other.userid));
                    // A null or empty usernote is formatted as an empty string.
                    txtNotify.setText(String.format(getResources().getString(R.string.msg_user_instruction), other.usernote != null && !other.usernote.isEmpty() ? other.usernote : ""));
                    showUserInfo();
                    break;
                case UserController.ATTENTION_SUCCESS:
                    String jsonStr = (String) msg.obj;
                    try {
                        JSONObject innerObj = new JSONObject(jsonStr);
                        // Any value other than "1" counts as not following. A JSONException on the
                        // first key leaves both flags unchanged, and one on the second key leaves
                        // only otherAttMe unchanged; the icon is refreshed either way.
                        if("1".equals(innerObj.getString("attuseridnum"))) {
                            meAttOther = true;
                        }else {
                            meAttOther = false;
                        }
                        if("1".equals(innerObj.getString("attuseridbynum"))) {
                            otherAttMe = true;
                        }else {
                            otherAttMe = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setAttentionIcon();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Maps the two flags to three icons: not followed, followed only, or mutual; otherAttMe is
     * ignored while meAttOther is false.
     */
    private void setAttentionIcon() {
        if(!meAttOther) {//自己未关注对方
            iv_icon2.setImageResource(R.drawable.icon_attuser_nofocused_white);
        }else {
            if(otherAttMe) {//对方关注自己
                iv_icon2.setImageResource(R.drawable.icon_attuser_eachfocused_white);
            }else {
                iv_icon2.setImageResource(R.drawable.icon_attuser_focused_white);
            }
        }
    }

    private void showUserInfo() {
        // The string concatenation turns a null userhead into the text "null" rather than passing
        // null.
        iv_userhead.setImageUrl("" + other.userhead,
                NetworkUtil.getImageLoader());
        // Null or empty counts from the profile are shown as "0".
        tv_userflower.setText(TextUtils.isEmpty(other.userflower) ? "0" : other.userflower);
        tv_attentionnum.setText(TextUtils.isEmpty(other.attentionnum) ? "0" : other.attentionnum);
        tv_attuseridbynum.setText(TextUtils.isEmpty(other.attuseridbynum) ? "0" : other.attuseridbynum);
    }

    /**
     * 加关注
     */
    private void addFocus(String attuserid, String attuseridby, final SearchedUser info) {

        // The request names the follower, the followed user and the session id.
        JSONObject json = new JSONObject();
        try {
            json.put("attuserid", attuserid);
            json.put("attuseridby", attuseridby);
            json.put("userSessionID", AppData.userSessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = URLUtil.createURL(AppData.INSERT_ATTENTION, json);
        NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                // Only isSuccess is checked; the response body is not read. The order is: toast,
                // global follow count, flag, icon, then info.attuseridnum is set to "1" so that
                // the converted records carry isNowFocusd true.
                if (isSuccess) {

                    try {
                        Toast.makeText(ViewOthersActivity.this, R.string.msg_add_focus_ok, Toast.LENGTH_SHORT).show();
                        AppData.attuserCountAdd();
                        meAttOther = true;
                        setAttentionIcon();
                        info.attuseridnum = "1";
                        if(attuserPager != null) {
                            // The follow-list pager gets the record with attuserid set to the
                            // other user and attuseridby set to the current user; the fan pager
                            // gets the reverse.
                            attuserPager.syncWithOppsite(true, changeSearchedUser2OtherUserInMyFansPager(info), false);
                        }
                        if(myFansPager != null) {
                            myFansPager.syncWithOppsite(true, changeSearchedUser2OtherUserInAttuserPager(info));
                        }
                        if(searchUsernickActivity != null) {
                            searchUsernickActivity.syncData(true, info);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(ViewOthersActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(ViewOthersActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 取消关注
     */
    private void cancelFocus(String attuserid, String attuseridby, final SearchedUser info) {

        JSONObject json = new JSONObject();
        try {
            json.put("attuserid", attuserid);
            // Unlike addFocus, no session id is put into this request.
            json.put("attuseridby", attuseridby);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = URLUtil.createURL(AppData.REMOVE_ATTENTION, json);
        NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                if (isSuccess) {

                    try {
                        Toast.makeText(ViewOthersActivity.this, R.string.msg_cancel_focus_ok, Toast.LENGTH_SHORT).show();
                        // Mirrors addFocus: it decrements the global follow count, clears the flag
                        // and sets info.attuseridnum to "0" before syncing the other screens.
                        AppData.attuserCountMinus();
                        meAttOther = false;
                        setAttentionIcon();
                        info.attuseridnum = "0";
                        if(attuserPager != null) {
                            attuserPager.syncWithOppsite(false, changeSearchedUser2OtherUserInMyFansPager(info), false);
                        }
                        if(myFansPager != null) {
                            myFansPager.syncWithOppsite(false, changeSearchedUser2OtherUserInAttuserPager(info));
                        }
                        if(searchUsernickActivity != null) {
                            searchUsernickActivity.syncData(false, info);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(ViewOthersActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(ViewOthersActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Example: attuseridnum "1" and attuseridbynum "0" give isNowFocusd true and follow "0";
     * follow is "1" only when attuseridbynum is exactly "1".
     */
    private OtherUser changeSearchedUser2OtherUserInMyFansPager(SearchedUser info) {
        OtherUser result = new OtherUser();
        result.attuserid = info.userid;
        result.attuseridby = AppData.currUser.userid;
        result.userhead = info.userhead;
        result.usernickname = info.usernickname;
        result.isNowFocusd = "1".equals(info.attuseridnum);
        result.follow = "1".equals(info.attuseridbynum) ? "1" : "0";
        return result;
    }
    /**
     * Same mapping as the method above, with the two ids swapped so the current user is attuserid.
     */
    private OtherUser changeSearchedUser2OtherUserInAttuserPager(SearchedUser info) {
        OtherUser result = new OtherUser();
        result.attuserid = AppData.currUser.userid;
        result.attuseridby = info.userid;
        result.userhead = info.userhead;
        result.usernickname = info.usernickname;
        result.isNowFocusd = "1".equals(info.attuseridnum);
        result.follow = "1".equals(info.attuseridbynum) ? "1" : "0";
        return result;
    }

    /**
     * Reads other.usernote, so it can only be reached after the profile has loaded, which is when
     * the txtNotify listener is attached.
     */
    private void showNoticePopwin() {
        View view = View.inflate(this, R.layout.view_popwindow_notice, null);
        View bg = view.findViewById(R.id.bg);
        View functionView = view.findViewById(R.id.functionView);
        TextView txtNoticeContent = (TextView) view.findViewById(R.id.txtNoticeContent);
        // Lets a long notice scroll inside the TextView instead of being cut off.
        txtNoticeContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        txtNoticeContent.setText(other.usernote != null && !other.usernote.isEmpty() ? other.usernote : "(该用户没有添加买家须知)");
        MyPopWindow noticePopwin = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_CENTER);
        noticePopwin.showPopupWindow();
    }
}
