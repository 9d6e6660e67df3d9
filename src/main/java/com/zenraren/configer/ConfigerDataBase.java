package com.zenraren.configer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * One row of the configer table. Every int flag is 0 or 1, and the alert levels are 0 to 2.
 */
public class ConfigerDataBase {
	private static final String TAG = "ConfigerDataBase";
	static ConfigerDataBase mConfigerDataBase;
	static final String TABLE_NAME = "configer";

	public static enum TableType {
		motionTable, sleepTable, stepTable
	}

	private SQLiteDatabase db = null;
	public int tableId;
	public int onTagAlert;
	public int onPhoneAlert;
	public int locationEnable;
	public int extremeEnable;
	public int extremeValue;

	/**
	 * Created lazily with the same defaults that ConfigerAcitivity inserts into an empty table.
	 */
	public static final ConfigerDataBase shareConfigerDataBase() {
	
		if (mConfigerDataBase == null) {
			mConfigerDataBase = new ConfigerDataBase();
			mConfigerDataBase.tableId = 0;
			mConfigerDataBase.onPhoneAlert = 2;
			mConfigerDataBase.onTagAlert = 2;
			mConfigerDataBase.extremeEnable = 0;
			mConfigerDataBase.extremeValue = 1;
			mConfigerDataBase.locationEnable = 0;
		}
		Log.i(TAG, "40 初始化配置信息");
		return mConfigerDataBase;
	}

	/**
	 * This stores the reference, not a copy, so later field edits on the passed object are visible
	 * through shareConfigerDataBase.
	 */
	public static final void setshareConfigerDataBase(ConfigerDataBase dataBase) {
		mConfigerDataBase = dataBase;
	}

	public ConfigerDataBase() {

	}

	public ConfigerDataBase(SQLiteDatabase db) {
		this.db = db;
	}

	public void insertSelf(SQLiteDatabase db) {
		// 插入记录
		final String sql = "INSERT INTO " + TABLE_NAME + " (id,onTagAlert,onPhoneAlert,LocationEnable,ExtremeEnable,ExtremeValue)"
				+ " VALUES (?,?,?,?,?,?)";
		// Argument order has to follow the column list above.
		Object[] bindArgs = { tableId, onTagAlert, onPhoneAlert, locationEnable, extremeEnable, extremeValue };
		db.execSQL(sql, bindArgs);
		// Closes the caller's database; it cannot be reused after this call.
		db.close();
	}

	public void updatSelf(SQLiteDatabase db) {
		final String SQL = "UPDATE " + TABLE_NAME + " SET onTagAlert=?,onPhoneAlert=?,LocationEnable=?,ExtremeEnable=?,ExtremeValue=? WHERE id=?";

		// tableId comes last because it binds the WHERE id=? placeholder. Every other field is
		// written even if it did not change.
		Object[] bindArgs = { // 设置SQL语句所要绑定的实参
		onTagAlert, onPhoneAlert, locationEnable, extremeEnable, extremeValue, tableId };
		db.execSQL(SQL, bindArgs);// 执行更新

		db.close();
	}

	public void delete(TableType mTableType, int id) {
		// 要删除的id的数据
		final String SQL = "DELETE FROM " + TABLE_NAME + " WHERE id=?";
		Object[] bindArgs = new Object[] { id };
		// Uses the database from the constructor, so it only works on an instance built with
		// ConfigerDataBase(SQLiteDatabase).
		db.execSQL(SQL, bindArgs);
		db.close();
	}

	public static int getCount(SQLiteDatabase db) {

		Cursor result = db.query(TABLE_NAME, // The table name to compile the
												// query against.
				null, // A list of which columns to return. Passing null
						// will
						// return all columns, which is discouraged to prevent
						// reading
						// data
						// from storage
						// that isn't going to be used.
				null, // A filter declaring which rows to return, formatted as
						// anSQL WHERE clause (excluding the WHERE itself).
						// Passing
						// null will return all rows for the given table.
				null, // You may include ?s in selection, which will be
						// replacedby the values from selectionArgs, in order
						// that they appear inthe selection. The values will be
						// bound as Strings.
				null, // A filter declare how to group rows, formatted as an
						// SQL
						// GROUP BY clause (excluding the GROUP BY itself).
						// Passing
						// null
						// will cause the rows to not begrouped.
				null, // A filter declare how to filter the row groups,
						// formatted asan SQL HAVING clause (excluding the
						// HAVING
						// itself).
						// Passing null will cause all row groups to be
						// included, and
						// isrequired when row grouping is not being used.
				null // orderBy
		);
		// Counts every row in the table.
		int count = result.getCount();
		result.close();
		return count;
	}

	public static ArrayList<ConfigerDataBase> findAll(SQLiteDatabase db) {
		ArrayList<ConfigerDataBase> all = new ArrayList<ConfigerDataBase>();

		Cursor result = db.query(TABLE_NAME, // The table name to compile the
												// query against.
				null, // A list of which columns to return. Passing null
						// will
						// return all columns, which is discouraged to prevent
						// reading
						// data
						// from storage
						// that isn't going to be used.
				null, // A filter declaring which rows to return, formatted as
						// anSQL WHERE clause (excluding the WHERE itself).
						// Passing
						// null will return all rows for the given table.
				null, // You may include ?s in selection, which will be
						// replacedby the values from selectionArgs, in order
						// that they appear inthe selection. The values will be
						// bound as Strings.
				null, // A filter declare how to group rows, formatted as an
						// SQL
						// GROUP BY clause (excluding the GROUP BY itself).
						// Passing
						// null
						// will cause the rows to not begrouped.
				null, // A filter declare how to filter the row groups,
						// formatted asan SQL HAVING clause (excluding the
						// HAVING
						// itself).
						// Passing null will cause all row groups to be
						// included, and
						// isrequired when row grouping is not being used.
				null // orderBy
		);
		Log.v(TAG, "115 tableName=" + TABLE_NAME);
		Log.v(TAG, "resultCount=" + result.getColumnCount());
		// On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		result.moveToFirst();
		while (!result.isAfterLast()) {
			ConfigerDataBase baseData = new ConfigerDataBase();
			// Column names must match the ones used by insertSelf and updatSelf.
			baseData.tableId = result.getInt(result.getColumnIndex("id"));
			baseData.onTagAlert = result.getInt(result.getColumnIndex("onTagAlert"));
			baseData.onPhoneAlert = result.getInt(result.getColumnIndex("onPhoneAlert"));
			baseData.locationEnable = result.getInt(result.getColumnIndex("LocationEnable"));
			baseData.extremeEnable = result.getInt(result.getColumnIndex("ExtremeEnable"));
			baseData.extremeValue = result.getInt(result.getColumnIndex("ExtremeValue"));
			all.add(baseData);
			Log.i(TAG, "128 extrmeValue =" + baseData.extremeValue);
			result.moveToNext();
		}
		// Closes the cursor and the caller's database after reading.
		result.close();
		db.close();
		return all;
	}
}
