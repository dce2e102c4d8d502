/*
 * Builds the launch Intent for the location-upload screen: a ListBrowserActivity Intent that
 * carries the UploadLocationFactory and DefaultItemCreator class names, a map-and-upload layout,
 * the caller's extras and a fixed title.
 */
package com.zentezo.helppoor.uploadlocation.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.uploadlocation.datafactory.UploadLocationFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

/**
 * 上传地理位置
 */
public class UploadLocationLauncher extends AbsLauncher{

	public UploadLocationLauncher(Context context) {
		super(context);
	}

	/**
	 * productId, ruleId and isPrimary are ignored. The caller's extras are merged after the layout
	 * is set and before the title is set.
	 */
	@Override
	public Intent getLaunchIntent(String productId, String ruleId, Bundle extras, boolean isPrimary) {
	    Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null, "www.baidu.com",UploadLocationFactory.class.getName(), DefaultItemCreator.class.getName());
	    IntentUtil.setLayoutID(intent, R.layout.view_show_map_and_upload_location);
	    intent.putExtras(extras);
	    IntentUtil.setTitleText(intent, "地理位置信息上传");
        return intent;
	}

}
