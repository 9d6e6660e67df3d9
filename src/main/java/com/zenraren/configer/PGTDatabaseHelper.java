/*
 * Opens the app's SQLite file gotcha.db at schema version 1 and, on first creation, makes two
 * tables. The configer table holds one integer column per alert and location setting, keyed by id,
 * and location_table holds rows of time, latitude, longitude and address.
 */
package com.zenraren.configer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PGTDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASENAME = "gotcha.db";

	private final static int DATABASEVERSION = 1;

	public PGTDatabaseHelper(Context context) {
		super(context, DATABASENAME, null, DATABASEVERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		// The tabs and spaces inside the statement are whitespace that SQLite ignores, so each
		// column is just a name and a type.
		String createTableSql = "CREATE TABLE configer (" + "id" + "\t\t\t" + "INTEGER" + " \t\tPRIMARY KEY ," + "onTagAlert" + "\t    \t\t" + "INTEGER" + " ," + "onPhoneAlert" + "    \t" + "INTEGER" + " ,"
				+ "LocationEnable" + "\t    " + "INTEGER" + " ," + "ExtremeEnable" + "\t    " + "INTEGER" + " ," + "ExtremeValue" + "\t    " + "INTEGER" + ")";
		db.execSQL(createTableSql);

		String sql = "CREATE TABLE location_table (" + "id" + "\t\t\t  " + "INTEGER" + " \t\tPRIMARY KEY ," + "time" + "\t    \t\t" + "REAL" + " ," + "latitude" + "    \t" + "REAL" + " ,"
				+ "longitude" + "\t    " + "REAL" + " ," + "address" + "\t        " + "TEXT" + ")";
		db.execSQL(sql);
	}

	/**
	 * Runs when DATABASEVERSION is above the stored version. All stored settings and location rows
	 * are dropped, and the tables are made anew.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		String sql = "DROP TABLE IF EXISTS configer";
		db.execSQL(sql);

		String sql1 = "DROP TABLE IF EXISTS location_table";
		db.execSQL(sql1);
		// Reusing onCreate keeps one schema definition, so an upgrade leaves empty tables in the
		// current layout.
		onCreate(db);
	}

}
