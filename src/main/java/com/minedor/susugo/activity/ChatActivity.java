/*
 * Shows a one-to-one chat with the user named by the "userid" extra and sends messages to them.
 * onCreate loads the contact and its stored logs from the local database, registers the handler
 * with UserController, and marks the conversation read. The handler appends incoming messages from
 * this peer and stores the peer's nickname when user info arrives. send posts a JSON body over the
 * XMPP connection. Only if that succeeds does it store and show the log and update the contact's
 * last message. The static mInstance and CHAT_TO_NOW let other code see the open chat until
 * onDestroy clears them.
 */
package com.minedor.susugo.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.UserController;
import com.minedor.susugo.adapter.ChatAdapter;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;
import com.minedor.susugo.db.IMUser_IMLogDBHelper.IMLog;
import com.minedor.susugo.db.IMUser_IMLogDBHelper.IMUser;
import com.minedor.susugo.im.MessageAcceptManager.SusugoMessage;
import com.minedor.susugo.im.XmppConnectionManager;
import com.minedor.susugo.service.MessageListenerService;
import com.minedor.susugo.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 与一个用户聊天 (extra "userid" 为对方)。
 */
public class ChatActivity extends BaseActivity {

	/**
	 * Set in onCreate. onDestroy clears it only while it still points to this instance.
	 */
	public static ChatActivity mInstance = null;
	/** 正在聊天的对方id, 没有聊天时为"" */
	public static String CHAT_TO_NOW = "";
	/** 表情的占位符: 占位符 + 6位序号, 共12个字符 */
	public static String placeholder = "[face]";
	/**
	 * Fifty face drawables. The face grid and insertFace both find a face by its index here,
	 * computed as page * FACES_PER_PAGE + position.
	 */
	public static int[] faceIds = { R.drawable.face_0, R.drawable.face_1, R.drawable.face_2, R.drawable.face_3,
			R.drawable.face_4, R.drawable.face_5, R.drawable.face_6, R.drawable.face_7, R.drawable.face_8,
			R.drawable.face_9, R.drawable.face_10, R.drawable.face_11, R.drawable.face_12, R.drawable.face_13,
			R.drawable.face_14, R.drawable.face_15, R.drawable.face_16, R.drawable.face_17, R.drawable.face_18,
			R.drawable.face_19, R.drawable.face_20, R.drawable.face_21, R.drawable.face_22, R.drawable.face_23,
			R.drawable.face_24, R.drawable.face_25, R.drawable.face_26, R.drawable.face_27, R.drawable.face_28,
			R.drawable.face_29, R.drawable.face_30, R.drawable.face_31, R.drawable.face_32, R.drawable.face_33,
			R.drawable.face_34, R.drawable.face_35, R.drawable.face_36, R.drawable.face_37, R.drawable.face_38,
			R.drawable.face_39, R.drawable.face_40, R.drawable.face_41, R.drawable.face_42, R.drawable.face_43,
			R.drawable.face_44, R.drawable.face_45, R.drawable.face_46, R.drawable.face_47, R.drawable.face_48,
			R.drawable.face_49 };
	/**
	 * With 50 faces this gives three pages of 21, 21 and 8.
	 */
	private static final int FACES_PER_PAGE = 21;

	private String userid;
	private IMUser imUser;
	private IMUser_IMLogDBHelper dbHelper;
	private UserController userController;
	private ListView chatListView;
	private ChatAdapter adapter;
	private EditText edtContent;
	private LinearLayout faceLayout;

	/**
	 * Handles both incoming-message notifications from the listener service and UserController
	 * results passed through the same handler.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MessageListenerService.NEW_MSG_ACCEPT) {
				// 收到新消息: 只显示当前对方发来的
				SusugoMessage sMsg = (SusugoMessage) msg.obj;
				// Messages from other users are ignored here. Only the current peer's messages are
				// appended to the list.
				if (userid.equals(sMsg.getFrom())) {
					adapter.addData(new IMLog(sMsg.getFrom(), sMsg.getTo(), sMsg.getContent(), sMsg.getTime2(), sMsg.getType() + ""));
					chatListView.setSelection(adapter.getCount() - 1);
					imUser.setLastContent(sMsg.getContent());
					imUser.setLastTime(sMsg.getTime2());
					// The conversation is marked read at once because it is on screen.
					dbHelper.setUserIsreaded(userid, AppData.currUser.userid);
					if (MainActivity.mInstance != null) {
						// Lets the main screen recompute its unread indicator after the read flag
						// changed.
						MainActivity.mInstance.refreshNewmsgDot();
					}
				}
			} else if (msg.what == UserController.GETUSERINFO_SUCCESS) {
				// 对方的昵称和头像
				txtHead.setText(imUser.getUsername());
				// Only a contact already in the database is updated. A peer with no stored history
				// is written by send instead.
				if (dbHelper.isUserExists(userid)) {
					dbHelper.updateUser(imUser, AppData.currUser.userid);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mInstance = this;
		userid = getIntent().getStringExtra("userid");
		// Other code can compare against this id to tell which conversation is open.
		CHAT_TO_NOW = userid;
		dbHelper = IMUser_IMLogDBHelper.getInstance(this);
		userController = UserController.getInstance();
		userController.start(this, handler);

		imUser = dbHelper.getUserById(userid, AppData.currUser.userid);
		// No stored contact yet, so a new IMUser is built from userid and empty fields.
		if (imUser == null) {
			imUser = new IMUser(0, userid, userid, "", "", "", "", "1");
		}
		imUser.setIsreaded("1");
		// Falls back to the raw id when no username is known.
		initHead(TextUtils.isEmpty(imUser.getUsername()) ? userid : imUser.getUsername(), true, false, null);
		userController.loadUserInfo(imUser);

		chatListView = (ListView) findViewById(R.id.chatListView);
		// Reads the stored logs between the current user and this peer to fill the list.
		List<IMLog> logs = dbHelper.getLogsByUser(userid, AppData.currUser.userid, 0, 50);
		adapter = new ChatAdapter(this, logs);
		chatListView.setAdapter(adapter);
		// Scrolls to the last (newest) entry.
		chatListView.setSelection(adapter.getCount() - 1);
		dbHelper.setUserIsreaded(userid, AppData.currUser.userid);

		edtContent = (EditText) findViewById(R.id.edtContent);
		faceLayout = (LinearLayout) findViewById(R.id.faceLayout);
		findViewById(R.id.txtSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.imgFace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The face icon toggles the face panel between shown and gone.
				faceLayout.setVisibility(faceLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		initFaces();
	}

	private void send() {
		String content = edtContent.getText().toString();
		// Whitespace-only input is not sent, but non-empty content is sent untrimmed.
		if (TextUtils.isEmpty(content.trim())) {
			return;
		}
		String time = AppData.getTime();
		JSONObject body = new JSONObject();
		try {
			body.put("content", content);
			body.put("usernickname", AppData.currUser.usernickname);
			body.put("userhead", AppData.currUser.userhead);
			body.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Nothing is stored or shown when sending fails, so the local history only holds messages
		// the connection accepted.
		if (!XmppConnectionManager.getInstance(this).sendMessage(userid, body.toString())) {
			ToastUtil.showToast(this, R.string.msg_chat_error);
			return;
		}
		// The sender is the current user. The type is stored as the string form of
		// SusugoMessage.PRIVATE.
		IMLog log = new IMLog(AppData.currUser.userid, userid, content, time, "" + SusugoMessage.PRIVATE);
		dbHelper.addOneLog(log, AppData.currUser.userid);
		adapter.addData(log);
		chatListView.setSelection(adapter.getCount() - 1);
		// 更新联系人的最后一条消息
		imUser.setLastContent(content);
		imUser.setLastTime(time);
		imUser.setIsreaded("1");
		// Saves the contact with its new last message and read flag, so the private-message list
		// shows this conversation.
		dbHelper.saveUser(imUser, AppData.currUser.userid);
		edtContent.setText("");
	}

	/** 表情页: 每页21个, 点击时在输入框插入占位符 */
	private void initFaces() {
		ViewPager vpFace = (ViewPager) findViewById(R.id.vpFace);
		vpFace.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// Ceiling division, so a partial last page still counts: (50 + 20) / 21 = 3 pages.
				return (faceIds.length + FACES_PER_PAGE - 1) / FACES_PER_PAGE;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int page) {
				GridView grid = (GridView) View.inflate(ChatActivity.this, R.layout.page_face, null);
				// The last page holds the remainder. Page 2 gets min(21, 50 - 42) = 8 faces.
				final int count = Math.min(FACES_PER_PAGE, faceIds.length - page * FACES_PER_PAGE);
				grid.setAdapter(new BaseAdapter() {
					@Override
					public int getCount() {
						return count;
					}

					@Override
					public Object getItem(int position) {
						// Maps a cell to its face index. For example, page 1, cell 3 is face 24.
						return faceIds[page * FACES_PER_PAGE + position];
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Reuses the recycled cell view when the grid offers one, and inflates a
						// new one otherwise.
						ImageView img = convertView != null ? (ImageView) convertView
								: (ImageView) View.inflate(ChatActivity.this, R.layout.list_item_face, null);
						img.setImageResource(faceIds[page * FACES_PER_PAGE + position]);
						return img;
					}
				});
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						insertFace(page * FACES_PER_PAGE + position);
					}
				});
				container.addView(grid);
				return grid;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	private void insertFace(int index) {
		// Index 7 gives "[face]000007": the 6-character placeholder plus six zero-padded digits,
		// 12 characters in all.
		String token = placeholder + String.format("%06d", index);
		SpannableString face = new SpannableString(token);
		Drawable drawable = getResources().getDrawable(faceIds[index]);
		int size = (int) edtContent.getTextSize();
		// Scales the face to the editor's text size so it sits in line with the text.
		drawable.setBounds(0, 0, size, size);
		// The ImageSpan covers the whole token, so the editor shows the picture while the
		// underlying text keeps the placeholder.
		face.setSpan(new ImageSpan(drawable), 0, token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// getSelectionStart returns -1 when the editor has no cursor. Clamping to 0 inserts the
		// face at the start in that case.
		edtContent.getText().insert(Math.max(0, edtContent.getSelectionStart()), face);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the handler that onCreate passed to start.
		userController.end(this, handler);
		// A newer ChatActivity may already have replaced these statics. Clearing them only for
		// this instance keeps the newer chat's values.
		if (mInstance == this) {
			mInstance = null;
			CHAT_TO_NOW = "";
		}
		super.onDestroy();
	}
}
