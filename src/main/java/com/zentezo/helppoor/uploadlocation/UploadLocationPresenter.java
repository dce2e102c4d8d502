/*
 * Connects an UploadLocationView to UploadLocationModel. The constructor registers this presenter
 * as the model's shared listener, and tryUploadLocationInfo shows progress before sending. The
 * success and failure callbacks hide progress before passing the result to the view.
 */
package com.zentezo.helppoor.uploadlocation;

import android.content.Context;

import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;

public class UploadLocationPresenter implements UploadLocationModel.UploadLocationListener {

	private UploadLocationView view;
	private UploadLocationModel model;

	public UploadLocationPresenter(UploadLocationView view,Context mContext) {
		this.view = view;
		model = new UploadLocationModel(mContext);
		model.setListener(this);
	}

	public void tryUploadLocationInfo(LocationInfo info, int positionType){
		view.showProgress();
		model.uploadLocationInfo(info, positionType);
	}
	@Override
	public void onSuccess() {
		view.hideProgress();
		view.onUploadSuccess();
	}

	@Override
	public void onFail(String errmsg) {
		view.hideProgress();
		view.onUploadFail(errmsg);
	}

	@Override
	public void onLocationNull() {
		view.onLocationNull();
	}

}
