/*
 * Builds the tab host of a TabBrowserActivity from TabCreateSpec entries, with the tab specs and
 * each tab's indicator view supplied by a subclass. onActivityCreate sets the layout, adds one tab
 * per non-null spec and selects the requested tab. It then walks into nested TabFrameActivity
 * children to select deeper tabs. The requested path arrives as a list of tab ids in the intent:
 * the first id applies here, and the rest go into the chosen tab's intent for the next level.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import elmero.uiframe.R;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.baseactivity.TabFrameActivity;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.widget.TabPagerHost;

public abstract class SimpleTabCreateFactory extends AbstractTabCreateFactory {
	protected int mTabCount;
	
	protected SimpleTabCreateFactory(TabBrowserActivity activity) {
		super(activity);
	}
	
	protected abstract TabCreateSpec[] createTabCreateSpec();
	
	protected abstract View createIndicatorView(TabCreateSpec tabspec, int tabpos);
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		Intent intent = mCallerActivity.getIntent();
		// A positive layout id stored in the intent replaces the default top-tab layout, so
		// callers can set it before this runs.
		int layoutid = IntentUtil.getLayoutID(intent);
		if (layoutid > 0){
			mCallerActivity.setContentView(layoutid);
		}else{
			mCallerActivity.setContentView(R.layout.uif_toptab_activity);
		}
		
		TabCreateSpec[] tabSpecs = createTabCreateSpec();
		mTabCount = tabSpecs.length;
		TabHost tabHost = mCallerActivity.getTabHost();

		// Runs before any tab is added; when the activity then reports a dummy tab, the selection
		// index is shifted by one below.
		mCallerActivity.createEmptyTabIfNeed();

		// Example: ids {2,1,0} give defaultTab 2 here and leftDefaultTabs {1,0} for the nested tab
		// activities.
		int[] defaultTabs = IntentUtil.getSelectedTabIds(intent);
		int defaultTab = 0;
		int[] leftDefaultTabs = null;
		if (defaultTabs != null && defaultTabs.length > 0) {
			defaultTab = defaultTabs[0];
			if (defaultTabs.length > 1){
				leftDefaultTabs = new int[defaultTabs.length - 1];
				for (int i = 1; i < defaultTabs.length; i++){
					leftDefaultTabs[i-1] = defaultTabs[i]; 
				}
			}
		}
		
		// Clamped against the spec array length, so 5 with three specs becomes 2 and -1 becomes 0.
		if (defaultTab < 0){
			defaultTab = 0;
		}
		else if (defaultTab >= tabSpecs.length){
			defaultTab = tabSpecs.length - 1;
		}
		
		int pos = 0;
		for (TabCreateSpec tab : tabSpecs) {
			// A null spec is skipped without advancing pos, so the next tab takes that position
			// and its "tab" + pos tag.
			if (tab == null){
				continue;
			}
			
			TabHost.TabSpec tabspec = tabHost.newTabSpec("tab" + pos);
			
			if (pos == defaultTab){
				IntentUtil.setReferModuleId(tab.mIntent, IntentUtil.getReferModuleId(mCallerActivity));
			}
			
			View indicatorView = createIndicatorView(tab, pos);
			tabspec.setIndicator(indicatorView);
			
			// Only the default tab receives the remaining ids, so its child activity can continue
			// the selection chain.
			if (defaultTab == pos && leftDefaultTabs != null && leftDefaultTabs.length > 0){
				IntentUtil.setSelectedTabIds(tab.mIntent, leftDefaultTabs);
			}
			
			if (tab.mIntent == null){
				tabspec.setContent(new TabPagerHost.DummyTabFactory(mCallerActivity));
			}
			else{
				tabspec.setContent(tab.mIntent);
			}
			
			tabHost.addTab(tabspec);
			
			pos++;
		}

		if (mCallerActivity.hasDummyTab()){
			defaultTab++;
		}
		
		tabHost.setCurrentTab(defaultTab);
		
		// Walk down nested tab activities, selecting the remaining requested tabs
		int k = 0;
		Activity curActivity = mCallerActivity.getCurrentActivity();
		
		// Each nested TabFrameActivity consumes one remaining id; the walk stops at the first
		// non-tab activity or when the ids run out.
		while (leftDefaultTabs !=null && k < leftDefaultTabs.length && curActivity != null
				&& curActivity instanceof TabFrameActivity){
			TabFrameActivity tabActivity = (TabFrameActivity)curActivity;
			tabHost = tabActivity.getTabHost();
			tabHost.setCurrentTab(leftDefaultTabs[k++]);
			curActivity = tabActivity.getCurrentActivity();
		}
		
		onFinishCreateTab();
	}

	public void onFinishCreateTab() {
		//finish in descendant class
	}
}
