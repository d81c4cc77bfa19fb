/*
 * Keeps the XMPP session running in the background. onStartCommand stores the password from the
 * "pwd" extra and starts a new thread that logs in as AppData.currUser.userid. A partial wake lock
 * is held from onCreate until onDestroy, which also logs out.
 */
package com.minedor.susugo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.minedor.susugo.app.AppData;
import com.minedor.susugo.im.XmppConnectionManager;

public class SmackService extends Service {
	
	XmppConnectionManager xmppConnectionManager = null;
	
	private String pwd;
	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("======================SmackService 绑定");
	    return null;
	}
	
	private PowerManager.WakeLock mWakeLock;	
	@Override
	 public void onCreate() {
		Log.e("SmackService", "onCreate");
		acquireWakeLock();
	    super.onCreate();
	}


	/**
	 * The first run creates and initialises the connection manager. Later runs log out and
	 * re-initialise it first, so every start command forces a fresh login.
	 */
	Runnable xmppThread = new Runnable() {

		@Override
		public void run() {
			if(xmppConnectionManager==null) {
				xmppConnectionManager = XmppConnectionManager.getInstance(SmackService.this.getApplication());
				xmppConnectionManager.init();
				xmppConnectionManager.login(AppData.currUser.userid, pwd);
			}else {
				xmppConnectionManager.logout();
				xmppConnectionManager.init();
				xmppConnectionManager.login(AppData.currUser.userid, pwd);
			}
		}
	};
	
	public void startXmpp() {
		Thread thread = new Thread(xmppThread);
		thread.start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
	    // A null intent, as Android passes when restarting a sticky service, starts no login
	    // because no password is available.
	    if (intent != null) {
	    	Log.e("SmackService", "onStartCommand");
	    	this.pwd = intent.getStringExtra("pwd");
	    	startXmpp();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		if(xmppConnectionManager!=null)	xmppConnectionManager.logout();
		releaseWakeLock();
		super.onDestroy();
	}
	
	public void acquireWakeLock() {
		// Only the first call creates and acquires the lock, and it is held without a timeout
		// until releaseWakeLock.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationService" );
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}
	}
	
	public void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			// Clearing the field lets a later acquireWakeLock create a new lock.
			mWakeLock = null;
		}		
	}
}
