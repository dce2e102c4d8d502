// Stand-in for com.baidu.mapapi.map.MarkerOptions of the Baidu map SDK: the settings of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

    public enum MarkerAnimateType {
        grow
    }

    private LatLng position;
    private BitmapDescriptor icon;
    private boolean draggable;
    private MarkerAnimateType animateType;
    private int period;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions animateType(MarkerAnimateType animateType) {
        this.animateType = animateType;
        return this;
    }

    /** Frames between icon changes of an animated marker. */
    public MarkerOptions period(int period) {
        this.period = period;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public MarkerAnimateType getAnimateType() {
        return animateType;
    }

    public int getPeriod() {
        return period;
    }

    @Override
    Overlay createOverlay() {
        // The marker keeps only the position and icon; draggable, animation type and period are
        // dropped, whereas the SDK's Marker carries them as well.
        return new Marker(position, icon);
    }
}
