/*
 * Main-page navigation row with four tappable entries that broadcast the user's choice rather than
 * navigating themselves. getView inflates the navigator layout, and initView looks up the four
 * entries and registers this object as their click listener. onClick maps each entry's id to a
 * NavEvent index posted on ManagedEventBus, and whichever subscriber receives NavEvent performs
 * the switch.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.event.NavEvent;

import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.item.AbstractListItemData;

public class MainPageNavItemData extends AbstractListItemData implements
		View.OnClickListener {

	private Activity mActivity;
	private View viewMap, viewConract, viewSearch, viewVpClub;

	public MainPageNavItemData(Activity mActivity) {
		this.mActivity = mActivity;
	}

	private void initView(View view) {
		viewMap = view.findViewById(R.id.ll_main_map_nav);
		viewConract = view.findViewById(R.id.ll_main_contract_nav);
		viewSearch = view.findViewById(R.id.ll_main_search_nav);
		viewVpClub = view.findViewById(R.id.ll_main_vpclub_nav);
		viewConract.setOnClickListener(this);
		viewMap.setOnClickListener(this);
		viewSearch.setOnClickListener(this);
		viewVpClub.setOnClickListener(this);
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.view_main_navigator, parent, false);
		initView(view);
		intVar();
		return view;
	}

	private void intVar() {
	}

	/**
	 * Nothing is rebound here; the four listeners are set only in getView through initView.
	 */
	@Override
	public void updateView(View view, int position, ViewGroup parent) {
	}

	@Override
	public void onClick(View v) {
		// Index mapping: ll_main_map_nav posts 0, ll_main_contract_nav 1, ll_main_search_nav 2 and
		// ll_main_vpclub_nav 3. Any other id posts nothing.
		switch (v.getId()) {
		case R.id.ll_main_map_nav:
			ManagedEventBus.postEvent(new NavEvent(0));
			break;
		case R.id.ll_main_contract_nav:
			ManagedEventBus.postEvent(new NavEvent(1));
			break;
		case R.id.ll_main_search_nav:
			ManagedEventBus.postEvent(new NavEvent(2));
			break;
		case R.id.ll_main_vpclub_nav:
			ManagedEventBus.postEvent(new NavEvent(3));
			break;
		}
	}
}
