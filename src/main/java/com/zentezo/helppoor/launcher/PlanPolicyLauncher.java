/*
 * Builds the Intent that opens a policy list screen in ListBrowserActivity, with PlanPolicyFactory
 * named by class as the data factory. The endpoint depends on one boolean in the extra bundle. The
 * layout and the caller's title are written into the Intent once it is created.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.PlanPolicyFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class PlanPolicyLauncher extends AbsLauncher {

	public PlanPolicyLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra,
			boolean reset) {

		// The village URL is the default. A null bundle leaves this false, and so does a bundle
		// without the key, because Bundle.getBoolean returns false for a missing key.
		boolean isResidenceType = false;
		if (extra != null) {
			isResidenceType = extra.getBoolean("key_intent_help_project_is_residence_type");
		}
		String url = null;
		if (isResidenceType)
			url = URLConfig.URL_RESIDENCE_PLAN_POLICY;
		else
			url = URLConfig.URL_VILLAGE_PLAN_POLICY;
		// The factory is passed as a class name string, not as an instance. The two null arguments
		// are passed through unchanged.
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext, null, url, PlanPolicyFactory.class.getName(), null);

		IntentUtil.setLayoutID(intent, R.layout.view_help_policy);
		IntentUtil.setTitleText(intent, title);
		return intent;
	}
}
