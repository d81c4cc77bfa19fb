/*
 * Shows the protocol screen: it loads the layout, sets the header text, and closes the activity
 * when the back image is tapped.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minedor.susugo.R;

public class ProtocolActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_procotol);
		super.onCreate(savedInstanceState);

		TextView txtHead = (TextView) findViewById(R.id.txtHead);
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		txtHead.setText(R.string.protocol_title);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
