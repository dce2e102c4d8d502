/*
 * Builds the main tab-screen intent from MainTabFactory, passing the array {0} as given, with the
 * view_main layout.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.MainTabFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.widget.NoTitleBar;

public class MainLauncher extends AbsLauncher {

	public MainLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra, boolean start) {

		Intent intent = TabBrowserActivity
				.getLaunchMeIntent(mContext, MainTabFactory.class.getName(), new int[]{0});
		IntentUtil.setLayoutID(intent, R.layout.view_main);
		// Sets NoTitleBar as the intent's title-bar class, unlike the other launchers here, which
		// leave it unset.
		IntentUtil.setTitleBarClass(intent, NoTitleBar.class);
		return intent;
	}
}
