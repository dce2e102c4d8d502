// Stand-in for com.baidu.mapapi.map.BitmapDescriptorFactory of the Baidu map SDK.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** @return a descriptor holding the bitmap itself, not a copy */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
