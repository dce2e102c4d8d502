/*
 * Builds the Intent for the work task screen. It is the only launcher here that opens
 * TabBrowserActivity instead of ListBrowserActivity. WorkTaskFactory is passed by class name
 * together with a one-element int array.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.WorkTaskFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class WorkTaskLauncher extends AbsLauncher {

	public WorkTaskLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(
		String title
		, String from
		, Bundle extra
		, boolean reset) {
	Intent intent = TabBrowserActivity.getLaunchMeIntent(mContext
		, WorkTaskFactory.class.getName()
		,new int[]{0});
	// No title text is set, and none of the method's parameters are used.
	IntentUtil.setLayoutID(intent, R.layout.worktask);
	return intent;
	}
}
