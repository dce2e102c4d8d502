package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.HouseholdItems;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;

public class PoorFamilyDataReportItemData extends AbstractListItemData implements View.OnClickListener{
	private TextView villageName;
	private Activity mActivity;	
	private HouseholdItems mEntity;
	public PoorFamilyDataReportItemData(Activity activity,HouseholdItems entity) {
		mActivity = activity;
		mEntity = entity;
		// initView has an empty body, so this call does no work.
		this.initView();
	}
	
	@Override
	public View getView(int position, ViewGroup parent) {
		View convertView = LayoutInflater.from(mActivity).inflate(R.layout.view_village_list_item, parent, false);
		updateView(convertView, position, parent);
		return convertView;
	}

	@Override
	public void updateView(View convertView, int position, ViewGroup parent) {
		View listItem = convertView.findViewById(R.id.village_list_item_layout);
		listItem.setOnClickListener(this);
		villageName = (TextView) convertView.findViewById(R.id.tv_villagename);
		// A null entity leaves the name text as the layout defines it.
		if(mEntity != null){
			villageName.setText(mEntity.getHouse_holder());
		}
	}

	private void initView() {
		
	}

	@Override
	public void onClick(View v) {
		LaunchUtil launch = new LaunchUtil(mActivity);
		Bundle b = new Bundle();
		// putSerializable requires HouseholdItems to be Serializable. The receiving screen must
		// read the same key.
		b.putSerializable("houseHoldlistItem", mEntity);
		switch (v.getId()) {
		// The layout is the only view given this listener, so only this case is reached.
		case R.id.village_list_item_layout:
			Intent intent = launch.getLaunchIntent("","helpPoor://path_poor_family_data_report", b, false);
			mActivity.startActivity(intent);
			break;

		default:
			break;
		}
		
	}
}
