/*
 * Builds a list-screen intent that loads the residence list URL through DataReportFactory into the
 * view_data_report layout, with contentcontainer as the content view id. The same intent comes
 * back for any arguments.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.DataReportFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class DataReportLauncher extends AbsLauncher {
	public DataReportLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra,
			boolean start) {
		
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext, null,
				URLConfig.URL_RESIDENCE_LIST, DataReportFactory.class.getName(), null);
		IntentUtil.setLayoutID(intent, R.layout.view_data_report);
		IntentUtil.setContentViewId(intent, R.id.contentcontainer);

		return intent;
	}
}
