/*
 * Builds the Intent for a fund detail list in ListBrowserActivity, using
 * VillageInputFundDetailFactory and the village_input_fund_detail layout. Unlike the other
 * launchers, it takes its branch from the current activity's Intent rather than from the extra
 * bundle.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.VillageInputFundDetailFactory;

import elmero.download.util.IntentUtil;
import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;

public class VillageInputFundDetailLauncher extends AbsLauncher {
	public VillageInputFundDetailLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		String url = null;
		// the fund type comes from the intent of the calling list activity
		boolean isVillageFund = ((ListBrowserActivity)mContext).getIntent().getBooleanExtra("isVillageFund", true);
		if(isVillageFund)
			url = URLConfig.URL_VILLAGE_CAPITALDETAIL;
		else
			url = URLConfig.URL_VILLAGE_RESIDENCE;
		Intent intent = ListBrowserActivity.getLaunchMeIntent(
				mContext
				,null
				,url
				,VillageInputFundDetailFactory.class.getName()
				,null);
		
		IntentUtil.setLayoutID(intent, R.layout.village_input_fund_detail);
		IntentUtil.setTitleText(intent, title);
		return intent;
	}
}
