/*
 * Creates and opens the app's local SQLite file through SQLiteOpenHelper. The helper calls
 * onCreate once, when the file is first made, to build the im_user, im_log, order_log and
 * user_info tables. Callers construct it with a context and then ask it for a readable or writable
 * database. They use the table name constants to refer to tables without repeating strings.
 */
package com.minedor.susugo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SusugoDatabase extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "susugo";
	public static final String TABLE_IM_USER = "im_user";
	public static final String TABLE_IM_LOG = "im_log";
	public static final String TABLE_ORDER_LOG = "order_log";
	public static final String TABLE_USER_INFO = "user_info";
	public static final String TABLE_USER_LOG = "user_log";
		
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. A higher value makes it
	 * call onUpgrade instead of onCreate on an existing database.
	 */
	private static final short VERSION = 1;

	/**
	 * Lets a caller choose another file name, cursor factory or schema version. The one-argument
	 * constructor fixes these to DATABASE_NAME, the default factory and VERSION.
	 */
	public SusugoDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
	}

	public SusugoDatabase(Context context) {
		this(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("SQLiteDatabase", "onCreate");
		// One buffer is reused for every statement. Clearing it with delete after each execSQL
		// keeps the next statement from being appended to the previous one.
		StringBuffer sql = new StringBuffer();
		// id is INTEGER PRIMARY KEY, so SQLite fills it from the rowid when an insert leaves it
		// out. SQLite does not enforce the varchar lengths.
		sql.append("create table ").append(TABLE_IM_USER).append("( id INTEGER PRIMARY KEY, owner_userid varchar(50), userid varchar(50), username varchar(50), user_icon_net varchr(200), user_icon_local varchar(200), last_content varchar(200), isreaded varchar(5), islive varchar(5), last_time varchar(200))");
		db.execSQL(sql.toString());
		sql.delete(0, sql.length());
		sql.append("create table ").append(TABLE_IM_LOG).append("(id INTEGER PRIMARY KEY, owner_userid varchar(50),from_user varchar(50),to_user varchar(50),content varchar(400),type varchar(10),time varchar(100))");
		db.execSQL(sql.toString());
		sql.delete(0, sql.length());
		sql.append("create table ").append(TABLE_ORDER_LOG).append("(id INTEGER PRIMARY KEY, owner_userid varchar(50),from_user varchar(50),to_user varchar(50),content varchar(400),type2 varchar(10),isreaded varchar(5),rela_order_id varchar(50),rela_order_type varchar(50),rela_img_path varchar(100),islive varchar(5),time varchar(100))");
		db.execSQL(sql.toString());
		sql.delete(0, sql.length());
		// user_info has three groups of columns: login fields, log_ columns mirroring User, and
		// addr_ columns mirroring its default ReceiptAddress. UserInfo_DBHelper reads and writes
		// all of them by name.
		sql.append("create table ").append(TABLE_USER_INFO).append("(id INTEGER PRIMARY KEY, username varchar(50),userpass varchar(50),is_usernameandpass_match varchar(5),lastsession varchar(50)").append(",lastupdatetime varchar(50)")
				.append(",log_userid varchar(50)")
				.append(",log_userlongid varchar(50)")
				.append(",log_userhead varchar(50)")
				.append(",log_userpass varchar(50)")
				.append(",log_usernickname varchar(50)")
				.append(",log_usertype varchar(50)")
				.append(",log_userregistration varchar(50)")
				
				.append(",log_useridentitystatus varchar(50)")
				.append(",log_userloginstatus varchar(50)")
				.append(",log_usermail varchar(50)")
				.append(",log_userphone varchar(50)")
				.append(",log_userflower varchar(50)")
				.append(",log_userposition varchar(50)")
				.append(",log_attentionnum varchar(50)")
				.append(",log_attuseridbynum varchar(50)")
				.append(",log_usermsgid varchar(50)")
				
				.append(",addr_addrid varchar(50)")
				.append(",addr_addrprovince varchar(50)")
				.append(",addr_addrcity varchar(50)")
				.append(",addr_addrdistrict varchar(50)")
				.append(",addr_addr varchar(50)")
				.append(",addr_addrzipcode varchar(50)")
				.append(",addr_adddefault varchar(50)")
				.append(",addr_userid varchar(50)")
				.append(",addr_username varchar(50)")
				.append(",addr_userphone varchar(50)")
				.append(")");
		db.execSQL(sql.toString());
		sql.delete(0, sql.length());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
