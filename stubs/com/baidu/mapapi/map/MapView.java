// Stand-in for com.baidu.mapapi.map.MapView of the Baidu map SDK: a plain FrameLayout that draws
// no map. Its BaiduMap keeps what it is given so that it can be read back.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap();
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        destroyed = true;
    }

    /** @return true between onResume and onPause */
    public boolean isResumed() {
        return resumed;
    }

    /** @return true once onDestroy has been called */
    public boolean isDestroyed() {
        return destroyed;
    }
}
