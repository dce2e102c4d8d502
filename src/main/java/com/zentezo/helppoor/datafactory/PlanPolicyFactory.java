/*
 * Loads help projects for a village or a single residence and splits them into planned, unplanned
 * and terminated groups. getRequestEntity posts a JSON body with a request id, the login token and
 * either residence_id or country_id, depending on the intent flag read in the constructor.
 * readItems parses the reply, fills the group lists and sums invest and benefit figures over every
 * project. It writes the totals into header views bound in initView, which runs from
 * onActivityCreate, and returns the planned projects as list items. The two tab buttons rebuild
 * the list from the stored groups without a new request and restyle themselves. onActivityResume
 * reveals a share icon in the parent Activity that opens a photo screen.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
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
import elmero.uiframe.util.LaunchUtil;

public class PlanPolicyFactory extends AbstractJsonListDataFactory implements
		View.OnClickListener {
	private HelpProjecsEntity mProjectEntity;
	/**
	 * Rebuilt on every readItems call; the tab switch reads the planned and unplanned lists later.
	 */
	private List<HelpProjectItemEntity> allProjectEntityList = new ArrayList<HelpProjectItemEntity>();
	private List<HelpProjectItemEntity> planProjectList = new ArrayList<HelpProjectItemEntity>();
	private List<HelpProjectItemEntity> noPlanProjectList = new ArrayList<HelpProjectItemEntity>();
	/**
	 * Counts projects whose planning status is 2.
	 */
	private int cancleProjecNum = 0;
	private final int PLANNING_STATUS_INNER = 1;// 1是计划内
	private final int PLANNING_STATUS_OUTNER = 0;// 0是计划外
	/**
	 * Starts on the planned tab because readItems returns the planned projects.
	 */
	private int currentDisplaystateflag = PLANNING_STATUS_INNER;// 控制listview点击之后的相应刷新问题

	private TextView mTvProjectSum;// 项目汇总
	private TextView mTvAlreadySum;// 已帮扶资金
	private TextView mTvProfitSum;// 项目受益群众
	// 增加切换按钮
	private TextView bt_plan_complete;// 计划外项目按钮
	private TextView bt_plan_continue;// 计划内项目按钮
	/**
	 * From the launching intent; false selects country_id in requests, and residence_id may be
	 * null when the extra is missing.
	 */
	private boolean isResidence;
	private String residence_id;

	/**
	 * Only the intent values are read here; views are bound later in initView, so the header
	 * cannot be filled before onActivityCreate has run.
	 */
	public PlanPolicyFactory(Activity activity, Collection list) {
		super(activity, list);
		this.isResidence = activity.getIntent().getBooleanExtra("key_intent_help_project_is_residence_type", false);
		this.residence_id = activity.getIntent().getStringExtra("key_intent_residence_id");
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
		bt_plan_continue.setText("计划内项目");
		bt_plan_complete.setText("计划外项目");
		TextView tv = (TextView) mCallerActivity.findViewById(R.id.project_statistics_tv);
		// Labels the three counts shown in mTvProjectSum, in the same order.
		tv.setText("计划内/计划外/已终止");

	}

	/**
	 * Example: 3 planned, 1 unplanned and 2 terminated projects show as "3/1/2". The two amounts
	 * are formatted by CalculateUtil.changeTotenthousand.
	 */
	private void initVar(double allInvestMoney, double allBenifit) {

		if (allProjectEntityList != null) {
			mTvProjectSum.setText(planProjectList.size() + "/"
					+ noPlanProjectList.size() + "/" + cancleProjecNum);
			mTvAlreadySum.setText(CalculateUtil.changeTotenthousand(allInvestMoney));
			mTvProfitSum.setText(CalculateUtil.changeTotenthousand(allBenifit));

		}
	}

	/**
	 * 除以一万,保留2位小数
	 * 
	 */
	private String changeTotenthousand(String number) {
		try {
			double num = Double.parseDouble(number);
			if (num == 0) {
				number = "0";
			} else {
				long l = Math.round(num / 10000.00 * 100);
				double ret = ((double) l / 100);
				number = String.valueOf(ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return number;
	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader jsonObjectReader)
			throws UniformErrorException, IOException, Exception {
		double allInvestMoney = 0;// 总帮扶资金
		double allBenifit = 0;// 总帮扶村居民数
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		// Each call starts from empty lists and a zero terminated count, so the totals below sum
		// only what this response holds.
		allProjectEntityList.clear();
		planProjectList.clear();
		noPlanProjectList.clear();
		cancleProjecNum = 0;
		if (jsonObjectReader != null) {
			mProjectEntity = new HelpProjecsEntity();
			// Fills the new entity's fields from the reply stream.
			jsonObjectReader.readObject(mProjectEntity);
			// A result other than 1 leaves every list empty, so the placeholder item is returned.
			if (mProjectEntity != null && mProjectEntity.getResult() == 1) {
				if (mProjectEntity.getHelp_project() != null
						&& mProjectEntity.getHelp_project().size() > 0) {

					allProjectEntityList.addAll(mProjectEntity
							.getHelp_project());
					
				}

				if (allProjectEntityList != null
						&& allProjectEntityList.size() > 0) {
					// The three checks are independent. A status outside 0, 1 and 2 joins no
					// group, but its amounts still count toward the totals.
					for (HelpProjectItemEntity itemEntityType : allProjectEntityList) {
						if (itemEntityType.getIsPlanning() == PLANNING_STATUS_INNER) {
							planProjectList.add(itemEntityType);
							datalist.add(new HelpPolicyProjectItemData(mCallerActivity,residence_id,itemEntityType,isResidence));
						}
						if (itemEntityType.getIsPlanning() == PLANNING_STATUS_OUTNER) {
							noPlanProjectList.add(itemEntityType);
						}
						if (itemEntityType.getIsPlanning() == 2) {
							cancleProjecNum++;
						}
						double benifit = getBenifit(itemEntityType);
						double invest = getRealInvest(itemEntityType);
						allInvestMoney = allInvestMoney + invest;
						allBenifit = allBenifit + benifit;
					}
				}
			}
					
		}
		// The header is updated even for an empty or failed reply, showing "0/0/0" and zero
		// amounts.
		initVar(allInvestMoney, allBenifit);
		// An empty list becomes a single placeholder item, so the list is never blank.
		if (datalist.size() == 0) {
			datalist.add(new NothingItemData(mCallerActivity));
		}
		return datalist;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject object = new JSONObject();

		try {
			object.put("requestId", URLConfig.generateRequestID());
			object.put("tk", LoginUtil.getLoginInfo().getTk());
			// A residence request sends residence_id in place of the account's country_id.
			if (isResidence) {
				object.put("residence_id", residence_id);
			} else {
				object.put("country_id", LoginUtil.getLoginInfo().getCountry_id());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpEntity entity = null;
		try {
			entity = new StringEntity(object.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	public void onClick(View v) {
		// The button styles are reapplied even when the tapped tab is already active.
		switch (v.getId()) {
		case R.id.plan_continue:// 计划内

			changeListViewDisplay(PLANNING_STATUS_INNER);
			switchToInnerPlan();
			break;
		case R.id.plan_complete:// 计划外
			changeListViewDisplay(PLANNING_STATUS_OUTNER);
			switchToOutPlan();
			break;

		}
	}

	/**
	 * Does nothing when the requested tab is already shown. Otherwise it builds items from the
	 * stored group, or a placeholder when the group is empty, and hands them to the hosting
	 * ListBrowserActivity.
	 */
	private void changeListViewDisplay(int type) {
		if (currentDisplaystateflag != type) {
			// This cast requires the caller to be a ListBrowserActivity.
			ListBrowserActivity ac = (ListBrowserActivity) mCallerActivity;
			List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
			if (type == PLANNING_STATUS_OUTNER) {
				currentDisplaystateflag = PLANNING_STATUS_OUTNER;
				if (noPlanProjectList != null && noPlanProjectList.size() > 0) {
					for (HelpProjectItemEntity itemEntity : noPlanProjectList) {
						datalist.add(new HelpPolicyProjectItemData(mCallerActivity,residence_id,itemEntity,isResidence));
					}
				}
			} else if (type == PLANNING_STATUS_INNER) {
				currentDisplaystateflag = PLANNING_STATUS_INNER;
				if (planProjectList != null && planProjectList.size() != 0) {
					for (HelpProjectItemEntity itemEntity : planProjectList) {
						datalist.add(new HelpPolicyProjectItemData(mCallerActivity,residence_id,itemEntity,isResidence));
					}
				}
			}
			if (datalist.size() == 0) {
				datalist.add(new NothingItemData(mCallerActivity));
			}
			ac.addListView(datalist, true);
			ac.notifyDataSetChanged();
		}

	}

	/**
	 * 切换到计划内
	 */
	private void switchToInnerPlan() {
		bt_plan_continue.setBackgroundResource(R.drawable.bg_help_policy_green);
		bt_plan_continue.setText("计划内项目");
		bt_plan_continue.setTextColor(mCallerActivity.getResources().getColor(
				R.color.white));

		bt_plan_complete.setBackgroundResource(R.drawable.bg_help_policy_white);
		bt_plan_complete.setText("计划外项目");
		bt_plan_complete.setTextColor(mCallerActivity.getResources().getColor(
				R.color.common_text_green));

	}

	/**
	 * 切换到计划外
	 */
	private void switchToOutPlan() {

		bt_plan_continue.setBackgroundResource(R.drawable.bg_help_policy_white);
		bt_plan_continue.setText("计划内项目");
		bt_plan_continue.setTextColor(mCallerActivity.getResources().getColor(
				R.color.common_text_green));

		bt_plan_complete.setBackgroundResource(R.drawable.bg_help_policy_green);
		bt_plan_complete.setText("计划外项目");
		bt_plan_complete.setTextColor(mCallerActivity.getResources().getColor(
				R.color.white));

	}

	/**
	 * 获取受益人数
	 */
	private double getBenifit(HelpProjectItemEntity itemEntityType) {
		String benefit = itemEntityType.getBenefit();
		if (!TextUtils.isEmpty(benefit)) {
			double benefit_double = Double.valueOf(benefit).doubleValue();
			return benefit_double;
		}
		return 0;
	}

	/**
	 * 投资金额
	 */
	private double getRealInvest(HelpProjectItemEntity itemEntityType) {
		// The invest total uses the applyInvested field.
		String realInvest = itemEntityType.getApplyInvested();
		if (!TextUtils.isEmpty(realInvest)) {
			double realInvest_double = Double.valueOf(realInvest);
			return realInvest_double;
		}
		return 0;
	}
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		// The icon is looked up in the parent Activity, so this screen must be hosted inside one.
		View right_icon = mCallerActivity.getParent().findViewById(
				R.id.shareicon);
		// The listener is attached only while the icon is hidden, so a resume with the icon
		// already showing changes nothing.
		if (right_icon != null && !right_icon.isShown()) {
			right_icon.setVisibility(View.VISIBLE);
			right_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					String className = "helpPoor://path_planpolice_gatherphoto";
					LaunchUtil baseLaunchUtil = new LaunchUtil(mCallerActivity);
			    	Intent infoIntent = baseLaunchUtil.getLaunchIntent(mCallerActivity.getString(R.string.tab_village_basic_info), 
			    			className, null, false);
			        // A residence sends its id with photo type 200002, and a village sends the
			        // login's country id with 100002.
			        if (isResidence) {
			        	infoIntent.putExtra("key_intent_residence_id", residence_id);
				        infoIntent.putExtra("key_intent_photo_type_class", 200002);
					} else {
						infoIntent.putExtra("key_intent_country_id", LoginUtil.getLoginInfo().getCountry_id());
						infoIntent.putExtra("key_intent_photo_type_class", 100002);
					}
			        infoIntent.putExtra("isPlanPolicy", true);
			        mCallerActivity.startActivity(infoIntent);
				}
			});

		}
	}

}
