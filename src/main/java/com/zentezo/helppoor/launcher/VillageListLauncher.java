/*
 * Builds the Intent for the village list screen: ListBrowserActivity fed by VillageListFactory
 * from the residence info URL and shown in the view_village_list layout.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.VillageListFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class VillageListLauncher extends AbsLauncher {
	public VillageListLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {

		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,URLConfig.URL_RESIDENCE_INFO,VillageListFactory.class.getName(),null);
		
		// No title text is set. The title, from, extra and reset arguments never reach the Intent.
		IntentUtil.setLayoutID(intent, R.layout.view_village_list);
		
		return intent;
	}
}
