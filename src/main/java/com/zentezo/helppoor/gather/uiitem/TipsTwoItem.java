/*
 * List item that shows the static collect_tips_two layout; getView inflates it against the parent
 * without attaching it, and updateView binds nothing.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class TipsTwoItem extends AbstractListItemData {
	private Activity mActivity;

	/**
	 * Only the activity is kept, for its layout inflater.
	 */
	public TipsTwoItem(Activity act){
		mActivity = act;
	}
	@Override
	public View getView(int position, ViewGroup parent) {
		
		LayoutInflater inflater =LayoutInflater.from(mActivity);
		View rootView = inflater.inflate(R.layout.collect_tips_two, parent, false);
		updateView(rootView, position, parent);

		return rootView;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		
	}

}
