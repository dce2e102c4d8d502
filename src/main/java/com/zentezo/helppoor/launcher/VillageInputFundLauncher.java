/*
 * Builds the Intent for the fund input list with VillageInputFundFactory and a fixed title. It
 * picks the village capital URL or the residence fund income URL from the isVillageFund flag in
 * the extra bundle.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.VillageInputFundFactory;

import elmero.download.util.IntentUtil;
import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;

public class VillageInputFundLauncher extends AbsLauncher {
	/**
	 * Holds the flag from the most recent getLaunchIntent call. It is overwritten at the start of
	 * every call.
	 */
	private boolean isVillageFund;
	public VillageInputFundLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		
		// A null bundle or a missing key gives false, so the residence fund income URL is the
		// default. VillageInputFundDetailLauncher does the opposite: there a missing flag means
		// village.
		if ( extra!= null ) {
			isVillageFund = extra.getBoolean("isVillageFund"); 
		} else {
			isVillageFund = false;
		}
		String url = null;
		if (isVillageFund)
		url = URLConfig.URL_VILLAGE_CAPITAL;
		else
			url = URLConfig.URL_RESIDENCE_FUND_INCOME;
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,url,VillageInputFundFactory.class.getName(),null);
		
		// The title argument is ignored in favour of this fixed string.
		IntentUtil.setTitleText(intent, "资金投入");
		return intent;
	}

}
