/*
 * Builds the Intent for the work map screen: ListBrowserActivity on the family sign query URL,
 * with WorkMapFactory and the workmap layout.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.WorkMapFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class WorkMapLauncher extends AbsLauncher {

	public WorkMapLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,URLConfig.URL_QUERY_FAMILY_SIGN,WorkMapFactory.class.getName(),null);
		IntentUtil.setLayoutID(intent, R.layout.workmap);		
		// The title argument is ignored, and this fixed string is always used.
		IntentUtil.setTitleText(intent, "工作地图");
		return intent;
	}
}
