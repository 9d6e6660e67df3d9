/* Stand-in for Baidu's map SDK (not served by any registry here). */
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
	/** Needs no Context: the image is read from the resources of the map that draws it. */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
