/*
 * List row that only draws a static divider. getView inflates view_main_page_divider without
 * attaching it, and updateView is empty because the row has no data to bind.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class MainPageDividerItemData extends AbstractListItemData{
	private Activity mActivity;
	public MainPageDividerItemData(Activity a){
		mActivity = a;
	}
	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.view_main_page_divider, parent, false);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		
	}
	
}
