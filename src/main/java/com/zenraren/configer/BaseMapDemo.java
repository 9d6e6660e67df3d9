/*
 * Shows one stored location on a map with a single marker, reading id, latitude, longitude, time
 * and address from the launching intent into a LocationDataBase record. The point from getBdLL
 * serves as the start target, the marker position and the map center. Tapping the marker opens an
 * info window with the record's address. When no address came in, a reverse geocode is started,
 * and its result is written into the record and passed to updatSelf with a writable database. Map
 * view, geocoder, receiver and marker bitmap are released in onDestroy.
 */
package com.zenraren.configer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import no.nordicsemi.pgt.gotcha2.R;

public class BaseMapDemo extends Activity implements OnGetGeoCoderResultListener{

	private static final String LTAG = BaseMapDemo.class.getSimpleName();

	/**
	 * Extra keys read in onCreate; a missing number reads as 0 and a missing address as null.
	 */
	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_LATITUDE = "EXTRA_LATITUDE";
	public static final String EXTRA_LONGITITUDE = "EXTRA_LONGITITUDE";
	public static final String EXTRA_TIME = "EXTRA_TIME";
	public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

	// MapView 是地图主控件
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	// 覆盖物相关
	BitmapDescriptor bdA = BitmapDescriptorFactory
			.fromResource(R.drawable.icon_marka);

	private Marker mMarkerA;
	private InfoWindow mInfoWindow;

	private LocationDataBase mLocationDataBase;
	private GeoCoder mSearch = null;

	// 构造广播监听类，监听 SDK key 验证以及网络异常广播
	public class SDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			Log.d(LTAG, "action: " + s);
			// Actions are compared exactly, and only the two added to the filter in onCreate reach
			// this receiver.
			if (s.equals("permission check error")) {
				Toast.makeText(BaseMapDemo.this, "验证出错!",Toast.LENGTH_LONG).show();
			} else if (s.equals("network error")) {
				Toast.makeText(BaseMapDemo.this, "网络出错", Toast.LENGTH_LONG).show();
			}
		}
	}
	private SDKReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册 SDK 广播监听者
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		mReceiver = new SDKReceiver();
		registerReceiver(mReceiver, iFilter);
		
		Intent intent = getIntent();
		mLocationDataBase = new LocationDataBase();
		// Absent extras fall back to 0, and a null address later makes onCreate start a reverse
		// geocode.
		mLocationDataBase.tableId = intent.getIntExtra(EXTRA_ID, 0);
		mLocationDataBase.latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
		mLocationDataBase.longitude = intent.getDoubleExtra(EXTRA_LONGITITUDE, 0);
		mLocationDataBase.time = intent.getDoubleExtra(EXTRA_TIME, 0);
		mLocationDataBase.address = intent.getStringExtra(EXTRA_ADDRESS);
		LatLng p = mLocationDataBase.getBdLL();
		Log.v(LTAG, "lat="+mLocationDataBase.latitude+"longitude="+mLocationDataBase.longitude);

		// A time of 0, the default when the extra is absent, builds the map without a start
		// target, though initOverlay still centers it on the record's point.
		if (mLocationDataBase.time != 0) {
			BaiduMapOptions bo = new BaiduMapOptions().mapStatus(new MapStatus.Builder().target(p).build());
			mMapView = new MapView(this, bo);
		} else {
			mMapView = new MapView(this);
		}

		setContentView(mMapView);
		mBaiduMap = mMapView.getMap();
		// Zoom is set first, and initOverlay then moves only the center, keeping this zoom.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(100.0f);
		mBaiduMap.setMapStatus(msu);
		initOverlay();
		initMark();
		
		//坐标转地址
		mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        // A null or empty address starts a lookup of the point, whose reply arrives later in
        // onGetReverseGeoCodeResult.
        if (TextUtils.isEmpty(mLocationDataBase.address))
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(p));
	}
	
	private void initMark(){
		// 地图上 marker 的点击事件监听
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Log.v(LTAG, "==onMarkerClick==");

				Button button = new Button(getApplicationContext());
				button.setBackgroundResource(R.drawable.popup);
				button.setTextColor(Color.BLACK);

				// 获取坐标转屏幕坐标
				LatLng ll = marker.getPosition();
				Point p = mBaiduMap.getProjection().toScreenLocation(ll);
				// Moves the window anchor 47 pixels up on screen before converting back to a
				// coordinate; a marker drawn at (300, 600) anchors the window at (300, 553).
				p.y -= 47;
				LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
				
				Log.v(LTAG, "address=" +mLocationDataBase.address );
				// The text is read at tap time, so an address filled in by the reverse geocode
				// shows on the next tap and may be empty before that.
				button.setText(mLocationDataBase.address);

				// Only mMarkerA gets a handler that hides the window when the button is tapped; it
				// is the only marker this class adds.
				if (marker == mMarkerA) {
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mBaiduMap.hideInfoWindow();
						}
					};
					button.setOnClickListener(listener);
				} 
				// 显示信息窗口
				mInfoWindow = new InfoWindow(button, llInfo, -50);
				mBaiduMap.showInfoWindow(mInfoWindow);

				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		// MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		// MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		super.onResume();
		mMapView.onResume();
	}

	public void initOverlay() {

		LatLng llA = mLocationDataBase.getBdLL();
		OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA)
				.zIndex(9);
		mMarkerA = (Marker) mBaiduMap.addOverlay(ooA);

		// Both corners are the same point, so the bounds have no extent and their center is that
		// point.
		LatLng southwest = mLocationDataBase.getBdLL();
		LatLng northeast = mLocationDataBase.getBdLL();
		LatLngBounds bounds = new LatLngBounds.Builder().include(northeast)
				.include(southwest).build();

		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
		mBaiduMap.setMapStatus(u);
	}

	/**
	 * The View argument is ignored, and clear removes every overlay including the marker.
	 */
	public void clearOverlay(View view) {
		mBaiduMap.clear();
	}

	public void resetOverlay(View view) {
		// initOverlay adds a fresh marker and stores it in mMarkerA, so the click handler's
		// identity check still matches it.
		clearOverlay(null);
		initOverlay();
	}

	/**
	 * bdA is recycled only after the map view is destroyed, since the marker the map draws uses
	 * that bitmap.
	 */
	@Override
	protected void onDestroy() {
		// MapView的生命周期与Activity同步，当activity销毁时需调用MapView.destroy()
		mMapView.onDestroy();
		mSearch.destroy();
		unregisterReceiver(mReceiver);
		super.onDestroy();
		// 回收 bitmap 资源
		bdA.recycle();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// On a null result or any error, the record keeps its empty address and nothing is
		// written.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
		}
		else
		{
			if(mLocationDataBase == null)
				mLocationDataBase = new LocationDataBase();
			mLocationDataBase.address = result.getAddress();
			PGTDatabaseHelper mPGTDatabaseHelper = new PGTDatabaseHelper(BaseMapDemo.this);  
			// A new helper is built for each result, and its writable database is handed to
			// updatSelf along with the new address.
			mLocationDataBase.updatSelf(mPGTDatabaseHelper.getWritableDatabase());
			Log.v(LTAG, "address=" +result.getAddress() );
		}
		
	}
}
