/*
 * Finds the app's download manager implementation by class name, read from manifest meta-data
 * "download.manager.class". It calls that class's static getInstance(Context) by reflection and
 * returns null when the key is missing or the result is not a subclass.
 */
package elmero.uiframe.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import elmero.proguard.IProguard;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

public abstract class AbstractDownloadManager implements IProguard.ProtectClassAndConstruct{
	protected Context mContext;
	
	protected AbstractDownloadManager(Context context){
		// Keeps the application context so an instance does not hold on to the Activity that
		// created it.
		mContext = context.getApplicationContext();
	}
	
	public static AbstractDownloadManager getInstance(Context context){
		Bundle app_meta = Utils.getMetaData(context);
		String download_mgr_class;
		if(app_meta != null)
			download_mgr_class = app_meta.getString("download.manager.class");
		else
			download_mgr_class = null;
		if(!TextUtils.isEmpty(download_mgr_class)){
			Object obj = ReflectHelper.callStaticMethod(download_mgr_class, "getInstance", new Class[]{Context.class}, new Object[]{context});
			// instanceof also fails on a null reflection result, which therefore returns null.
			if(obj instanceof AbstractDownloadManager)
				return (AbstractDownloadManager) obj;
		}
		return null;
	}
	
	public abstract void startDownload(String url, String download_dir, String contentType, String contentDisposition, long contentLength);
	

}
