// Stand-in for com.baidu.mapapi.map.MapStatus of the Baidu map SDK: where the map looks (target),
// how far it is zoomed and where on screen the target sits.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

    static final float DEFAULT_ZOOM = 12.0f;

    /** The map centre, or null when not set. */
    public final LatLng target;
    /** The zoom level, or NaN in a status built without one. */
    public final float zoom;
    /** The screen point of the target, or null for the centre of the map view. */
    public final Point targetScreen;

    MapStatus(LatLng target, float zoom, Point targetScreen) {
        this.target = target;
        this.zoom = zoom;
        this.targetScreen = targetScreen;
    }

    /** @return this status with the values that other has set */
    MapStatus merge(MapStatus other) {
        return new MapStatus(other.target != null ? other.target : target,
                Float.isNaN(other.zoom) ? zoom : other.zoom,
                other.targetScreen != null ? other.targetScreen : targetScreen);
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;
        private Point targetScreen;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder targetScreen(Point targetScreen) {
            this.targetScreen = targetScreen;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, targetScreen);
        }
    }
}
