/*
 * The refresh button is wired only in getView. Its handler casts the stored activity to
 * ListBrowserActivity, so this row must be created with that kind of activity, or the tap throws
 * ClassCastException. The row is inflated against the parent without attaching it.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zentezo.helppoor.R;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.item.AbstractListItemData;

/**
 * Error page row with a refresh button, which reloads the list screen it is on; updateView binds
 * nothing.
 */
public class NetworkErrorItemData extends AbstractListItemData {

	private Button btnRefresh;
	Activity mActivity;

	public NetworkErrorItemData(Activity activity) {
		mActivity = activity;
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.common_error_page, parent, false);
		btnRefresh = (Button) view.findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ListBrowserActivity) mActivity).doRefresh();
			}
		});
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {

	}

}
