/*
 * Holds one shared XMPP connection to the server named by the xmpp.ip and xmpp.port system
 * properties. init builds a fresh connection with its listeners and login connects and
 * authenticates it. logout detaches the connection and disconnects it on a background thread.
 * sendMessage sends a chat stanza. Incoming messages with a non-empty body go to
 * MessageAcceptManager. A conflict stream error on the current connection opens MainActivity with
 * the "on_elsewhere_login" extra. init must run before login, because login uses the connection
 * field without a null check.
 */
package com.minedor.susugo.im;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minedor.susugo.activity.MainActivity;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException.StreamErrorException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * 聊天服务器的连接: 登录、登出、收消息交给MessageAcceptManager、发消息。
 * 服务器地址来自设置 xmpp.ip (也是服务名), 端口 xmpp.port。
 */
public class XmppConnectionManager {

	private static final String TAG = "XmppConnectionManager";
	private static XmppConnectionManager mInstance;

	private final Context mContext;
	public AbstractXMPPConnection connection;

	private XmppConnectionManager(Context context) {
		// Keeps the application context, so the singleton holds no reference to an activity.
		mContext = context.getApplicationContext();
	}

	public static synchronized XmppConnectionManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new XmppConnectionManager(context);
		}
		return mInstance;
	}

	public static String getXMPP_IP() {
		// Also used as the service name and as the domain of recipient addresses.
		return System.getProperty("xmpp.ip", "localhost");
	}

	public synchronized void init() {
		// Host and service name are the same value. The port defaults to 5222, and a non-numeric
		// xmpp.port makes parseInt throw here.
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setHost(getXMPP_IP())
				.setPort(Integer.parseInt(System.getProperty("xmpp.port", "5222")))
				.setServiceName(getXMPP_IP())
				.setSecurityMode(SecurityMode.disabled)
				.build();
		final XMPPTCPConnection conn = new XMPPTCPConnection(config);
		// The filter admits only Message stanzas, so the cast below holds.
		conn.addSyncStanzaListener(new StanzaListener() {
			@Override
			public void processPacket(Stanza packet) {
				Message message = (Message) packet;
				// Messages with no body or an empty body are dropped.
				if (message.getBody() != null && message.getBody().length() > 0) {
					MessageAcceptManager.getInstance().messageAccept(message.getFrom(), message.getTo(),
							message.getBody(), null);
				}
			}
		}, new StanzaTypeFilter(Message.class));
		conn.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void connectionClosedOnError(Exception e) {
				// 同一账号在别处登录: 通知主界面 (已登出或被新连接取代的连接除外)
				if (connection == conn && e instanceof StreamErrorException && ((StreamErrorException) e).getStreamError()
						.getCondition() == StreamError.Condition.conflict) {
					Intent intent = new Intent(mContext, MainActivity.class);
					// The flag is needed to start an activity from the application context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("on_elsewhere_login", true);
					mContext.startActivity(intent);
				}
			}
		});
		// Replaces any previous connection. The error listener compares against this field, so
		// errors from a replaced connection are no longer reported.
		connection = conn;
	}

	public synchronized boolean login(String userid, String pwd) {
		try {
			// Any failure, whether connecting or authenticating, is logged and reported as false.
			connection.connect();
			connection.login(userid, pwd);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "login failed", e);
			return false;
		}
	}

	public synchronized void logout() {
		final AbstractXMPPConnection old = connection;
		// Cleared first, so sendMessage returns false from now on and the conflict listener
		// ignores this connection's close.
		connection = null;
		if (old != null) {
			// The disconnect runs on a new thread so the caller does not block on it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					old.disconnect();
				}
			}).start();
		}
	}

	/** 发送一条聊天消息给 userid, 成功返回true */
	public boolean sendMessage(String userid, String body) {
		// Read once into a local, because sendMessage is not synchronized and logout may clear the
		// field between the check and the send.
		AbstractXMPPConnection conn = connection;
		if (conn == null || !conn.isAuthenticated()) {
			return false;
		}
		// The recipient address is userid@ followed by the xmpp.ip value.
		Message message = new Message(userid + "@" + getXMPP_IP(), Message.Type.chat);
		message.setBody(body);
		try {
			conn.sendStanza(message);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "send failed", e);
			return false;
		}
	}
}
