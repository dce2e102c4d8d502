/*
 * Contract for opening URLs either in an in-app browser or in the system browser, with subclasses
 * deciding which and building the in-app intent. The base class supplies the system-browser
 * intent, falling back to WapBrowserActivity when no browser component is found or the lookup
 * throws.
 */
package elmero.uiframe.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import elmero.proguard.IProguard;
import elmero.util.Utils;

public abstract class AbstractBrowserLauncher implements IProguard.ProtectClassAndMembers{
	protected Context mContext;
	protected final String TAG = this.getClass().getSimpleName();
	
	
	public AbstractBrowserLauncher(Context context)
	{
		mContext = context;
	}
	
	public abstract Intent getLaunchIntent(String referString, String url, Bundle extra_params, boolean login_required);
	
	public abstract boolean canLaunchWithClient(String url);
	
	public abstract boolean needOpenWithSysBrowser(String url);
	
	public abstract void launchBrowser(String referString, String url, Bundle extra_params, boolean login_required);
	
	public Intent getDownloadNotificationIntent(){
		return null;
	}
	
	protected boolean isRelativePath(String url){
		boolean flag = true;
		if(!TextUtils.isEmpty(url)){
			String s = url.trim();
			flag = s.startsWith("/") || s.startsWith("../") || s.startsWith("./");
		}
		return flag;
	}
	
	/**
	 * Returns the URL unchanged; subclasses needing real resolution override it.
	 */
	protected String buildAbsolutePath(String url){
		return url;
	}
	
	public Intent getSysBrowserIntent(String url, Bundle extra_params){
		Intent intent;
		// extra_params is unused here. Both fallbacks yield the in-app browser intent, and
		// setFlags replaces any flags that intent already had with new-task only.
		try {
			ComponentName cmp = Utils.queryBrowserComp(mContext);
			if(cmp != null)
			{
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setComponent(cmp);
				intent.setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			}
			else
			{
				intent = WapBrowserActivity.getLaunchMeIntent(mContext, url, null);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			}
		} catch (Exception e) {
			intent = WapBrowserActivity.getLaunchMeIntent(mContext, url, null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		}
		return intent;
	}
	
	public void launchWithSystemBrowser(String url, Bundle extra_params){
		Intent intent = getSysBrowserIntent(url, extra_params);
		// The intent always carries the new-task flag, so this works from a non-Activity context.
		mContext.startActivity(intent);
	}
	
}
