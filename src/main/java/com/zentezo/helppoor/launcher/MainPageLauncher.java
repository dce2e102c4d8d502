/*
 * Builds a list-screen intent that loads the news URL through MainPageFactory into the
 * view_main_page layout; the same intent comes back for any arguments.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.MainPageFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class MainPageLauncher extends AbsLauncher {

	public MainPageLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra, boolean start) {


		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext, null,
				URLConfig.URL_HELP_POOR_NEWS, MainPageFactory.class.getName(), null);
		IntentUtil.setLayoutID(intent, R.layout.view_main_page);
		// This content view id is content_container, with an underscore, unlike the
		// contentcontainer id used by the contact and data report launchers.
		IntentUtil.setContentViewId(intent, R.id.content_container);

		return intent;
	}
}
