/*
 * Builds the Intent that opens ListBrowserActivity on the family info list URL through
 * PoorFamilyMemberFactory, titled with the caller's title. It sets no layout id, and from, extra
 * and reset are ignored.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.PoorFamilyMemberFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class PoorFamilyMemberLauncher extends AbsLauncher {
	public PoorFamilyMemberLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {

		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,URLConfig.URL_FAMILY_INFO_LIST,PoorFamilyMemberFactory.class.getName(),null);
		IntentUtil.setTitleText(intent, title);		
		
		
		
		return intent;
	}
}
