/*
 * Gives a top-level Activity a sliding menu whose content is itself an activity, hosted through a
 * LocalActivityManager. The host forwards its lifecycle and state callbacks through the static
 * dispatch methods, which accept a null helper. The local activity manager is created lazily by
 * setMenu, so every lifecycle forward before the first menu is set does nothing. Embedded activity
 * state is written to the host's outState under STATES_KEY by onSaveInstanceState and read back by
 * onCreate.
 */
package elmero.slidemenu.util;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.ViewConfiguration;

import elmero.uiframe.baseactivity.LocalActivityManagerBugFixed;
import elmero.widget.SlideMenu;
import elmero.widget.slidingmenu.SlidingMenu;

public class SlideMenuHelper {
	private Activity mActivity;
	private LocalActivityManager mLocalActivityManager;
	private SlideMenu mSlideMenu;
	private boolean mAttachedToActivity;
	private boolean mSliderMenuHasCreated = false;
	
	public static SlideMenuHelper createHelper(Activity activity){
		// Child activities get null, so an activity embedded in another one never builds a second
		// menu; every static dispatch method treats that null as "no menu".
		return activity.isChild() ? null : new SlideMenuHelper(activity);
	}
	
	private SlideMenuHelper(Activity activity){
		mActivity = activity;
		mAttachedToActivity = false;
		mSlideMenu = new SlideMenu(activity);
		mLocalActivityManager = null;
	}
	
	public static void dispatchOnCreate(SlideMenuHelper helper, Bundle savedInstanceState){
		if(helper != null)
			helper.onCreate(savedInstanceState);
	}
	
	public static void dispatchOnPostCreate(SlideMenuHelper helper, Bundle savedInstanceState){
		if(helper != null)
			helper.onPostCreate(savedInstanceState);
	}
	
	public static void dispatchOnSaveInstanceState(SlideMenuHelper helper, Bundle outState){
		if(helper != null)
			helper.onSaveInstanceState(outState);
	}
	
	public static void dispatchOnRestoreInstanceState(SlideMenuHelper helper, Bundle outState){
		if(helper != null)
			helper.onRestoreInstanceState(outState);
	}
	
	public static void dispatchOnResume(SlideMenuHelper helper){
		if(helper != null)
			helper.onResume();
	}
	
	public static void dispatchOnPause(SlideMenuHelper helper){
		if(helper != null)
			helper.onPause();
	}
	
	public static void dispatchOnStop(SlideMenuHelper helper){
		if(helper != null)
			helper.onStop();
	}
	
	public static void dispatchOnDestroy(SlideMenuHelper helper){
		if(helper != null)
			helper.onDestory();
	}
	
	public static void dispatchOnStartActivity(SlideMenuHelper helper, Activity activity, SlidingMenu.OnClosedListener closed){
		if(helper != null){
			// With no helper there is no menu to close, so the listener runs at once and the
			// caller's follow-up action still happens.
			helper.onStartActivity(activity, closed);
		}else{
			if(closed != null)
				closed.onClosed();
		}
	}
	
	public static void setOnClosedListener(SlideMenuHelper helper, SlidingMenu.OnClosedListener listener){
		if(helper != null && helper.mSlideMenu != null)
			helper.mSlideMenu.setOnClosedListener(listener);
	}
	
	public static SlideMenu getSlideMenu(SlideMenuHelper helper){
		return helper != null ? helper.mSlideMenu : null;
	}
	
	public void setMenu(Intent intent){
		// Created on first use with no saved state and resumed straight away, so the menu activity
		// runs live; later calls reuse the same manager.
		if(mLocalActivityManager == null){
			mLocalActivityManager = new LocalActivityManagerBugFixed(mActivity, true);
			mLocalActivityManager.dispatchCreate(null);
			mLocalActivityManager.dispatchResume();
		}
		// Removing all activities first makes each call replace the previous menu activity rather
		// than add another one.
		mLocalActivityManager.removeAllActivities();
		mSlideMenu.setMenu(intent, mLocalActivityManager);
	}
	
	public void setDefaultMenuStyle(){
		// Guards against attaching the same menu to the activity twice when the style is applied
		// more than once.
		if(!mAttachedToActivity){
			mAttachedToActivity = true;
			mSlideMenu.attachToActivity(mActivity, 1);
		}
		SlidingMenu.CanvasTransformer transformer = new SlidingMenu.CanvasTransformer(){
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Behind view grows from 0.75 when closed to 1.0 when fully open, scaled about its
				// centre; at percentOpen 0.5 the scale is 0.875.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);
			}
		};
		SlidingMenu.CanvasTransformer transformer1 = new SlidingMenu.CanvasTransformer(){
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Above view scales unevenly, pivoting on the left edge at mid-height: at 0.5 open
				// x is 0.875 and y is 0.855, reaching 1.0 on both axes when fully open.
				float scale_x = (float) (percentOpen * 0.25 + 0.75);
				float scale_y = (float) (percentOpen * 0.29 + 0.71);
				canvas.scale(scale_x, scale_y, 0, canvas.getHeight() / 2);
			} 
		};
		mSlideMenu.setAboveCanvasTransformer(transformer1);
		mSlideMenu.setBehindCanvasTransformer(transformer);
		mSlideMenu.setBehindOffset((float)0.75);
		mSlideMenu.setBehindScrollScale((float)0.0);
		mSlideMenu.setShadowDrawable(null);
		mSlideMenu.setFadeEnabled(false);
		mSlideMenu.setMode(0);
		mSlideMenu.setTouchModeBehind(1);
		mSlideMenu.setTouchModeAbove(0);
		ViewConfiguration config = ViewConfiguration.get(mActivity);
		int scaledPagingTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(config);
		// Margin is three paging touch slops; with a slop of 16px a drag must start within 48px.
		mSlideMenu.setTouchmodeMarginThreshold(scaledPagingTouchSlop * 3);
	}
	
	public void createDefaultMenu(Intent menu_intent){
		// The flag is set before loading, so only the first intent is ever used; later calls are
		// ignored even with a different intent.
		if(mSlideMenu != null && !mSliderMenuHasCreated){
			mSliderMenuHasCreated = true;
			setMenu(menu_intent);
		}
	}
	
	private static final String STATES_KEY = "android:slidemenustates";
	
	
	protected void onCreate(Bundle savedInstanceState){
		if (null != mLocalActivityManager) {
			Bundle localActivityStates = (null != savedInstanceState) ? savedInstanceState.getBundle(STATES_KEY) : null;
			mLocalActivityManager.dispatchCreate(localActivityStates);
		}
	}
	
	protected void onPostCreate(Bundle savedInstanceState) {
		
	}

	protected void onResume() {
		if(null != mLocalActivityManager)
			mLocalActivityManager.dispatchResume();
	}

	protected void onPause() {
		if(null != mLocalActivityManager)
			mLocalActivityManager.dispatchPause(mActivity.isFinishing());
	}

	protected void onStop() {
		if(null != mLocalActivityManager)
			mLocalActivityManager.dispatchStop();
	}

	protected void onDestory() {
		if(null != mLocalActivityManager)
			mLocalActivityManager.dispatchDestroy(mActivity.isFinishing());
	}

	protected void onRestoreInstanceState(Bundle state) {
		
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		if(null != mLocalActivityManager){
			Bundle state = mLocalActivityManager.saveInstanceState();
			// Nothing is written when the manager has no state, so onCreate then receives a null
			// bundle.
			if(null != state)
				outState.putBundle(STATES_KEY, state);
		}
	}

	protected void onStartActivity(Activity activity, SlidingMenu.OnClosedListener closed){
		// With the menu open, the listener is registered and the menu closes with animation, so
		// the listener runs only after closing; otherwise it runs immediately. The listener stays
		// registered on the menu afterwards.
		if(mSlideMenu != null && mSlideMenu.isMenuShowing()){
			if(closed != null)
				mSlideMenu.setOnClosedListener(closed);
			mSlideMenu.toggle(true);
		}else{
			if(closed != null)
				closed.onClosed();
		}
	}
}
