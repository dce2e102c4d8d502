/*
 * Wraps AlertDialog.Builder so that every dialog built through it gets a context that can show it.
 * Contexts that are not activities pass through unchanged.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import elmero.util.Utils;

/**
 * AlertDialog.Builder for framework screens. An activity embedded in an activity group has no
 * window token of its own, so the dialog is built on the root activity of the given one.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

	public CustomAlertDialogBuilder(Context context) {
		super(hostContext(context));
	}

	public CustomAlertDialogBuilder(Context context, int theme) {
		super(hostContext(context), theme);
	}

	private static Context hostContext(Context context) {
		if (context instanceof Activity) {
			return Utils.getRootActivity((Activity) context);
		}
		return context;
	}

	/**
	 * Sets the icon shown with the message.
	 */
	public CustomAlertDialogBuilder setMessageIcon(int iconId) {
		// Returning this type instead of AlertDialog.Builder lets calls keep chaining on the
		// subclass.
		setIcon(iconId);
		return this;
	}
}
