/*
 * Single-method callback carrying one boolean, next.
 */
package com.zentezo.helppoor.common.hpinterface;

public interface NextMerberCallBack {

	public void callback(boolean next);
}
