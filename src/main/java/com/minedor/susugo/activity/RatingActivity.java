/*
 * Lets the user score an order with a rating bar and an optional note, sends both through the
 * shared UserController, and closes when the handler receives RATING_SUCCESS. The order id, user
 * id and buyer id come from the launching intent's extras. onCreate wires the views and registers
 * the handler with the controller, and onDestroy releases it.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.UserController;

public class RatingActivity extends BaseActivity {
	RatingBar ratingBar = null;
	Button btnGifts = null;
	EditText etAdavice = null;
	UserController userController = null;

	String flowerlognote;

	/**
	 * Receives controller results; only RATING_SUCCESS acts, by closing the screen, and other
	 * codes are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UserController.RATING_SUCCESS:
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rating);
		super.onCreate(savedInstanceState);
		findViews();
	}

	void findViews() {
		initHead(R.string.rating, true, false, null);

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		btnGifts = (Button) findViewById(R.id.btnGifts);
		etAdavice = (EditText) findViewById(R.id.et_advice);

		init();
	}

	void init() {
		userController = UserController.getInstance();
		// Registers this activity and handler so controller replies reach handleMessage; paired
		// with end() in onDestroy.
		userController.start(this, handler);
		Intent intent = getIntent();
		// Extras are read once here and captured by the click listener; getExtras() must return a
		// bundle, as nothing checks it for null.
		final String orderId = intent.getExtras().getString("id");
		final String userid = intent.getExtras().getString("userid");
		final String buyersid = intent.getExtras().getString("buyersid");

		btnGifts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				flowerlognote = etAdavice.getText().toString();
				// Trims only non-empty text; an empty note is sent as is.
				if (flowerlognote != null && !TextUtils.isEmpty(flowerlognote)) {
					flowerlognote = flowerlognote.trim();
				}
				// The float rating is cast to int, which drops any fraction, so 3.5 stars is sent
				// as 3.
				userController.giftsFlwer(orderId, userid,buyersid, flowerlognote, (int) ratingBar.getRating());
			}
		});
	}

	@Override
	protected void onDestroy() {
		userController.end(this, handler);
		super.onDestroy();
	}

}
