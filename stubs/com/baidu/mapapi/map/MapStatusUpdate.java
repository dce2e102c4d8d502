// Stand-in for com.baidu.mapapi.map.MapStatusUpdate of the Baidu map SDK: a change of map status,
// made by MapStatusUpdateFactory.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {

    private final MapStatus mapStatus;

    MapStatusUpdate(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
    }

    MapStatus getMapStatus() {
        return mapStatus;
    }
}
