/* Stand-in for Baidu's search SDK (not served by any registry here): the answer to an address search. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
