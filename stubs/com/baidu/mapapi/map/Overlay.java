// Stand-in for com.baidu.mapapi.map.Overlay of the Baidu map SDK: something added to a map.
package com.baidu.mapapi.map;

public abstract class Overlay {

    Overlay() {
    }
}
