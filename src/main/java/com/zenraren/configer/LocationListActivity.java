/*
 * Lists the saved loss places and opens the map on a tap. onResume reads every row through
 * LocationDataBase.findAll into mLocations and builds the list's adapter from that same list, so a
 * row's position is its index in mLocations. The click listener set in onCreate uses that position
 * to pick the row and hands its id, stored coordinates, time and address to BaseMapDemo as extras.
 */
package com.zenraren.configer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.pgt.gotcha2.R;

/**
 * The places where the tag was lost, each with its time and address. A tap shows the place on the
 * map.
 */
public class LocationListActivity extends Activity {

	/**
	 * Replaced on each onResume. It is never null when a row is tapped, because Android runs
	 * onResume before the screen takes input.
	 */
	private ArrayList<LocationDataBase> mLocations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_list);
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocationDataBase location = mLocations.get(position);
				Intent intent = new Intent(LocationListActivity.this, BaseMapDemo.class);
				intent.putExtra(BaseMapDemo.EXTRA_ID, location.tableId);
				// The stored gcj02 values go out as they are, not the BD-09 point of getBdLL.
				intent.putExtra(BaseMapDemo.EXTRA_LATITUDE, location.latitude);
				intent.putExtra(BaseMapDemo.EXTRA_LONGITITUDE, location.longitude);
				intent.putExtra(BaseMapDemo.EXTRA_TIME, location.time);
				intent.putExtra(BaseMapDemo.EXTRA_ADDRESS, location.address);
				startActivity(intent);
			}
		});
	}

	/** Read again on each return, so an address found on the map shows here too. */
	@Override
	protected void onResume() {
		super.onResume();
		mLocations = LocationDataBase.findAll(new PGTDatabaseHelper(this).getReadableDatabase());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (LocationDataBase location : mLocations) {
			Map<String, String> row = new HashMap<String, String>();
			// The double is cast to long and read by Date as milliseconds since the epoch, so any
			// fraction is dropped; the format uses the phone's time zone.
			row.put("time", format.format(new Date((long) location.time)));
			row.put("address", location.address);
			rows.add(row);
		}
		((ListView) findViewById(R.id.listView1)).setAdapter(new SimpleAdapter(this, rows, R.layout.location_list_adapt,
				new String[] { "time", "address" }, new int[] { R.id.time_text, R.id.address_text }));
	}
}
