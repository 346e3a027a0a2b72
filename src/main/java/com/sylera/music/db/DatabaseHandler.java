/*
 * Keeps one shared SQLite connection for the app and builds its schema from the asset sql.json,
 * whose keys are version numbers that map to arrays of SQL statements. The constructor loads that
 * JSON into a static field before it opens the database, so onCreate and onUpgrade can replay the
 * statements one version at a time. On top of the schema sit lookups and writes for a user table,
 * a user_weibo table and a download_info table. Each download_info row holds a title, image, file
 * path, byte counts, url and time. Most download methods are synchronized on the single instance,
 * so reads and progress updates from different threads don't interleave.
 */
package com.sylera.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylera.music.bean.UserBean;
import com.sylera.music.download.DownloadInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据库工具
 * 
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	
	/**
	 * Parsed content of sql.json, shared by all instances; execSQLByVersion reads it, so it has to
	 * be set before the database is first opened.
	 */
	private static JSONObject sqlJson;

	/** 数据库版本 */
	private static final int DATABASE_VERSION = 1;
	/** 数据库名称 */
	private static final String DATABASE_NAME = "56music";
	/** 表名 */
	private static final String TABLE_USER = "user";
	/** 微播表(用户发的)名 */
	private static final String TABLE_USER_WEIBO = "user_weibo";

	/**
	 * Writable connection opened once in the constructor and used by every query method below.
	 */
	private SQLiteDatabase db;
	/**
	 * Lazily created singleton; getInstance is synchronized so two threads can't each build one.
	 */
	private static DatabaseHandler databaseHandler;

	public static final int CAN_DELETE_LABEL = 0;// 可以删除
	public static final int CANNOT_DELETE_LABEL = 1;// 不可刪除

	/**
	 * The same pattern writes lastlogintime on insert and parses it back in findUserByUserId,
	 * which keeps the two in step.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public synchronized static DatabaseHandler getInstance(Context ctx) {
		if (databaseHandler == null) {
			databaseHandler = new DatabaseHandler(ctx);
		}
		return databaseHandler;
	}

	/**
	 * Closes the helper's own database first and then the cached connection.
	 */
	public synchronized void close() {
		super.close();
		db.close();
	}

	private DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Has to run before getWritableDatabase, because that call may trigger onCreate or
		// onUpgrade, and both read sqlJson.
		readSQLFromFile(context);
		db = this.getWritableDatabase();
	}
	
	/**
	 * 从assets中的sql.json读取各版本的建表语句
	 */
	private void readSQLFromFile(Context context) {
		AssetManager am = context.getAssets();
		BufferedInputStream is = null;
		ByteArrayOutputStream bao;
		byte[] buff = new byte[4096];
		try {
			is = new BufferedInputStream(am.open("sql.json"));
			bao = new ByteArrayOutputStream();
			// Copies the asset in 4096-byte chunks until read returns -1 at the end of the stream.
			for (;;) {
				int len = is.read(buff);
				if (-1 == len) {
					break;
				}
				bao.write(buff, 0, len);
			}

			// Decodes as UTF-8 whatever the platform's default charset is.
			String json = new String(bao.toByteArray(),"utf-8");
			sqlJson = new JSONObject(json);
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh database replays every version from the first; with version 1 that is only the
		// array under key "1".
		execSQLByVersion(db, 0, DATABASE_VERSION);
	}
	
	/**
	 * Runs the statements for each version after oldVersion up to newVersion, in order; for
	 * example an upgrade from 1 to 3 runs the arrays under "2" and then "3". If a version's key is
	 * missing or isn't an array, the error is printed and the loop goes on with the next version.
	 */
	private static void execSQLByVersion(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion; i < newVersion; i++) {
			try {
				JSONArray array = sqlJson.getJSONArray(Integer.toString(i + 1));
				for (int j = 0; j < array.length(); j++) {
					db.execSQL(array.getString(j));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion == newVersion) {
			return;
		}
		execSQLByVersion(db, oldVersion, newVersion);
	}	

	/**
	 * 根据用户id查询用户信息
	 * 
	 * @param userid
	 * @return
	 */
	public UserBean findUserByUserId(String userid) {
		Cursor cs = db.query(TABLE_USER, null, "userid = ?",
				new String[] { userid }, null, null, null, null);
		UserBean user = null;
		// Only the first matching row is read; with no match the method returns null.
		if (cs.moveToFirst()) {
			user = new UserBean();
			user.setUserid(cs.getString(cs.getColumnIndex("userid")));
			user.setNickname(cs.getString(cs.getColumnIndex("nickname")));
			user.setUser_hex(cs.getString(cs.getColumnIndex("user_hex")));
			user.setPass_hex(cs.getString(cs.getColumnIndex("pass_hex")));
			user.setMemberId(cs.getString(cs.getColumnIndex("member_id")));
			user.setUfaceurl(cs.getString(cs.getColumnIndex("ufaceurl")));
			// If lastlogintime can't be parsed, the user is still returned with that field left
			// unset.
			try {
				user.setLastlogintime(DATE_FORMAT.parse(cs.getString(cs
						.getColumnIndex("lastlogintime"))));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		cs.close();
		return user;
	}

	/**
	 * 根据用户id，判断如果用户不存在，则插入
	 * 
	 * @param user
	 */
	public void insertUserIfNotExisted(UserBean user) {
		// Existence is checked by userid alone; an existing row is left as it is and isn't updated
		// with the new values.
		UserBean userInDB = findUserByUserId(user.getUserid());
		if (userInDB == null) {
			ContentValues values = new ContentValues();
			values.put("userid", user.getUserid());
			values.put("nickname", user.getNickname());
			values.put("user_hex", user.getUser_hex());
			values.put("pass_hex", user.getPass_hex());
			values.put("member_id", user.getMemberId());
			values.put("ufaceurl", user.getUfaceurl());
			// Stores the time of the insert, not any time carried by the bean.
			values.put("lastlogintime", DATE_FORMAT.format(new Date()));
			db.insert(TABLE_USER, null, values);
		}
	}

	/**
	 * 根据tag删除微播表信息
	 * 
	 * @param tag
	 */
	public void deleteUserWeiboBean(String tag) {
		// Removes every row whose tag matches.
		db.delete(TABLE_USER_WEIBO, "tag=?", new String[] { tag });
	}
	
	/**
	 * 根据下载地址判断本地表里面是否有这条下载记录
	 * @param urlstr
	 * @return
	 */
	public synchronized boolean hasNoInfo(String urlstr) {
		// Starts at -1 so that a failed query makes the method return false, as if a record
		// existed.
		int count = -1;
		Cursor cursor = null;
		try {
			String sql = "select count(*)  from download_info where url=?";
			cursor = db.rawQuery(sql, new String[] { urlstr });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// True only when the query ran and counted zero rows with this url.
		return count == 0;
	}
	
	/**
	 * 保存下载器的下载信息
	 */
	public synchronized void saveInfo(DownloadInfo loadInfo) {
		try{
			String sql = "insert into download_info(title,imageUrl, fileUrl,compelete_size,file_size, url, time) values (?,?,?,?,?,?,?)";
			Object[] bindArgs = { loadInfo.getTitle(), loadInfo.getImageUrl(), loadInfo.getFileUrl(),
					loadInfo.getCompeleteSize(), loadInfo.getFileSize(),loadInfo.getUrl(),loadInfo.getTime() };
			// No check for an existing row with this url is made here; hasNoInfo provides that
			// check.
			db.execSQL(sql, bindArgs);
		} catch (Exception e) {
				e.printStackTrace();
		}
		
	}
	/**
	 * 查询所有下载的文件
	 * @return
	 */
	public ArrayList<DownloadInfo> getDownloadInfos() {
		ArrayList<DownloadInfo> loadInfos = new ArrayList<DownloadInfo>();
		String sql = "select * from download_info";
		Cursor cursor = db.rawQuery(sql, new String[] {});
		while (cursor.moveToNext()) {
			DownloadInfo loadInfo = new DownloadInfo();
			// Reads columns 1 to 7 by position and skips column 0, so it depends on the column
			// order that sql.json gives download_info.
			loadInfo.setTitle(cursor.getString(1));
			loadInfo.setImageUrl(cursor.getString(2));
			loadInfo.setFileUrl(cursor.getString(3));
			loadInfo.setCompeleteSize(cursor.getInt(4));
			loadInfo.setFileSize(cursor.getInt(5));
			loadInfo.setUrl(cursor.getString(6));
			loadInfo.setTime(cursor.getString(7));
			loadInfos.add(loadInfo);
		}
		cursor.close();
		return loadInfos;
	}
	/**
	 * 查询下载器下载了多少字节
	 * 
	 * @param urlstr
	 * @return
	 */
	public synchronized DownloadInfo getInfo(String urlstr) {
		DownloadInfo loadInfo = null;
		Cursor cursor = null;
		try {
			String sql = "select title, imageUrl, fileUrl, compelete_size,file_size, url, time from download_info where url=?";
			cursor = db.rawQuery(sql, new String[] { urlstr });
			// If several rows share the url, the last one read wins; with none the method returns
			// null.
			while (cursor.moveToNext()) {
				// Indexes follow the select list, so 0 to 6 map to title through time.
				loadInfo = new DownloadInfo(cursor.getString(0),
						cursor.getString(1),cursor.getString(2),cursor.getInt(3),
						cursor.getInt(4),cursor.getString(5),cursor.getString(6));

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return loadInfo;
	}
	/**
	 * 
	 * 根据标题查询下载信息
	 * @param title
	 * @return
	 */
	public synchronized DownloadInfo getInfoByTitle(String title) {
		DownloadInfo loadInfo = null;
		Cursor cursor = null;
		try {
			String sql = "select title, imageUrl, fileUrl, compelete_size,file_size, url, time from download_info where title=?";
			cursor = db.rawQuery(sql, new String[] { title });
			// Same lookup as getInfo but keyed by title; the last matching row wins.
			while (cursor.moveToNext()) {
				loadInfo = new DownloadInfo(cursor.getString(0),
						cursor.getString(1),cursor.getString(2),cursor.getInt(3),
						cursor.getInt(4),cursor.getString(5),cursor.getString(6));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return loadInfo;
	}
	/**
	 * 更新当前已下载字节
	 */
	public synchronized  void updataInfo(int compeleteSize, String urlstr) {
		try{
			String sql = "update download_info set compelete_size=? where url=?";
			Object[] bindArgs = { compeleteSize, urlstr };
			// Only compelete_size changes; a url with no row updates nothing.
			db.execSQL(sql, bindArgs);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 删除下载信息
	 * @param url
	 */
	public synchronized void delete(String url) {
		try{
			// Deletes all rows with this url.
			db.delete("download_info", "url=?", new String[] { url });
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 删除下载信息
	 * @param fileUrl
	 */
	public synchronized void deleteByFileUrl(String fileUrl) {
		try{
			// Same as delete but matches on fileUrl instead of url.
			db.delete("download_info", "fileUrl=?", new String[] { fileUrl });
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
