/*
 * Stand-in for Baidu's map SDK (not served by any registry here). No map tiles: a plain ground on
 * which the markers are drawn at their places, the info window is laid out, and a tap on a marker
 * reaches the map's marker click listener.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map;

	public MapView(Context context) {
		this(context, new BaiduMapOptions());
	}

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(0xFFE6E2D6);
		map = new BaiduMap(this, options.mapStatus);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.infoWindow;
		if (window != null) {
			// Centred over its place, its bottom edge yOffset pixels below it.
			Point p = map.getProjection().toScreenLocation(window.position);
			View v = window.view;
			int x = p.x - v.getMeasuredWidth() / 2;
			int y = p.y + window.yOffset - v.getMeasuredHeight();
			v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Marker marker : map.markers) {
			Bitmap icon = marker.options.icon.getBitmap(getResources());
			Point p = map.getProjection().toScreenLocation(marker.getPosition());
			// The icon stands on its place: centred across, its bottom at the point.
			canvas.drawBitmap(icon, p.x - icon.getWidth() / 2, p.y - icon.getHeight(), null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker marker = map.markers.get(i);
			Bitmap icon = marker.options.icon.getBitmap(getResources());
			Point p = map.getProjection().toScreenLocation(marker.getPosition());
			if (Math.abs(event.getX() - p.x) <= icon.getWidth() / 2 && event.getY() <= p.y && event.getY() >= p.y - icon.getHeight()) {
				if (map.markerClickListener != null)
					map.markerClickListener.onMarkerClick(marker);
				return true;
			}
		}
		return performClick();
	}
}
