/*
 * Hosts an activity's content inside a frame view that also holds a loading overlay, inflated
 * lazily from a ViewStub. Content set through setContentView goes in at index 0, so the overlay
 * stays above it and blocks touches while shown. When the activity is embedded in a parent
 * activity, the first back press goes to finishChildActivity instead of normal handling. Tab hosts
 * with no tabs get a hidden placeholder tab, and gotoTab shifts indexes past it and passes the
 * remaining indexes to nested TabFrameActivity children.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import elmero.uiframe.R;
import elmero.uiframe.widget.DummyView;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public class TabFrameActivity extends TabFrameBaseActivity {
	protected ViewGroup mFrameView;
	protected View mContentView;
	protected ViewStub mViewStub;
	protected View mLoadingIndicatorView;
	private boolean mViewOverrided;
	private Map<Integer,String> mTabIdMap;
	protected String TAG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Uses the runtime subclass name, so each subclass logs under its own class name.
		TAG = this.getClass().getSimpleName();
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.uif_frame_activity);
		mViewStub = (ViewStub)findViewById(R.id.loadingindicator_stub);
		ViewParent parentView = mViewStub.getParent();
		// A top-level activity uses the stub's parent from the layout as its frame. An embedded
		// activity clears its decor view, uses that as the frame and moves the stub into it.
		if (getParent() == null && parentView instanceof ViewGroup) {
			mFrameView = (ViewGroup)parentView;
		} else {
			mFrameView = (ViewGroup)getWindow().getDecorView();
			mFrameView.removeAllViews();
			((ViewGroup)parentView).removeView(mViewStub);
			mFrameView.addView(mViewStub);
		}
		setBackgroundColor(getResources().getColor(android.R.color.white));
	}
	
	/**
	 * Runs after onCreate: any leftover indicator is hidden and a placeholder tab is added if the
	 * tab host has no tabs.
	 */
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
		hideLoadingIndicator();
		createEmptyTabIfNeed();
	}
	
	@Override
	protected void onResume() {
		AspLog.i(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		AspLog.i(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		AspLog.i(TAG, "TabFrameActivity.onDestroy");
		hideLoadingIndicator();
		super.onDestroy();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AspLog.v(TAG, "dispatchKeyEvent onKeyDown");
		boolean result = true;
		Activity parent = getParent();
		// Only the first back press in an embedded activity is handled, and finishChildActivity
		// decides the result. Repeated search key presses are swallowed by returning true.
		if (parent != null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			result = finishChildActivity();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() > 0) {
			//ignore
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		 
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		Activity parent = getParent();
		// The matching key-up of that back press is not passed to super, so the default back
		// handling does not also run on release.
		if (parent != null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// ignore
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public void onContentChanged() {
		if (mViewOverrided)
			super.onContentChanged();
	}
	
	protected void overrideIndicatorLayout(ViewStub viewstub) {
		if (viewstub != null) {
			if (viewstub.getParent() == null)
				mFrameView.addView(viewstub);
			
			// Inflation replaces the stub with the default loading page, so the stub must first
			// sit inside the frame.
			viewstub.setLayoutResource(R.layout.uif_default_loadingpage);
			viewstub.inflate();
		}
	}
	
	public void setContentView(int layoutResID) {
		// Passes null as the parent and then adds the view with -1/-1 (MATCH_PARENT) params. Index
		// 0 keeps it beneath the loading overlay, and any earlier content view is replaced.
		View v = getLayoutInflater().inflate(layoutResID, null);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1, -1);
		if (mContentView != null)
			mFrameView.removeView(mContentView);
		mContentView = v;
		mFrameView.addView(mContentView, 0, fp);
		if (loadingIndicatorIsShown()) {
			mContentView.setVisibility(View.GONE);
		}
		mViewOverrided = true;
		onContentChanged();
	}
	
	public void setBackgroundColor(int color) {
		// Colors go on the frame, not the window. The null check covers calls made before onCreate
		// has set the frame.
		if (mFrameView != null)
			mFrameView.setBackgroundColor(color);
	}
	
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable d) {
		if (mFrameView != null)
			mFrameView.setBackgroundDrawable(d);
	}
	
	public void setBackgroundResource(int resid) {
		if (mFrameView != null)
			mFrameView.setBackgroundResource(resid);
	}
	
	@Override
	protected View getLoadingIndicatorView() {
		return mLoadingIndicatorView;
	}

	@Override
	protected View getContentView() {
		return mContentView;
	}
	
	@Override
	protected void ensureLoadingIndicatorView() {
		// Inflates the overlay only once. Its touch listener returns true so touches never reach
		// the content below.
		if (mLoadingIndicatorView == null) {
			overrideIndicatorLayout(mViewStub);
			mLoadingIndicatorView = findViewById(R.id.loadingindicatorview);
			if (mLoadingIndicatorView != null) {
				mLoadingIndicatorView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						//消耗掉事件.
						return true;
					}
				});
			}
			AspLog.i(TAG, "frameview="+mFrameView+",indview="+mLoadingIndicatorView);
		}
	}
	
	@Override
	public void hideLoadingIndicator() {
		super.hideLoadingIndicator();
		// The reference is dropped only on the UI thread, so the next ensureLoadingIndicatorView
		// looks the view up again.
		if (mLoadingIndicatorView != null && isUIThread()) {
			mLoadingIndicatorView = null;
		}
	}
	
    protected void  mapTab(int tabid,String tabTag) {
    	// Creates the map lazily. Mapping an id again replaces its earlier tag.
    	if (mTabIdMap == null) {
			mTabIdMap = new HashMap<Integer,String>();
		}
    	mTabIdMap.put(tabid, tabTag);
    }
    	
    protected String getTabTag(int tabid) {
    	return mTabIdMap == null ? null : mTabIdMap.get(tabid);
    }
    
    protected int getTabId(String tabtag) {
    	// Does a linear search and returns -1 when there is no map, the tag is null or nothing
    	// matches. If several ids share a tag, HashMap iteration order decides which one is
    	// returned.
    	int result = -1;
    	if (mTabIdMap != null) {
    		Set<Map.Entry<Integer, String>> set = mTabIdMap.entrySet();
    		if (set != null && tabtag != null)
    			for (Map.Entry<Integer, String> e:set) {
    				if (tabtag.equals(e.getValue())) {
    					result = e.getKey();
    					break;
    				}
    			}
    	}
    	return result;
    }

	@Override
	protected void onNetworkAvailable(NetworkInfo ni) {
		hideLoadingIndicator();
	}

	protected void createEmptyTabIfNeed() {
		// The placeholder gets an empty View as content and a DummyView as indicator. Both are
		// hidden after adding, so an empty tab host has a current tab without showing anything.
		if (mTabHost != null && mTabHost.getTabWidget().getTabCount() == 0) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec("blank");
			tabSpec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					View v = new View(TabFrameActivity.this);
					return v;
				}
			});
			tabSpec.setIndicator(new DummyView(this));
			// A positive saved selection is reset to 0 because only one tab will exist. That value
			// goes to ReflectHelper for TabWidget's mSelectedTab before addTab runs.
			if (mOrignalSelectedTab > 0)
				mOrignalSelectedTab = 0;
			ReflectHelper.setDeclaredFieldValue(mTabHost.getTabWidget(), TabWidget.class.getName(), "mSelectedTab", mOrignalSelectedTab);
			mTabHost.addTab(tabSpec);
			View currentTabView = mTabHost.getCurrentTabView();
			if (currentTabView != null)
				currentTabView.setVisibility(View.GONE);
			View currentView = mTabHost.getCurrentView();
			if (currentView != null)
				currentView.setVisibility(View.GONE);
		}
	}
	
	protected boolean hasDummyTab() {
		// Only the first tab is checked, because createEmptyTabIfNeed adds the placeholder only
		// when there are no tabs yet.
		boolean hasDummy = false;
		if (mTabHost != null) {
			TabWidget tabWidget = mTabHost.getTabWidget();
			if (tabWidget.getTabCount() != 0) {
				View view = tabWidget.getChildTabViewAt(0);
				if (view instanceof DummyView) {
					hasDummy = true;
				}
			}
		}
		return hasDummy;
	}
	

	
	public void gotoTab(int[] tabsIndex) {
		// For example, with a placeholder present, {2,1} selects tab 3 here and then passes {1} to
		// the current child activity. The recursion continues only while that child is a
		// TabFrameActivity.
		if (mTabHost != null && tabsIndex != null && tabsIndex.length != 0) {
			mTabHost.setCurrentTab(tabsIndex[0] + (hasDummyTab() ? 1 : 0));
			Activity currentActivity = getCurrentActivity();
			if (currentActivity != null && currentActivity instanceof TabFrameActivity) {
				if (tabsIndex.length > 1) {
					TabFrameActivity tabActivity = (TabFrameActivity)currentActivity;
					int[] leftTabsIndex = new int[tabsIndex.length - 1];
					for (int k = 0; k < leftTabsIndex.length; ++k)
						leftTabsIndex[k] = tabsIndex[k + 1];
					tabActivity.gotoTab(leftTabsIndex);
				}
			}
		}
	}

}
