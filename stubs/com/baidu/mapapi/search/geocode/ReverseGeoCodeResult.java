// Stand-in for com.baidu.mapapi.search.geocode.ReverseGeoCodeResult of the Baidu map SDK: the
// address found for a position. The stand-in never finds one.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    public ReverseGeoCodeResult() {
    }

    /** @return the address; always null, as the stand-in has no address data */
    public String getAddress() {
        return null;
    }
}
