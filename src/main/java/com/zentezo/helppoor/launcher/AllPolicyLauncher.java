/*
 * Builds the intent for a list screen of policies. A flag in the extras chooses between the
 * residence and village plan-policy URLs, and the screen uses the view_help_policy layout with the
 * given name as its title.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.AllPolicyFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class AllPolicyLauncher extends AbsLauncher {

	public AllPolicyLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra,
			boolean start) {

		// A null extra, or one without this key, gives false and so the village URL. Only an
		// explicit true selects the residence URL.
		boolean isResidence_type = extra != null ? extra
				.getBoolean("key_intent_help_project_is_residence_type") : false;
		String url = isResidence_type ? URLConfig.URL_RESIDENCE_PLAN_POLICY : URLConfig.URL_VILLAGE_PLAN_POLICY;

		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext, null,
				url,
				AllPolicyFactory.class.getName(), null);
		IntentUtil.setLayoutID(intent, R.layout.view_help_policy);
		IntentUtil.setTitleText(intent, name);
		return intent;
	}
}
