package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.HouseholdItems;
import com.zentezo.helppoor.utils.StringUtils;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;

public class PoorFamilyListItemData extends AbstractListItemData implements View.OnClickListener{
	/**
	 * The default of 1 is always overwritten by the constructor. This is the displayed number, and
	 * the list position is ignored.
	 */
	private int mPosition=1;
	private Activity mActivity;
	private TextView mPoorName;
	private TextView mNum;
	private TextView mPoorPorperty;
	private TextView mPoorReason;
	private TextView mHelperName;
	private TextView mTel;
	private HouseholdItems mEntity;
	private View mItemLayout;
	private ImageView mStatus;
	private ImageView mNumBg;
	public PoorFamilyListItemData(Activity activity,HouseholdItems entity,int pstion) {
		mActivity = activity;
		mEntity = entity;
		mPosition = pstion;
		
	}
	
	@Override
	public View getView(int position, ViewGroup parent) {
		View convertView = LayoutInflater.from(mActivity).inflate(R.layout.view_poor_family_list_item, parent, false);
		updateView(convertView, position, parent);
		return convertView;
	}

	@Override
	public void updateView(View convertView, int position, ViewGroup parent) {
		mItemLayout=convertView.findViewById(R.id.poor_list_item_layout);
		mNumBg=(ImageView) convertView.findViewById(R.id.iv_num_bg);
		mPoorName = (TextView) convertView.findViewById(R.id.tv_poor_name);
		mNum = (TextView) convertView.findViewById(R.id.poor_list_item_num);
		mPoorPorperty = (TextView) convertView.findViewById(R.id.tv_poor_roperty);
		mPoorReason = (TextView) convertView.findViewById(R.id.tv_poor_reason);
		mHelperName = (TextView) convertView.findViewById(R.id.tv_help_name);
		mTel = (TextView) convertView.findViewById(R.id.tv_tel);
		mStatus = (ImageView) convertView.findViewById(R.id.iv_capture_status);
		mItemLayout.setOnClickListener(this);
		// Concatenating with an empty string turns the int into text, because setText(int) would
		// be treated as a resource id.
		mNum.setText(mPosition+"");
		// The entity is used without a null check, so every row needs a non-null HouseholdItems.
		mPoorName.setText(mEntity.getHouse_holder());
		StringUtils.setPoorProperty(mEntity.getPoor_property(), mPoorPorperty);
		mPoorReason.setText(mEntity.getPoorReason());
		mHelperName.setText(mEntity.getHelper_name());
		mTel.setText(mEntity.getTel());
		// When coordinates exist, the status icon is shown and the special number background is
		// used. Otherwise the icon is removed from layout with GONE and the normal background is
		// used.
		if(mEntity.isCoord()){
			mStatus.setVisibility(View.VISIBLE);
			mNumBg.setImageResource(R.drawable.poor_list_item_spe_num_bg);
		}else{
			mStatus.setVisibility(View.GONE);
			mNumBg.setImageResource(R.drawable.poor_list_item_nor_num_bg);
		}
	}

	@Override
	public void onClick(View v) {
		LaunchUtil launch = new LaunchUtil(mActivity);
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.poor_list_item_layout:
			Intent intent = launch.getLaunchIntent(mEntity.getHouse_holder(),"helpPoor://poor_family_basic_info", b, false);
			// The basic-info screen gets the residence id under "key_intent_residence_id". The
			// Bundle passed to LaunchUtil stays empty.
			intent.putExtra("key_intent_residence_id", mEntity.getResidence_id());
			mActivity.startActivity(intent);
			break;
		default:
			break;
		}
	}
}
