/*
 * Callbacks the presenter uses to show progress and upload results.
 */
package com.zentezo.helppoor.uploadlocation;

public interface UploadLocationView {
	public void showProgress();
	public void hideProgress();
	public void onUploadSuccess();
	public void onLocationNull();
	public void onUploadFail(String errmsg);
}
