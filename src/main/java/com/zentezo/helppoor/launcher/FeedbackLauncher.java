/*
 * Builds a list-screen intent with no URL, whose items come from FeedbackFactory and are built by
 * DefaultItemCreator, titled with the name passed in.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.datafactory.FeedbackFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class FeedbackLauncher extends AbsLauncher {

	public FeedbackLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra, boolean isreplace) {

		// The Ext variant takes an item-creator class as its last argument, where the plain
		// getLaunchMeIntent calls in the other launchers pass null.
		Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null,
				null, FeedbackFactory.class.getName(),
				DefaultItemCreator.class.getName());
		IntentUtil.setTitleText(intent, name);
		
		
		return intent;
	}

}
