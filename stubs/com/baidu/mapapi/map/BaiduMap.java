// Stand-in for com.baidu.mapapi.map.BaiduMap of the Baidu map SDK. It draws nothing; it keeps the
// overlays, info window, map status, my-location settings and listeners it is given, and has
// getters to read them back.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

    /** Receives taps on markers. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Receives taps on the map and on its points of interest. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private InfoWindow infoWindow;
    private MapStatus mapStatus = new MapStatus(null, MapStatus.DEFAULT_ZOOM, null);
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    BaiduMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public MyLocationConfiguration getLocationConfigeration() {
        return myLocationConfiguration;
    }

    /**
     * Applies the update at once, without animation. Values the update leaves unset keep their
     * current value.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update != null) {
            mapStatus = mapStatus.merge(update.getMapStatus());
        }
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    /** @return the new overlay; a Marker for MarkerOptions */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlays.add(overlay);
        return overlay;
    }

    /** @return the overlays added since the last clear, in order */
    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
    }

    /** Removes all overlays and the info window. */
    public void clear() {
        overlays.clear();
        infoWindow = null;
    }

    /** Shows the window, replacing any other. */
    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    /** @return the info window shown, or null */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }
}
