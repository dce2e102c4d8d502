/*
 * Extends SlidingMenu with two additions: a behind offset given as a fraction of the screen width,
 * and a menu built from an activity that a LocalActivityManager starts. The constructors and both
 * toggles pass straight through to the superclass.
 */
package elmero.widget;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import elmero.widget.slidingmenu.SlidingMenu;

public class SlideMenu extends SlidingMenu {

	public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideMenu(Context context) {
		super(context);
	}

	public SlideMenu(Activity activity, int slideStyle) {
		super(activity, slideStyle);
	}

	// offset is the fraction of the screen width the menu occupies
	public void setBehindOffset(float offset) {
		DisplayMetrics dm = new DisplayMetrics();		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Uses the default display's full pixel width, not the width of this view.
		wm.getDefaultDisplay().getMetrics(dm);
		// For example, a 1080-pixel width with offset 0.25 gives 1080 × 0.75 = 810, truncated to
		// an int, for the superclass overload.
		setBehindOffset((int) (dm.widthPixels * (1.0f - offset)));
	}
	
	public void setMenu(Intent intent, LocalActivityManager lam) {
		// The activity id is this class's name, so every SlideMenu sharing one manager uses the
		// same id.
		Window w = lam.startActivity(getClass().getName(), intent);
		View v = w.getDecorView();
		setMenu(v);
	}
	
	@Override
	public void toggle() {
		super.toggle();
	}
	
	@Override
	public void toggle(boolean animate) {
		super.toggle(animate);
	}
}
