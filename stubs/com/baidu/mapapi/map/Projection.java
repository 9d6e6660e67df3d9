/*
 * Stand-in for Baidu's map SDK (not served by any registry here): turns places into points on the
 * MapView and back, around the map's centre, at 256 * 2^zoom pixels for 360 degrees.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	private double pixelsPerDegree() {
		return 256 * Math.pow(2, map.zoom) / 360;
	}

	public Point toScreenLocation(LatLng place) {
		double scale = pixelsPerDegree();
		return new Point((int) Math.round(map.view.getWidth() / 2.0 + (place.longitude - map.target.longitude) * scale),
				(int) Math.round(map.view.getHeight() / 2.0 - (place.latitude - map.target.latitude) * scale));
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = pixelsPerDegree();
		return new LatLng(map.target.latitude - (point.y - map.view.getHeight() / 2.0) / scale,
				map.target.longitude + (point.x - map.view.getWidth() / 2.0) / scale);
	}
}
