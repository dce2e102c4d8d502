package com.zentezo.helppoor.datafactory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.event.WorkMapEvent;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.datafactory.PrimaryTabCreateFactory;
import elmero.uiframe.datafactory.TabCreateSpec;
import elmero.uiframe.util.LaunchUtil;

/**
 * 任务首页
 */
public class WorkTaskFactory extends PrimaryTabCreateFactory{

	private TextView tvTitle;
	private TabHost tabHost;
	private TabBrowserActivity mActivity;
	private ManagedEventBus mManagedEventBus;
	
	protected WorkTaskFactory(TabBrowserActivity activity) {
		super(activity);
		mActivity = activity;
	}
	
	@Override
	protected TabCreateSpec[] createTabCreateSpec() {
		LaunchUtil launch = new LaunchUtil(mCallerActivity);
		Intent queryAndCollect = launch.getLaunchIntent(null, "helpPoor://village_list", null, false);
		Intent workMap = launch.getLaunchIntent(null, "helpPoor://work_map",null,false);
		  
		// Array order fixes the tab indices: index 0 is the village list and index 1 is the work
		// map.
		TabCreateSpec tabs[] = {
				new TabCreateSpec(mCallerActivity.getString(R.string.tab_poor_query_and_collect), -1, queryAndCollect),
				new TabCreateSpec(mCallerActivity.getString(R.string.tab_workmap), -1, workMap),
		};
		return tabs;
	}
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		
		initView();
		initVar();
		// Subscribing after initVar ensures tabHost is set before the callback can reach
		// switch2WorkMap.
		initEventbus();
		
		//设置按钮进入人员中心
		switch2PersonCenter();
	}
	
	private void initVar(){
		tabHost = mActivity.getTabHost();
	}
	
	private void switch2PersonCenter() {
		ImageView ivSetting = (ImageView) mActivity.findViewById(R.id.setting_icon);
		ivSetting.setVisibility(View.VISIBLE);
		ivSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LaunchUtil launch = new LaunchUtil(mActivity);
				Intent personCenterIntent = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_person_center), "helpPoor://person_center",null,false);
				startActivity(personCenterIntent);
			}
		});
	}

	private void initEventbus(){
		mManagedEventBus = new ManagedEventBus(mCallerActivity);
		
		// Callbacks are delivered on the main thread, which the TabHost call in switch2WorkMap
		// needs because it changes the UI.
		mManagedEventBus.subscribeEvent(this, WorkMapEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {

			@Override
			public void handleBusEvent(Object arg0, Object arg1) {
				// arg1 carries the event: isSwitch2Map true passes 2 to switch2WorkMap, false
				// passes 1.
				WorkMapEvent event = (WorkMapEvent) arg1;
				if(event.isSwitch2Map)
					switch2WorkMap(2);
				else
					switch2WorkMap(1);
			}
			
		});
	}
	
	
	/**
	 * 切换到指定序号的标签页
	 * @param pos
	 */
	private void switch2WorkMap(int pos){
		tabHost.setCurrentTab(pos);
	}
	
	private void initView() {
		tvTitle = (TextView) mActivity.findViewById(R.id.title);
		// The title comes from the tab_task string resource rather than from either tab label.
		tvTitle.setText(R.string.tab_task);
	}
}
