/*
 * Stand-in for Baidu's map SDK (not served by any registry here): the state of one MapView, its
 * centre and zoom, its markers, its info window and who hears a tap on a marker.
 */
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private static final float MIN_ZOOM = 3, MAX_ZOOM = 21;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final MapView view;
	LatLng target;
	float zoom;
	final List<Marker> markers = new ArrayList<Marker>();
	InfoWindow infoWindow;
	OnMarkerClickListener markerClickListener;

	BaiduMap(MapView view, MapStatus status) {
		this.view = view;
		target = status.target;
		zoom = status.zoom;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null)
			target = update.target;
		if (update.zoom != null)
			zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
		view.requestLayout();
		view.invalidate();
	}

	/** Markers are kept in zIndex order, the highest drawn last. */
	public Overlay addOverlay(OverlayOptions options) {
		Marker marker = new Marker((MarkerOptions) options);
		int i = markers.size();
		while (i > 0 && markers.get(i - 1).options.zIndex > marker.options.zIndex)
			i--;
		markers.add(i, marker);
		view.invalidate();
		return marker;
	}

	public void clear() {
		markers.clear();
		hideInfoWindow();
		view.invalidate();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		view.addView(window.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void hideInfoWindow() {
		if (infoWindow != null)
			view.removeView(infoWindow.view);
		infoWindow = null;
	}

	public Projection getProjection() {
		return new Projection(this);
	}
}
