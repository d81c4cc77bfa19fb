/*
 * Sends the text typed as feedback, together with the logged-in user's id, nickname and email, as
 * a POST to the advice endpoint. A success thanks the user and closes the screen. A failure shows
 * a network error and keeps the text for another try.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceActivity extends BaseActivity {
	private EditText et_advice;
	private Button btn_ok;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
		findView();
		initView();
		initHead(R.string.msg_advice2,true,false,null);
	}
    private void findView(){
    	et_advice=(EditText)findViewById(R.id.et_notice);
    	btn_ok=(Button)findViewById(R.id.btn_ok);
    }
    private void initView() {
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(et_advice.getText()!=null){
					String advice = et_advice.getText().toString().trim();
					// The text is trimmed first, so input made only of whitespace counts as empty
					// and triggers the "please input" toast.
					if (!TextUtils.isEmpty(advice) ) {
						 // When no user is logged in, the tap does nothing at all: no request is
						 // sent and no message is shown.
						 if (AppData.currUser != null) {
							JSONObject jobj = new JSONObject();
							try {
								jobj.put("userid",AppData.currUser.userid);
								jobj.put("username",AppData.currUser.usernickname);
								jobj.put("email",AppData.currUser.usermail);
								jobj.put("feedbackcontext",advice);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							String url = URLUtil.createURL(AppData.SUBMIT_ADVICE,jobj);
							// The callback also receives failures, with isSuccess false, so both
							// outcomes are reported to the user.
							NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST,url,new NetworkUtil.NetCallback() {
								@Override
								public void getResult(boolean isSuccess, String Result) {
									if(isSuccess){
										Toast.makeText(AdviceActivity.this,R.string.msg_thanks_for_advice,Toast.LENGTH_SHORT).show();
										finish();
									}else{
										Toast.makeText(AdviceActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}else{
						Toast.makeText(AdviceActivity.this,R.string.please_input_advice,Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
    }
}
