/*
 * Builds the intent for the household photo list, a ListBrowserActivity over
 * HouseholdPhotoFactory. Unlike the other photo launchers, it keeps the caller's title, while
 * extra, from and reset are ignored.
 */
package com.zentezo.helppoor.gather.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.gather.datafactory.HouseholdPhotoFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

/**
 * 户相片采集; the caller adds key_intent_family_info and key_intent_location_info to the intent
 */
public class HouseholdPhotoLauncher extends AbsLauncher {
	public HouseholdPhotoLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		// A memory list: the rows come from HouseholdPhotoFactory over DefaultItemCreator
		// and no URL is loaded.
		// The title is the caller's.
		Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null, null,
				HouseholdPhotoFactory.class.getName(), DefaultItemCreator.class.getName());
		// Because the list screen puts the intent's title back on every resume, this text stays
		// the heading throughout, even when it is null.
		IntentUtil.setTitleText(intent, title);
		return intent;
	}
}
