/*
 * Lists the poor households of the logged-in user's country_id page by page, 30 per request, and
 * offers village-level shortcuts and a search box. getRequestEntity and getNextPageUrl describe
 * each fetch, readItems turns each reply into numbered rows and updates the shared currentPage and
 * pageInfo counters, and getPageInfo hands those counters back. Each shortcut opens the village
 * variant of a screen that PoorFamilyBasicInfoFactory opens for one household.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.entity.HouseholdItems;
import com.zentezo.helppoor.entity.PoorFamilyListItemResponseEntity;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.NoMoreDataItemData;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uiitem.PoorFamilyListItemData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.LaunchUtil;

public class PoorFamilyListFactory extends AbstractJsonListDataFactory
		implements OnClickListener {
	/**
	 * Created on the first reply and returned by getPageInfo; null before then.
	 */
	private PageInfo pageInfo;
	/**
	 * Page counter that readItems moves forward on a non-empty reply and back on an empty one.
	 */
	private int currentPage =  1;
	/**
	 * Row number for the next household item; it keeps counting across pages instead of
	 * restarting.
	 */
	private int position = 1;
	private Activity mActivity;
	private TextView mBtnSearch;
	private EditText mEtSearch;

	public PoorFamilyListFactory(Activity activity,
			Collection listDatas) {
		super(activity, listDatas);
		mActivity = activity;
		// Views are looked up here in the constructor, so the caller's layout must already contain
		// these ids, or setOnClickListener is called on null.
		initView();
		initEventBus();

	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader)
			throws UniformErrorException, IOException, Exception {
		PoorFamilyListItemResponseEntity bean = new PoorFamilyListItemResponseEntity();
		reader.readObject(bean);

		if (pageInfo == null) {
			pageInfo = new PageInfo();
		}
		// Trace: a first reply with rows gives curPage 1, currentPage 2, totalPage 2. A following
		// empty reply gives curPage 2, then currentPage drops back to 1 and totalPage to 1, and
		// only the no-more-data marker is returned.
		pageInfo.curPage = currentPage;

		// After each non-empty page, totalPage is kept one ahead of curPage.
		if (bean != null && bean.getReidenceList() != null
				&& bean.getReidenceList().size() > 0) {
			currentPage = currentPage + 1;
			pageInfo.totalPage = currentPage;
		} else {
			// totalPage is set only after a non-empty page; while it is still 0, an empty reply
			// falls through and ends as the NothingItemData row below.
			if (pageInfo.totalPage != 0) {
				currentPage = currentPage - 1;
				pageInfo.totalPage = pageInfo.totalPage - 1;
				List<AbstractListItemData> list = new ArrayList<AbstractListItemData>();
				list.add(new NoMoreDataItemData(mActivity));
				return list;
			}
		}
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		if (bean != null && bean.getReidenceList() != null
				&& bean.getReidenceList().size() > 0) {
			for (HouseholdItems item : bean.getReidenceList()) {
				// position++ numbers the rows 1, 2, 3 and so on, continuing from the previous
				// page.
				datalist.add(new PoorFamilyListItemData(mActivity, item,
						position++));
			}
		}
		if (datalist.size() == 0) {
			datalist.add(new NothingItemData(mActivity));
		}
		return datalist;
	}

	private void initView() {

		mEtSearch = (EditText) mActivity.findViewById(R.id.ed_search);
		mBtnSearch = (TextView)mActivity.findViewById(R.id.btn_search);
		mBtnSearch.setOnClickListener(this);
		mActivity.findViewById(R.id.village_info).setOnClickListener(this);
		mActivity.findViewById(R.id.help_plan).setOnClickListener(this);
		mActivity.findViewById(R.id.help_method).setOnClickListener(this);
		mActivity.findViewById(R.id.rich_route).setOnClickListener(this);
		mActivity.findViewById(R.id.input_fund).setOnClickListener(this);
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		// Here the share icon belongs to the parent activity, so it is hidden there if shown; a
		// screen with no parent skips this.
		if (mCallerActivity.getParent() != null) {
			View right_icon = mCallerActivity.getParent().findViewById(
					R.id.shareicon);
			if (right_icon != null) {
				if (right_icon.isShown()) {
					right_icon.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the help_plan case fills this bundle; the village_info case passes it empty.
		LaunchUtil launch = new LaunchUtil(mActivity);
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.btn_search:
			String searchContent = mEtSearch.getText().toString();
			if(!TextUtils.isEmpty(searchContent)){
				// The field is cleared before the search screen opens; the text travels as
				// key_intent_residence_search, which PoorFamilySearchFactory reads.
				mEtSearch.setText("");
				Intent intentSearch = launch.getLaunchIntent("","helpPoor://poor_family_search", null, false);
				intentSearch.putExtra("key_intent_residence_search", searchContent);
				mActivity.startActivity(intentSearch);
			}else{
				Toast.makeText(mActivity, "请输入搜索内容", Toast.LENGTH_SHORT).show();
			}
			break;
		// 村基本信息
		case R.id.village_info:
			Intent intent = launch.getLaunchIntent(
					mCallerActivity.getString(R.string.tab_village_basic_info),
					"helpPoor://village_baseic_info", bundle, false);
			mActivity.startActivity(intent);
			break;
		// 帮扶计划
		case R.id.help_plan:
			// The village flag is set both in the bundle and directly as an extra on the resulting
			// intent.
			bundle.putBoolean("isVillageHelpPlan", true);
			Intent intent1 = launch.getLaunchIntent(
					mCallerActivity.getString(R.string.help_plan_titles),
					"helpPoor://poor_help_plan", bundle, false);
			intent1.putExtra("isVillageHelpPlan", true);
			mActivity.startActivity(intent1);
			break;
		// 帮扶措施
		case R.id.help_method:
			Intent intentStog = launch.getLaunchIntent(
					mCallerActivity.getString(R.string.help_policy_title),
					"helpPoor://help_policy_TAB", null, false);
			// false here, where PoorFamilyBasicInfoFactory sends true for a single household.
			intentStog.putExtra("key_intent_help_project_is_residence_type", false);
			mActivity.startActivity(intentStog);
			break;
		// 致富路线
		case R.id.rich_route:
			Intent intentDrop = ListBrowserActivity.getLaunchMeIntent(mActivity,
					"", URLConfig.URL_VILLAGE_TRAJECTORY,
					DropPoorTrackFactory.class.getName(), null);
			intentDrop
					.putExtra(
							"key_intent_droppoor_TYPE",
							DropPoorTrackFactory.DROPPOORTRACK_TYPE_VILLAGE);
			mActivity.startActivity(intentDrop);
			break;
		// 资金投入详情
		case R.id.input_fund:
			// As with help_plan, isVillageFund is put in the bundle and again on the intent.
			Bundle fund_bundle = new Bundle();
			fund_bundle.putBoolean("isVillageFund", true);
			Intent intentInout = launch.getLaunchIntent("村资金投入","helpPoor://input_fund", fund_bundle, false);
			intentInout.putExtra("isVillageFund", true);
			mActivity.startActivity(intentInout);
			break;
		default:
			break;
		}
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject param = new JSONObject();
		try {
			param.put("requestId", URLConfig.generateRequestID());
			param.put("tk", LoginUtil.getLoginInfo().getTk());
			param.put("country_id", LoginUtil.getLoginInfo().getCountry_id());
			param.put("pageSize", 30);
			param.put("pageNumber", curpageno+1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(param.toString());
			entity.setContentType("application/json");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	public PageInfo getPageInfo() {
		return pageInfo;
	}

	/**
	 * Every page uses the same residence-list URL; only pageNumber in the body changes from page
	 * to page.
	 */
	@Override
	public String getNextPageUrl(String baseUrl, int curpageno,
			int totalrows_perpage) {
		return URLConfig.URL_RESIDENCE_LIST;
	}

	private void initEventBus() {
		ManagedEventBus mEventBus = new ManagedEventBus(mCallerActivity);
		mEventBus.subscribeEvent(this, FinishFactoryEvent.class,
				EventThread.MAIN_THREAD, new UploadAndFinishFactoryCallback(
						mCallerActivity));
	}
}
