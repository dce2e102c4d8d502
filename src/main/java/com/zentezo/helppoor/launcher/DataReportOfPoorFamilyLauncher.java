/*
 * Builds the per-household report screen. It reads the HouseholdItems passed in the extras under
 * houseHoldlistItem and loads the residence overview URL through DataReportOfPoorFamilyFactory. It
 * then forwards the household to the new screen both as the whole entity and as its holder name.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.DataReportOfPoorFamilyFactory;
import com.zentezo.helppoor.entity.HouseholdItems;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class DataReportOfPoorFamilyLauncher extends AbsLauncher {
	public DataReportOfPoorFamilyLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra,
			boolean start) {
		
		HouseholdItems mEntity = null;
		if(extra!=null)
		     mEntity = (HouseholdItems) extra.getSerializable("houseHoldlistItem");
		
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext, null,
				URLConfig.URL_RESIDENCE_OVERVIEW, DataReportOfPoorFamilyFactory.class.getName(), null);
		// The holder name goes out twice: as the name extra, and after the fixed prefix in the
		// title. The entity is put back under the same key it was read from, so the opened screen
		// can read it the same way.
		intent.putExtra("name", mEntity.getHouse_holder());
		IntentUtil.setLayoutID(intent, R.layout.data_report_family_info);
		IntentUtil.setTitleText(intent, "数据报表-"+mEntity.getHouse_holder());
		intent.putExtra("houseHoldlistItem", mEntity);

		return intent;
	}
}
