/*
 * Copies a bundled province, city and zone SQLite file out of the app's raw resources into a
 * folder under the cache directory on first use, then opens it and answers lookup queries against
 * it. CreateCityDBManager builds one shared instance, and its constructor must set the static
 * DB_PATH before calling openDatabase, because openDatabase reads DB_PATH to create the folder.
 * The three query methods read the db field that the constructor fills, and each turns cursor rows
 * into maps holding only "name" and "id" keys.
 */
package com.minedor.susugo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.minedor.susugo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 省市区数据库管理类 使用单例模式来打开数据库
 * 
 *         1：判断缓存目录中是否存在数据库，若存在，直接通过SQLiteDatabase打开数据库
 *         2：若不存在，从raw目录中拿到数据库，存放在缓存目录中
 * 
 */
public class CityDatabaseManager {
	Context context = null;
	private SQLiteDatabase db = null;
	private final int BUFFER_SIZE = 1024;
	private File file = null;
	public static final String PACKAGE_NAME = "com.minedor.susugo";
	/**
	 * Null until the first instance is built; the constructor then sets it to the cache folder
	 * path shared by every later call.
	 */
	public static String DB_PATH = null;
	public static final String DB_NAME = "china_province_city_zone.db"; // 数据库的名字
	private static final String TABLE_PROVINCE = "t_province";
	private static final String TABLE_CITY = "t_city";
	private static final String TABLE_ZONE = "t_zone";
	static CityDatabaseManager mInstance = null;
	private SQLiteDatabase database;

	// 创建 Manager Instance
	public static CityDatabaseManager CreateCityDBManager(Context context) {
		// The first call's context is kept; later calls return the same instance and ignore their
		// context argument.
		if (mInstance == null) {
			mInstance = new CityDatabaseManager(context);
			return mInstance;
		} else {
			return mInstance;
		}
	}

	// 获取 DataBase
	public SQLiteDatabase getDatabase() {
		return db;
	}

	private CityDatabaseManager(Context context) {
		this.context = context;

		// The path becomes the cache directory plus "/com.minedor.susugo", so the file ends up at
		// <cache>/com.minedor.susugo/china_province_city_zone.db.
		DB_PATH = context.getCacheDir() + "/" + PACKAGE_NAME;
		db = openDatabase(DB_PATH + "/" + DB_NAME);
	}

	/**
	 * 打开数据库
	 */
	private SQLiteDatabase openDatabase(String dbfile) {

		try {
			// 缓存数据库目录是否存在，若不存在 则创建改目录
			File fileDir = new File(DB_PATH);
			if (!fileDir.exists()) {
				// mkdir creates only this last folder level, which works because getCacheDir
				// already exists.
				fileDir.mkdir();
			}

			// 判断文件是否存在，若不存在则从raw目录中copy到缓存目录一份
			file = new File(dbfile);
			// A file that is already present is reused as it is, so an updated raw resource is not
			// copied over an existing cached file.
			if (!file.exists()) {
				InputStream is = this.context.getResources().openRawResource(
						R.raw.china_province_city_zone); // 欲导入的数据库
				file.createNewFile();

				FileOutputStream fos = new FileOutputStream(dbfile); // 用输出流写到缓存目录
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// read returns -1 at end of stream, so the loop copies 1024-byte chunks until
				// count drops to zero or below.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
					fos.flush();
				}
				fos.close();
				is.close();
			}
			// The copied file is opened read-write; after a successful copy it already exists, so
			// nothing new is created here.
			database = SQLiteDatabase.openOrCreateDatabase(dbfile, null); // 从目录包中打开数据库
			return database;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			file.delete(); // a partial copy would be reused as it is on the next start
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		} catch (Exception e) {
			// Other exceptions leave the file on disk, unlike the two IO cases above.
			e.printStackTrace();
		}
		// On any failure getDatabase then returns null.
		return null;
	}

	/**
	 * 获取省份数据
	 */
	public List<Map<String, String>> getAllProvince() {
		List<Map<String, String>> province = new LinkedList<Map<String, String>>();

		Cursor cursor = db.query(TABLE_PROVINCE, null, null, null, null, null,
				null);
		// Logs every column name of the province table at error level before reading rows.
		for (int i = 0; i < cursor.getColumnNames().length; i++) {
			Log.e("ColumnNames", cursor.getColumnNames()[i]);
		}
		while (cursor.moveToNext()) {
			Map<String, String> map = new Hashtable<String, String>();
			String pro_name = cursor.getString(cursor
					.getColumnIndex("ProName"));
			String pro_sort = cursor.getString(cursor
					.getColumnIndex("ProSort"));
			map.put("name", pro_name);
			// The "id" value is the ProSort column, not a row key.
			map.put("id", pro_sort);
			province.add(map);
		}
		cursor.close();

		return province;
	}

	/**
	 * 获取 city 数据
	 */
	public List<Map<String, String>> findCityById(String pId) {
		List<Map<String, String>> city = new LinkedList<Map<String, String>>();
		
		// Only cities whose ProID equals pId are returned; their "id" values come from CitySort.
		Cursor cursor = db.query(TABLE_CITY, null, "ProID=?",
				new String[] { pId }, null, null, null);
		while (cursor.moveToNext()) {
			Map<String, String> map = new Hashtable<String, String>();
			String city_name = cursor.getString(cursor
					.getColumnIndex("CityName"));
			String city_id = cursor.getString(cursor.getColumnIndex("CitySort"));
			
			map.put("name", city_name);
			map.put("id", city_id);
			city.add(map);
		}
		cursor.close();

		return city;
	}

	/**
	 * 获取 zone 数据
	 */
	public List<Map<String, String>> findZoneById(String cId) {
		List<Map<String, String>> zone = new LinkedList<Map<String, String>>();
		
		Cursor cursor = db.query(TABLE_ZONE, null, "CityID=?",
				new String[] { cId }, null, null, null);
		while (cursor.moveToNext()) {
			Map<String, String> map = new Hashtable<String, String>();
			String zone_name = cursor.getString(cursor
					.getColumnIndex("ZoneName"));
			// Because rows are filtered on CityID, every zone map from one call carries the same
			// "id", equal to cId.
			String city_id = cursor.getString(cursor.getColumnIndex("CityID"));
			map.put("name", zone_name);
			map.put("id", city_id);
			zone.add(map);
		}
		cursor.close();

		return zone;
	}
}
