/*
 * Builds the two-tab contacts screen, each tab page launched by its own helpPoor URI, and wires
 * the shared header above it. Header widgets reach the tab pages only through the event bus: each
 * edit of the search box posts a SearchContactEvent, and the back icon posts a
 * SendMessageToAllEvent whose type names the tab that should send a group SMS. onActivityCreate
 * must run initView before initVar, because initVar configures the views that initView looks up.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.event.SearchContactEvent;
import com.zentezo.helppoor.event.SendMessageToAllEvent;

import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.datafactory.PrimaryTabCreateFactory;
import elmero.uiframe.datafactory.TabCreateSpec;
import elmero.uiframe.util.LaunchUtil;

public class ContactDetailFactory extends PrimaryTabCreateFactory implements View.OnClickListener{
	private EditText mEtSearch;
	private TextView mTitle;
	private ImageView mSetting;
	private TextView mBtnSearch;
	private ImageView backicon;
	protected ContactDetailFactory(TabBrowserActivity tabBrowserActivity) {
		super(tabBrowserActivity);
	}
	@Override
	protected TabCreateSpec[] createTabCreateSpec() {
		LaunchUtil launch = new LaunchUtil(mCallerActivity);
		Intent departIntent = launch.getLaunchIntent("", "helpPoor://contact_department",null, false);
		Intent poorIntent =launch.getLaunchIntent("", "helpPoor://contact_poor", null, false);
		// Tabs are given poor-household first and department second.
		TabCreateSpec[] tabs = { new TabCreateSpec(mCallerActivity.getString(R.string.contact_poor),
				-1, poorIntent), new TabCreateSpec(
						mCallerActivity.getString(R.string.contact_depart), -1,
				departIntent)};
		return tabs;
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		initView();
		initVar();
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		// Clearing the text on pause fires afterTextChanged with an empty string, so both lists
		// are rebuilt unfiltered.
		clearSearch();
	}

	private void initView() {
		backicon = (ImageView) mCallerActivity.findViewById(R.id.backicon);
		mTitle =  (TextView) mCallerActivity.findViewById(R.id.title);
		mEtSearch = (EditText) mCallerActivity.findViewById(R.id.ed_search);
		mBtnSearch = (TextView) mCallerActivity.findViewById(R.id.btn_search);
		mSetting = (ImageView) mCallerActivity.findViewById(R.id.setting_icon);
		mEtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the soft keyboard for this field.
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) mCallerActivity
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		
	}

	private void initVar() {
		backicon.setVisibility(View.VISIBLE);
		backicon.setOnClickListener(this);
		// The back icon is reused as the group-SMS button, hence the new drawable and the click
		// listener.
		backicon.setImageDrawable(mCallerActivity.getResources().getDrawable(R.drawable.contact_send_group_mes));
		mEtSearch.addTextChangedListener(new TextChangeListener());
		mSetting.setOnClickListener(this);
		mTitle.setText("通讯录");
		mEtSearch.setHint("搜索联系人、群组、部门");
		mBtnSearch.setVisibility(View.GONE);
		mSetting.setVisibility(View.VISIBLE);
	}

	private void clearSearch(){
		mEtSearch.setText("");
	}
	class TextChangeListener implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			// Posted after every edit, including programmatic ones such as clearSearch, so each
			// keystroke reruns the search in both list factories.
			ManagedEventBus.postEvent(new SearchContactEvent(s.toString()));
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_icon:
			LaunchUtil launch = new LaunchUtil(mCallerActivity);
			//个人配置界面
			Intent personCenterIntent = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_person_center), "helpPoor://person_center", null, false);
			startActivity(personCenterIntent);
			break;
		case R.id.backicon:
			TabHost tabHost = mCallerActivity.getTabHost();
			int tabNumber = tabHost.getCurrentTab();
			// Tab index 1 posts type 1, which ContactPoorFactory acts on, and index 2 posts type
			// 2, which ContactDepartmentFactory acts on; any other index posts nothing.
			if (tabNumber == 1) {
				ManagedEventBus.postEvent(new SendMessageToAllEvent(1));
			} else
			if (tabNumber == 2) {
				ManagedEventBus.postEvent(new SendMessageToAllEvent(2));
			}
			break;
		default:
			break;
		}
	}
}
