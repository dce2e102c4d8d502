/*
 * Holds the daemon's listener contract and a static helper that starts a service without a Context
 * at hand. startService finds the process's Application through a reflective call to
 * ActivityThread.currentApplication and starts the service from it. When either step fails it logs
 * a warning instead of throwing.
 */
package elmero.daemon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

import elmero.util.ReflectHelper;

/**
 * Keeps services of the application running: its listeners are told when a watched process exits
 * or a package is removed, and restart what they need through startService.
 */
public class ServiceDaemon {
	private static final String TAG = "ServiceDaemon";

	/**
	 * Told about watched processes and packages. The params carry the values registered with the
	 * watch (e.g. the package and class of the service to restart).
	 */
	public interface IProguardListener {
		void onProcessExit(Map<String, String> params);

		void onPackageUninstall(Map<String, String> params);
	}

	/**
	 * Starts the service named by the intent from the application of the current process. Does
	 * nothing when there is no application yet or the service cannot be started.
	 */
	public static void startService(Intent intent) {
		Object app = ReflectHelper.callStaticMethod("android.app.ActivityThread", "currentApplication",
				null, null);
		// instanceof is false for null, so a call that yields no application ends here.
		if (!(app instanceof Context)) {
			Log.w(TAG, "startService: no application context, intent=" + intent);
			return;
		}
		try {
			((Context) app).startService(intent);
		} catch (Exception e) {
			Log.w(TAG, "startService fail, intent=" + intent + ",reason=" + e);
		}
	}
}
