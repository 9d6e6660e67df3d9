/* Stand-in for Baidu's map SDK (not served by any registry here): something drawn on the map. */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
