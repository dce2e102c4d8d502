/*
 * Builds the intent for the member photo list in a ListBrowserActivity. Every argument of
 * getLaunchIntent is ignored, so nothing the caller passes reaches the screen unless it is added
 * to the returned intent.
 */
package com.zentezo.helppoor.gather.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.gather.datafactory.FamilyMemberGatherPhotoFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;

/**
 * 家庭成员相片采集; the caller adds key_intent_family_member_info to the intent
 */
public class FamilyMemberGatherPhotoLauncher extends AbsLauncher {
	public FamilyMemberGatherPhotoLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {
		// A memory list: the rows come from FamilyMemberGatherPhotoFactory over DefaultItemCreator
		// and no URL is loaded.
		// No title text: one in the intent is put back on every resume, over the member's name the
		// factory shows.
		Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null, null,
				FamilyMemberGatherPhotoFactory.class.getName(), DefaultItemCreator.class.getName());
		// extra is not merged here, unlike in FamilyMemberListGatherLauncher, so the caller puts
		// the member info on this returned intent before starting it.
		return intent;
	}
}
