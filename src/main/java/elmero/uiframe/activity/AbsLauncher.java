/*
 * Base for classes that build an Intent for a URL and start it. launchMe asks the subclass for the
 * intent, then adds a new-task flag and the caller's extras before starting it. getDefaultTabs
 * separately turns the "tabid" query parameter into tab numbers.
 */
package elmero.uiframe.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import elmero.proguard.IProguard;
import elmero.util.Utils;

public abstract class AbsLauncher implements IProguard.ProtectClassAndConstruct{
	protected Context mContext;
	
	public AbsLauncher(Context context){
		mContext = context;
	}
	
	/**
	 * "tabid=2,x,5" gives {2, 5}: non-digit entries are skipped and values too large for an int
	 * are dropped by the catch. When no entry survives, null is returned rather than an empty
	 * array.
	 */
	public static int[] getDefaultTabs(Uri uri){
		int[] selected_tabs = null;
		String tabids = Utils.getQueryParameter(uri, "tabid");
		if(!TextUtils.isEmpty(tabids)){
			String[] tabs = tabids.split(",");
			ArrayList<Integer> ntabs = new ArrayList<Integer>();
			for(String s : tabs){
				if(null != s && TextUtils.isDigitsOnly(s)){
					try{
						ntabs.add(Integer.valueOf(s));
					}catch(Exception e){}
				}
			}
			if(ntabs.size() > 0){
				selected_tabs = new int[ntabs.size()];
				for(int k = 0; k < selected_tabs.length; k++)
					selected_tabs[k] = ntabs.get(k);
			}
		}
		return selected_tabs;
	}
	
	public abstract Intent getLaunchIntent(String referString, String url, Bundle extparams, boolean login_required);
	
	public void launchMe(String referString, String url, Bundle extparams, boolean login_required){
		// extparams is not handed to getLaunchIntent; the extras are merged into the returned
		// intent afterwards. A null intent means nothing is started.
		Intent intent = getLaunchIntent(referString, url, null, login_required);
		if(null !=intent ){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(null != extparams)
				intent.putExtras(extparams);
			mContext.startActivity(intent);
		}
	}
	
}
