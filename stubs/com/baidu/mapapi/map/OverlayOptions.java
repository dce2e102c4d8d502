// Stand-in for com.baidu.mapapi.map.OverlayOptions of the Baidu map SDK: the description of an
// overlay, turned into one by BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Overlay createOverlay();
}
