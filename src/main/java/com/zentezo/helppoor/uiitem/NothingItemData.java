/*
 * Empty-state row using the same not_found_item_layout as NotFoundItemData. getView returns the
 * inflated view without calling updateView, which is empty anyway.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class NothingItemData extends AbstractListItemData{

	private Activity mActivity;
	
	public NothingItemData(Activity a){
		mActivity = a;
	}
	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.not_found_item_layout, parent, false);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		
	}

}
