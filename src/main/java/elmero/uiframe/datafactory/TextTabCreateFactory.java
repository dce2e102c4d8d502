/*
 * Builds text-only top tabs: it forces a text tab layout, lets the parent create the tabs, and
 * then marks the selected tab with a larger label. The tab-change listener keeps mCurrentTabIndex
 * as the previously selected tab, so it can shrink that label when another tab is picked.
 */
package elmero.uiframe.datafactory;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import elmero.uiframe.R;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public abstract class TextTabCreateFactory extends PrimaryTabCreateFactory{
	protected TextTabCreateFactory(TabBrowserActivity activity){
		super(activity);
	}
	
	/**
	 * Index of the tab whose label is currently enlarged; read and updated by the tab-change
	 * listener.
	 */
	private int mCurrentTabIndex;
	
	@Override
	public void onActivityCreate(final Bundle savedInstanceState) {
		Intent intent = mCallerActivity.getIntent();
		//1. 设置布局ID
		IntentUtil.setLayoutID(intent,  R.layout.uif_text_toptab_activity);
		//2. 生产各个Tabview
		super.onActivityCreate(savedInstanceState);
		
		//加载视图完成进行样式的更改
		final TabHost tabHost = mCallerActivity.getTabHost();
		// The parent has already selected the default tab, so its label starts at 16dip.
		mCurrentTabIndex = tabHost.getCurrentTab(); 
		TabWidget tabwidget = tabHost.getTabWidget();
		View tabview = tabwidget.getChildTabViewAt(mCurrentTabIndex);
		TextView tvTab = (TextView)tabview.findViewById(R.id.toptab_text);
		tvTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		
		//添加Tab转换的监听回调
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Example: moving from tab 0 to tab 2 sets tab 2 to 16dip, sets tab 0 back to
				// 14dip, then stores 2.
				int tabIndex = tabHost.getCurrentTab();
				TabWidget tabwidget = tabHost.getTabWidget();
				View tabview = tabwidget.getChildTabViewAt(tabIndex);
				TextView tvTab = (TextView)tabview.findViewById(R.id.toptab_text);
				tvTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				
				tabview = tabwidget.getChildTabViewAt(mCurrentTabIndex);
				tvTab = (TextView)tabview.findViewById(R.id.toptab_text);
				tvTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				
				mCurrentTabIndex = tabIndex;
			}
		});
	}
	
	@Override
	protected View createIndicatorView(TabCreateSpec tabspec, int tabpos) {
		View indicatorView = super.createIndicatorView(tabspec, tabpos);
		TextView textView = (TextView)indicatorView.findViewById(R.id.toptab_text);
		// The selector color list lets the label color change with the tab view's state.
		textView.setTextColor(mCallerActivity.getResources().getColorStateList(R.color.uif_texttab_selector));
		return indicatorView;
	}
}
