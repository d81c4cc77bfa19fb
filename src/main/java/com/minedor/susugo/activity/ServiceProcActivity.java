/*
 * Shows the static service-process page by inflating its layout and setting a header titled
 * msg_service_proc.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;

import com.minedor.susugo.R;

/**
 * 服务流程
 */
public class ServiceProcActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_service_proc);
        initHead(R.string.msg_service_proc, true, false, null);
    }    
}
