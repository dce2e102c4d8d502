/*
 * Main-page row with one button area that opens one of two transparent dialogs: a tap shows
 * view_qr_code and a long press shows view_download_qr_code. getView inflates the row, keeps the
 * button view in a field and registers this object as both click and long-click listener.
 * updateView does nothing, so the listeners are attached only when getView builds a new view.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class MainPageButtonItemData extends AbstractListItemData implements
		View.OnClickListener,View.OnLongClickListener {

	private Activity mActivity;

	private View buttonView;

	public MainPageButtonItemData(Activity a) {
		mActivity = a;
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.view_main_page_button, parent, false);
		buttonView = view.findViewById(R.id.ll_main_follow);
		buttonView.setOnClickListener(this);
		buttonView.setOnLongClickListener(this);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ll_main_follow) {
			showQRCodde();
		}
	}

	/**
	 * 显示二维码图片的图层
	 */
	private void showQRCodde() {
		// Inflating against the activity's content view gives the layout parameters from a real
		// parent, while attachToRoot false leaves attaching to the dialog.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.view_qr_code,
				(ViewGroup) mActivity.getWindow().getDecorView().
				findViewById(android.R.id.content), false);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.Theme_Transparent);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		// An empty ColorDrawable replaces the default dialog window background, so only the
		// inflated layout is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
		dialog.show();
	}
	
	/**
	 * 显示下载图片的图层
	 */
	private void showDownloadCodde() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.view_download_qr_code,
				(ViewGroup) mActivity.getWindow().getDecorView().
				findViewById(android.R.id.content), false);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,R.style.Theme_Transparent);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		// Same transparent-window setup as the tap dialog, so both dialogs look alike apart from
		// their layout.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
		dialog.show();
	}

	@Override
	public boolean onLongClick(View v) {
		if(v.getId() == R.id.ll_main_follow){
			showDownloadCodde();
			// Returning true consumes the long press, so Android does not also deliver a click and
			// open the first dialog.
			return true;
		}
		return false;
	}
}
