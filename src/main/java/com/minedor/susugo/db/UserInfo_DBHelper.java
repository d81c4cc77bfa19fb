/*
 * Stores and reads a user's login session and profile in the user_info table, with rows matched by
 * their log_userid column. One shared instance owns one SusugoDatabase. Every public method opens
 * the database, runs one insert, update or query, and closes it again. Saving first looks the user
 * up and then chooses update or insert. fillValues and fillDbuser map User and its default
 * ReceiptAddress to and from the log_ and addr_ columns.
 */
package com.minedor.susugo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.DBUser;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.model.User;

public class UserInfo_DBHelper {
	private Context mContext; 
	private SusugoDatabase database; 
	
	/**
	 * Created on the first getInstance call and kept afterwards, so the context given on that
	 * first call is the one the database uses.
	 */
	private static UserInfo_DBHelper mInstance; 
	
	private UserInfo_DBHelper(Context context){ 
		mContext = context; 
		database = new SusugoDatabase(context); 
	} 
	
	//产生一个单例设计模式
	public static synchronized UserInfo_DBHelper getInstance(Context context){ 
		// Because the method is synchronized, two threads calling at once cannot both see null and
		// build two helpers. Contexts passed on later calls are ignored.
		if(mInstance == null){ 
			mInstance = new UserInfo_DBHelper(context); 
		} 
		return mInstance; 
	} 
	
	//往表中添加一行数据
	public void addOneUserLog(String userid, String username, String userpass, String session, User userinfo) { 
		// The userid argument is not written; log_userid takes userinfo.userid instead. The two
		// must match for later lookups by userid to find this row.
		SQLiteDatabase db = database.getWritableDatabase(); 
		ContentValues values = new ContentValues(); 
		fillValues(username, userpass, session, userinfo, values);
		
		db.insert(database.TABLE_USER_INFO, null, values); 
		db.close(); 
	} 
	//更新一行数据
	public void updateOneUserLog(String userid, String username, String userpass, String session, User userinfo) { 
		SQLiteDatabase db = database.getWritableDatabase(); 
		ContentValues values = new ContentValues(); 
		fillValues(username, userpass, session, userinfo, values);
		
		// Changes every row whose log_userid equals the userid argument, and nothing if none
		// matches. Address columns are in values only when userinfo has a default address, so
		// otherwise the stored address stays as it was.
		db.update(database.TABLE_USER_INFO, values, "log_userid=?", new String[]{userid}); 
		db.close(); 
	} 
	//是否存在该用户的记录
	public boolean isOneUserLogExist(String userid) { 
		// Runs a full load and discards the row, opening and closing the database like any lookup.
		return this.loadUserLogByUserid(userid)!=null;
	}
	//保存一行数据
	public void saveOneUserLog(String userid, String username, String userpass, String session, User userinfo) { 
		// For example, the first save for a userid finds no row and inserts. A second save finds
		// that row and overwrites it, refreshing lastsession and lastupdatetime.
		if(this.isOneUserLogExist(userid)){
			this.updateOneUserLog(userid, username, userpass, session, userinfo);
		}else{
			this.addOneUserLog(userid, username, userpass, session, userinfo);
		} 
	}
	//保存一行数据
	public void saveOneUserLog(String userid, String username, String session, User userinfo) { 
		if(this.isOneUserLogExist(userid)){
			// This form has no password argument, so username is also passed as the userpass value
			// and stored in both columns.
			this.updateOneUserLog(userid, username, username, session, userinfo);
		}else{
			this.addOneUserLog(userid, username, username, session, userinfo);
		} 
	}
	//更新某个字段
	public void updateOneUserField(String userid, String fieldName, String fieldValue) { 
		SQLiteDatabase db = database.getWritableDatabase(); 
		ContentValues values = new ContentValues(); 
		// fieldName is used as a column name as given, so it must be one of the user_info columns,
		// such as lastsession.
		values.put(fieldName, fieldValue);
		
		db.update(database.TABLE_USER_INFO, values, "log_userid=?", new String[]{userid}); 
		db.close(); 
	} 
	//更新多个字段
	public void updateUserFields(String userid, String[] fieldNames, String[] fieldValues) { 
		SQLiteDatabase db = database.getWritableDatabase(); 
		ContentValues values = new ContentValues(); 
		// Pairs names and values by index, so fieldValues needs at least as many entries as
		// fieldNames; extra values are ignored. A repeated name keeps its last value.
		for(int i=0;i<fieldNames.length;i++){
			values.put(fieldNames[i], fieldValues[i]);
		}
		
		db.update(database.TABLE_USER_INFO, values, "log_userid=?", new String[]{userid}); 
		db.close(); 
	} 
	
	
	//根据用户id查询一条数据
	public DBUser loadUserLogByUserid(String userid){ 
		SQLiteDatabase db = database.getReadableDatabase(); 
		Cursor cursor = db.query(database.TABLE_USER_INFO, null, "log_userid" + "=?" ,new String[]{userid}, null, null, null); 
		DBUser dbuser = new DBUser();
		// Only the first matching row is read. If none matches, the cursor and database are closed
		// and null is returned, which isOneUserLogExist relies on.
		if(cursor.moveToNext()){ 
			this.fillDbuser(cursor, dbuser);
			cursor.close(); 
			db.close();
		}else{
			cursor.close(); 
			db.close();
			dbuser = null;
		}
		return dbuser;
	} 
	
	//获取对象
	private void fillDbuser(Cursor cursor, DBUser dbuser) {
		// Reads columns by name into DBUser, a new User and a ReceiptAddress. These names must
		// match the ones written in fillValues and created in SusugoDatabase.
		dbuser.username = cursor.getString(cursor.getColumnIndex("username"));
		dbuser.userpass = cursor.getString(cursor.getColumnIndex("userpass"));
		dbuser.is_usernameandpass_match = cursor.getString(cursor.getColumnIndex("is_usernameandpass_match"));
		dbuser.lastsession = cursor.getString(cursor.getColumnIndex("lastsession"));
		dbuser.lastupdatetime = cursor.getString(cursor.getColumnIndex("lastupdatetime"));
		User user = new User();
		user.userid = cursor.getString(cursor.getColumnIndex("log_userid"));
		user.userlongid = cursor.getString(cursor.getColumnIndex("log_userlongid"));
		user.userhead = cursor.getString(cursor.getColumnIndex("log_userhead"));
		user.userpass = cursor.getString(cursor.getColumnIndex("log_userpass"));
		user.usernickname = cursor.getString(cursor.getColumnIndex("log_usernickname"));
		user.usertype = cursor.getString(cursor.getColumnIndex("log_usertype"));
		user.userregistration = cursor.getString(cursor.getColumnIndex("log_userregistration"));
		
		user.useridentitystatus = cursor.getString(cursor.getColumnIndex("log_useridentitystatus"));
		user.userloginstatus = cursor.getString(cursor.getColumnIndex("log_userloginstatus"));
		user.usermail = cursor.getString(cursor.getColumnIndex("log_usermail"));
		user.userphone = cursor.getString(cursor.getColumnIndex("log_userphone"));
		user.userflower = cursor.getString(cursor.getColumnIndex("log_userflower"));
		user.userposition = cursor.getString(cursor.getColumnIndex("log_userposition"));
		user.attentionnum = cursor.getString(cursor.getColumnIndex("log_attentionnum"));
		user.attuseridbynum = cursor.getString(cursor.getColumnIndex("log_attuseridbynum"));
		user.usermsgid = cursor.getString(cursor.getColumnIndex("log_usermsgid"));
		
		dbuser.user = user;
		
		ReceiptAddress addr = new ReceiptAddress();
		addr.setAddrid(cursor.getString(cursor.getColumnIndex("addr_addrid")));
		addr.setAddrprovince(cursor.getString(cursor.getColumnIndex("addr_addrprovince")));
		addr.setAddrcity(cursor.getString(cursor.getColumnIndex("addr_addrcity")));
		addr.setAddrdistrict(cursor.getString(cursor.getColumnIndex("addr_addrdistrict")));
		addr.setAddr(cursor.getString(cursor.getColumnIndex("addr_addr")));
		addr.setAddrzipcode(cursor.getString(cursor.getColumnIndex("addr_addrzipcode")));
		addr.setAdddefault(cursor.getString(cursor.getColumnIndex("addr_adddefault")));
		addr.setUserid(cursor.getString(cursor.getColumnIndex("addr_userid")));
		addr.setUsername(cursor.getString(cursor.getColumnIndex("addr_username")));
		addr.setUserphone(cursor.getString(cursor.getColumnIndex("addr_userphone")));
		// A row saved without an address has an empty addr_userid, so no address is attached to
		// the user.
		if(!TextUtils.isEmpty(addr.getUserid())){
			dbuser.user.defaultAddr = addr;
		}
	}

	//填充数据
	private void fillValues(String username, String userpass, String session, User userinfo, ContentValues values) {
		values.put("username", username);
		values.put("userpass", userpass);
		// Every save marks the name and password as matching with "1", whatever values were
		// passed.
		values.put("is_usernameandpass_match", "1");
		values.put("lastsession", session);
		values.put("lastupdatetime", AppData.getTime());
		
		// This column is the key used by every update and by loadUserLogByUserid.
		values.put("log_userid", userinfo.userid);
		values.put("log_userlongid", userinfo.userlongid);
		values.put("log_userhead", userinfo.userhead);
		values.put("log_userpass", userinfo.userpass);
		values.put("log_usernickname", userinfo.usernickname);
		values.put("log_usertype", userinfo.usertype);
		values.put("log_userregistration", userinfo.userregistration);
		
		values.put("log_useridentitystatus", userinfo.useridentitystatus);
		values.put("log_userloginstatus", userinfo.userloginstatus);
		values.put("log_usermail", userinfo.usermail);
		values.put("log_userphone", userinfo.userphone);
		values.put("log_userflower", userinfo.userflower);
		values.put("log_userposition", userinfo.userposition);
		values.put("log_attentionnum", userinfo.attentionnum);
		values.put("log_attuseridbynum", userinfo.attuseridbynum);
		values.put("log_usermsgid", userinfo.usermsgid);
		
		// Skipped when there is no default address. An insert then leaves the addr_ columns null,
		// and an update keeps their old values.
		if(userinfo.defaultAddr!=null){
			values.put("addr_addrid", userinfo.defaultAddr.getAddrid());
			values.put("addr_addrprovince", userinfo.defaultAddr.getAddrprovince());
			values.put("addr_addrcity", userinfo.defaultAddr.getAddrcity());
			values.put("addr_addrdistrict", userinfo.defaultAddr.getAddrdistrict());
			values.put("addr_addr", userinfo.defaultAddr.getAddr());
			values.put("addr_addrzipcode", userinfo.defaultAddr.getAddrzipcode());
			values.put("addr_adddefault", userinfo.defaultAddr.getAdddefault());
			values.put("addr_userid", userinfo.defaultAddr.getUserid());
			values.put("addr_username", userinfo.defaultAddr.getUsername());
			values.put("addr_userphone", userinfo.defaultAddr.getUserphone());
		}
	}
}
