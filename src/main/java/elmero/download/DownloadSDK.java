/*
 * Sets up the download component by initialising the database URIs and then the Wi-Fi-only
 * threshold setting.
 */
package elmero.download;

import android.content.Context;

import elmero.download.db.DbParams;
import elmero.download.util.Utils;

public class DownloadSDK {
	/**初始化下载*/
	public static void init(Context ctx, boolean download_onlywifi){
		//初始化数据库URI
		DbParams.initURI(ctx);
		if(download_onlywifi){
			Utils.setOnlyForWifiThreshold(ctx, true);
		}else{
			Utils.setOnlyForWifiThreshold(ctx, true);
		}
	}
}
