/*
 * Footer row that marks the end of a list. getView inflates no_more_data_item with a null root, so
 * the layout's own root layout parameters are not applied and the parent list supplies its
 * defaults. updateView binds nothing.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class NoMoreDataItemData extends AbstractListItemData{
	private Activity mActivity ;

	public NoMoreDataItemData (Activity activity){
		mActivity = activity ;
	}
	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.no_more_data_item,
				null);
		return view ;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		
	}

}
