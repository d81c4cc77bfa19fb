/*
 * Receives pushed chat and order messages, stores them in the local database, updates the sender's
 * contact row, forwards the event to any open MainActivity or ChatActivity through their Handlers,
 * and posts a status-bar notification. onCreate registers the listener on the MessageAcceptManager
 * singleton. Each accepted message then goes through saveMsg, updateUsersOnRcvmsg, refreshOtherUI
 * and showNotification, in that order. Messages whose sender equals the XMPP server address are
 * dropped before any of these run. The static serviceIsStart flag shows other code that the
 * listener has been installed.
 */
package com.minedor.susugo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.ChatActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;
import com.minedor.susugo.db.IMUser_IMLogDBHelper.IMLog;
import com.minedor.susugo.db.IMUser_IMLogDBHelper.IMOrderMsg;
import com.minedor.susugo.db.IMUser_IMLogDBHelper.IMUser;
import com.minedor.susugo.im.MessageAcceptManager;
import com.minedor.susugo.im.MessageAcceptManager.OnMessageAcceptListener;
import com.minedor.susugo.im.MessageAcceptManager.SusugoMessage;
import com.minedor.susugo.im.XmppConnectionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListenerService extends Service {
	
	/**
	 * Source of every incoming message; the listener set on it in onCreate is this service's only
	 * entry point.
	 */
	MessageAcceptManager mMessageAcceptManager = null;
	
	IMUser_IMLogDBHelper dbHelper;
	
	/**
	 * Handler message codes; only NEW_MSG_ACCEPT is sent from this class.
	 */
	public final static int NEW_MSG_ACCEPT = 2001;
	public final static int NEW_MSG_SEND = 2002;
	public final static int USER_NICK_OR_HEAD_UPDATE = 2003;
	
	/**
	 * Set true in onCreate; onDestroy does not reset it, so it stays true after the service stops.
	 */
	public static boolean serviceIsStart = false;
	@Override
	public IBinder onBind(Intent intent) {
	    // Returning null means clients cannot bind; the service does its work only through the
	    // listener registered in onCreate.
	    return null;
	}
	
	@Override
	 public void onCreate() {
	    dbHelper = IMUser_IMLogDBHelper.getInstance(this);
		mMessageAcceptManager = MessageAcceptManager.getInstance();
	    mMessageAcceptManager.setOnMessageAcceptListener(new OnMessageAcceptListener(){
					@Override
					public void onMessageAccept(SusugoMessage msg) {
						
						Log.e("SusugoMessage", msg.toString());
						// Packets whose sender equals the XMPP server IP are neither stored, shown
						// nor notified.
						if(!msg.getFrom().equals((XmppConnectionManager.getXMPP_IP()))) {
							int primarykeyid = saveMsg(msg);
							
							int primarykeyimuserid = updateUsersOnRcvmsg(msg);
							
							// The UI gets a different id per kind: order messages pass their
							// order-log row id, chat messages the contact row id, and saveMsg's
							// log id is not forwarded for them.
							if(msg.isOrderMsg()) {
							
								refreshOtherUI(msg, primarykeyid);
							}else {
								refreshOtherUI(msg, primarykeyimuserid);
							}
							showNotification(msg);
						}
						
					}});
	    // The flag is set only after the listener is in place.
	    serviceIsStart = true;
	    super.onCreate();
	}
	
	/**
	 * Stores one message under the current user's id and returns the new row id. Order messages
	 * become an IMOrderMsg row; chat messages become an IMLog row holding the "content" field of
	 * the JSON body.
	 */
	private int saveMsg(SusugoMessage msg) {
		int primarykeyid = 0;
		if(msg.isOrderMsg()) {
			IMOrderMsg imOrderMsg = new IMOrderMsg(msg);
			primarykeyid = dbHelper.addOrderLog(imOrderMsg, AppData.currUser.userid);
		}else {
		   String content = "";
		   // On a malformed body or a missing "content" key, the exception is only printed and the
		   // log row is still written with empty content.
		   try {
			   JSONObject mJSONObject = new JSONObject(msg.getBody());
				content = mJSONObject.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		   
		   // The type is stored in string form, e.g. type 1 becomes "1".
		   IMLog imlog = new IMLog(msg.getFrom(), msg.getTo(), content, msg.getTime2(), msg.getType()+"");
		   primarykeyid =  dbHelper.addOneLog(imlog, AppData.currUser.userid);
		}
		return primarykeyid;
	}
	
	/**
	 * Creates or refreshes the sender's contact row for chat messages and returns its id; for
	 * order messages nothing is touched and 0 is returned.
	 */
	private int updateUsersOnRcvmsg(SusugoMessage msg) {
		int primarykeyid = 0;
		if(!msg.isOrderMsg()) {
			String userid = msg.getFrom();
			IMUser mIMUser = dbHelper.getUserById(userid, AppData.currUser.userid);
			
			// For a new sender, the same head value fills both the local and the network favicon,
			// and the id returned by addUser is passed back.
			if(mIMUser==null) {
				mIMUser = new IMUser(0, msg.getFrom(), msg.getUsernickname(), msg.getUserhead(), msg.getUserhead(), "", "", "");
				mIMUser.setLastContent(msg.getContent());
				mIMUser.setLastTime(msg.getTime2());
				mIMUser.setIsreaded("0");//对方到达的信息，默认未读
				primarykeyid = dbHelper.addUser(mIMUser, AppData.currUser.userid);
				
			}else {
				// For a known sender, nickname, head, last content and time are overwritten from
				// the message and the row is marked unread again; its existing id is kept.
				mIMUser.setUsername(msg.getUsernickname());
				mIMUser.setFaviconLocal(msg.getUserhead());
				mIMUser.setFaviconNet(msg.getUserhead());
				mIMUser.setLastContent(msg.getContent());
				mIMUser.setLastTime(msg.getTime2());
				mIMUser.setIsreaded("0");//对方到达的信息，默认未读
				dbHelper.updateUser(mIMUser, AppData.currUser.userid);
				
				primarykeyid = mIMUser.id;
			}
			
		} 
		
		return primarykeyid;
	}
	
	/**
	 * Reaches only screens that are alive at that moment, through their static mInstance
	 * references; events are posted to each screen's Handler rather than handled by a direct call.
	 */
	private void refreshOtherUI(SusugoMessage msg, int primarykeyid) {
		if(MainActivity.mInstance !=null) {
			// The main screen's unread dot is refreshed for both message kinds.
			MainActivity.mInstance.refreshNewmsgDot();
			
			if(MainActivity.mInstance.messageFragment!=null) {
				Message message = new Message();
				message.what = NEW_MSG_ACCEPT;
				message.obj = msg;
				// arg1 carries the order-log id for order messages or the contact id for chat
				// messages, as chosen in onMessageAccept.
				message.arg1 = primarykeyid;
				
				MainActivity.mInstance.messageFragment.handler.sendMessage(message);
				
			}
		
		}
		
		if(ChatActivity.mInstance!=null) {

			// The chat screen receives only chat messages, and without a row id.
			if(!msg.isOrderMsg()) {

				Message message = new Message();
				message.what = NEW_MSG_ACCEPT;
				message.obj = msg;
				
				ChatActivity.mInstance.handler.sendMessage(message);
			}

		}
	}

	/**
	 * Always uses notification id 1, so each new message replaces the previous notification
	 * instead of stacking.
	 */
	private void showNotification(SusugoMessage msg) {
    	String _tickerText = getResources().getString(R.string.msg_new_msg);
    	// The title carries the unread count, e.g. the msg_new_msg text followed by "(3)" when
    	// getUnreadmsgCount returns 3.
    	String _titleText = getResources().getString(R.string.msg_new_msg) + "(" + dbHelper.getUnreadmsgCount() + ")";
    	String _contentText = "";
    	if(msg.isOrderMsg()) {
    		IMOrderMsg imOrderMsg = new IMOrderMsg(msg);
     		_contentText = imOrderMsg.content;
    		
    	}else {
    		// No notification is shown for the contact whose chat is open right now.
    		if(ChatActivity.CHAT_TO_NOW.equals(msg.getFrom())) return;//聊天时，不需要通知。
     		// Text that contains the chat face placeholder is shown as the face_placeholder string
     		// instead of the raw markup.
     		if(msg.getContent().contains(ChatActivity.placeholder)) {
    			_contentText = msg.getUsernickname() + ": " + getResources().getString(R.string.face_placeholder);
    		}else {
    			_contentText = msg.getUsernickname() + ": " + msg.getContent();
    		}
    	}
    	    	
        Notification baseNF = new Notification();

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        baseNF.icon = R.drawable.logo;
        baseNF.tickerText = _tickerText;//收到新消息时出现在条形通知栏上的文字
        baseNF.defaults = Notification.DEFAULT_SOUND;
        baseNF.flags |= Notification.FLAG_AUTO_CANCEL;//点击后自动清除

        Intent intent = new Intent(this.getApplication(), MainActivity.class); 
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        intent.putExtra("from_notification", true);
        
        if(msg.isOrderMsg()){
        	intent.putExtra("is_order_msg", true);
        	
        }else{
        	intent.putExtra("is_order_msg", false);
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, so is_order_msg always matches the latest message.
        PendingIntent NotificationPendIntent = PendingIntent.getActivity(this.getApplication(), 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT);

        baseNF.setLatestEventInfo(this, _titleText, _contentText, NotificationPendIntent);
        nm.notify(1, baseNF);
	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
}
