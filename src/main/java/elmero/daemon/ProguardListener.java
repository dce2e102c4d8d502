/*
 * Restarts a service through ServiceDaemon.startService when the daemon reports a process exit. If
 * the params carry both a package and a class under the two keys, the intent targets that
 * component; otherwise an intent with no component is passed. Uninstall callbacks do nothing.
 */
package elmero.daemon;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class ProguardListener implements ServiceDaemon.IProguardListener {
	public static final String KEY_BROWSE_PKG="bpkg";
	public static final String KEY_BROWSE_CLS="bcls";
	private static final String TAG = "ProguardListener";
	@Override
	public void onProcessExit(Map<String, String> params) {
		ComponentName cmp = null;
		if(params != null) {
			String bpkgname = params.get(KEY_BROWSE_PKG);
			String bpkgcls = params.get(KEY_BROWSE_CLS);
			if(bpkgname != null && bpkgcls != null) {
				Log.v(TAG, "packagename=" + bpkgname + ",class=" + bpkgcls);
				cmp = new ComponentName(bpkgname, bpkgcls);
			}
		}
		Log.v(TAG, "onProcessExit ...");				
		Intent intent = new Intent();
		if(cmp != null) {
			intent.setComponent(cmp);
		}
		ServiceDaemon.startService(intent);
		
	}

	@Override
	public void onPackageUninstall(Map<String, String> params) {
		
	}
}
