// Stand-in for com.baidu.mapapi.search.geocode.GeoCodeResult of the Baidu map SDK: the result of
// a forward geocoding (address to position), which the stand-in never performs.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
