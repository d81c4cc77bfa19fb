/*
 * Lets the current user search other users by nickname, page through the results, open a result's
 * profile, and follow or unfollow from the list. A search from the Enter key or the IME Done
 * action stores the typed text in targetNick and calls getData(true), which clears mList and asks
 * for page 1. onLoadMore calls getData(false) for curPage+1 with the same targetNick. Each
 * response updates curPage and pageCount, appends to mList, refreshes the adapter and decides
 * again whether pull-to-load is allowed. When a MyFragment was handed over through AppData.temp,
 * follow changes are pushed to its fans and attention pagers, and item clicks record those pagers
 * and this activity in AppData.temp3.
 */
package com.minedor.susugo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.fragment.MyFragment;
import com.minedor.susugo.model.OtherUser;
import com.minedor.susugo.model.SearchedUser;
import com.minedor.susugo.utils.DensityUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.NetworkImageView;
import com.minedor.susugo.view.XListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索用户昵称的页面
 */
public class SearchUsernickActivity extends BaseActivity implements XListView.IXListViewListener{
    /**
     * Its text drives both the search query and the padding and search-icon toggle in the
     * TextWatcher.
     */
    private TextView et_usernick;
    /**
     * Pull-to-refresh is disabled, and setXlvLoadMoreEnable switches pull-to-load on and off.
     */
    private XListView xlv_others; //listview
    /**
     * Created on the first successful response, so it stays null until then.
     */
    private BaseAdapter adapter;
    private TextView cancel;
    private ImageView imgSearch;
    
    /**
     * Set only when AppData.temp held a MyFragment at creation; null means no other pages are
     * synced.
     */
    private MyFragment mFragment;
    
    /**
     * Holds the rows of every loaded page; a new search clears it and each later page is appended.
     */
    private List<SearchedUser> mList = new ArrayList<SearchedUser>();
    
    /**
     * The last page number the server reported; with pageCount at 0 on start, 1 >= 0 keeps
     * load-more disabled until a response arrives.
     */
    private int curPage = 1;
    private int pageCount = 0;
    /**
     * The nickname of the latest search, reused unchanged by load-more so later pages match the
     * first.
     */
    private String targetNick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_search_usernick);

        // Takes the fragment from the shared AppData.temp slot and clears that slot so no later
        // screen picks up the same object.
        if (AppData.temp != null && AppData.temp instanceof MyFragment) {
            mFragment = (MyFragment) AppData.temp;
            AppData.temp  = null;
        }
        findViews();
        xlv_others.setPullRefreshEnable(false);
        xlv_others.setXListViewListener(this);
        // At this point curPage is 1 and pageCount is 0, so load-more starts disabled.
        setXlvLoadMoreEnable();
        
        xlv_others.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is offset by one from mList, so position 1 reads mList index
				// 0.
				String userid = mList.get(position - 1).userid;

	            if (mFragment != null) {
                    // temp3 is created on demand and only appended to here.
                    if (AppData.temp3 == null) {
                        AppData.temp3 = new ArrayList<>();
                    }
                    //将此页面及上一页面添加入temp数组中
                    if (mFragment.getMyFansPager() != null) {
                        AppData.temp3.add(mFragment.getMyFansPager());
                    }
                    if (mFragment.getAttuserPager() != null) {
                        AppData.temp3.add(mFragment.getAttuserPager());
                    }
                    // This activity is appended after the fragment's pagers, so the list keeps the
                    // pages in the order they were opened.
                    AppData.temp3.add(SearchUsernickActivity.this);
                }
                Intent intent = new Intent(SearchUsernickActivity.this, ViewOthersActivity.class);
                intent.putExtra("userid", userid);//设置用户ID
                startActivity(intent);
			}   
        	
        })
        ;
        
        et_usernick.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter triggers a search, so one press searches once;
                // returning false leaves the key to default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    final InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    searchByNickname();
                }
                return false;
            }
        });
        
        et_usernick.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME Done action is a second path into the same search, with the keyboard
                // hidden first.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    searchByNickname();
                }
                return false;
            }
        });
        
        et_usernick.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With text present, the icon is hidden and the left padding shrinks to 18dp; when
                // the field is empty, 42dp of padding leaves room for the visible icon.
                if (s.length() != 0) {
                    et_usernick.setPadding(DensityUtil.dip2pix(18), 0, 0, 0);
                    imgSearch.setVisibility(View.GONE);
                } else {
                    et_usernick.setPadding(DensityUtil.dip2pix(42), 0, 0, 0);
                    imgSearch.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * Stores the current text so that later load-more pages use it, then starts a fresh search
     * from page 1.
     */
    private void searchByNickname() {
        targetNick = et_usernick.getText().toString();
        getData(true);
    }

    /**
     * When cleanCurInfo is true, mList is emptied and page 1 is requested; when false, curPage+1
     * is requested and the results are appended. For example, after a response with curPage 2,
     * load-more asks for page 3.
     */
    private void getData(boolean cleanCurInfo) {
        int targetPage;
        if (cleanCurInfo) {
            mList.clear();
            targetPage = 1;
        } else {
            targetPage = curPage+1;
        }
        JSONObject json= new JSONObject();
        try {
            json.put("userid", AppData.currUser.userid);
            json.put("usernickname", targetNick);
            // The page number is sent as a string.
            json.put("curPage", ""+targetPage);
        } catch(JSONException e) {
            e.printStackTrace();
        }        
        String url = URLUtil.createURL(AppData.SEARCH_USER_BY_NICKNAME, json);
        NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                if (isSuccess) {
                    try {
                        JSONObject obj = new JSONObject(Result);
                        // The server's curPage and pageCount replace the local values; both arrive
                        // as strings, so a non-numeric value throws NumberFormatException before
                        // anything is appended.
                        curPage = Integer.parseInt(obj.getString("curPage"));
                        pageCount = Integer.parseInt(obj.getString("pageCount"));

                        Gson gson = new Gson();
                        // The TypeToken keeps the generic ArrayList<SearchedUser> type so Gson
                        // builds SearchedUser elements.
                        Type listType = new TypeToken<ArrayList<SearchedUser>>(){}.getType();  
                        List<SearchedUser> data = gson.fromJson(obj.getString("list"), listType);                     
                        mList.addAll(data);
                        // The toast shows only when the whole accumulated list is empty, so an
                        // empty later page after earlier results does not trigger it.
                        if (mList.size() == 0) {
                            Toast.makeText(SearchUsernickActivity.this, R.string.msg_no_result, Toast.LENGTH_SHORT).show();
                        }
                        
                        onLoad();
                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    } catch(JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The adapter is created on the first successful response and only notified
                    // after that.
                    if (adapter == null) {
                        adapter = new MyAdapter();
                        xlv_others.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Evaluated after every successful response: curPage 2 of pageCount 3 keeps
                    // load-more on, and curPage 3 of 3 turns it off.
                    setXlvLoadMoreEnable();
                } else {
                    // On failure the indicators are stopped, while curPage, pageCount and the list
                    // keep their values.
                    onLoad();
                    Toast.makeText(SearchUsernickActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void findViews() {
        et_usernick = (TextView) findViewById(R.id.et_usernick);
        xlv_others = (XListView) findViewById(R.id.xlv_others);
        cancel = (TextView) findViewById(R.id.cancel);
        imgSearch = (ImageView) findViewById(R.id.imgSearch);
    }
    
    private void setXlvLoadMoreEnable() {
        // Load-more stays enabled only while curPage < pageCount.
        if (curPage >= pageCount) {
            xlv_others.setPullLoadEnable(false);
        } else {
            xlv_others.setPullLoadEnable(true);
        }
    }
    
    
    //刷新停止时的操作
    private void onLoad() {
        xlv_others.stopRefresh();
        xlv_others.stopLoadMore();
        // Records the current time, formatted with the default SimpleDateFormat pattern, as the
        // list's last refresh time.
        xlv_others.setRefreshTime(new SimpleDateFormat()
                .format(new Date()));
    }
    
    /**
     * Left empty because pull-to-refresh is disabled in onCreate.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    	// Fetches the next page for the same targetNick.
    	getData(false);
    }
    
    /**
     * Binds mList rows to list_item_attuser_mycenter views; it reads mList live, so
     * notifyDataSetChanged shows both appended pages and follow-state changes.
     */
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchedUser info = mList.get(position);
            ViewHolder vh;
            // A recycled row keeps its ViewHolder in its tag; only new rows inflate a layout and
            // look up their children.
            if (convertView == null) {
                convertView = View.inflate(SearchUsernickActivity.this, R.layout.list_item_attuser_mycenter, null);
                vh = new ViewHolder();
                vh.niv_userhead = (NetworkImageView) convertView.findViewById(R.id.niv_userhead);
                vh.tv_usernick = (TextView) convertView.findViewById(R.id.tv_usernick);
                vh.iv_currState = (ImageView) convertView.findViewById(R.id.iv_currState);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            
            vh.niv_userhead.setDefaultImageResId(R.drawable.ic_login_portrait);
            vh.niv_userhead.setErrorImageResId(R.drawable.ic_login_portrait);
            // Appending "" turns a null userhead into the text "null" instead of passing null.
            vh.niv_userhead.setImageUrl(info.userhead + "", NetworkUtil.getImageLoader());
            
            vh.tv_usernick.setText(info.usernickname);
            
            // attuseridnum "0" (not following) is checked first; otherwise attuseridbynum picks
            // mutual ("1") or one-way ("0"). Any other value leaves the recycled icon as it was.
            if ("0".equals(info.attuseridnum)) {
                vh.iv_currState.setImageResource(R.drawable.icon_attuser_nofocused);
            //我和对方互粉
            } else if ("1".equals(info.attuseridbynum)) {
                vh.iv_currState.setImageResource(R.drawable.icon_attuser_eachfocused);
            //我对对方粉，而对方没有我
            } else if ("0".equals(info.attuseridbynum)) {
                vh.iv_currState.setImageResource(R.drawable.icon_attuser_focused);
            }
            
            // The listener is attached again on each bind so it captures this row's info; it
            // unfollows when attuseridnum is "1" and follows otherwise.
            vh.iv_currState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("1".equals(info.attuseridnum)) {
                        cancelFocus(AppData.currUser.userid, info.userid, info);
                    } else {
                        addFocus(AppData.currUser.userid, info.userid, info);
                    } 
                }
            });
            return convertView;
        }
    }
    
    /**
     * Holds a row's child views so rebinding skips findViewById.
     */
    class ViewHolder {
        public NetworkImageView niv_userhead;
        public TextView tv_usernick;
        public ImageView iv_currState;
    }
    
    //添加到我的关注
    private void addFocus(String attuserid, String attuseridby, final SearchedUser info) {
        // Sends the follower id, the followed id and the session id to INSERT_ATTENTION.
        JSONObject json= new JSONObject();
        try {
            json.put("attuserid", attuserid);
            json.put("attuseridby", attuseridby);
            json.put("userSessionID", AppData.userSessionId);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(AppData.INSERT_ATTENTION, json);
        
        NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            public void getResult(boolean isSuccess, String Result) {
                if (isSuccess) {
                    try {
                            Toast.makeText(SearchUsernickActivity.this, R.string.msg_add_focus_ok, Toast.LENGTH_SHORT).show();
                            // On success the global follow count goes up, the row is marked
                            // followed, and the list is redrawn so its icon changes.
                            AppData.attuserCountAdd();
                            info.attuseridnum = "1";
                            adapter.notifyDataSetChanged();
                            
                            // SearchedUser -- OtherUser
                            // 通知关注页面与我的页面关注数发生变化
                            if (mFragment != null) {
                                // The fans pager gets the object with the current user as
                                // attuserid, and the attention pager gets the one with the current
                                // user as attuseridby; isNowFocusd is true in both because
                                // attuseridnum was just set to "1".
                                mFragment.getMyFansPager().syncWithOppsite(true,
                                        changeSearchedUser2OtherUserInAttuserPager(info));
                                mFragment.getAttuserPager().syncWithOppsite(true,
                                        changeSearchedUser2OtherUserInMyFansPager(info), false);
                            }
                        } catch (Resources.NotFoundException e) {
                            // A missing string resource lands here and is reported to the user as
                            // a data error.
                            e.printStackTrace();
                            Toast.makeText(SearchUsernickActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
                        }
                } else {
                    Toast.makeText(SearchUsernickActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    //取消关注
    private void cancelFocus(String attuserid, String attuseridby, final SearchedUser info) {
        // Sends the follower and followed ids to REMOVE_ATTENTION.
        JSONObject json= new JSONObject();
        try {
            json.put("attuserid", attuserid);
            json.put("attuseridby", attuseridby);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(AppData.REMOVE_ATTENTION, json);
        NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            public void getResult(boolean isSuccess, String Result) {
                if (isSuccess) {
                    try {
                            Toast.makeText(SearchUsernickActivity.this, R.string.msg_cancel_focus_ok, Toast.LENGTH_SHORT).show();
                            // Mirrors the follow path: the count goes down, the row is set to "0",
                            // and the list is redrawn.
                            AppData.attuserCountMinus();
                            info.attuseridnum = "0";
                            adapter.notifyDataSetChanged();
                            
                            // SearchedUser -- OtherUser
                            // 通知关注页面与我的页面关注数发生变化
                            if (mFragment != null) {
                                // The pagers are told false, and isNowFocusd comes out false
                                // because attuseridnum is now "0".
                                mFragment.getMyFansPager().syncWithOppsite(false,
                                        changeSearchedUser2OtherUserInAttuserPager(info));
                                mFragment.getAttuserPager().syncWithOppsite(false,
                                        changeSearchedUser2OtherUserInMyFansPager(info), false);
                            }
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(SearchUsernickActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
                        }
                } else {
                    Toast.makeText(SearchUsernickActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    
    /**
     * 将当前界面的对象 搜索到的用户类  转换成其他关注的用户类
     * 用于同步到我的粉丝页面的数据
     */
    private OtherUser changeSearchedUser2OtherUserInMyFansPager(SearchedUser info){
        // The found user becomes attuserid and the current user attuseridby; follow is "1" only
        // when attuseridbynum is exactly "1", and any other value, null included, gives "0".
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
     * 将当前界面的对象 搜索到的用户类  转换成其他关注的用户类
     * 用于同步到我的关注页面的数据
     */
    private OtherUser changeSearchedUser2OtherUserInAttuserPager(SearchedUser info){
        // The reverse direction of the fans form: the current user is attuserid and the found user
        // attuseridby, with isNowFocusd and follow derived the same way.
        OtherUser result = new OtherUser();
        result.attuserid =AppData.currUser.userid;
        result.attuseridby = info.userid;
        result.userhead = info.userhead;
        result.usernickname = info.usernickname;
        result.isNowFocusd = "1".equals(info.attuseridnum);
        result.follow = "1".equals(info.attuseridbynum) ? "1" : "0";
        return result;
    }
    
    /**
     * 用于更新原页面的列表数据，如关注成功或者取消关注，同一用户的状态需要改变时，是否需要同步
     * @param info：新数据
     */
    public void syncData(boolean isAddFocus, SearchedUser info){
        // Copies only attuseridnum onto the first row with the same userid and leaves the other
        // fields alone. The adapter must already exist, which means at least one search response
        // has arrived.
        for (SearchedUser user : mList) {
            if (user.userid.equals(info.userid)) {
                user.attuseridnum = info.attuseridnum;
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }
}
