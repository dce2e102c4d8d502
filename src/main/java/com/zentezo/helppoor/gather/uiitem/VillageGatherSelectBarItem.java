/*
 * Shows a tips row in the village gather list whose location area opens the village location
 * gathering screen for the country given to the constructor. updateView registers this item as the
 * click listener for two areas, and onClick dispatches by view id.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.VillageBasicInfoEntity;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;

public class VillageGatherSelectBarItem extends AbstractListItemData implements View.OnClickListener {

	Activity mActivity;
	
	private VillageBasicInfoEntity.Country mCountry;
	
	public VillageGatherSelectBarItem(Activity activity, VillageBasicInfoEntity.Country country) {
		super();
		mActivity = activity;
		mCountry = country;
	}

	@Override
	public View getView(int position, ViewGroup viewGroup) {
		View v = mActivity.getLayoutInflater().inflate(R.layout.collect_village_info_pic_tips, viewGroup,false);
		updateView(v, position, viewGroup);
		return v;
	}

	@Override
	public void updateView(View view, int position, ViewGroup viewGroup) {
		LinearLayout locLy = (LinearLayout) view.findViewById(R.id.gather_village_location_ly);
		locLy.setOnClickListener(this);
		
		LinearLayout contentLy = (LinearLayout) view.findViewById(R.id.collect_village_content);
		contentLy.setOnClickListener(this);
	}
	
	/**
	 * Builds the launch intent from the basic-info tab title and the route URL; with a null
	 * country nothing is started.
	 */
	private void toLocationGather(VillageBasicInfoEntity.Country country) {
		String url = "helpPoor://path_village_location_gather";
		LaunchUtil launchUtil = new LaunchUtil(mActivity);
		Intent villageInfoIntent = launchUtil.getLaunchIntent(mActivity.getString(R.string.tab_village_basic_info), url, null, false);
		if(country != null){
			// The country travels as an intent extra under this key, so the receiving screen must
			// read the same key.
			villageInfoIntent.putExtra("key_intent_countyr_info", country);
			mActivity.startActivity(villageInfoIntent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gather_village_location_ly:
			toLocationGather(mCountry);
			break;

		default:
			break;
		}
	}

}
