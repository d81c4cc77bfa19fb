/*
 * Stores chat contacts, chat messages and order notifications in the im_user, im_log and order_log
 * tables of a SusugoDatabase, all scoped by owner_userid, behind one process-wide instance.
 * Methods that touch the database are synchronized on the helper; each gets a readable or writable
 * handle, runs its query or write, and closes the handle before returning. Removal is soft:
 * deleteUser and deleteOrderLog set islive to "0", and the read queries return only rows with
 * islive "1". The unread counts read AppData.currUser and return 0 when it is null. The nested
 * IMUser, IMLog and IMOrderMsg classes carry row data, and IMOrderMsg can also be built from a
 * received message whose body is JSON.
 */
package com.minedor.susugo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minedor.susugo.app.AppData;
import com.minedor.susugo.im.MessageAcceptManager;
import com.minedor.susugo.model.OrderMessage;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IMUser_IMLogDBHelper {
	// 单例模式，增加private属性
	private Context mContext;
	/**
	 * Shared by every method, and also used as a second lock inside the count methods.
	 */
	private SusugoDatabase database;
	private static IMUser_IMLogDBHelper mInstance;
	/**
	 * Shared Gson used by the IMOrderMsg constructor that parses a message body.
	 */
	public static Gson gson=new Gson();
	private IMUser_IMLogDBHelper(Context c) {
		mContext = c;
		database = new SusugoDatabase(c);
	}

	/**
	 * 获得数据库帮助类的引用 （只创建1个）
	 * 
	 * @return 返回数据库帮助类的引用
	 */
	public static synchronized IMUser_IMLogDBHelper getInstance(Context c) {
		// Only the first caller's context is stored; later calls return the same helper whatever
		// context they pass.
		if (mInstance == null)
			mInstance = new IMUser_IMLogDBHelper(c);
		return mInstance;
	}

	public synchronized List<IMUser> getAllUser(String owner_userid) {
		SQLiteDatabase db = database.getReadableDatabase();
		// Returns only live contacts of this owner, in the order SQLite yields them, since no
		// ORDER BY is given.
		Cursor cursor = db.query("im_user", null, "owner_userid=? and islive=?",
				new String[] { owner_userid,"1" }, null, null, null);

		List<IMUser> imusers = new ArrayList<IMUser>();
		while (!cursor.isClosed() && cursor.moveToNext()) {
			int pkid = cursor.getInt(cursor.getColumnIndex("id"));
			String isreaded = cursor.getString(cursor
					.getColumnIndex("isreaded"));
			String userid = cursor.getString(cursor
					.getColumnIndex("userid"));
			String username = cursor.getString(cursor
					.getColumnIndex("username"));
			String uiconnet = cursor.getString(cursor
					.getColumnIndex("user_icon_net"));
			String uiconlocal = cursor.getString(cursor
					.getColumnIndex("user_icon_local"));
			String lastcontent = cursor.getString(cursor
					.getColumnIndex("last_content"));
			String lasttime = cursor.getString(cursor
					.getColumnIndex("last_time"));
			IMUser imu = new IMUser(pkid, userid, username, uiconnet, uiconlocal, lastcontent, lasttime, isreaded);
			imusers.add(imu);
		}
		cursor.close();
		// The handle is closed on every call, so the next method reopens it.
		db.close();

		return imusers;
	}
	public synchronized void saveUser(IMUser imu,String owner_userid){
		// The existence check uses AppData.currUser.userid while the insert or update uses
		// owner_userid, so AppData.currUser must be non-null, and the two ids agree only when
		// callers pass the current user.
		IMUser eu = getUserById(imu.userId,AppData.currUser.userid);
		// getUserById ignores removed rows, so a contact that deleteUser marked with islive "0"
		// gets a new live row here rather than having the old one brought back.
		if(eu==null)
			addUser(imu, owner_userid);
		else 
			updateUser(imu,owner_userid);
		
	}
	public synchronized int addUser(IMUser imu,String owner_userid) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("owner_userid", owner_userid);
		values.put("isreaded", imu.isreaded);
		values.put("userid", imu.userId);
		values.put("username", imu.username);
		values.put("user_icon_net", imu.faviconNet);
		values.put("user_icon_local", imu.faviconLocal);
		values.put("last_content", imu.lastContent);
		values.put("last_time", imu.lastTime);
		// New contact rows always start live.
		values.put("islive", "1");

		// SQLite's insert returns the new row id, or -1 if the insert failed; it is narrowed to
		// int.
		int pkid = (int) db.insert("im_user", null, values);
		db.close();
		return pkid;
	}

	public synchronized void updateUser(IMUser imu,String owner_userid) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		// userid and owner_userid are not written because they are the match keys in the where
		// clause.
		values.put("isreaded", imu.isreaded);
		values.put("username", imu.username);
		values.put("user_icon_net", imu.faviconNet);
		values.put("user_icon_local", imu.faviconLocal);
		values.put("last_content", imu.lastContent);
		values.put("last_time", imu.lastTime);
		// Only the live row is updated: a row removed by deleteUser stays removed.
		values.put("islive", "1");
		db.update("im_user", values, "userid=? and owner_userid=? and islive=?",new String[]{imu.userId,owner_userid,"1"});
		db.close();
	}
	public synchronized void deleteUser(String userid,String owner_userid) {
		
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("islive", "0");
		// Every row for this contact and owner is marked, whatever its current state; the rows
		// stay in the table.
		db.update("im_user", values, "userid=? and owner_userid=?",
				new String[] { userid, owner_userid });
		db.close();
	}

	public synchronized void setUserIsreaded(String userid,String owner_userid) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("isreaded", "1");
		// Marks all matching rows read, removed ones included, because islive is not part of the
		// filter.
		db.update("im_user", values, "userid=? and owner_userid=?",
				new String[] { userid,owner_userid });
		db.close();
	}

	public synchronized void addLogs(List<IMLog> logs,String owner_userid) {
		
		SQLiteDatabase db = database.getWritableDatabase();
		// Each message is inserted separately with no transaction, so messages inserted before a
		// failing one stay saved; an empty list opens and closes the database without writing.
		for(int i=0;i<logs.size();i++)
		{
			ContentValues values = new ContentValues();
			values.put("owner_userid", owner_userid);
			values.put("from_user", logs.get(i).getFrom());
			values.put("to_user", logs.get(i).getTo());
			values.put("content", logs.get(i).getContent());
			values.put("type", logs.get(i).getType());
			values.put("time", logs.get(i).getTime());
			db.insert("im_log", null, values);
		}
		
		db.close();
	}
	public synchronized int addOneLog(IMLog log,String owner_userid)
	{
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("owner_userid", owner_userid);
		values.put("from_user", log.getFrom());
		values.put("to_user", log.getTo());
		values.put("content", log.getContent());
		values.put("type", log.getType());
		values.put("time", log.getTime());
		int lastlogid=(int)db.insert("im_log", null, values);
		db.close();
		return lastlogid;
	}
	public synchronized List<IMLog> getLogsByUser(String userid,String owner_userid,int startIndex,int dataSize) {
		   SQLiteDatabase db = database.getReadableDatabase();
		   // Matches messages sent to or from userid, newest id first, then skips startIndex rows
		   // and takes dataSize. For example, startIndex 0 and dataSize 20 give the 20 newest, and
		   // startIndex 20 gives the next 20 older ones.
		   Cursor cursor = db.rawQuery("select * from im_log where (to_user=? or from_user=?) and owner_userid=? order by id desc limit ?,?", new String[] { userid,userid,owner_userid, ""+startIndex,""+dataSize });
		   List<IMLog> logs = new ArrayList<IMLog>();
		   while (!cursor.isClosed() && cursor.moveToNext()) {
		    String from = cursor.getString(cursor.getColumnIndex("from_user"));
		    String to = cursor.getString(cursor.getColumnIndex("to_user"));
		    String content = cursor.getString(cursor.getColumnIndex("content"));
		    String time = cursor.getString(cursor.getColumnIndex("time"));
		    String type = cursor.getString(cursor.getColumnIndex("type"));
		    // Rows arrive with ids descending, for example 30, 29, 28. Inserting each at index 0
		    // leaves the list as 28, 29, 30.
		    IMLog l = new IMLog(from, to, content, time, type);
		    // 按时间正序排列，最新的在最后
		    logs.add(0, l);
		   }
		   cursor.close();
		   db.close();

		   return logs;
	}
	//order log
	/**
	 * 删除订单消息
	 * @param logid
	 * @param owner_userid
	 */
	public synchronized void deleteOrderLog(int logid,String owner_userid) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("islive", "0");
		// The id is bound as text; the row stays in order_log but the read queries no longer
		// return it.
		db.update("order_log", values, "id=? and owner_userid=?",new String[]{""+logid,owner_userid});
		db.close();
	}
	public synchronized List<IMOrderMsg> getOrderLogsBuyer(String owner_userid) {
		SQLiteDatabase db = database.getReadableDatabase();
		// Selects live rows of this owner whose type2 equals "01402", with no ORDER BY, so the
		// list follows SQLite's row order.
		Cursor cursor = db.query("order_log", null, 
				"type2=? and owner_userid=? and islive=?",
				new String[] { "01402", owner_userid,"1" },
				null, null, null);
		
		List<IMOrderMsg> orderLogs = new ArrayList<IMOrderMsg>();
		while (!cursor.isClosed() && cursor.moveToNext()) {
			int pkid = cursor.getInt(cursor.getColumnIndex("id"));
			String from = cursor.getString(cursor.getColumnIndex("from_user"));
			String to = cursor.getString(cursor.getColumnIndex("to_user"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			String type = cursor.getString(cursor.getColumnIndex("type2"));
		    String isreaded = cursor.getString(cursor.getColumnIndex("isreaded"));
		    String rela_order_id = cursor.getString(cursor.getColumnIndex("rela_order_id"));
		    String rela_order_type = cursor.getString(cursor.getColumnIndex("rela_order_type"));
		    String rela_img_path = cursor.getString(cursor.getColumnIndex("rela_img_path"));
		  
		    IMOrderMsg l = new IMOrderMsg(from, to, content, time,type,isreaded,rela_order_id,rela_order_type,rela_img_path);
		    // The constructor takes no id, so the primary key is set afterwards;
		    // setOneOrderLogReaded(IMOrderMsg) depends on it.
		    l.id=pkid;
		    orderLogs.add(l);
		}
		cursor.close();
		db.close();
		
		return orderLogs;
	}
	
	public synchronized List<IMOrderMsg> getOrderLogsSeller(String owner_userid) {
		SQLiteDatabase db = database.getReadableDatabase();
		// Same as getOrderLogsBuyer except that type2 must equal "01401".
		Cursor cursor = db.query("order_log", null, 
				"type2=? and owner_userid=? and islive=?",
				new String[] { "01401", owner_userid ,"1"},
				null, null, null);
		
		
		List<IMOrderMsg> orderLogs = new ArrayList<IMOrderMsg>();
		while (!cursor.isClosed() && cursor.moveToNext()) {
			int pkid = cursor.getInt(cursor.getColumnIndex("id"));
			String from = cursor.getString(cursor.getColumnIndex("from_user"));
			String to = cursor.getString(cursor.getColumnIndex("to_user"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			String type = cursor.getString(cursor.getColumnIndex("type2"));
		    String isreaded = cursor.getString(cursor.getColumnIndex("isreaded"));
		    String rela_order_id = cursor.getString(cursor.getColumnIndex("rela_order_id"));
		    String rela_order_type = cursor.getString(cursor.getColumnIndex("rela_order_type"));
		    String rela_img_path = cursor.getString(cursor.getColumnIndex("rela_img_path"));
		    IMOrderMsg l = new IMOrderMsg(from, to, content, time,type,isreaded,rela_order_id,rela_order_type,rela_img_path);
		    l.id=pkid;
		    orderLogs.add(l);
		}
		cursor.close();
		db.close();
		
		return orderLogs;
	}
	
	public synchronized int addOrderLog(IMOrderMsg order,String owner_userid) {
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("owner_userid", owner_userid);
		values.put("from_user", order.from);
		values.put("to_user", order.to);
		values.put("content", order.content);
		values.put("type2", order.type2);
		values.put("time", order.time);
		// For a message built from a received SusugoMessage this is "0", so the row counts as
		// unread.
		values.put("isreaded", order.isreaded);
		values.put("rela_order_id", order.rela_order_id);
		values.put("rela_order_type", order.rela_order_type);
		values.put("rela_img_path", order.rela_img_path);
		// New order rows always start live.
		values.put("islive", "1");

		int lastlogid=(int)db.insert("order_log", null, values);
		db.close();
		
		return lastlogid;
	}
	
	public synchronized IMUser getUserById(String userid,String owner_userid) {
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor cursor = db
				.query("im_user", null, "userid=? and owner_userid=? and islive=?",
						new String[] { userid, owner_userid ,"1"}, null, null, null);
		// This branch returns before any close, which leaves the handle open.
		if (cursor == null)
			return null;

		IMUser imu = null;
		// If several live rows match, the last one read is returned; null means no live row was
		// found.
		while (!cursor.isClosed() && cursor.moveToNext()) {
			int pkid = cursor.getInt(cursor.getColumnIndex("id"));
			String isreaded = cursor.getString(cursor
					.getColumnIndex("isreaded"));
			String username = cursor.getString(cursor
					.getColumnIndex("username"));
			String uiconnet = cursor.getString(cursor
					.getColumnIndex("user_icon_net"));
			String uiconlocal = cursor.getString(cursor
					.getColumnIndex("user_icon_local"));
			String lastcontent = cursor.getString(cursor
					.getColumnIndex("last_content"));
			String lasttime = cursor.getString(cursor
					.getColumnIndex("last_time"));
			imu = new IMUser(pkid, userid, username, uiconnet, uiconlocal,
					lastcontent, lasttime, isreaded);
		}

		cursor.close();
		db.close();

		return imu;
	}
	public synchronized boolean isUserExists(String userid){
		// Checks against the current user from AppData, which must be set.
		return getUserById(userid,AppData.currUser.userid)!=null;
	}
	public synchronized void setOneOrderLogReaded(int orderlogid){
		SQLiteDatabase db = database.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("isreaded", "1");
		// Matches on id alone, with no owner or islive filter.
		db.update("order_log", values, "id=?",new String[]{""+orderlogid});
		db.close();
	}
	public synchronized void setOneOrderLogReaded(IMOrderMsg order)
	{
		setOneOrderLogReaded(order.id);
	}
	public synchronized void setOrderLogsReaded(List<IMOrderMsg> orderlogs){
		// Each item opens and closes the database separately; an empty list does nothing.
		for(IMOrderMsg imm:orderlogs)
			setOneOrderLogReaded(imm.id);
	}
	
	public synchronized int getUnreadmsgBuyerCount(){
		// Also locks the database object, which nests inside the lock this synchronized method
		// already holds on the helper.
		synchronized (database) {
			int c = 0;
			// With no signed-in user the count stays 0 and no query runs.
			if (AppData.currUser != null) {
				SQLiteDatabase db = database.getReadableDatabase();
				// count(*) yields one row with one column, which is read at index 0.
				Cursor cursor = db.query("order_log", new String[] { "count(*)" },
						"type2=? and isreaded=? and owner_userid=? and islive=?" ,
						new String[] {"01402", "0",AppData.currUser.userid,"1"}, null, null, null);

				if (cursor != null && !cursor.isClosed())
					try {
						if (cursor.moveToNext()) {
							c = cursor.getInt(0);
						}
					} catch (java.lang.IllegalStateException ie) {
					} finally {
						cursor.close();
						db.close();
					}
			}
			return c;
		}
	}
	/**
	 * Same as getUnreadmsgBuyerCount except that type2 must equal "01401".
	 */
	public synchronized int getUnreadmsgSellerCount(){
		synchronized (database) {
			int c = 0;
			if (AppData.currUser != null) {
				SQLiteDatabase db = database.getReadableDatabase();
				Cursor cursor = db.query("order_log", new String[] { "count(*)" },
						"type2=? and isreaded=? and owner_userid=? and islive=?" ,
						new String[] {"01401", "0",AppData.currUser.userid,"1"}, null, null, null);

				if (cursor != null && !cursor.isClosed())
					try {
						if (cursor.moveToNext()) {
							c = cursor.getInt(0);
						}
					} catch (java.lang.IllegalStateException ie) {
					} finally {
						cursor.close();
						db.close();
					}
			}
			return c;
		}
	}
	public synchronized int getUnreadmsgOrderCount(){
		synchronized (database) {
		int unreadmsgcountorder = 0;
		if (AppData.currUser != null) {
			SQLiteDatabase db = database.getReadableDatabase();
			// Counts unread live order rows of every type2, so it covers the rows counted by both
			// the buyer and the seller counts.
			Cursor cursor = db.query("order_log", new String[] { "count(*)" },
					"isreaded=? and owner_userid=? and islive=?",
					new String[] { "0",AppData.currUser.userid,"1" }, null, null, null);

			if (cursor != null && !cursor.isClosed())
				try {
					if (cursor.moveToNext()) {
						unreadmsgcountorder = cursor.getInt(0);
					}
				} catch (java.lang.IllegalStateException ie) {
				} finally {
					cursor.close();
					db.close();
				}
		}

		return unreadmsgcountorder;
		}
	}

	public synchronized int getUnreadmsgPrivateCount() {
		int unreadmsgcount = 0;
		synchronized (database) {
			if (AppData.currUser != null) {
				
				SQLiteDatabase db = database.getReadableDatabase();
				// Counts contacts whose row is unread, not messages, so one contact counts once
				// however many messages arrived.
				Cursor cursor = db.query("im_user", new String[] { "count(*)" },
						"isreaded=? and owner_userid=? and islive=?",
						new String[] { "0",AppData.currUser.userid ,"1"}, null, null, null);

				if (cursor != null && !cursor.isClosed())
					try {
						if (cursor.moveToNext()) {
							unreadmsgcount = cursor.getInt(0);
						}
					} catch (java.lang.IllegalStateException ie) {
					} finally {
						cursor.close();
						db.close();
					}
			}

			return unreadmsgcount;
		}
	}
	
	/**
	 * Not synchronized itself; each part takes its own locks. For example, 3 unread order rows and
	 * 2 unread contacts give 5.
	 */
	public int getUnreadmsgCount(){
		int unreadmsgcountorder = getUnreadmsgOrderCount();
		int unreadmsgcountprivate=getUnreadmsgPrivateCount();
		return unreadmsgcountorder+unreadmsgcountprivate;
	}
	////IMUser 类////
	public static class IMUser {
		/**
		 * Primary key of the im_user row, filled from the "id" column when read back.
		 */
		public int id;
		String userId;
		String username;
		String faviconNet;
		String faviconLocal;
		String lastContent;
		String lastTime;
		/**
		 * Holds "0" or "1" as a string, matching the values the queries filter on.
		 */
		public String isreaded;

		public IMUser() {

		}

		@Override
		public String toString() {
			return "IMUser [userId=" + userId + ", username=" + username
					+ ", faviconNet=" + faviconNet + ", faviconLocal="
					+ faviconLocal + ", lastContent=" + lastContent
					+ ", lastTime=" + lastTime + ", isreaded=" + isreaded + "]";
		}

		/**
		 * Argument order differs from the field order in toString: the row id comes first and the
		 * read flag last.
		 */
		public IMUser(int pkid, String userid, String username,
				String faviconNet, String faviconLocal, String lastContent,
				String lastTime, String isreaded) {
			this.id = pkid;
			this.userId = userid;
			this.username = username;
			
			this.faviconNet = faviconNet;
			this.faviconLocal = faviconLocal;
			this.lastContent = lastContent;
			this.lastTime = lastTime;
			this.isreaded = isreaded;
		}

		/**
		 * @return the username
		 */
		public String getUsername() {
			return username;
		}

		/**
		 * @param username
		 *            the username to set
		 */
		public void setUsername(String username) {
			this.username = username;
		}

		/**
		 * @return the userId
		 */
		public String getUserId() {
			return userId;
		}

		/**
		 * @param userId
		 *            the userId to set
		 */
		public void setUserId(String userId) {
			this.userId = userId;
		}

		/**
		 * @return the faviconNet
		 */
		public String getFaviconNet() {
			return faviconNet;
		}

		/**
		 * @param faviconNet
		 *            the faviconNet to set
		 */
		public void setFaviconNet(String faviconNet) {
			this.faviconNet = faviconNet;
		}

		/**
		 * @return the faviconLocal
		 */
		public String getFaviconLocal() {
			return faviconLocal;
		}

		/**
		 * @param faviconLocal
		 *            the faviconLocal to set
		 */
		public void setFaviconLocal(String faviconLocal) {
			this.faviconLocal = faviconLocal;
		}

		/**
		 * @return the lastContent
		 */
		public String getLastContent() {
			return lastContent;
		}

		/**
		 * @param lastContent
		 *            the lastContent to set
		 */
		public void setLastContent(String lastContent) {
			this.lastContent = lastContent;
		}

		/**
		 * @return the lastTime
		 */
		public String getLastTime() {
			return lastTime;
		}

		/**
		 * @param lastTime
		 *            the lastTime to set
		 */
		public void setLastTime(String lastTime) {
			this.lastTime = lastTime;
		}

		public String getIsreaded() {
			return isreaded;
		}

		public void setIsreaded(String isreaded) {
			this.isreaded = isreaded;
		}

	}

	////IMLog 类////
	/**
	 * 用户对话信息
	 */
	public static class IMLog implements Serializable {
		/**
		 * Serializable, so message objects can be passed where Java serialization is used.
		 */
		String from;
		String to;
		String content;
		String time;
		String type;

		public IMLog(String from, String to, String content, String time,
				String type) {
			this.from = from;
			this.to = to;
			this.content = content;
			this.time = time;
			this.type = type;
		}

		/**
		 * @return the from
		 */
		public String getFrom() {
			return from;
		}

		/**
		 * @param from
		 *            the from to set
		 */
		public void setFrom(String from) {
			this.from = from;
		}

		/**
		 * @return the to
		 */
		public String getTo() {
			return to;
		}

		/**
		 * @param to
		 *            the to to set
		 */
		public void setTo(String to) {
			this.to = to;
		}

		/**
		 * @return the content
		 */
		public String getContent() {
			return content;
		}
		/**
		 * @param content
		 *            the content to set
		 */
		public void setContent(String content) {
			this.content = content;
		}

		/**
		 * @return the time
		 */
		public String getTime() {
			return time;
		}

		/**
		 * @param time
		 *            the time to set
		 */
		public void setTime(String time) {
			this.time = time;
		}

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param type
		 *            the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return "IMLog [from=" + from + ", to=" + to + ", content="
					+ content + ", time=" + time + ", type=" + type + "]";
		}

		public boolean isOrderMsg() {
			// Only a type of exactly "1" counts; a null or any other type gives false.
			return "1".equals(type);
		}
	}
	///IM消息中的订单消息
	public static class IMOrderMsg{
		/**
		 * Neither constructor sets this, so it stays 0 until a query copies in the row's primary
		 * key.
		 */
		public int id;
		public String from;
		 public String to;
		 public String content;
		 public String time;
		 public String type2;
		 public String isreaded;
		  public String rela_order_id;
		  public String rela_order_type;
		  public String rela_img_path;
		  public IMOrderMsg(String from, String to, String content,
					String time, String type2, String isreaded,
					String rela_order_id, String rela_order_type,String rela_img_path) {
				this.from = from;
				this.to = to;
				this.content = content;
				this.time = time;
				this.type2 = type2;
				this.isreaded = isreaded;
				this.rela_order_id = rela_order_id;
				this.rela_order_type=rela_order_type;
				this.rela_img_path=rela_img_path;

			}
		  public IMOrderMsg(MessageAcceptManager.SusugoMessage msg){
			   // The body is parsed as an OrderMessage with the shared Gson, and each field below
			   // is copied from it.
			   String jsonContent=msg.getBody();
			   // 消息体为订单消息的JSON
			   OrderMessage orderm=gson.fromJson(jsonContent, OrderMessage.class);
			   
			   this.from=orderm.instancemsgfrom;
				this.to=orderm.instancemsgto;
				this.content =orderm.instancemsgmessage;
				// 使用本地接收时间
				this.time =AppData.getTime2();
				this.type2=orderm.instancemsgtype;
				// Received order messages start unread.
				this.isreaded ="0";
				// rela_order_id takes instancemsgop and rela_order_type takes instancemsgobj from
				// the parsed body.
				this.rela_order_id=orderm.instancemsgop;
				this.rela_order_type=orderm.instancemsgobj;
				this.rela_img_path=orderm.instancemsgimg;
		  }
	}
}
