/*
 * Builds a list-screen intent that loads the phone-list URL through ContactDepartmentFactory and
 * shows it in the view_contact_poor layout, with contentcontainer as the content view id. It
 * matches ContactPoorLauncher except for the factory class, and it sets no title.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.datafactory.ContactDepartmentFactory;

import elmero.download.util.IntentUtil;
import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;

public class ContactDepartmentLauncher extends AbsLauncher {
	public ContactDepartmentLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra,
			boolean start) {

		Intent intent = ListBrowserActivity.getLaunchMeIntent(mContext, null,
				URLConfig.URL_PHONE_LIST, ContactDepartmentFactory.class.getName(), null);
		// This IntentUtil is the elmero.download.util one.
		IntentUtil.setLayoutID(intent, R.layout.view_contact_poor);
		IntentUtil.setContentViewId(intent, R.id.contentcontainer);
		

		return intent;
	}
}
