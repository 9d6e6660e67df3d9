/* Stand-in for Baidu's map SDK (not served by any registry here): what BaiduMap.addOverlay takes. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
