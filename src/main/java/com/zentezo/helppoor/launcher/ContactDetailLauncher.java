/*
 * Builds a tab-screen intent whose tabs come from ContactDetailFactory. It passes the array {0} to
 * TabBrowserActivity as given and uses the view_contact_detail layout. The same intent comes back
 * for any arguments.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.ContactDetailFactory;

import elmero.download.util.IntentUtil;
import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.TabBrowserActivity;

public class ContactDetailLauncher extends AbsLauncher {
	public ContactDetailLauncher(Context context) {
		super(context);
	}

	@Override
	public Intent getLaunchIntent(String name, String summary, Bundle extra,
			boolean start) {

		Intent intent = TabBrowserActivity.getLaunchMeIntent(mContext,
				ContactDetailFactory.class.getName(), new int[] { 0 });
		IntentUtil.setLayoutID(intent, R.layout.view_contact_detail);

		return intent;
	}

}
