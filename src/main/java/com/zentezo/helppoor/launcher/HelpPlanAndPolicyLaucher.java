/*
 * Builds a tab-screen intent whose tabs come from HelpPlanAndPolicyFactory, passing the array {0}
 * as given, shown in the planandpolitytab layout. Unlike AllPolicyLauncher, it does not use the
 * name as a title.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.HelpPlanAndPolicyFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class HelpPlanAndPolicyLaucher extends AbsLauncher {

	public HelpPlanAndPolicyLaucher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra, boolean start) {

		Intent intent = TabBrowserActivity
				.getLaunchMeIntent(mContext, HelpPlanAndPolicyFactory.class.getName(), new int[]{0});
		IntentUtil.setLayoutID(intent, R.layout.planandpolitytab);
		return intent;
	}
}
