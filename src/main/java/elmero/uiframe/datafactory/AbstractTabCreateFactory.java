/*
 * Hooks that a TabBrowserActivity calls into for tabbed screens. Lifecycle callbacks record
 * timestamps, network recovery hides the host's loading indicator, and a refresh goes to the
 * current tab activity when that activity is a FrameActivity. Navigation goes through the tab
 * host, and setResult targets the root activity; the other hooks are no-ops or return false or
 * null.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import elmero.proguard.IProguard;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.baseactivity.FrameActivity;
import elmero.util.Utils;

public class AbstractTabCreateFactory implements IProguard.ProtectConstructs {
	protected String TAG = "";
	protected TabBrowserActivity mCallerActivity = null;

	protected AbstractTabCreateFactory(TabBrowserActivity activity) {
		TAG = this.getClass().getSimpleName();
		this.mCallerActivity = activity;
	}

	/**
	 * Millisecond times of the last create, destroy, pause and resume calls, 0 until each is
	 * called.
	 */
	protected long __act_create_time = 0,
			__act_destroy_time = 0, __act_pause_time = 0, __act_resume_time = 0;
	
	public void onActivityCreate(Bundle savedInstanceState) {
		__act_create_time = System.currentTimeMillis();
	}
	
	public void onActivityPostCreate(Bundle savedInstanceState) {
		
	}

	/**
	 * Unlike the list and recycler factories, resume and pause here send no broadcast.
	 */
	public void onActivityResume() {
		__act_resume_time = System.currentTimeMillis();
	}

	public void onActivityPause() {
		__act_pause_time = System.currentTimeMillis();
	}

	public void onActivityDestroy() {
		__act_destroy_time = System.currentTimeMillis();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNetworkAvailable(NetworkInfo ni) {
		mCallerActivity.hideLoadingIndicator();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * The pullrefresh flag is not used; the current activity gets the same doRefresh call either
	 * way, and nothing happens if it is not a FrameActivity.
	 */
	public void doRefresh(boolean pullrefresh) {
		Activity activity = mCallerActivity.getCurrentActivity();
		if(activity != null && activity instanceof FrameActivity) {
			((FrameActivity)activity).doRefresh();
		}
	}	

	public Bundle saveInstanceState() {
		return null;
	}

	public void startActivity(Intent intent) {
		mCallerActivity.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		mCallerActivity.startActivityForResult(intent, requestCode);
	}

	// setResult 时直接设置到 RootActivity
	public final void setResult(int resultCode) {
		Activity root = Utils.getRootActivity(mCallerActivity);
		root.setResult(resultCode);
	}

	public final void setResult(int resultCode, Intent data) {
		Activity root = Utils.getRootActivity(mCallerActivity);
		root.setResult(resultCode, data);
	}
}
