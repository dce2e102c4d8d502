/*
 * Builds the intent for a network-backed list: ListBrowserActivity loads URL_FAMILY_INFO_LIST, and
 * FamilyMemberListGahterFactory turns the response into rows, with no item creator given. The
 * title argument is ignored in favour of the tab_poor_family_member string, and from and reset go
 * unused.
 */
package com.zentezo.helppoor.gather.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.gather.datafactory.FamilyMemberListGahterFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

/**
 * lists the household's family members from URL_FAMILY_INFO_LIST for photo gathering and submit
 */
public class FamilyMemberListGatherLauncher extends AbsLauncher {
	public FamilyMemberListGatherLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext, null,
				URLConfig.URL_FAMILY_INFO_LIST, FamilyMemberListGahterFactory.class.getName(), null);
		// The factory reads key_intent_family_info and key_intent_location_info from its own
		// intent, so the caller's bundle is copied in.
		if (extra != null) {
			// putExtras merges the bundle, so a caller key with the same name as one the intent
			// already holds replaces it.
			intent.putExtras(extra);
		}
		// The caller passes an empty title.
		IntentUtil.setTitleText(intent, mContext.getString(R.string.tab_poor_family_member));
		return intent;
	}
}
