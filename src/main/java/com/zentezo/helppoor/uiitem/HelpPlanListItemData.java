/*
 * List row for one help plan showing its title and date; tapping the row opens the
 * help_plan_detail route with the displayed title in a Bundle.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.HelpPlanItems;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;

public class HelpPlanListItemData extends AbstractListItemData implements View.OnClickListener{



	private Activity mActivity;
	private TextView tvTitle,tvDate;
	private HelpPlanItems item;


	public HelpPlanListItemData(Activity activity,HelpPlanItems item) {
		this.mActivity = activity;
		this.item = item;
	}

	public HelpPlanListItemData(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.view_help_plan_list_item,
				parent, false);
		updateView(view, position, parent);
		return view;
	}

	@Override
	public void updateView(View viewParent, int position, ViewGroup parent) {
		
		View view =  viewParent.findViewById(R.id.rl_list_item_container);
		// The listener is on the rl_list_item_container child, so only taps inside that container
		// open the detail.
		view.setOnClickListener(this);
		tvTitle = (TextView) viewParent.findViewById(R.id.tv_help_paln_title);
		tvDate = (TextView) viewParent.findViewById(R.id.tv_help_plan_date);
		
		tvTitle.setText(item.getTitle());
		tvDate.setText(item.getDate());

	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		// The title is read back from the TextView, so the detail screen gets the text as
		// displayed rather than a field of item.
		b.putString("title",tvTitle.getText().toString());
		LaunchUtil l = new LaunchUtil(mActivity);
		Intent i = l.getLaunchIntent("","helpPoor://help_plan_detail",b,false);
		mActivity.startActivity(i);
	}
}
