/*
 * Lets the current user edit a note. The field starts with AppData.currUser.usernote, and OK sends
 * the trimmed text through UserController.setNotice. The screen finishes when the controller posts
 * NOTICE_SUCCESS to this activity's handler.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.UserController;
import com.minedor.susugo.app.AppData;

public class NoticeActivity extends BaseActivity {
	private Button btn_ok;
	private EditText et_notice;
	String notice;
	UserController userController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
		findView();
		initView();
		initHead(R.string.title_notice, true, false, null);
	}

	private void findView() {
		et_notice = (EditText) findViewById(R.id.et_notice);
		btn_ok = (Button) findViewById(R.id.btn_ok);
	}

	private void initView() {
		userController = UserController.getInstance();
		// The controller is given this handler, so its result messages come back to handleMessage
		// below.
		userController.start(NoticeActivity.this, handler);
		et_notice.setHint(R.string.msg_advice_hint);
		if (AppData.currUser != null)
			et_notice.setText(AppData.currUser.usernote);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notice = et_notice.getText().toString().trim();
				// With no current user, the click does nothing.
				if (AppData.currUser != null)
					userController.setNotice(notice);
			}
		});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// callback from UserController after the notice was set
			case UserController.NOTICE_SUCCESS:
				finish();
				break;
			// Any other message is ignored, so the screen stays open unless the notice succeeds.
			default:
				break;

			}
			super.handleMessage(msg);

		}
	};
}
