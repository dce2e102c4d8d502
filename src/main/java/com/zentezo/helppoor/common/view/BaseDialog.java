/*
 * Both constructors remove the title bar right away, so subclasses can set their content while
 * being built; the one-argument constructor also clears the window background. The two nested
 * interfaces are the callbacks through which subclasses report button presses.
 */
package com.zentezo.helppoor.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * Base of the app's own dialogs. It has no title bar, so subclasses may call setContentView
 * already in their constructors, and it declares the button callbacks they share.
 */
public class BaseDialog extends Dialog {

	/**
	 * Uses the default dialog theme with a transparent window, so the layout draws the whole
	 * dialog, rounded corners included.
	 */
	public BaseDialog(Context context) {
		super(context);
		// requestWindowFeature must come before any content is set or Android throws, which is why
		// it runs first in every constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Uses the given theme for the window; only the title bar is removed.
	 */
	public BaseDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Called when a dialog button is pressed. HintsDialog also calls it for its negative button,
	 * always with "". InputDialog passes the entered text.
	 */
	public interface ButtonListener {
		void OnPositiveButtonClickListener(String data);
	}

	/**
	 * Called when the negative button of an InputDialog is pressed.
	 */
	public interface NegativeButtonListener {
		void OnNegativeButtonClickListener();
	}
}
