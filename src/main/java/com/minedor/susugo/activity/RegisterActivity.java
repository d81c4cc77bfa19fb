/*
 * Collects email, nickname and a password typed twice, checks them locally, and asks
 * UserController to register the user; a REGISTER_SUCCESS message sets RESULT_OK and closes the
 * screen. The accept checkbox toggles whether the register button is clickable and switches its
 * background. The back image closes the screen and the protocol text opens ServiceProcActivity.
 * The handler is registered with the controller in init and released in onDestroy.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.UserController;
import com.minedor.susugo.utils.URLUtil;

public class RegisterActivity extends BaseActivity {
	EditText edtEmail = null;
	EditText edtNickname = null;
	EditText edtPwd = null;
	EditText edtRepwd = null;
	Button btnRegister = null;
	CheckBox checkBoxAccept = null;
	private ImageView imgBack;
	UserController userController = null;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UserController.REGISTER_SUCCESS:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	private TextView txtProtocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register);
		super.onCreate(savedInstanceState);
		findViews();
		init();
	}

	@Override
	protected void onDestroy() {
		userController.end(this, handler);
		super.onDestroy();
	}

	private void findViews() {
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtNickname = (EditText) findViewById(R.id.edtNickname);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		edtRepwd = (EditText) findViewById(R.id.edtRepwd);
		checkBoxAccept = (CheckBox) findViewById(R.id.checkBoxAccept);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		imgBack = (ImageView) findViewById(R.id.img_back);
		txtProtocol = (TextView) findViewById(R.id.txtProtocol);
	}

	private void init() {
		userController = UserController.getInstance();
		userController.start(this, handler);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = edtEmail.getText().toString().trim();
				String nickname = edtNickname.getText().toString().trim();
				// Passwords are not trimmed, unlike email and nickname, so spaces count as
				// characters and must match in both fields.
				String pwd = edtPwd.getText().toString();
				String repwd = edtRepwd.getText().toString();

				// Logs only whether the two passwords match, not their values.
				Log.e("repwd", "" + pwd.equals(repwd));

				// Checks run in order and stop at the first failure, showing one hint: email
				// format, empty password, password rule, mismatch, then empty nickname. With a
				// valid email and an empty password, pwd_error_hint3 shows even if the repeat
				// differs.
				if (!URLUtil.checkEmail(email)) {
					Toast.makeText(RegisterActivity.this,
							R.string.email_error_hint, Toast.LENGTH_LONG).show();
				} else if (pwd.equals("")) {
					Toast.makeText(RegisterActivity.this,
							R.string.pwd_error_hint3, Toast.LENGTH_LONG).show();
				} else if (!URLUtil.checkPwd(pwd)) {
					Toast.makeText(RegisterActivity.this,
							R.string.pwd_error_hint, Toast.LENGTH_LONG).show();
				} else if (!pwd.equals(repwd)) {
					Toast.makeText(RegisterActivity.this,
							R.string.pwd_error_hint2, Toast.LENGTH_LONG).show();
				} else if (nickname.trim().equals("")) {
					Toast.makeText(RegisterActivity.this,
							R.string.nickname_error_hint2, Toast.LENGTH_LONG).show();
				}else {
					// Reached only when every check passes; the result comes back through handler.
					userController
							.registerUser(email, pwd, nickname);
				}
			}
		});

		checkBoxAccept
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// While the box is unchecked the button ignores taps; until the box first
						// changes, the button keeps the clickable state its layout gives it.
						btnRegister.setClickable(isChecked);
						if (isChecked) 
							btnRegister.setBackgroundResource(R.drawable.btn_bg);
						else 
							btnRegister.setBackgroundResource(R.drawable.btn_disabled_bg);
					}
				});

		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		txtProtocol.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent(RegisterActivity.this,ServiceProcActivity.class);
				startActivity(i);
			}
		});
	}
}
