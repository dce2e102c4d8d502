/*
 * Builds the Intent for the yearly help plan list in ListBrowserActivity through
 * YearHelpPlanFactory, titled with the caller's title. It chooses the endpoint from the
 * isVillageHelpPlan flag in the extra bundle.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.YearHelpPlanFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class YearHelpPlanLauncher extends AbsLauncher {
	
	public YearHelpPlanLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		
		// The residence plan is the default. For example, an extra with isVillageHelpPlan=true
		// yields URL_VILLAGE_HELP_PLAN, while a null bundle, a missing key or false yields
		// URL_RESIDENCE_HELP_PLAN.
		boolean isVillageHelpPlanType = false;
		if (extra != null) {
			isVillageHelpPlanType = extra.getBoolean("isVillageHelpPlan");
		}
		
		String url = null;
		if (isVillageHelpPlanType)
			url = URLConfig.URL_VILLAGE_HELP_PLAN;
		else
			url = URLConfig.URL_RESIDENCE_HELP_PLAN;
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,url,YearHelpPlanFactory.class.getName(),null);
		
		IntentUtil.setTitleText(intent, title); 
		return intent;
	}
}
