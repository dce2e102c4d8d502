/*
 * Stand-in for the hidden platform interface android.app.IActivityWatcher (an AIDL callback
 * that ActivityManagerNative.registerActivityWatcher took on old Android releases; SDK 35 does
 * not have it). It holds only what elmero/util/PackageUtil.java uses: the Stub it subclasses and
 * the two callbacks. It is not a Binder here; PackageUtil reaches registerActivityWatcher by
 * reflection, which finds no such method on current platforms.
 */
package android.app;

import android.os.RemoteException;

public interface IActivityWatcher {
	void activityResuming(int activityId) throws RemoteException;

	void closingSystemDialogs(String reason) throws RemoteException;

	/** Base class for implementations. */
	public static abstract class Stub implements IActivityWatcher {
	}
}
