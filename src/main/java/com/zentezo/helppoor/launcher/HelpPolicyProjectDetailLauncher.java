/*
 * Builds a list-screen intent with no URL, using HelpPolicyProjectDetailFactory for data and
 * DefaultItemCreator for items. No layout or title is set, so whatever ListBrowserActivity does by
 * default stays in effect.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.datafactory.HelpPolicyProjectDetailFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;

public class HelpPolicyProjectDetailLauncher extends AbsLauncher {

	public HelpPolicyProjectDetailLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra, boolean start) {


		Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null,
				null, HelpPolicyProjectDetailFactory.class.getName(),
				DefaultItemCreator.class.getName());

		return intent;
	}
}
