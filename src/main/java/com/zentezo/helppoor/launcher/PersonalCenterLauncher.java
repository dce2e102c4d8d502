/*
 * Builds a list-screen intent with no URL, taking its items from PersonCenterFactory through
 * DefaultItemCreator and showing them in the personalcenter layout. Unlike FeedbackLauncher, it
 * sets no title from the name passed in.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.datafactory.PersonCenterFactory;

import elmero.download.util.IntentUtil;
import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;

public class PersonalCenterLauncher extends AbsLauncher {

	public PersonalCenterLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra,
			boolean isreplace) {

		Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null,
				null, PersonCenterFactory.class.getName(),
				DefaultItemCreator.class.getName());
		 // This IntentUtil is the elmero.download.util one.
		 IntentUtil.setLayoutID(intent, R.layout.personalcenter); 

		return intent;
	}

}
