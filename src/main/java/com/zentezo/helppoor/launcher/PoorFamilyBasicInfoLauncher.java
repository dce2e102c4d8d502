/*
 * Builds the Intent that opens ListBrowserActivity on the residence info URL, with
 * PoorFamilyBasicInfoFactory, the family_basicinfo layout and the caller's title.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.PoorFamilyBasicInfoFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class PoorFamilyBasicInfoLauncher extends AbsLauncher {
	public PoorFamilyBasicInfoLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {

		// The URL is a constant, and from, extra and reset are never read. Each call therefore
		// differs only in the title it carries.
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,URLConfig.URL_RESIDENCE_INFO,PoorFamilyBasicInfoFactory.class.getName(),null);
		IntentUtil.setLayoutID(intent, R.layout.family_basicinfo);
		IntentUtil.setTitleText(intent, title);		
		return intent;
	}

}
