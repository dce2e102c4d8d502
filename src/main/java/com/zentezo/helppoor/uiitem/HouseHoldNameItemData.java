/*
 * List row that shows one stored name string. getView inflates the householdname layout without
 * attaching it and then calls updateView, which writes the name into the name TextView, so a
 * reused row can be rebound by calling updateView alone.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class HouseHoldNameItemData extends AbstractListItemData {

	private String name;
	private Activity mActivity;

	public HouseHoldNameItemData(Activity activity,String name) {
		mActivity = activity;
		this.name = name;
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.householdname, parent, false);
		updateView(view, position, parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		TextView tv_name = (TextView) view
				.findViewById(R.id.name);
		 tv_name.setText(name);
		 
	}

}
