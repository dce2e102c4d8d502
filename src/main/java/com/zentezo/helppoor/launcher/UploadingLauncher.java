/*
 * Builds the Intent for an uploading screen through getLaunchMeIntentExt, which also takes
 * DefaultItemCreator as an item creator class. It sets the uploading layout and NoTitleBar as the
 * title bar class.
 */
package com.zentezo.helppoor.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.datafactory.UpLoadingFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.widget.NoTitleBar;

public class UploadingLauncher extends AbsLauncher {
	public UploadingLauncher(Context activity) {
		super(activity);
	}

	@Override
	public Intent getLaunchIntent(String title, String from, Bundle extra, boolean reset) {

		// No URL constant is given here, and both leading arguments after the context are null.
		// None of the method's parameters reach the Intent.
		Intent intent = ListBrowserActivity.getLaunchMeIntentExt(
				mContext
				,null
				,null
				,UpLoadingFactory.class.getName()
				,DefaultItemCreator.class.getName());
		IntentUtil.setLayoutID(intent, R.layout.uploading);
		// The title bar class is set to NoTitleBar, and no title text is set on this Intent.
		IntentUtil.setTitleBarClass(intent, NoTitleBar.class);
		
		
		return intent;
	}
}
