/*
 * Checks chat and in-app message handling over XMPP against a local chat server, with a second
 * account on a plain Smack client acting as the other user. The peer connection queues every
 * Message stanza it receives into inbox, so a test can read what the app sent. peerSays sends JSON
 * bodies with the same fields the app's own messages carry. Before each test the static open-chat
 * state is cleared, and after each one both the app's connection and the peer disconnect, so no
 * session or open chat carries over. Tests watch the app's side through its chat screens, the
 * message database and the notification posted under id 1.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.activity.ChatActivity;
import com.minedor.susugo.activity.LoginActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.OrderDetailActivity;
import com.minedor.susugo.activity.ViewOthersActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;
import com.minedor.susugo.im.MessageAcceptManager;
import com.minedor.susugo.im.XmppConnectionManager;
import com.minedor.susugo.view.XListView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import market.Chat;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Chat and messages over XMPP, against the chat server (prosody on localhost:5222). */
public class ChatTest extends AppTest {

	/**
	 * The second user's connection; connect sets it and disconnect closes it, and it stays null in
	 * tests that create no peer.
	 */
	private XMPPTCPConnection peer;
	/**
	 * Filled from the connection's listener thread and drained by the test thread, so it is a
	 * blocking queue; poll with a timeout waits for a message to arrive.
	 */
	private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

	@BeforeClass
	public static void chatServer() {
		System.setProperty("xmpp.ip", "localhost");
		// The shared market server from AppTest is told the chat server's address only when it
		// exists; the address comes from market.xmpp, with localhost:5222 as the default.
		if (server != null) {
			Chat.enable(System.getProperty("market.xmpp", "localhost:5222"), server);
		}
	}

	@Before
	public void noChatOpen() throws Exception {
		// These statics outlive a test, and clearing them keeps the app from treating a screen or
		// chat from an earlier test as still open. An empty CHAT_TO_NOW means no chat is open, as
		// chatWithAUser checks after closing one.
		MainActivity.mInstance = null;
		ChatActivity.mInstance = null;
		ChatActivity.CHAT_TO_NOW = "";
	}

	@After
	public void disconnect() {
		// Logs out the app's chat session; the peer is null when the test made none.
		XmppConnectionManager.getInstance(RuntimeEnvironment.getApplication()).logout();
		if (peer != null) {
			peer.disconnect();
		}
	}

	/** Another user, on a plain XMPP client. */
	private String peer(String nickname) throws Exception {
		// Registers the user with the app server, then logs the same id in over XMPP with resource
		// test.
		String id = userId(register(nickname));
		connect(id, "test");
		return id;
	}

	private void connect(String id, String resource) throws Exception {
		// A plain connection with security off, pointed at the local server.
		peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("localhost").setPort(5222)
				.setServiceName("localhost").setSecurityMode(SecurityMode.disabled).build());
		// The listener is added before connect, so a message that arrives right after login is not
		// missed.
		peer.addAsyncStanzaListener(new StanzaListener() {
			public void processPacket(Stanza packet) {
				inbox.add((Message) packet);
			}
		}, new StanzaTypeFilter(Message.class));
		peer.connect();
		peer.login(id, "secret1", resource);
	}

	private void peerSays(String to, String content) throws Exception {
		// The body carries content plus the sender's nickname, head and time as JSON; the fixed
		// nickname Bob is what the notifications are expected to show.
		Message m = new Message(to + "@localhost", Message.Type.chat);
		m.setBody(json("content", content, "usernickname", "Bob", "userhead", "", "time", "05-01 10:00").toString());
		peer.sendStanza(m);
	}

	/** Logs in a new user and runs the services the login started, as Android would; waits for the chat login. */
	private String loginWithChat(String nickname) {
		loginNewUser(nickname);
		Intent service;
		// Robolectric records started services without running them, so each one is built and
		// started by hand until none are left; a service class that cannot be found fails the
		// test.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		// The login counts as done only once the app's connection is authenticated, not merely
		// open.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				XmppConnectionManager x = XmppConnectionManager.getInstance(RuntimeEnvironment.getApplication());
				return x.connection != null && x.connection.isAuthenticated();
			}
		});
		return AppData.currUser.userid;
	}

	private static IMUser_IMLogDBHelper db() {
		return IMUser_IMLogDBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the notification posted with id 1, or null when none is showing; tests use the
		// null case to check that nothing was notified.
		return shadowOf(nm).getNotification(1);
	}

	private static String notificationText(String key) {
		// String.valueOf turns a missing extra into the text null, so a missing value fails the
		// comparison instead of throwing.
		return String.valueOf(notification().extras.getCharSequence(key));
	}

	@Test
	public void chatWithAUser() throws Exception {
		final String bob = peer("Bob");
		String alice = loginWithChat("Alice");
		final Activity others = start(new Intent(RuntimeEnvironment.getApplication(), ViewOthersActivity.class).putExtra("userid", bob));
		waitFor(new Callable<Boolean>() { // the chat icon takes taps once the profile has loaded
			public Boolean call() {
				return "Bob".equals(((TextView) others.findViewById(R.id.txtHead)).getText().toString());
			}
		});
		click(others, R.id.iv_icon1);
		// The chat screen is built from the intent the profile screen started, so it gets the same
		// extras.
		Intent open = shadowOf(others).getNextStartedActivity();
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, open).setup();
		final ChatActivity chat = controller.get();
		// CHAT_TO_NOW holds the id of the user whose chat is open.
		assertEquals(bob, ChatActivity.CHAT_TO_NOW);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Bob".equals(chat.txtHead.getText().toString());
			}
		});

		((EditText) chat.findViewById(R.id.edtContent)).setText("你好");
		click(chat, R.id.txtSend);
		// The peer receives what the app sent; the part of the sender address before @ is Alice's
		// user id, and the body carries her nickname.
		Message sent = inbox.poll(15, TimeUnit.SECONDS);
		assertEquals(alice, sent.getFrom().split("@")[0]);
		JSONObject body = new JSONObject(sent.getBody());
		assertEquals("你好", body.getString("content"));
		assertEquals("Alice", body.getString("usernickname"));
		// A sent message clears the input box.
		assertEquals("", ((EditText) chat.findViewById(R.id.edtContent)).getText().toString());

		// replies sent back to back show in the open chat in the order sent, a face as a picture, with no notification
		peerSays(alice, ChatActivity.placeholder + "000003嗨");
		peerSays(alice, "好久不见");
		final ListView list = (ListView) chat.findViewById(R.id.chatListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three rows are expected: the sent message, then the two replies in the order
				// they were sent.
				return list.getAdapter().getCount() == 3;
			}
		});
		// Position 1 is the first reply; its face becomes one ImageSpan while the trailing text
		// stays.
		Spanned reply = (Spanned) ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txtContent)).getText();
		assertEquals(1, reply.getSpans(0, reply.length(), ImageSpan.class).length);
		assertTrue(reply.toString().endsWith("嗨"));
		assertEquals("好久不见", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.txtContent)).getText().toString());
		// While Bob's chat is open, incoming messages neither notify nor count as unread.
		assertNull(notification());
		assertEquals(0, db().getUnreadmsgPrivateCount());

		// once the chat is closed, the next message notifies and counts as unread
		controller.pause().stop().destroy();
		// Destroying the chat screen clears CHAT_TO_NOW, which is what lets the next message
		// notify.
		assertEquals("", ChatActivity.CHAT_TO_NOW);
		peerSays(alice, "在吗");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notification() != null;
			}
		});
		assertEquals("Bob: 在吗", notificationText(Notification.EXTRA_TEXT));
		assertEquals(1, db().getUnreadmsgPrivateCount());
		// All four messages, one sent and three received, are logged for the pair.
		assertEquals(4, db().getLogsByUser(bob, alice, 0, 10).size());
	}

	@Test
	public void readOrderAndPrivateMessages() throws Exception {
		String bob = peer("Bob");
		final String carol = loginWithChat("Carol");
		// Bob's product, booked by Carol; Bob reminds her to pay: the server sends the order message over XMPP
		String order = order(carol, publish(bob, "奶粉", false, 100, 0, 5), false, 1);
		// The server turns this call into an order message to Carol over XMPP; the wait below sees
		// it counted as an unread buyer message with a notification.
		call("predetail/reminddelivery.do", json("predetailid", order, "sendUserid", bob, "toUserid", carol,
				"msgtype", "02202", "instancemsgtype", "01402", "instancemsgobj", "01702"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db().getUnreadmsgBuyerCount() == 1 && notification() != null;
			}
		});
		peerSays(carol, "在吗");
		// One notification covers both kinds of message, and its title counts the two new ones.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notification() != null && "新消息(2)".equals(notificationText(Notification.EXTRA_TITLE));
			}
		});

		// the notification opens the message tab on the private page
		MainActivity main = (MainActivity) start(new Intent(shadowOf(notification().contentIntent).getSavedIntent())); // the activity's own copy
		assertTrue(main.messageFragment.isVisible());
		View tab = main.messageFragment.getView();
		// Page 1 of the message pager is the private-message page.
		assertEquals(1, ((ViewPager) tab.findViewById(R.id.viewPagerMessage)).getCurrentItem());
		XListView privates = (XListView) tab.findViewById(R.id.xlv_msg);
		// The list is wrapped with a header, so position 1 is the first conversation.
		View row = privates.getAdapter().getView(1, null, privates);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("在吗", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_red_dot).getVisibility());
		ViewGroup titles = (ViewGroup) tab.findViewById(R.id.ll_content1);
		// Both title dots are on: one for the unread order message and one for the unread private
		// message.
		assertEquals(View.VISIBLE, titles.getChildAt(0).findViewById(R.id.iv_title).getVisibility());
		assertEquals(View.VISIBLE, titles.getChildAt(1).findViewById(R.id.iv_title).getVisibility());

		// order page: the buyer list has the reminder; it opens the order as buyer and is then read
		click(main, R.id.rl_buymsg);
		LinearLayout buyer = (LinearLayout) tab.findViewById(R.id.ll_buymsgs);
		assertEquals(View.VISIBLE, buyer.getVisibility());
		assertEquals(1, buyer.getChildCount());
		assertEquals("卖家提醒您付款：奶粉", ((TextView) buyer.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.iv_newmsg_buy).getVisibility());
		buyer.getChildAt(0).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(order, detail.getStringExtra("id"));
		assertEquals("buyer", detail.getStringExtra("userRole"));
		// Opening the order marks it read: the buyer count drops to zero and the order title dot
		// hides, while the main tab dot stays because Bob's private message is still unread.
		assertEquals(0, db().getUnreadmsgBuyerCount());
		assertEquals(View.GONE, titles.getChildAt(0).findViewById(R.id.iv_title).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_dot_new_msg).getVisibility());
		// a reminder that comes while the tab is open is added on top
		call("predetail/reminddelivery.do", json("predetailid", order, "sendUserid", bob, "toUserid", carol,
				"msgtype", "02203", "instancemsgtype", "01402", "instancemsgobj", "01702"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return buyer.getChildCount() == 2;
			}
		});
		assertEquals("卖家提醒您支付尾款：奶粉", ((TextView) buyer.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());

		// the private row opens the chat with Bob and is then read; a long press deletes the conversation
		privates.performItemClick(row, 1, 0);
		assertEquals(bob, shadowOf(main).getNextStartedActivity().getStringExtra("userid"));
		assertEquals(0, db().getUnreadmsgPrivateCount());
		privates.getOnItemLongClickListener().onItemLongClick(privates, row, 1, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtOk).performClick();
		assertEquals(0, ((HeaderViewListAdapter) privates.getAdapter()).getWrappedAdapter().getCount());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.blankView).getVisibility());
		// Bob writes twice more: his conversation comes back once
		peerSays(carol, "还在吗");
		peerSays(carol, "?");
		waitFor(() -> db().getLogsByUser(bob, carol, 0, 9).size() == 3);
		assertEquals(1, db().getAllUser(carol).size());

		// the tab the user picks next stays when the screen comes back from another one
		click(main, R.id.layoutHome);
		// Calling onStart by hand and then idling the main looper replays the return to this
		// screen; the home tab picked before must still be the one shown.
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.messageFragment.isVisible());
	}

	@Test
	public void messageTabAsksToLogInFirst() {
		// The user is registered but not logged in.
		String email = register("Hank");
		MainActivity main = openMain();
		click(main, R.id.layoutMessage);
		View orders = main.findViewById(R.id.tv_unlogin);
		View privates = main.findViewById(R.id.privateMessageLayout).findViewById(R.id.tv_unlogin);
		assertEquals(View.VISIBLE, orders.getVisibility());
		assertEquals(View.VISIBLE, privates.getVisibility());
		privates.performClick();
		// The login prompt is started for a result, and feeding RESULT_OK back after logging in is
		// what makes the tab reload.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
		login(email, "secret1");
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		// Idling runs the work the result posted to the main thread before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, orders.getVisibility());
		assertEquals(View.GONE, privates.getVisibility());
	}

	@Test
	public void contactCustomerServiceWithoutChatConnection() {
		// Unlike loginWithChat, no started services are run here, so the app has no chat
		// connection.
		loginNewUser("Dave");
		MainActivity main = openMyTab();
		// Waits for the customer service id, because the chat opened from the support popup is
		// addressed to it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppData.service_ID != null;
			}
		});
		click(main, R.id.layoutSupport);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtPrivateMessage).performClick();
		final ChatActivity chat = (ChatActivity) follow(main);
		assertEquals(AppData.service_ID, ChatActivity.CHAT_TO_NOW);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "客服".equals(chat.txtHead.getText().toString());
			}
		});
		// not connected to the chat server: the message is not sent and not logged
		((EditText) chat.findViewById(R.id.edtContent)).setText("发货了吗");
		click(chat, R.id.txtSend);
		// The send fails with the chat error toast, adds no row and keeps the typed text so it can
		// be sent again.
		assertEquals(chat.getString(R.string.msg_chat_error), toast());
		assertEquals(0, ((ListView) chat.findViewById(R.id.chatListView)).getAdapter().getCount());
		assertEquals("发货了吗", ((EditText) chat.findViewById(R.id.edtContent)).getText().toString());
	}

	@Test
	public void messageKindsAreStoredAndNotified() throws Exception {
		String me = loginWithChat("Erin");
		// Messages go straight into the message handler as sender, recipient and body, without the
		// network.
		MessageAcceptManager m = MessageAcceptManager.getInstance();
		String to = me + "@localhost/Smack";
		// from the chat server itself: dropped
		m.messageAccept("localhost", to, json("content", "x").toString(), null);
		assertEquals(0, db().getUnreadmsgCount());
		assertNull(notification());

		// an order body (seller side) goes to the order log
		JSONObject order = json("instancemsgfrom", "u1", "instancemsgto", me, "instancemsgtype", "01401",
				"instancemsgobj", "01702", "instancemsgop", "7", "instancemsgmessage", "买家提醒您发货：表");
		// A body with the instancemsg fields from the market resource is stored as a seller-side
		// order message; its text becomes the notification text, and the content intent carries
		// is_order_msg.
		m.messageAccept("10000@localhost/market", to, order.toString(), null);
		assertEquals(1, db().getUnreadmsgSellerCount());
		assertEquals(0, db().getUnreadmsgPrivateCount());
		assertEquals("买家提醒您发货：表", notificationText(Notification.EXTRA_TEXT));
		assertTrue(shadowOf(notification().contentIntent).getSavedIntent().getBooleanExtra("is_order_msg", false));

		// the same body over two lines is not an order: a private message from that sender
		m.messageAccept("10000@localhost/market", to, order.toString(2), null);
		assertEquals(1, db().getUnreadmsgSellerCount());
		assertEquals(1, db().getUnreadmsgPrivateCount());

		// a face shows as the placeholder text; a second message keeps one contact
		m.messageAccept("u9@localhost/x", to, json("content", ChatActivity.placeholder + "000001", "usernickname", "Frank",
				"userhead", "", "time", "05-01 10:00").toString(), null);
		// The face placeholder shows in the notification as [表情].
		assertEquals("Frank: [表情]", notificationText(Notification.EXTRA_TEXT));
		m.messageAccept("u9@localhost/x", to, json("content", "hi", "usernickname", "Frank2", "userhead", "",
				"time", "05-01 10:01").toString(), null);
		assertEquals(2, db().getUnreadmsgPrivateCount());
		assertEquals(2, db().getAllUser(me).size());
		// A second message from u9 still leaves one contact for it, renamed to the latest
		// nickname, Frank2; the two contacts are 10000 and u9.
		assertEquals("Frank2", db().getUserById("u9", me).getUsername());
		assertEquals(2, db().getLogsByUser("u9", me, 0, 9).size());
		assertEquals("新消息(3)", notificationText(Notification.EXTRA_TITLE));
	}

	@Test
	public void loginElsewhereEndsTheSession() throws Exception {
		String me = loginWithChat("Gina");
		// The resource is the part of the app's full XMPP address after the slash.
		String resource = XmppConnectionManager.getInstance(RuntimeEnvironment.getApplication()).connection.getUser().split("/")[1];
		// The peer logs in as the same user with that same resource, which makes the server end
		// the app's session.
		connect(me, resource);
		final Intent[] next = new Intent[1];
		// The app reacts by starting an activity, and the wait takes the first one started.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertTrue(next[0].getBooleanExtra("on_elsewhere_login", false));
		// Building MainActivity from that intent and giving it window focus runs the relogin
		// handling, which must end the login, drop the connection and show the relogin popup.
		Robolectric.buildActivity(MainActivity.class, next[0]).setup().windowFocusChanged(true);
		assertFalse(AppData.isLogin);
		assertNull(XmppConnectionManager.getInstance(RuntimeEnvironment.getApplication()).connection);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_relogin_on_elsewhere_login),
				((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt)).getText().toString());
	}
}
