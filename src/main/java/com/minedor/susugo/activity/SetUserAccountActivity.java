/*
 * Lets the user bind a pay account by number and name, or view and unbind the one already bound.
 * onCreate asks AppData for the stored pay account and shows a loading dialog. The lookup callback
 * posts BIND, UNBIND or UNLINKED to the handler, which reveals one of three layouts and wires its
 * buttons. payAccount, filled by the callback, feeds initView2, which saves usraccid for the
 * unbind request. Binding and unbinding each send one request built by URLUtil through
 * NetworkUtil, update the pay account held by AppData, and close the activity on success.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.PayAccount;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置支付宝账户
 *	
 *	功能：未绑定账户时显示绑定界面；已绑定时显示绑定的账户，可解绑。
 *
 */
public class SetUserAccountActivity extends BaseActivity {

	protected static final String TAG = "SetUserAccountActivity";

	private Button btn_bind;

	private EditText et_account;

	private EditText et_name;
	
	private TextView tv_account;

	private TextView tv_name;

	private Button btn_unbind;

	private Intent intent;
	
	private String usraccid;
	private String usraccno;
	private String usraccname;
	
	/**
	 * Message codes for handler; each one selects which of the three layouts becomes visible.
	 */
	final int BIND = 1;
	final int UNBIND = 2;
	final int UNLINKED = 3;
	
	/**
	 * Three alternative layouts; only the one chosen by the lookup result is made visible.
	 */
	LinearLayout layoutBind,layoutUnbind,layoutLinkedError;
	
	PayAccount payAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_set_user_account);

		initHead(R.string.msg_bind_alipay, true, false, null);
		//查询绑定账户信息		
		AppData.mInstance.loadPayAccountInfo(loadPayAccountCallBack);
		
		layoutBind = (LinearLayout) findViewById(R.id.layout_bind);
		layoutUnbind = (LinearLayout) findViewById(R.id.layout_unbind);
		layoutLinkedError = (LinearLayout) findViewById(R.id.layout_linked_error);
		
		// If the loading dialog reports no data, the error layout is shown rather than waiting on
		// the lookup result.
		showLoadingDialog(SetUserAccountActivity.this, null, null, 0, new NoDataCallBack() {
			
			@Override
			public void noDataCallBack() {
				handler.sendEmptyMessage(UNLINKED);
			}
		});
		

		// Views are looked up after the lookup has started. Handler messages are processed on the
		// main looper only after onCreate returns, so these fields are set before initView1 or
		// initView2 can use them.
		findView1();
		findView2();

	}
	
	/**
	 * Handles the pay-account lookup. On success, a null account means nothing is bound (BIND) and
	 * a non-null one is shown for unbinding (UNBIND). On failure the error layout is shown. The
	 * loading dialog is dismissed in every case.
	 */
	AppData.LoadPayAccountCallBack loadPayAccountCallBack = new AppData.LoadPayAccountCallBack() {
		
		@Override
		public void getResult(boolean isSuccess) {
			if(isSuccess){
				payAccount = AppData.mInstance.getPayAccount();
				
				if(payAccount == null){
					Log.e(TAG,"payAccount不存在——进入绑定界面");
					handler.sendEmptyMessage(BIND);
					
				}else if(payAccount != null){
					Log.e(TAG,"payAccount存在——进入解绑界面");
					handler.sendEmptyMessage(UNBIND);
				
				}
				
			}else{
				Log.e(TAG,"没有获取到account数据");
				
				handler.sendEmptyMessage(UNLINKED);
			}
			
			loading.dismiss();
		}
	};
	
	
	
	/**
	 * The Handler is created with the activity on the main thread, so layout changes run on the UI
	 * thread whichever thread sends the message. Codes other than the three above are ignored.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case BIND:
				layoutBind.setVisibility(View.VISIBLE);
				
				initView1();
				
				break;
			case UNBIND:
				layoutUnbind.setVisibility(View.VISIBLE);
				
				initView2();
				
				break;
				
			case UNLINKED:
				layoutLinkedError.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		};
	};

	private void findView1() {
		et_account = (EditText) findViewById(R.id.et_account);
		et_name = (EditText) findViewById(R.id.et_name);
		btn_bind = (Button) findViewById(R.id.btn_bind);
	}
	
	private void findView2() {
		tv_account = (TextView) findViewById(R.id.tv_account);
		tv_name = (TextView) findViewById(R.id.tv_name);
		btn_unbind = (Button) findViewById(R.id.btn_unbind);
	}

	/**
	 * Wires the bind button. Both fields must be non-blank after trimming, and the account must
	 * pass the email or phone-number check before setUserAccount is called. Otherwise a toast
	 * gives the reason and nothing is sent.
	 */
	private void initView1() {
		btn_bind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String newAccount = et_account.getText().toString().trim();
				String newName = et_name.getText().toString().trim();

				if (TextUtils.isEmpty(newAccount) || TextUtils.isEmpty(newName)) {
					//提示：内容不能为空
					Toast.makeText(SetUserAccountActivity.this, getResources().getString(R.string.msg_blank_account), Toast.LENGTH_SHORT).show();
					return;
				}

				if (URLUtil.checkEmail(newAccount) || URLUtil.checkPhoneNumber(newAccount)) {
					setUserAccount(newAccount, newName);
				
				} else {
					//提示：账户名不合法
					Toast.makeText(SetUserAccountActivity.this, getResources().getString(R.string.msg_account_check), Toast.LENGTH_SHORT).show();

				}
			}
		});
	}
	
	//接口调用 绑定支付宝账号
	private void setUserAccount(String newAccount,String newName){
		// The request holds the account number, the name, a fixed account type code and the
		// current user id. A JSONException here is only logged, and the request is still sent.
		JSONObject json = new JSONObject();
		try {
			json.put("usraccno", newAccount);
			json.put("usraccname", newName);
			json.put("usracctype", "02101");
			json.put("userid",AppData.currUser.userid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = URLUtil.createURL(AppData.SET_USER_ACCOUNT, json);
		NetworkUtil.NetCallback callBack = new NetworkUtil.NetCallback() {

			@Override
			public void getResult(boolean isSuccess, String Result) {
				// On success, the response's useraccount field is parsed into a PayAccount. It is
				// stored in AppData only when its type equals the code sent, and then the activity
				// closes. A JSONException leaves the activity open after the success toast.
				if (isSuccess) {
					try {
						Toast.makeText(SetUserAccountActivity.this, getResources().getString(R.string.msg_bind_account_ok), Toast.LENGTH_SHORT).show();
						
						JSONObject jobj = new JSONObject(Result);
						
						Gson gson = new Gson();
						PayAccount payAccount = gson.fromJson(jobj.getString("useraccount"), PayAccount.class);
						
						if("02101".equals(payAccount.usracctype)){
							Log.e(TAG,payAccount.toString());
							AppData.mInstance.setPayAccount(payAccount);
						}
						
						finish();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						Toast.makeText(SetUserAccountActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(SetUserAccountActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		};

		NetworkUtil.loadDataWithError(1, url, callBack);
	}
	

	/**
	 * Fills the unbind layout from payAccount, which the lookup callback set before posting
	 * UNBIND. usraccid is kept for unsetUserAccount, and the number is shown masked.
	 */
	private void initView2() {
		intent = getIntent();
		
		usraccid = payAccount.usraccid;
		usraccno = payAccount.usraccno;
		usraccname = payAccount.usraccname;
		
		usraccno = codeAccNo(usraccno);
		
		tv_account.setText(usraccno);
		tv_name.setText(usraccname);
		btn_unbind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showUnbindPopwin();
			}
		});
	}
	
	// 账号脱敏：保留前两位和后两位，中间用*代替
	private String codeAccNo(String usraccno){
		// Example: 13800001234 (11 characters) becomes 13, then seven stars, then 34. Numbers
		// shorter than five characters are returned unchanged, so they are not masked.
		StringBuffer sb = new StringBuffer();
		if(usraccno.length() >= 5){
			sb.append(usraccno.substring(0, 2));
			
			for(int i = 0; i < (usraccno.length() - 4); i++){
				sb.append("*");
			}
			
			sb.append(usraccno.substring(usraccno.length() - 2, usraccno.length()));
			
			usraccno = sb.toString();
		}
		return usraccno;
	}
	
	/**
	 * Sends the id saved by initView2. On success it clears the pay account in AppData so later
	 * lookups see no binding, then closes the activity.
	 */
	private void unsetUserAccount(){
		JSONObject json = new JSONObject();
		try {
			json.put("usraccid", usraccid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = URLUtil.createURL(AppData.UNSET_USER_ACCOUNT, json);
		NetworkUtil.NetCallback callBack = new NetworkUtil.NetCallback() {
			
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					try {
						Toast.makeText(SetUserAccountActivity.this, getResources().getString(R.string.msg_unbind_account_ok), Toast.LENGTH_SHORT).show();
						
						AppData.mInstance.setPayAccount(null);
						
						finish();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						Toast.makeText(SetUserAccountActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
					}
					
				} else {
					Toast.makeText(SetUserAccountActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}

		};
		NetworkUtil.loadDataWithError(1, url, callBack);
		
	};
	
	MyPopWindow unbindPopwin;
	
    /**
     * Builds a confirm dialog from a reused popup layout and relabels its two buttons as OK and
     * Cancel. OK starts the unbind request, dismisses the popup and calls finish(). Cancel only
     * dismisses the popup.
     */
    public void showUnbindPopwin() {
	    View view = View.inflate(this, R.layout.view_popwindow_select_to_publish, null);
	    
	    View bg = view.findViewById(R.id.bg);
	    View functionView = view.findViewById(R.id.ll_bg2);
	    TextView txtHead = (TextView) view.findViewById(R.id.txtHead);
		final TextView btnOk = (TextView) view.findViewById(R.id.btn_presell);
		final TextView btnCancel = (TextView) view.findViewById(R.id.btn_currsell);
		
		txtHead.setText(R.string.msg_bind_unbind_account);
		btnOk.setText(R.string.ok);
		btnCancel.setText(R.string.cancel);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				unsetUserAccount();
				
				unbindPopwin.dismiss();
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				unbindPopwin.dismiss();
			}
		});
		
		// unbindPopwin is assigned before either button can be clicked, so both listeners above
		// can dismiss it.
		unbindPopwin = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		unbindPopwin.showPopupWindow();
	}
}
