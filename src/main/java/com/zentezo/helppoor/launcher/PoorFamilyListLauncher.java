/*
 * Builds the Intent for the poor-family list screen: ListBrowserActivity fed from the residence
 * list URL through PoorFamilyListFactory. Besides the layout and the title, it also sets
 * R.id.contentcontainer as the content view id.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.PoorFamilyListFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class PoorFamilyListLauncher extends AbsLauncher {
	public PoorFamilyListLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {

		// PoorFamilySearchLauncher uses the same URL. The two launchers differ in factory, layout,
		// header maker and title handling.
		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,URLConfig.URL_RESIDENCE_LIST,PoorFamilyListFactory.class.getName(),null);
		IntentUtil.setLayoutID(intent, R.layout.view_poor_family_list);
		IntentUtil.setContentViewId(intent, R.id.contentcontainer); 
		IntentUtil.setTitleText(intent, title);		
		
		
		return intent;
	}
}
