/*
 * Loads a yearly help plan, either for the user's village or for one household, and shows it as a
 * single list row. The constructor reads isVillageHelpPlan and key_intent_residence_id from the
 * launching Intent. getRequestEntity uses that flag to send either country_id from the login info
 * or the residence id, together with a generated request id and tk. readItems turns the response
 * into one YearHelpPlanItem, or into one NothingItemData when nothing usable came back.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.HelpPlanEntity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uiitem.YearHelpPlanItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;

/**
 * 年度帮扶计划
 */

public class YearHelpPlanFactory extends AbstractJsonListDataFactory {
	private HelpPlanEntity helpPlanEntity;
	private Activity mActivity;
	/**是否为村帮扶计划（按村查询，否则按户查询）**/
	private boolean isVillageHelpPlan;
	private String residence_id;

	public YearHelpPlanFactory(Activity activity, Collection collection) {
		super(activity, collection);
		mActivity = activity;
		Intent intent = mActivity.getIntent();
		// A missing extra defaults to false, which means a per-household query.
		isVillageHelpPlan = intent.getBooleanExtra("isVillageHelpPlan", false);
		residence_id = intent.getStringExtra("key_intent_residence_id");
	}
	
	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader jsonObjectReader)
			throws UniformErrorException, IOException, Exception {
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		
		// A null reader skips parsing and falls through to the placeholder case below.
		if(jsonObjectReader != null){
			helpPlanEntity = new HelpPlanEntity();
			jsonObjectReader.readObject(helpPlanEntity);
			// All four checks must pass: for example, result 0, or result 1 with an empty
			// plan_content, leaves the list empty.
			if(helpPlanEntity != null && helpPlanEntity.getResult() == 1 
					&& helpPlanEntity.getHelp_plan() != null
					&& !TextUtils.isEmpty(helpPlanEntity.getHelp_plan().getPlan_content())
					){
				datalist.add(new YearHelpPlanItem(mActivity, helpPlanEntity.getHelp_plan().getPlan_content()));
			}
		}
		
		// Ensures the screen always gets exactly one row, either the plan or the placeholder.
		if(datalist.size() == 0){
			datalist.add(new NothingItemData(mActivity));
		}
		
		return datalist;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject object = new JSONObject();
		try {
			object.put("request_id", URLConfig.generateRequestID());
			object.put("tk", LoginUtil.getLoginInfo().getTk());
			
			if(isVillageHelpPlan){
				object.put("country_id",  LoginUtil.getLoginInfo().getCountry_id());
			}else{
				// If the intent had no residence id this value is null, and org.json's put then
				// removes the key, so the request carries no residence_id.
				object.put("residence_id",  residence_id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		 HttpEntity entity = null;
		try {
			// Returns null when the string cannot be encoded.
			entity = new StringEntity(object.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
       return entity;
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// The share icon may be absent from the layout, which is why it is null-checked before
		// being hidden.
		View right_icon = (View) mCallerActivity.findViewById(R.id.shareicon);
		if(right_icon != null){
			right_icon.setVisibility(View.GONE);
		}
	}

}
