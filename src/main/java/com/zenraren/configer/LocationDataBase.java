package com.zenraren.configer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

/**
 * One row of location_table: where the tag was when it was lost. latitude and longitude are the
 * location client's gcj02 coordinates.
 */
public class LocationDataBase {
	static final String TABLE_NAME = "location_table";

	public int tableId;
	public double time;
	public double latitude;
	public double longitude;
	public double gcjlat;
	public double gcjlng;
	public String address;

	public void insertSelf(SQLiteDatabase db) {
		// The id is the fix time in seconds, so saving the same fix again replaces its row.
		final String sql = "INSERT OR REPLACE INTO " + TABLE_NAME + " (id,time,latitude,longitude,address) VALUES (?,?,?,?,?)";
		Object[] bindArgs = { tableId, time, latitude, longitude, address };
		db.execSQL(sql, bindArgs);
		db.close();
	}

	public void updatSelf(SQLiteDatabase db) {
		final String sql = "UPDATE " + TABLE_NAME + " SET time=?,latitude=?,longitude=?,address=? WHERE id=?";
		Object[] bindArgs = { time, latitude, longitude, address, tableId };
		db.execSQL(sql, bindArgs);
		db.close();
	}

	/** All rows, newest first. Closes the database. */
	public static ArrayList<LocationDataBase> findAll(SQLiteDatabase db) {
		ArrayList<LocationDataBase> all = new ArrayList<LocationDataBase>();
		Cursor result = db.query(TABLE_NAME, null, null, null, null, null, "time DESC");
		while (result.moveToNext()) {
			LocationDataBase row = new LocationDataBase();
			row.tableId = result.getInt(result.getColumnIndex("id"));
			row.time = result.getDouble(result.getColumnIndex("time"));
			row.latitude = result.getDouble(result.getColumnIndex("latitude"));
			row.longitude = result.getDouble(result.getColumnIndex("longitude"));
			row.address = result.getString(result.getColumnIndex("address"));
			all.add(row);
		}
		result.close();
		db.close();
		return all;
	}

	/**
	 * The stored place in the map's BD-09 coordinates, by the published gcj02 to BD-09 conversion.
	 */
	public LatLng getBdLL() {
		final double xPi = Math.PI * 3000.0 / 180.0;
		double z = Math.sqrt(longitude * longitude + latitude * latitude) + 0.00002 * Math.sin(latitude * xPi);
		double theta = Math.atan2(latitude, longitude) + 0.000003 * Math.cos(longitude * xPi);
		return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}
}
