/*
 * Gives a frame activity group the tab behaviour of a TabActivity. Every content change looks up
 * the TabHost and sets it up with the group's LocalActivityManager. The index the TabWidget
 * selects right after setup is then recorded. After creation a default tab layout is put in place
 * if no host exists, and a host with no current tab is moved to the first one. The current tab's
 * tag is saved with the instance state and restored from it.
 */
package elmero.uiframe.baseactivity;

import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;

import elmero.uiframe.R;
import elmero.util.ReflectHelper;

/**
 * The tab part of {@link android.app.TabActivity} on top of {@link FrameActivityGroup}: the
 * content must hold a TabHost whose id is android.R.id.tabhost. It is set up with the group's
 * LocalActivityManager, so tabs may show embedded activities
 * ({@link TabHost.TabSpec#setContent(android.content.Intent)}).
 */
public class TabFrameBaseActivity extends FrameActivityGroup {
	/**
	 * Bundle key for the tag of the current tab; it is written by onSaveInstanceState and read by
	 * onRestoreInstanceState.
	 */
	private static final String CURRENT_TAB_KEY = "currentTab";

	/**
	 * The TabHost of the current content; null until a content with a TabHost is set.
	 */
	protected TabHost mTabHost;
	/**
	 * The selected index of the TabWidget right after setup (-1 while no tab was ever selected),
	 * read from its private field mSelectedTab.
	 */
	protected int mOrignalSelectedTab = -1;

	/**
	 * A content without the tab host throws, so every layout set on this activity must hold one.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		if (mTabHost == null) {
			throw new RuntimeException(
					"Your content must have a TabHost whose id attribute is " +
					"'android.R.id.tabhost'");
		}
		// Setting up with the group's activity manager is what lets a tab's content be an intent
		// that starts an embedded activity.
		mTabHost.setup(getLocalActivityManager());
		// The lookup reads a private framework field by reflection. mOrignalSelectedTab is changed
		// only when the result is an Integer, otherwise it keeps its earlier value.
		Object selected = ReflectHelper.getDeclaredFieldValue(mTabHost.getTabWidget(),
				TabWidget.class.getName(), "mSelectedTab");
		if (selected instanceof Integer) {
			mOrignalSelectedTab = (Integer) selected;
		}
	}

	/**
	 * onPostCreate runs after onCreate, so a subclass has had its chance to set its own tab layout
	 * first.
	 */
	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
		// As TabActivity's ensureTabHost: a screen that set no content yet (a JSON tab screen
		// still loading its tabs) gets a default, empty tab content.
		if (mTabHost == null) {
			// This call goes through onContentChanged again, which assigns mTabHost or throws when
			// the layout has no tab host.
			setContentView(R.layout.uif_toptab_activity);
		}
		// A host with tabs but none current shows the first one.
		if (mTabHost != null && mTabHost.getCurrentTab() == -1) {
			// Index 0 is used without checking that a tab was added.
			mTabHost.setCurrentTab(0);
		}
	}

	/**
	 * Android calls this before onPostCreate, so mTabHost may still be null here when the subclass
	 * set no content in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Restoring by tag rather than by index keeps the right tab when tabs are added in a
		// different order.
		String cur = state.getString(CURRENT_TAB_KEY);
		// A saved tag is dropped when no host exists yet.
		if (cur != null && mTabHost != null) {
			mTabHost.setCurrentTabByTag(cur);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when there is no host or no current tag, so the restore path then finds
		// null and leaves the tabs alone.
		String currentTabTag = mTabHost != null ? mTabHost.getCurrentTabTag() : null;
		if (currentTabTag != null) {
			outState.putString(CURRENT_TAB_KEY, currentTabTag);
		}
	}

	/**
	 * @return the TabHost of the content, or null while no content with a TabHost was set.
	 */
	public TabHost getTabHost() {
		return mTabHost;
	}
}
