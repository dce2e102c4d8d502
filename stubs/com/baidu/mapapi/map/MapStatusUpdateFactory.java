// Stand-in for com.baidu.mapapi.map.MapStatusUpdateFactory of the Baidu map SDK.
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    /** An update that moves the map to the values the status sets. */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
