/*
 * Builds the village photo list intent: ListBrowserActivity rows come from
 * VillageGatherPhotoFactory through DefaultItemCreator, with no URL, no title and none of the
 * caller's arguments.
 */
package com.zentezo.helppoor.gather.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.gather.datafactory.VillageGatherPhotoFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;

/**
 * 村相片采集; the caller adds key_intent_countyr_info and key_intent_location_info to the intent
 */
public class VillageGatherPhotoLauncher extends AbsLauncher {
	public VillageGatherPhotoLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		// A memory list: the rows come from VillageGatherPhotoFactory over DefaultItemCreator
		// and no URL is loaded.
		// No title text: one in the intent is put back on every resume, over the village name the
		// factory shows.
		Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null, null,
				VillageGatherPhotoFactory.class.getName(), DefaultItemCreator.class.getName());
		// The returned intent carries no village or location data, and extra is ignored, so the
		// caller adds those keys to this intent before starting it.
		return intent;
	}
}
