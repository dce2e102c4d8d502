/*
 * Base callback for the permission flow: PermissionsGrantActivity calls onPermissionsResult, and
 * subclasses decide what to do about denials. On the denial path a subclass usually shows a hint
 * dialog, whose two buttons and cancel all lead into onDialogChoice. It may then send the user to
 * the system settings page. Everything runs against the activity given at construction, which is
 * also the dialog's context.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import elmero.uiframe.R;
import elmero.util.AspLog;

/**
 * Receives the answer of {@link PermissionsGrantActivity#grantPermissions}. Subclasses act on
 * the result in onPermissionsResult; for denied permissions they may show the hint dialog of
 * showRequestedPermissionsHint, whose button choice comes back in onDialogChoice, and open the
 * app's settings page with showMyApplicationInfo.
 */
public class DefaultDeniedPermissionHandler {
	private static final String TAG = "DefaultDeniedPermissionHandler";

	private final Activity mActivity;

	public DefaultDeniedPermissionHandler(Activity activity) {
		mActivity = activity;
	}

	public Context getContext() {
		return mActivity;
	}

	/**
	 * Called on the UI thread once the request is answered. Both arrays are non-null; together
	 * they hold every requested permission.
	 */
	public void onPermissionsResult(String[] grantedPermissions, String[] deniedPermissions) {
	}

	/**
	 * Called with the button chosen in the hint dialog: DialogInterface.BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE. The dialog is closed already.
	 */
	protected void onDialogChoice(int which) {
	}

	/**
	 * Shows a dialog naming the permissions, with a positive and a negative button (string
	 * resources). The choice goes to onDialogChoice; cancelling the dialog counts as negative.
	 */
	public void showRequestedPermissionsHint(String[] permissions, int positiveTextId, int negativeTextId) {
		// A finishing activity is skipped, so no dialog is built on a window that is going away,
		// and the hint is then not shown.
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
		builder.setTitle(mActivity.getString(R.string.remind));
		builder.setMessage(AppPermissionsFunctionDescript.formatAppPermissionsInfo(mActivity, permissions));
		// One listener serves both buttons, and which tells them apart.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDialogChoice(which);
			}
		};
		builder.setPositiveButton(positiveTextId, listener);
		builder.setNegativeButton(negativeTextId, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The back key cancels the dialog without pressing a button; mapping that to
				// negative gives the subclass a choice in this case too.
				onDialogChoice(DialogInterface.BUTTON_NEGATIVE);
			}
		});
		builder.show();
	}

	/**
	 * Opens the system settings page of this application, where the user can grant permissions
	 * that are no longer asked for.
	 */
	public void showMyApplicationInfo() {
		if (mActivity == null) {
			return;
		}
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", mActivity.getPackageName(), null));
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no activity handles the intent, the failure is only logged and nothing opens.
			AspLog.w(TAG, "showMyApplicationInfo fail,reason=" + e);
		}
	}
}
