package com.galrovel.android.sdk.zplayad.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类名称：DownloadDb<br>
 * 类描述：下载记录数据库：正在下载表与等待安装表
 */
public final class DownloadDb extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "galrovel_download.db";
	static final String DOWNLOADING = "downloading";
	static final String WAITING_INSTALL = "waiting_install";

	/**
	 * 正在下载表的列，与addDownloading的参数顺序一致
	 */
	static final String[] DOWNLOADING_COLUMNS = { "adID", "downloadID", "downloadUrl", "showedFileName",
			"appKey", "plmn", "appChannel", "uuid", "adType", "sdkVersion", "ssp", "clickId", "targetId",
			"displayTrackerUrl", "clickTrackerUrl", "adPrice", "param1", "param2", "param3", "param4",
			"requestId", "requestBackData" };

	/**
	 * 等待安装表的列，与addWaitingInstall的参数顺序一致
	 */
	static final String[] WAITING_INSTALL_COLUMNS = { "adID", "downloadID", "downloadUrl", "showedFileName",
			"filePath", "packageName", "appKey", "plmn", "appChannel", "uuid", "adType", "sdkVersion", "ssp",
			"clickId", "targetId", "displayTrackerUrl", "clickTrackerUrl", "adPrice", "param1", "param2",
			"param3", "param4", "requestId", "requestBackData" };

	private DownloadDb(Context context) {
		// Version 1 with an empty onUpgrade: raising the version would leave the existing tables
		// unchanged.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable(DOWNLOADING, DOWNLOADING_COLUMNS));
		db.execSQL(createTable(WAITING_INSTALL, WAITING_INSTALL_COLUMNS));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String createTable(String table, String[] columns) {
		// Every column is TEXT. The autoincrement id keeps insertion order, and query() sorts by
		// it.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : columns) {
			sql.append(", ").append(column).append(" TEXT");
		}
		return sql.append(")").toString();
	}

	private static void insert(Context context, String table, String[] columns, String[] values) {
		ContentValues row = new ContentValues();
		// values must be at least as long as columns, or this throws
		// ArrayIndexOutOfBoundsException. Extra values are ignored. That is 22 values for
		// downloading and 24 for waiting install.
		for (int i = 0; i < columns.length; i++) {
			row.put(columns[i], values[i]);
		}
		// Each call opens and closes its own helper. No connection is shared between calls.
		DownloadDb db = new DownloadDb(context);
		try {
			db.getWritableDatabase().insert(table, null, row);
		} finally {
			db.close();
		}
	}

	private static List<Map<String, String>> query(Context context, String selection, String... args) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		DownloadDb db = new DownloadDb(context);
		// Always reads the downloading table, never waiting_install. The first use creates both
		// tables.
		Cursor cursor = db.getWritableDatabase().query(DOWNLOADING, null, selection, args, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Every row map holds "id" plus all columns. Values may be null.
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
			db.close();
		}
		return rows;
	}

	/**
	 * 添加正在下载的记录，参数顺序见{@link #DOWNLOADING_COLUMNS}
	 */
	public static void addDownloading(Context context, String... values) {
		insert(context, DOWNLOADING, DOWNLOADING_COLUMNS, values);
	}

	/**
	 * 添加等待安装的记录，参数顺序见{@link #WAITING_INSTALL_COLUMNS}
	 */
	public static void addWaitingInstall(Context context, String... values) {
		insert(context, WAITING_INSTALL, WAITING_INSTALL_COLUMNS, values);
	}

	public static boolean containsDownloadUrl(Context context, String downloadUrl) {
		// An exact string match on the URL.
		return !query(context, "downloadUrl = ?", downloadUrl).isEmpty();
	}

	public static List<Map<String, String>> getDownloadingList(Context context) {
		// A null selection returns every row, oldest first.
		return query(context, null);
	}

	public static List<Map<String, String>> queryByDownloadId(Context context, String downloadID) {
		return query(context, "downloadID = ?", downloadID);
	}

	/**
	 * id is the table's own row id, not downloadID.
	 */
	public static void deleteDownloading(Context context, String id) {
		DownloadDb db = new DownloadDb(context);
		try {
			db.getWritableDatabase().delete(DOWNLOADING, "id = ?", new String[] { id });
		} finally {
			db.close();
		}
	}
}
