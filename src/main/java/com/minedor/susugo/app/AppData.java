/*
 * Sets up process-wide state when the app starts and keeps it in static fields that other code
 * reads and writes: server endpoint URLs built from one base address, screen size, the logged-in
 * user and session, customer-service contact details and a payment account. On startup, onCreate
 * initialises the network helper and records the screen size. It then restores the last logged-in
 * user from SharedPreferences and the local user database, requests the payment account, makes
 * sure an install UUID exists, and fetches customer-service info. The update methods change one
 * field of the cached user and write the same value to the local user table, keeping memory and
 * storage in step. Static helpers format the current time and hold one bitmap for sharing.
 */
package com.minedor.susugo.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.WindowManager;

import com.minedor.susugo.db.UserInfo_DBHelper;
import com.minedor.susugo.model.DBUser;
import com.minedor.susugo.model.PayAccount;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.model.User;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.service.SmackService;
import com.minedor.susugo.utils.DensityUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.utils.UserAccountUtils;
import com.google.gson.Gson;
import com.umeng.socialize.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppData extends Application {
	
	/**
	 * Assigned in onCreate. Static methods that reach the database or preferences through
	 * AppData.mInstance need onCreate to have run first.
	 */
	public static AppData mInstance = null;
	protected static final String TAG = "AppData";
	
	public static String appuuid = null;
	
	/**
	 * The base address comes from the JVM system property market.ip, falling back to the default.
	 * Every URL constant below concatenates it when the class initialises, so changing the
	 * property after this class loads does not change them.
	 */
	public static final String IP = System.getProperty("market.ip", "https://www.market.example");
	public static final String SP_NAME = "appinfo.spfile";
	public static final String CODE_LIST_URL = IP+"/market/business/basiccode/getcodelist/";//码值列表
	public static final String REGISTER_URL = IP+"/market/business/user/insertuser.do";
	public static final String LOGIN_URL = IP+"/market/business/user/loginuser.do";
	public static final String LOGOUT_URL = IP+"/market/business/user/exituserlogin.do";
	public static final String CHECK_VERSION = IP+"/market/business/sysinfo/update.do";
	public static final String SEARCH_WHETHER_ATTENTION = IP+"/market/business/attention/queryattentionuserbyid.do";
	public static final String FIND_ATTUSER_BYID = IP+"/market/business/attention/queryusersfollow.do";//关注列表
	public static final String FIND_FANS_BYID = IP+"/market/business/attention/queryusersfins.do";//粉丝列表
	public static final String INSERT_ATTENTION = IP+"/market/business/attention/insertattention.do";//添加关注
	public static final String SEARCH_USER_BY_NICKNAME = IP+"/market/business/attention/searchattention.do";//我要关注搜索
	public static final String REMOVE_ATTENTION = IP+"/market/business/attention/removeattention.do";//取消关注
	public static final String GET_USER_INFO_BY_ID = IP+"/market/business/user/queryuserbyid.do";//查询用户信息
	/**
	 * Ends with a slash because the user's phone number is appended to it, as the trailing comment
	 * says.
	 */
	public static final String RETRIEVE_URL = IP+"/market/business/retrievepassword/retrievepassword/";//后接{userphone}
	public static final String SERVICE_SUPPORT = IP+"/market/business/customerservice/querycustomerservice.do";
	public static final String SUBMIT_ADVICE = IP+"/market/business/feedback/insertfeedback.do";
	
	public static final String THIRD_PARTY_LOGIN = IP+"/market/business/user/loginuserthirdparty.do";
	public static final String SEND_VERSION = IP+"/market/business/sysinfo/findsysinfobyid.do";
	public static final String GET_MEKEY = IP+"/market/business/user/userencrypt.do";
	public static final String SET_USER_NICKNAME = IP+"/market/business/user/setusernickname.do";
	public static final String UPDATE_PASSWORD = IP+"/market/business/user/updatepassword.do";
	public static final String QUERY_USER_ACCOUNT = IP+"/market/business/useraccount/queryuseraccountvalid.do";
	public static final String SET_USER_ACCOUNT = IP+"/market/business/useraccount/insertuseraccount.do";
	public static final String UNSET_USER_ACCOUNT = IP+"/market/business/useraccount/updateuseraccount.do";
	public static final String SIGN = IP+"/market/business/payment/sign.do";
	 
	
	public static final String HOME_PRODUCTS = IP+"/market/business/presaleorders/querypresaleorderskey.do";//获取产品列表
	public static final String TRAVEL_URL = IP+"/market/business/presaleorders/querytrip.do";//获取旅行产品列表
	public static final String PRODUCT_DETAIL_URL = IP+"/market/business/presaleorders/querypresaleorderbyid.do";//商品详情
	public static final String PUBLISH_PRODUCT_YS = IP+"/market/business/presaleorders/presellpresaleorders.do";//发布商品预售
	public static final String PUBLISH_PRODUCT_DFB = IP+"/market/business/presaleorders/staypostedpresaleorders.do";//发布多返币商品
	public static final String PUBLISH_PRODUCT_QG = IP+"/market/business/presaleorders/panicbuyingpresaleorders.do";//发布商品抢购
	public static final String UPDATE_PRODUCT_YS = IP+"/market/business/presaleorders/updatepresaleorders.do";
	/**
	 * Points at the same endpoint as UPDATE_PRODUCT_YS, so both update kinds go to one server
	 * path.
	 */
	public static final String UPDATE_PRODUCT_QG = IP+"/market/business/presaleorders/updatepresaleorders.do";
	public static final String BOOK_PRODUCT = IP+"/market/business/predetail/makeorder.do";//预订商品
	public static final String CANCEL_ORDER = IP+"/market/business/presaleorders/cancelorder.do";//取消预售订单
	public static final String CANCEL_ORDER2 = IP+"/market/business/predetail/cancelorderdetail.do";//取消预售单明细
	public static final String MODIFY_ORDER_PRICE = IP+"/market/business/predetail/updatepredetailprice.do";//修改预售单明细价格状态
	public static final String OBLIGATION = IP+"/market/business/predetail/obligation.do";//绑定付款
	public static final String PAYRESIDUE = IP+"/market/business/predetail/payresidue.do";//剩余部分付款(支付尾款)
	public static final String UPLOAD_IMAGE = IP+"/market/business/presaleorders/updatepresaimg.do";
	 
	
	/**
	 * These two are code values, not URLs, so they are not prefixed with IP.
	 */
	public static final String ORDER_STATE = "008";//预售单状态
	public static final String PRODUCT_CATGORY="010";//品类
	
	public static final String UPDATA_ADDRESS = IP+"/market/business/useraddr/updateuseraddr.do";
	public static final String ADD_ADDRESS_URL = IP+"/market/business/useraddr/insertuseraddr.do";
	public static final String QUERY_USER_ADDR = IP+"/market/business/useraddr/queryuseraddr.do";
	public static final String DEFAULT_ADDRESS = IP+"/market/business/useraddr/updateuseraddrdefault.do";
	public static final String DELETE_ADDRESS = IP+"/market/business/useraddr/deleteuseraddr.do";
	
	
	public static final String ORDER_DETAIL = IP+"/market/business/predetail/querypredetailpredetailid.do";//查询订单详情
	public static final String GRAB_PRODUCT = IP+"/market/business/predetail/rushorder.do";//购整件抢购
	public static final String UPLOAD_USERHEAD = IP+"/market/business/user/updateimg.do";//用户头像
	public static final String NOTIFICATION = IP+"/market/business/predetail/reminddelivery.do";//提醒发货
	/**
	 * An absolute address not built from IP. A product id is appended directly after preorderid=.
	 */
	public static final String SHARE_PRODUCT = "http://m.market.example/productDetails.html?preorderid=";
	public static final String PRODUCT_ATTENTIONED_BY_USER = IP+"/market/business/attentionorder/queryattorderbyuserid.do";
	public static final String PRODUCT_POSTED_BY_USER = IP+"/market/business/presaleorders/querypresaleorderuserid.do";
	public static final String COLLECT = IP+"/market/business/attentionorder/insertattentionorder.do";//收藏产品
	public static final String UNCOLLECT = IP +"/market/business/attentionorder/removeattentionorder.do";//取消收藏产品
	public static final String LINK_PRODUCT_IMAGE = IP+"/market/business/presaleorders/linkCommodityAndImages.do";//链接商品和图片接口
	public static final String LINK_USER_IMAGE = IP+"/market/business/user/linkUserAndImage.do";//链接用户和图片接口
	public static final String FLOWER_LOG = IP+"/market/business/flowerlog/queryflowerlogpage.do";//获取鲜花评论
	public static final String RATING =  IP+"/market/business/user/giveuserflower.do";//评级接口
	public final static String PRODUCT_COMMENTS_DETAIL= IP + "/market/business/flowerlog/queryflowerlogOrderID.do";//特定产品评价接口
	public static final String BUYER_ORDER = IP+"/market/business/predetail/querypredetailbuyerskey.do";//买家的产品订单类别查询
	public static final String GRAB_STATE_ORDER = IP + "/market/business/predetail/querypredetailbyorderid.do";//抢购类型订单详情
	public static final String GRAB_STATISTICS = IP + "/market/business/predetail/querypresaleordersdetails.do";//卖家统计抢购订单详情
	public static final String BOOK_STATISTICS = IP + "/market/business/predetail/querypresaleordersusers.do";//预定统计客户信息接口
	public static final String NOTARIZE_RECEIPT = IP+"/market/business/predetail/confirmreceipt.do";//确认收货
	public static final String NOTICE = IP+"/market/business/user/setusernote.do";//商家公告
	
	public static final String DELIVER = IP+"/market/business/predetail/sendoutgoods.do";//卖家发货的请求
	public static final String SELLER_ORDER_ALL = IP+"/market/business/predetail/querypredetailsorderkey.do";//卖家全部订单
	public static final String SELLER_ORDER_STATE = IP+"/market/business/predetail/querypredetailsellerkey.do";//卖家按状态订单
	public static final String REVOCATION_ORDER= IP+"/market/business/presaleorders/revocationOrder.do";//撤销商品
	
	public static final String PHOTO_IP = "";
	public static final String UPLOAD_IMAGE_NEW =IP+"/market/store/getWay.do?type=1";//更新新的上传照片的方式
	
	/**
	 *  引导界面的版本号
	 * */
	public static final int GUIDE_VERSION = 1;
	
	/**
	 * Screen size in pixels, filled in onCreate from the default display. Both are zero until
	 * then.
	 */
	public static int screenHeight;
	public static int screenWidth;
	
	/**
	 * Keys into the SP_NAME preferences file. loadLoginInfo reads CURRENT_LOGIN_USER as the user
	 * id to look up in the local user database.
	 */
	public static final String LAST_LOGIN_SUCCESS_USER = "last_login_success_user";//本地保存的最后一个登录账号
	public static final String LAST_LOGIN_IS_THIRD = "last_login_is_third"; //是否第三方登录 
	public static final String CURRENT_LOGIN_USER = "current_login_user";//本地保存的当前登录账户
	public static final String GET_USERHEAD_BY_ID = IP+"/market/business/user/queryuserbyidphoto/";
	public static String xmppid = "tester";

	/**是否已经登陆过了*/
	public static boolean isLogin = false;
	/**当前登录的会话ID*/
	public static String userSessionId = null;
	/**当前用户信息*/
	public static User currUser = null;//用于存放当前登录用户的信息
	
	/** 在线客服相关信息*/
	public static String service_nick_name = null;
	/**
	 * Filled asynchronously by getServiceSupport. They stay null until a response with flag 0
	 * arrives, so readers must allow for null.
	 */
	public static String service_ID = null; 
	public static String service_phone = null; 
	
	 
	
	/**
	 * Holds a single bitmap for sharing. Each setShareBitmap call replaces the previous one, and
	 * getSharedBitmap returns whatever was set last, or null.
	 */
	private static Bitmap bitmap;
	
	@Override
	public void onCreate() {
		// The network helper is initialised first because loadPayAccountInfo and
		// getServiceSupport, called later in this method, both send requests through it.
		NetworkUtil.initInstance(this);
		// Must be set before loadLoginInfo, which reads AppData.mInstance to open preferences and
		// the user database helper.
		mInstance = this;
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenWidth = wm.getDefaultDisplay().getWidth();
		DensityUtil.setContext(this);
		// Runs before loadPayAccountInfo, which does nothing while currUser is null. The payment
		// account is therefore only requested at launch when a stored login was restored here.
		loadLoginInfo();
		Log.LOG = false;
		loadPayAccountInfo(null);
		sendInstallOrUpDateLog();
		getServiceSupport();
		super.onCreate();
	}
	 
	
	/**
	 * Reads the stored "uuid". If it is missing or empty, the method generates a random UUID and
	 * commits it synchronously, so the same id is reused on every later launch until the
	 * preferences are cleared.
	 */
	private void sendInstallOrUpDateLog() {
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		appuuid = sp.getString("uuid","");
		if(appuuid.equals("")){
			appuuid = UUID.randomUUID().toString();
			sp.edit().putString("uuid", appuuid).commit();
		} 
	}


	/**
	 * Posts an empty JSON object. On success with flag 0, it copies three fields from
	 * customerinfo. A network failure or any other flag leaves the previous values untouched.
	 * Parse errors are printed and ignored: if custerphone is absent, service_ID has already been
	 * updated but phone and nickname have not.
	 */
	public void getServiceSupport() {
		// 获取在线客服信息
		String url = URLUtil.createURL(SERVICE_SUPPORT, new JSONObject());
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					try {
						JSONObject json = new JSONObject(Result);
						int flag = json.getInt("flag");
						if (flag == 0) {
							JSONObject jsonService = json.getJSONObject("customerinfo");
							service_ID = jsonService.getString("usersid");
							service_phone = jsonService.getString("custerphone");
							service_nick_name = jsonService.getString("usernickname");  
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		});
	}
	
	/**
	 * Returns early if a user is already in memory. An empty CURRENT_LOGIN_USER value means nobody
	 * was logged in. If the database has a record, the user, session and login flag are restored
	 * even when the stored credentials are empty. The chat services start and a fresh login runs
	 * only when both username and password are present.
	 */
	private void loadLoginInfo() { 
		if (AppData.isLogin || AppData.currUser != null) {
			return;
		}
		SharedPreferences sp = AppData.mInstance.getSharedPreferences( AppData.SP_NAME, Context.MODE_PRIVATE);
		String useridlog = sp.getString( AppData.CURRENT_LOGIN_USER, "");
		if (TextUtils.isEmpty(useridlog)) {
			return;
		}
		DBUser dbuser = UserInfo_DBHelper.getInstance(AppData.mInstance).loadUserLogByUserid(useridlog);
		if (dbuser != null) {
			AppData.currUser = dbuser.user;
			AppData.userSessionId = dbuser.lastsession;
			AppData.isLogin = true;

			String pwd = dbuser.userpass; 
			String username = dbuser.username;
			if(TextUtils.isEmpty(pwd) || TextUtils.isEmpty(username)){
				// 用户名或密码为空，不自动登录
				return;
			} 
			// The chat services get the stored password before the fresh login runs, so they start
			// without waiting for the server's reply.
			startService(pwd);
			refreshLoginInfo(username,pwd);
		}
	}


	/**
	 * Sends the stored credentials through UserAccountUtils.login. All four callback methods are
	 * empty, so this method reacts to none of the outcomes: success, wrong password, other failure
	 * or no network.
	 */
	private void refreshLoginInfo(String username,String pwd) {
		// 重新刷新登陆获取信息 
		UserAccountUtils.getInstance(mInstance).login(username, pwd,new UserAccountUtils.LoginCallback() { 
			@Override
			public void onWrongUsernameOrPass(String result) {
			}
			
			@Override
			public void onSuccess(String result) {
			}
			
			@Override
			public void onOtherFailer(String result) { 
			}
			
			@Override
			public void onBadNet() {
			}
		});
	}

	/**
	 * Starts two services. SmackService receives the password as the "pwd" extra, while
	 * MessageListenerService receives no extras.
	 */
	public void startService(String pwd) {
		// 启动聊天服务
		Intent intentSmackService = new Intent(this, SmackService.class);
		intentSmackService.setClass(this, SmackService.class);
		intentSmackService.putExtra("pwd", pwd);
		startService(intentSmackService);
		Intent intentMessageListenerService = new Intent(this, MessageListenerService.class);
		startService(intentMessageListenerService);
		 
	}
	
	public static Object temp;
	public static String temp2;
	public static List<Object> temp3;
	 
	/**
	 * Creates a new SimpleDateFormat on each call because the class is not thread-safe, so no
	 * formatter is shared between callers. The output has month-day and hour:minute in the default
	 * time zone, with no year.
	 */
	public static String getTime(){  
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return simpleDateFormat.format(new java.util.Date());
	}
	/**
	 * Two-digit year, month and day of the current moment, with no time part.
	 */
	public static String getTime2(){  
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
		return simpleDateFormat.format(new java.util.Date());
	}
	/**
	 * A null formatType falls back to the full pattern yyyy-MM-dd HH:mm:ss. A malformed pattern
	 * makes SimpleDateFormat's constructor throw IllegalArgumentException.
	 */
	public static String formartDate(Date currentTime,String formatType){
		String formatTypeString="";  
		if(formatType==null){
			formatTypeString="yyyy-MM-dd HH:mm:ss";
		}else{
			formatTypeString=formatType;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(formatTypeString);      
		return formatter.format(currentTime);
	}
	/**
	 * An empty count is treated as "0" before adding. For example, "4" becomes "5" and is saved
	 * through updateAttentionnum to both memory and the database. A non-numeric string throws
	 * NumberFormatException.
	 */
	public static void attuserCountAdd() {
		if (currUser != null) {
			if (TextUtils.isEmpty(currUser.attentionnum)) {
				currUser.attentionnum = "0";
			}
			String newAttentionnum = "" + (Integer.parseInt(currUser.attentionnum) + 1);
			updateAttentionnum(newAttentionnum);
		}
	}
	/**
	 * Does nothing when the count is exactly "0", so decrementing from "0" cannot produce "-1".
	 * For example, "1" becomes "0" and the next call leaves it there.
	 */
	public static void attuserCountMinus() {
		if (currUser != null) {
			if (TextUtils.isEmpty(currUser.attentionnum)) {
				currUser.attentionnum = "0";
			}
			if (!"0".equals(currUser.attentionnum)) {
				String newAttentionnum = "" + (Integer.parseInt(currUser.attentionnum) - 1);
				updateAttentionnum(newAttentionnum);
			}
		}
	}
	/**
	 * Writes the nickname to the cached user and to column log_usernickname, so a login restored
	 * at the next launch shows the new name.
	 */
	public static void updateUsernick(String newNick) { 
		if (currUser != null) {
			currUser.usernickname = newNick;
			UserInfo_DBHelper.getInstance(AppData.mInstance).updateOneUserField(currUser.userid, 
					"log_usernickname", newNick);
		}
	}

	/**
	 * Changes only the in-memory user and writes nothing to the database. After a restart,
	 * loadLoginInfo restores whatever notice the database still holds.
	 */
	public static void updateNotice(String notice) {
		if (currUser != null) {
			currUser.usernote = notice;
		} 
	}
	
	public static void updateUserhead(String newUserhead) { 
		if (currUser != null) {
			currUser.userhead = newUserhead;
			UserInfo_DBHelper.getInstance(AppData.mInstance).updateOneUserField(currUser.userid, 
					"log_userhead", newUserhead);
		}
	}

	/**
	 * The in-memory value and column log_attentionnum are updated together. The add and minus
	 * helpers rely on this to keep the stored count current.
	 */
	public static void updateAttentionnum(String newAttentionnum) {
		if (currUser != null) {
			currUser.attentionnum = newAttentionnum;
			UserInfo_DBHelper.getInstance(AppData.mInstance).updateOneUserField(currUser.userid, 
					"log_attentionnum", newAttentionnum);
		}
	}
	
	/**
	 * The in-memory field and column log_attuseridbynum are updated together.
	 */
	public static void updateAttuseridbynum(String newAttuseridbynum) {
		if (currUser != null) {
			currUser.attuseridbynum = newAttuseridbynum;
			UserInfo_DBHelper.getInstance(AppData.mInstance).updateOneUserField(currUser.userid, 
					"log_attuseridbynum", newAttuseridbynum);
		}
	}
	
	
	/**
	 * 更新用户的鲜花数目
	 * @param newUserflower
	 */
	public static void updateUserflower(String newUserflower) {
		if(currUser != null ){
			currUser.userflower = newUserflower;
			UserInfo_DBHelper.getInstance(AppData.mInstance).updateOneUserField(currUser.userid,
					"log_userflower",newUserflower);
		}
	}
	/**
	 * The names and values arrays are matched by index, so an entry added to one needs an entry at
	 * the same position in the other. newAddr must be non-null, because its getters are read after
	 * it has been stored on currUser.
	 */
	public static void updateDefaultAddr(ReceiptAddress newAddr) {
		if (currUser != null) {
			currUser.defaultAddr = newAddr;

			String[] names = new String[]{
					 "addr_addrid","addr_addrprovince","addr_addrcity","addr_addrdistrict",
							"addr_addr","addr_addrzipcode","addr_adddefault","addr_userid",
									 "addr_username","addr_userphone"
			};
			String[] values = new String[]{
					newAddr.getAddrid(),newAddr.getAddrprovince(),newAddr.getAddrcity(),
					newAddr.getAddrdistrict(),newAddr.getAddr(),newAddr.getAddrzipcode(),
					newAddr.getAdddefault(), newAddr.getUserid(),newAddr.getUsername(),
					newAddr.getUserphone()
			};
			UserInfo_DBHelper.getInstance(AppData.mInstance).updateUserFields(currUser.userid, 
					names, values);
		} 
	} 
	public static void setShareBitmap(Bitmap shareBitmap) { 
		bitmap = shareBitmap;
	}
	public static Bitmap getSharedBitmap() { 
		return bitmap;
	}
	 
	/**
	 * Set by a successful loadPayAccountInfo response or by setPayAccount. Without either, it is
	 * null.
	 */
	private static PayAccount payAccount = null; 
	private List<PayAccount> accountList;
	/**
	 * Assigned in onCreate and used there to read the screen size.
	 */
	WindowManager wm = null;
	public static PayAccount getPayAccount() {
		return payAccount;
	}

	public static void setPayAccount(PayAccount payAccount) {
		AppData.payAccount = payAccount;
	}

	/**
	 * 只加载用户类型为02101的支付账户
	 * @param loadPayAccountCallBack 
	 */
	public void loadPayAccountInfo(final LoadPayAccountCallBack loadPayAccountCallBack) {
		// Does nothing when no user is logged in, and in that case the callback is never invoked.
		// The request asks for the account of type 02101 for the current user id.
		if (currUser != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("userid", currUser.userid);
				json.put("usracctype", "02101");
			} catch (JSONException e) { 
				e.printStackTrace();
			}
			String url = URLUtil.createURL(QUERY_USER_ACCOUNT, json);
			NetworkUtil.loadData(1, url, new NetworkUtil.NetCallback() {
				
				@Override
				public void getResult(boolean isSuccess, String Result) {
					try {
						if (isSuccess) { 
							JSONObject jobj = new JSONObject(Result);
							Gson gson = new Gson();
							// Gson parses the accountuser string. payAccount is replaced only when
							// the result is non-null and its type is 02101; otherwise the previous
							// account is kept.
							PayAccount account = gson.fromJson(jobj.getString("accountuser"),PayAccount.class);
							 if (account != null && "02101".equals(account.usracctype)) {
								 payAccount = account;
							 }
						} 
						// The callback receives the network success flag even when no matching
						// account was found. If parsing throws JSONException first, the callback
						// is skipped.
						if (loadPayAccountCallBack != null) {
							loadPayAccountCallBack.getResult(isSuccess);
						}
					} catch (JSONException e) { 
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Lets callers of loadPayAccountInfo learn whether the request reached the server. They then
	 * read getPayAccount to see the account.
	 */
	public interface LoadPayAccountCallBack{
		public void getResult(boolean isSuccess);
	}
}
