// Stand-in for com.baidu.mapapi.SDKInitializer of the Baidu map SDK: initialize only notes that
// it was called.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static volatile boolean initialized;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    /** @return true once initialize has been called */
    public static boolean isInitialized() {
        return initialized;
    }
}
