/*
 * Builds the Intent for the village basic info screen: ListBrowserActivity on the village info URL
 * through VillageBasicInfoFactory.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.VillageBasicInfoFactory;
import com.zentezo.helppoor.login.LoginUtil;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class VillageBasicInfoLauncher extends AbsLauncher{

	public VillageBasicInfoLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,URLConfig.URL_VILLAGE_INFO,VillageBasicInfoFactory.class.getName(),null);
		
		// The title comes from the logged-in user's info, not from the title argument. If
		// getLoginInfo() returns null here, the chained call throws NullPointerException.
		IntentUtil.setTitleText(intent, LoginUtil.getLoginInfo().getCountry_name());
		return intent;
	}

}
