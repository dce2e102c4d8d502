// Stand-in for com.baidu.mapapi.map.MyLocationConfiguration of the Baidu map SDK: how the
// my-location layer is shown.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    public enum LocationMode {
        /** The map does not follow the position. */
        NORMAL
    }

    public final LocationMode locationMode;
    public final boolean enableDirection;
    /** The marker icon, or null for the default one. */
    public final BitmapDescriptor customMarker;

    public MyLocationConfiguration(LocationMode locationMode, boolean enableDirection,
            BitmapDescriptor customMarker) {
        this.locationMode = locationMode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }
}
