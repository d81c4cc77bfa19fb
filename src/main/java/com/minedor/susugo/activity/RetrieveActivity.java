/*
 * Asks for an email and, if it passes URLUtil.checkEmail, sends a GET to a URL built from
 * AppData.RETRIEVE_URL and the email, then toasts whether the request succeeded. No controller or
 * handler is involved; the NetworkUtil callback picks the toast directly, and the back image
 * closes the screen.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;

public class RetrieveActivity extends BaseActivity {
	EditText edtEmail = null;
	Button btnOk = null;
	private ImageView imgBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_retrieve_password);
		super.onCreate(savedInstanceState);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		btnOk = (Button) findViewById(R.id.btnOk);
		imgBack = (ImageView) findViewById(R.id.img_back);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike registration, the email is not trimmed, so leading or trailing spaces
				// reach checkEmail.
				String email = edtEmail.getText().toString();
				if (!URLUtil.checkEmail(email)) {
					Toast.makeText(RetrieveActivity.this,
							R.string.email_error_hint, Toast.LENGTH_LONG)
							.show();
				} else {
					String url = URLUtil
							.createURL(
									AppData.RETRIEVE_URL,
									email);
					NetworkUtil.loadData(NetworkUtil.METODO_GET, url,
							new NetworkUtil.NetCallback() {
								@Override
								public void getResult(boolean isSuccess,
										String Result) {
									// isSuccess alone picks between the sent and error toasts; the
									// Result text is not read.
									if (isSuccess)
										Toast.makeText(RetrieveActivity.this,
												R.string.send_email,
												Toast.LENGTH_SHORT).show();
									else
										Toast.makeText(RetrieveActivity.this,
												R.string.send_email_error,
												Toast.LENGTH_SHORT).show();
								}
							});
				}
			}
		});

		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
