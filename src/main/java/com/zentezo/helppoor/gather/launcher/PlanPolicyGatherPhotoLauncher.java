/*
 * Builds the intent for the project material photo list, a ListBrowserActivity over
 * PlanPolicyGatherPhotoFactory and DefaultItemCreator; every argument of getLaunchIntent is
 * dropped.
 */
package com.zentezo.helppoor.gather.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.gather.datafactory.PlanPolicyGatherPhotoFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;

/**
 * 项目资料相片采集; the caller adds the country or residence id, the photo type class and the project extras to the intent
 */
public class PlanPolicyGatherPhotoLauncher extends AbsLauncher {
	public PlanPolicyGatherPhotoLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		// A memory list: the rows come from PlanPolicyGatherPhotoFactory over DefaultItemCreator
		// and no URL is loaded.
		// No title text: one in the intent is put back on every resume, over the "项目资料" the
		// factory shows.
		Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null, null,
				PlanPolicyGatherPhotoFactory.class.getName(), DefaultItemCreator.class.getName());
		// Because extra is dropped, the caller's bundle never reaches the factory, so the values
		// the factory needs must be put on this returned intent before it is started.
		return intent;
	}
}
