/*
 * A LinearLayout used as the content of a PopupWindow set through setPopWindow, so that back and
 * menu keys close that popup.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PopupWindowParentView extends LinearLayout {
	private PopupWindow mPopupWindow;

	public PopupWindowParentView(Context context) {
		super(context);
	}

	public PopupWindowParentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// Back and menu events are consumed whether or not the popup is showing; only repeated
		// DOWN events and other actions reach super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				|| event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					dismissDropDown();
				}
				return handled;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					dismissDropDown();
				}
				return handled;
			}
		}
		handled = super.dispatchKeyEvent(event);
		return handled;
	}

	public void setPopWindow(PopupWindow popupWindow) {
		this.mPopupWindow = popupWindow;
	}

	private void dismissDropDown() {
		// Dismissal is posted to run after the current dispatch, so the showing state is checked
		// again when it runs.
		post(new Runnable() {
			@Override
			public void run() {
				if (mPopupWindow != null && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}
			}
		});
	}
}
