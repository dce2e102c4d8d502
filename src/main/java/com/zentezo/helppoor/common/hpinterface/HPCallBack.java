/*
 * Callback that receives an object together with a boolean result.
 */
package com.zentezo.helppoor.common.hpinterface;

public interface HPCallBack {

    public void callback(Object obj, boolean result);
}
