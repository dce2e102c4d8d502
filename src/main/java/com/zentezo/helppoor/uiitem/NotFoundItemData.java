/*
 * Placeholder row for an empty result. getView inflates not_found_item_layout against the parent
 * without attaching it and calls updateView, which binds nothing because the layout is static.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class NotFoundItemData extends AbstractListItemData {
	Activity mActivity;

	public NotFoundItemData(Activity activity) {
		mActivity = activity;
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.not_found_item_layout, parent, false);
		updateView(view, position, parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {

	}

}
