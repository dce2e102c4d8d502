/*
 * Builds the Intent for the family search results screen: ListBrowserActivity on the residence
 * list URL, with PoorFamilySearchFactory and the view_poor_family_search layout. It is the only
 * launcher in this package that sets an HTTP header maker, passing HpHttpHeaderMaker by class
 * name.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.HpHttpHeaderMaker;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.PoorFamilySearchFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public class PoorFamilySearchLauncher extends AbsLauncher {
	public PoorFamilySearchLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {

		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext,null,URLConfig.URL_RESIDENCE_LIST,PoorFamilySearchFactory.class.getName(),null);
		IntentUtil.setLayoutID(intent, R.layout.view_poor_family_search);
		IntentUtil.setHttpHeaderMaker(intent, HpHttpHeaderMaker.class.getName());
		// The title argument is ignored, and the screen always gets this fixed string.
		IntentUtil.setTitleText(intent, "查询结果");		
		return intent;
	}
	
	

}
