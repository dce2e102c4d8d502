/*
 * Builds the launch Intent for the village location-upload screen by pointing ListBrowserActivity
 * at UploadVillageLocationFactory, with a village-specific map layout and a fixed title.
 */
package com.zentezo.helppoor.uploadlocation.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.DefaultItemCreator;
import com.zentezo.helppoor.uploadlocation.datafactory.UploadVillageLocationFactory;

import elmero.uiframe.activity.AbsLauncher;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.IntentUtil;

/**
 * 上传村地理位置
 */
public class UploadVillageLocationLauncher extends AbsLauncher {

    public UploadVillageLocationLauncher(Context context) {
        super(context);
    }

    /**
     * Unlike UploadLocationLauncher, this method does not copy the extras Bundle into the Intent,
     * so anything passed there does not reach the screen. productId, ruleId and isPrimary are also
     * ignored.
     */
    @Override
    public Intent getLaunchIntent(String productId, String ruleId, Bundle extras, boolean isPrimary) {
        Intent intent = ListBrowserActivity.getLaunchMeIntentExt(mContext, null, "www.baidu.com",UploadVillageLocationFactory.class.getName(), DefaultItemCreator.class.getName());
        IntentUtil.setLayoutID(intent, R.layout.view_show_map_and_upload_location_village);
        IntentUtil.setTitleText(intent, "村地理位置信息上传");
        return intent;
    }

}
