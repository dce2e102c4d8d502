/*
 * Sets up the two-tab plan-and-policy screen, one tab for plans and policies and one for all
 * policies, each launched through its own address. The residence flag and household id read from
 * the launching intent in the constructor are forwarded to both tab intents, and onActivityCreate
 * sets the screen title after the superclass setup.
 */
package com.zentezo.helppoor.datafactory;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.datafactory.PrimaryTabCreateFactory;
import elmero.uiframe.datafactory.TabCreateSpec;
import elmero.uiframe.util.LaunchUtil;

/**
 * 帮扶计划和政策页面
 */
public class HelpPlanAndPolicyFactory extends PrimaryTabCreateFactory {

	private boolean isResidence;
	private String residence_id;

	protected HelpPlanAndPolicyFactory(TabBrowserActivity caller) {
		super(caller);
		// The flag defaults to false when the extra is missing, and residence_id is then null.
		isResidence = caller.getIntent().getBooleanExtra(
				"key_intent_help_project_is_residence_type", false);
		residence_id = caller.getIntent().getStringExtra(
				"key_intent_residence_id");

	}

	@Override
	protected TabCreateSpec[] createTabCreateSpec() {
		
		final LaunchUtil launch = new LaunchUtil(mCallerActivity);

		Bundle bundle = new Bundle();
		// The flag travels both in this shared bundle and as an extra set directly on each intent
		// below.
		bundle.putBoolean("key_intent_help_project_is_residence_type",
				isResidence);
		
		Intent planpolicyIntent = launch.getLaunchIntent(
				mCallerActivity.getString(R.string.tab_planpolicy),
				"helpPoor://plan_policy_factory", bundle, false);
		planpolicyIntent.putExtra(
				"key_intent_help_project_is_residence_type", isResidence);
		// The household id is forwarded only when present, so a tab opened without one sees no
		// such extra.
		if (residence_id != null) {
			planpolicyIntent.putExtra("key_intent_residence_id",
					residence_id);
		}

		Intent helppolicyIntent = launch.getLaunchIntent(
				mCallerActivity.getString(R.string.tab_all_policy),
				"helpPoor://help_policy_factory", bundle, false);
		helppolicyIntent.putExtra(
				"key_intent_help_project_is_residence_type", isResidence);
		if (residence_id != null) {
			helppolicyIntent.putExtra("key_intent_residence_id",
					residence_id);
		}
		return new TabCreateSpec[] {
				new TabCreateSpec(mCallerActivity.getString(R.string.tab_planpolicy),
						-1, planpolicyIntent),
				new TabCreateSpec(mCallerActivity.getString(R.string.tab_all_policy),
						-1, helppolicyIntent) };
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		// Superclass setup runs first, then the title view is filled in.
		super.onActivityCreate(savedInstanceState);

		initView();
	}

	private void initView() {
		((TextView) mCallerActivity.findViewById(R.id.title)).setText("帮扶施策");
	}

}
