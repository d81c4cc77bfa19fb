/*
 * Lets the signed-in user change their nickname. The field is prefilled from the current user, and
 * a non-blank trimmed value is handed to the shared UserController. The activity passes itself and
 * its handler to the controller's start when the view is set up and to end when it is destroyed.
 * It closes itself once a RENAME_SUCCESS message reaches the handler.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.UserController;
import com.minedor.susugo.app.AppData;

public class UpdateNickActivity extends BaseActivity {

	private EditText et_curNick;
	private Button btn_ok;
	UserController userController = null;
	/**
	 * Only RENAME_SUCCESS is acted on. Every other message just falls through to the default
	 * handling, so a failed rename leaves the screen open.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UserController.RENAME_SUCCESS:
				UpdateNickActivity.this.finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_update_nickname);
		initHead(R.string.msg_update_nickname, true, false, null);
		findView();
		initView();
	}

	private void findView() {
		et_curNick = (EditText) findViewById(R.id.et_curNick);
		btn_ok = (Button) findViewById(R.id.btn_ok);
	}

	private void initView() {
		userController = UserController.getInstance();
		userController.start(this, handler);
		// With no current user the field stays empty, but the user can still type and submit a
		// name.
		if (AppData.currUser != null) {
			et_curNick.setText(AppData.currUser.usernickname);
		}

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is trimmed before the blank check, so input of only spaces counts as
				// empty and shows the blank-nickname toast.
				String newNick = et_curNick.getText().toString().trim();
				if (TextUtils.isEmpty(newNick)) {
					Toast.makeText(
							UpdateNickActivity.this,
							UpdateNickActivity.this.getResources().getString(
									R.string.msg_blank_nickname),
							Toast.LENGTH_SHORT).show();
				} else {
					userController.setUserNickname(newNick);
				}
			}
		});

	}

	protected void onDestroy() {
		// Pairs with the start call in initView. userController is set there, which runs from
		// onCreate, so it is not null here.
		userController.end(this, handler);
		super.onDestroy();
	}

}
