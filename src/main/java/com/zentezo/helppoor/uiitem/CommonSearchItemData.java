/*
 * A list item that inflates the common_search_tab layout for its slot and passes the new view to
 * updateView before returning it.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

/**
 * @ClassName: CommonSearchItemData
 * 
 */
public class CommonSearchItemData extends AbstractListItemData implements
		View.OnClickListener {

	/**
	 * Context whose inflater builds the row.
	 */
	private Activity mActivity;

	/**
	 * 创建一个新的实例 CommonSearchItemData.
	 * 
	 */
	public CommonSearchItemData(Activity activity) {
		mActivity = activity;
	}

	@Override
	public View getView(int index, ViewGroup viewGroup) {
		// attachToRoot is false, so the parent's layout params apply but the list adds the view
		// itself.
		View v = LayoutInflater.from(mActivity).inflate(R.layout.common_search_tab, viewGroup, false);
		updateView(v, index, viewGroup);
		return v;
	}

	@Override
	public void updateView(View v, int index, ViewGroup viewGroup) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}
}
