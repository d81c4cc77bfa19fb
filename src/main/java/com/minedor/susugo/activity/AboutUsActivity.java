/*
 * Fills the about-us screen from string resources. Each middle line joins two strings into HTML,
 * so the second string of each pair shows in the colour #e8566d. The three bottom lines are set as
 * plain text.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.minedor.susugo.R;

public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_aboutus);
        initHead(R.string.msg_about_us,true,false,null);

        TextView tv_middle1=(TextView)findViewById(R.id.tv_middle1);
        TextView tv_middle2=(TextView)findViewById(R.id.tv_middle2);

        TextView tv_bottom1=(TextView)findViewById(R.id.tv_bottom1);
        TextView tv_bottom2=(TextView)findViewById(R.id.tv_bottom2);
        TextView tv_bottom3=(TextView)findViewById(R.id.tv_bottom3);

        // Html.fromHtml parses the whole joined string, so any markup inside msg_contact3 or
        // msg_contact4 is rendered too, not shown as text.
        tv_middle2.setText(Html.fromHtml(getString(R.string.msg_contact3) + "<font color='#e8566d'>"
                + getString(R.string.msg_contact4) + "</font>"));
        tv_middle1.setText(Html.fromHtml(getString(R.string.msg_contact1) + "<font color='#e8566d'>"
                + getString(R.string.msg_contact2) + "</font>"));

        tv_bottom1.setText(getString(R.string.msg_aboutus1));
        tv_bottom2.setText(getString(R.string.msg_aboutus2));
        tv_bottom3.setText(getString(R.string.msg_aboutus3));
    }
}
