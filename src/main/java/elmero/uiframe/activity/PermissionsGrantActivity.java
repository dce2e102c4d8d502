/*
 * Bridges a plain callback object to the Activity-based permission API. grantPermissions registers
 * the handler in a static map under a fresh id and passes the id and the permissions to this
 * activity; deliverResult later takes the handler out again. The activity requests once, records
 * in a process-wide set which permissions were refused for good, and then reports granted and
 * denied lists built from the current permission states. Every exit path ends in deliverResult,
 * and removing the handler from the map makes it fire at most once.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks the user for run-time permissions and answers through a
 * {@link DefaultDeniedPermissionHandler}. It shows nothing of its own (declare it with a
 * translucent, no-title theme): it requests the permissions it is started with and finishes as
 * soon as the request is answered.
 */
public class PermissionsGrantActivity extends Activity {
	private static final String EXTRA_PERMISSIONS = "permissions";
	private static final String EXTRA_HANDLER_ID = "handler.id";
	private static final String STATE_REQUESTED = "requested";
	private static final int REQUEST_CODE = 1;

	/**
	 * Handlers waiting for an answer, by the id passed to the activity (a handler cannot travel in
	 * an intent).
	 */
	private static final Map<Integer, DefaultDeniedPermissionHandler> gHandlers =
			new HashMap<Integer, DefaultDeniedPermissionHandler>();
	/**
	 * Ids start at 0, so the default -1 read for a missing extra never matches a handler.
	 */
	private static int gNextHandlerId = 0;
	/**
	 * Permissions denied without the system offering to ask again ("don't ask again"); a request
	 * for them is refused at once.
	 */
	private static final Set<String> gAutoDeniedPermissions = new HashSet<String>();

	private String[] mPermissions;
	private int mHandlerId = -1;
	private boolean mRequested;

	/**
	 * Requests the permissions that are not granted yet. When all are granted already, the handler
	 * is answered at once; otherwise this activity is started and answers when the user has
	 * decided. The handler may be null.
	 */
	public static void grantPermissions(Activity activity, String[] permissions,
			DefaultDeniedPermissionHandler handler) {
		if (permissions == null || permissions.length == 0 || allGranted(activity, permissions)) {
			if (handler != null) {
				// The handler is answered synchronously on the caller's thread, and a null array
				// is reported as an empty one.
				handler.onPermissionsResult(permissions != null ? permissions : new String[0], new String[0]);
			}
			return;
		}
		int id;
		// An id is taken even when there is no handler; deliverResult then finds nothing and
		// reports to no one.
		synchronized (gHandlers) {
			id = gNextHandlerId++;
			if (handler != null) {
				gHandlers.put(id, handler);
			}
		}
		Intent intent = new Intent(activity, PermissionsGrantActivity.class);
		intent.putExtra(EXTRA_PERMISSIONS, permissions);
		intent.putExtra(EXTRA_HANDLER_ID, id);
		activity.startActivity(intent);
	}

	/**
	 * @return true when perm is one of permissions (which may be null).
	 */
	public static boolean containPermission(String[] permissions, String perm) {
		if (permissions != null && perm != null) {
			for (String p : permissions) {
				if (perm.equals(p)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true when none of the permissions is granted and the system refuses every one of
	 * them without asking, because the user chose not to be asked again. Such permissions can only
	 * be granted in the app's settings.
	 */
	public static boolean shouldAllPermissionAutoDenied(Context context, String[] permissions) {
		if (permissions == null || permissions.length == 0) {
			return false;
		}
		synchronized (gAutoDeniedPermissions) {
			for (String p : permissions) {
				// One granted permission, or one the user can still be asked about, makes the
				// answer false; for example, with {CAMERA, READ_CONTACTS} and only CAMERA in the
				// set, the result is false.
				if (isGranted(context, p) || !gAutoDeniedPermissions.contains(p)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean isGranted(Context context, String permission) {
		// Below API 23 permissions are granted at install time, and checkSelfPermission does not
		// exist there.
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean allGranted(Context context, String[] permissions) {
		for (String p : permissions) {
			if (!isGranted(context, p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mPermissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
		mHandlerId = intent.getIntExtra(EXTRA_HANDLER_ID, -1);
		// A re-created activity still gets the answer of the request made before.
		mRequested = savedInstanceState != null && savedInstanceState.getBoolean(STATE_REQUESTED);
		// Below API 23, or with nothing to ask, the activity finishes at once; onDestroy then
		// reports every permission, and isGranted treats all of them as granted there.
		if (mPermissions == null || mPermissions.length == 0 || Build.VERSION.SDK_INT < 23) {
			finish();
		} else if (!mRequested) {
			mRequested = true;
			// requestPermissions shows the system dialog, and the answer arrives in
			// onRequestPermissionsResult.
			requestPermissions(mPermissions, REQUEST_CODE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_REQUESTED, mRequested);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE) {
			// The answer is taken from the permission states, which also covers an interrupted
			// request (empty results).
			synchronized (gAutoDeniedPermissions) {
				for (String p : mPermissions) {
					if (isGranted(this, p)) {
						gAutoDeniedPermissions.remove(p);
					} else if (!shouldShowRequestPermissionRationale(p)) {
						gAutoDeniedPermissions.add(p);
					} else {
						gAutoDeniedPermissions.remove(p);
					}
				}
			}
			deliverResult();
			finish();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onDestroy() {
		// Finished before an answer came (e.g. by the back key): the handler gets the current
		// states, so its caller is never left waiting.
		if (isFinishing()) {
			// If onRequestPermissionsResult has already delivered, the handler is gone from the
			// map and this call does nothing, so the handler hears back only once.
			deliverResult();
		}
		super.onDestroy();
	}

	private void deliverResult() {
		DefaultDeniedPermissionHandler handler;
		synchronized (gHandlers) {
			// Using remove rather than get makes the handler single-use and drops the static
			// reference to it and its activity.
			handler = gHandlers.remove(mHandlerId);
		}
		if (handler == null) {
			return;
		}
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		// Without a permissions extra, both lists stay empty.
		if (mPermissions != null) {
			for (String p : mPermissions) {
				if (isGranted(this, p)) {
					granted.add(p);
				} else {
					denied.add(p);
				}
			}
		}
		handler.onPermissionsResult(granted.toArray(new String[granted.size()]),
				denied.toArray(new String[denied.size()]));
	}
}
