/*
 * Loads help projects from the server for either one residence or the logged-in user's country_id,
 * depending on an intent flag, and feeds them to a list page. readItems parses the response and
 * splits projects into in-progress and finished lists. It then sums investment and benefit over
 * every project, fills the three summary views and returns the in-progress rows. The two tab
 * buttons rebuild the list from those cached lists without a new request and restyle themselves.
 * onActivityCreate must run before readItems, because the summary views are looked up there.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.HelpProjecsEntity;
import com.zentezo.helppoor.entity.HelpProjectItemEntity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.HelpPolicyProjectItemData;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.utils.CalculateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.UniformErrorException;

public class AllPolicyFactory extends AbstractJsonListDataFactory implements
		View.OnClickListener {

	public static final int STATUS_PROJECT_CANCLE = 2;
	/**
	 * Refilled by every readItems call. The two subset lists below hold references to the same
	 * entity objects.
	 */
	private List<HelpProjectItemEntity> allProjectEntityList = new ArrayList<HelpProjectItemEntity>();
	private List<HelpProjectItemEntity> mDoingProjectList = new ArrayList<HelpProjectItemEntity>();
	private List<HelpProjectItemEntity> mFinishProjectList = new ArrayList<HelpProjectItemEntity>();

	/**
	 * readItems only tests STATUS_PROJECT_ING and STATUS_PROJECT_FINISH. Projects with any other
	 * status count toward the totals and the overall count but appear in neither tab.
	 */
	private final int STATUS_PROJECT_UNCONFIRM = 0;
	private final int STATUS_PROJECT_ING = 1;
	private final int STATUS_PROJECT_FINISH = 3;

	private TextView mTvProjectSum;
	private TextView mTvAlreadySum;
	private TextView mTvProfitSum;
	private TextView bt_plan_complete;
	private TextView bt_plan_continue;
	private boolean isResidence;
	private String residence_id;// 对应户id
	/**
	 * 0 means the in-progress tab and 1 the finished tab. It starts at 0, which matches the
	 * in-progress rows that readItems returns.
	 */
	private int currentDisplaystateflag;

	private HelpProjecsEntity mProjectEntity;

	public AllPolicyFactory(Activity aContext, Collection aInitialData) {
		super(aContext, aInitialData);
		// Both extras come from the launching intent. When the flag is false, residence_id is
		// still read but the request sends country_id instead.
		isResidence = aContext.getIntent().getBooleanExtra(
				"key_intent_help_project_is_residence_type", false);
		residence_id = aContext.getIntent().getStringExtra(
				"key_intent_residence_id");
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		initView();
	}

	private void initView() {

		mTvProjectSum = (TextView) mCallerActivity
				.findViewById(R.id.tv_project_sum);
		mTvAlreadySum = (TextView) mCallerActivity
				.findViewById(R.id.tv_already_sum);
		mTvProfitSum = (TextView) mCallerActivity.findViewById(R.id.tv_profit);
		bt_plan_complete = (TextView) mCallerActivity
				.findViewById(R.id.plan_complete);
		bt_plan_continue = (TextView) mCallerActivity
				.findViewById(R.id.plan_continue);
		bt_plan_continue.setOnClickListener(this);
		bt_plan_complete.setOnClickListener(this);
	}

	private void initVar(double allInvestMoney, double allBenifit) {
		if (allProjectEntityList != null) {
			// The summary reads in-progress/finished/all. For example, four projects with two of
			// status 1 and one of status 3 show 2/1/4.
			mTvProjectSum.setText(mDoingProjectList.size() + "/"
					+ mFinishProjectList.size() + "/"
					+ allProjectEntityList.size());
			// The amounts cover every project, including those that fall into neither tab.
			mTvAlreadySum.setText(CalculateUtil
					.changeTotenthousand(allInvestMoney));// 已扶贫
			mTvProfitSum.setText(CalculateUtil.changeTotenthousand(allBenifit));
		}
	}

	// Converts to units of ten thousand, rounded to two decimals
	private String changeTotenthousand(double number) {
		String s;
		try {
			if (number == 0) {
				s = "0";
			} else {
				// Example: 123456 becomes 1234.56 after dividing by 10000 and multiplying by 100,
				// rounds to 1235, and is shown as 12.35.
				long l1 = Math.round(number / 10000 * 100);
				double ret = l1 / 100.0;
				s = String.valueOf(ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception falls back to the raw number as text.
			s = "" + number;
		}
		return s;
	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader)
			throws UniformErrorException, IOException, Exception {
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		double allInvestMoney = 0;
		double allBenifit = 0;
		// Clearing first keeps the totals and tabs from piling up across repeated loads.
		allProjectEntityList.clear();
		mDoingProjectList.clear();
		mFinishProjectList.clear();
		if (reader != null) {
			mProjectEntity = new HelpProjecsEntity();
			reader.readObject(mProjectEntity);
			// Any result other than 1 leaves all lists empty, so the counts show 0/0/0 and the
			// list shows only the placeholder row.
			if (mProjectEntity != null && mProjectEntity.getResult() == 1) {
				if (mProjectEntity.getHelp_project() != null
						&& mProjectEntity.getHelp_project().size() > 0)
					allProjectEntityList.addAll(mProjectEntity
							.getHelp_project());
				if (allProjectEntityList != null
						&& allProjectEntityList.size() > 0) {
					for (HelpProjectItemEntity itemEntityType : allProjectEntityList) {
						// A project is placed by its status alone. In-progress projects also
						// become rows because that tab is the one shown after loading.
						if (itemEntityType.getStatus() == STATUS_PROJECT_FINISH)
							mFinishProjectList.add(itemEntityType);
						if (itemEntityType.getStatus() == STATUS_PROJECT_ING) {
							mDoingProjectList.add(itemEntityType);
							datalist.add(new HelpPolicyProjectItemData(
									mCallerActivity, residence_id,
									itemEntityType, isResidence));
						}

						// Each amount is parsed per project with Double.valueOf, so a non-numeric
						// benefit or invested string throws out of readItems. Empty or null
						// strings count as 0.
						double benifit = getBenifit(itemEntityType);
						double invest = getRealInvest(itemEntityType);
						allInvestMoney += invest;
						allBenifit += benifit;
					}
				}
			}

		}
		// Runs even when the reader is null, so the summary is reset to zero counts.
		initVar(allInvestMoney, allBenifit);
		// An empty result is shown as a single NothingItemData row rather than as an empty list.
		if (datalist.size() == 0) {
			datalist.add(new NothingItemData(mCallerActivity));
		}
		return datalist;
	}

	@Override
	public HttpEntity getRequestEntity(String aUrl, int aPageNo) {
		JSONObject jobj = new JSONObject();
		try {
			// The request body is a JSON object with a fresh request id, the login token, and
			// either residence_id or country_id according to the intent flag.
			jobj.put("requestId", URLConfig.generateRequestID());
			jobj.put("tk", LoginUtil.getLoginInfo().getTk());
			if (isResidence)
				jobj.put("residence_id", residence_id);
			else
				jobj.put("country_id", LoginUtil.getLoginInfo().getCountry_id());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If building the body fails, the exception is printed and null is returned as the entity.
		StringEntity se = null;
		try {
			se = new StringEntity(jobj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return se;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.plan_continue:
			// The list is rebuilt before the buttons are restyled. The restyle happens on every
			// tap, even when the tab is already active.
			changeListViewDisplay(0);
			switchToDoingProject();
			break;
		case R.id.plan_complete:
			changeListViewDisplay(1);
			switchToFinishProject();
			break;
		default:
			break;
		}
	}

	private void changeListViewDisplay(int type) {
		// Tapping the tab already shown leaves the list untouched. Because the flag starts at 0,
		// the first tap on the in-progress button after loading rebuilds nothing.
		if (currentDisplaystateflag != type) {
			// Assumes the host is a ListBrowserActivity; any other host fails this cast.
			ListBrowserActivity ac = (ListBrowserActivity) mCallerActivity;
			List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
			if (type == 0){
				currentDisplaystateflag = 0;
				if (mDoingProjectList != null && mDoingProjectList.size() > 0) {
					for (HelpProjectItemEntity itemEntity : mDoingProjectList) {
						datalist.add(new HelpPolicyProjectItemData(
								mCallerActivity, residence_id, itemEntity, isResidence));
					}
				}
			}

			if (type == 1) {
				currentDisplaystateflag = 1;
				if (mFinishProjectList != null && mFinishProjectList.size() != 0)
					for (HelpProjectItemEntity itemEntity : mFinishProjectList) {
						datalist.add(new HelpPolicyProjectItemData(
								mCallerActivity, residence_id, itemEntity, isResidence));
					}
			}
			if (datalist.size() == 0) {
				datalist.add(new NothingItemData(mCallerActivity));
			}
			// Rows come from the lists cached by the last readItems, so switching tabs sends no
			// request.
			ac.addListView(datalist, true);
			ac.notifyDataSetChanged();
		}
	}

	private void switchToDoingProject() {
		bt_plan_continue.setBackgroundResource(R.drawable.bg_help_policy_green);
		bt_plan_continue.setText("进行中项目");
		bt_plan_continue.setTextColor(mCallerActivity.getResources().getColor(
				R.color.white));
		bt_plan_complete
				.setBackgroundResource(R.drawable.bg_help_policy_white);
		bt_plan_complete.setText("已完成项目");
		bt_plan_complete.setTextColor(mCallerActivity.getResources().getColor(
				R.color.common_text_green));
	}

	private void switchToFinishProject() {
		bt_plan_continue.setBackgroundResource(R.drawable.bg_help_policy_white);
		bt_plan_continue.setText("进行中项目");
		bt_plan_continue.setTextColor(mCallerActivity.getResources().getColor(
				R.color.common_text_green));
		bt_plan_complete
				.setBackgroundResource(R.drawable.bg_help_policy_green);
		bt_plan_complete.setText("已完成项目");
		bt_plan_complete.setTextColor(mCallerActivity.getResources().getColor(
				R.color.white));
	}

	private double getBenifit(HelpProjectItemEntity itemEntityType) {
		String benefit = itemEntityType.getBenefit();
		// Empty text gives 0; otherwise Double.valueOf is used, which throws on non-numeric text.
		return !TextUtils.isEmpty(benefit) ? Double.valueOf(benefit) : 0;
	}

	private double getRealInvest(HelpProjectItemEntity itemEntityType) {
		String realInvest = itemEntityType.getApplyInvested();
		return !TextUtils.isEmpty(realInvest) ? Double.valueOf(realInvest) : 0;
	}

	// Hide the parent's share icon while this page is shown
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		// Only acts when this activity has a parent; otherwise nothing changes.
		if(null!=mCallerActivity.getParent()){
			View right_icon = mCallerActivity.getParent().findViewById(R.id.shareicon);
			if(right_icon!=null&&right_icon.isShown()){
				right_icon.setVisibility(View.GONE);
			}
		}
	}
}
