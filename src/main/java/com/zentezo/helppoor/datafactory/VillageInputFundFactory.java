/*
 * Fetches cumulative and current-year fund totals for either the logged-in village or one
 * residence and shows them as a single summary row. The constructor reads the isVillageFund flag
 * and the residence id from the intent. getRequestEntity uses that flag to choose the request key,
 * and both values are also passed into the row.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.RevenueResponseEntity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uiitem.VillageInputFundItemData;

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

public class VillageInputFundFactory extends AbstractJsonListDataFactory {

	public VillageInputFundFactory(Activity caller, Collection lastDataCache) {
		super(caller, lastDataCache);
		mActivity = caller;
		isVillageFund = caller.getIntent().getBooleanExtra("isVillageFund", false); 
		// Read under a different extra key from the one VillageInputFundDetailFactory reads.
		residence_id = caller.getIntent().getStringExtra("key_intent_residence_id");
	}
	private Activity mActivity;
	private boolean isVillageFund;
	private String residence_id;
	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader listReader)
			throws UniformErrorException, IOException, Exception {
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		if(listReader != null){
			RevenueResponseEntity entity = new RevenueResponseEntity();
			listReader.readObject(entity);
			// Result 1 returns right away with the single summary row; any other result, or a null
			// reader, falls through to the placeholder.
			if(entity.getResult() == 1 ){
				datalist.add(new VillageInputFundItemData(mActivity,entity.getCumulativeCapital(),isVillageFund,entity.getCurrentYearCapital(),residence_id));
				return datalist;
			}
		}
		// Reached only when no row was added, so this branch supplies the NothingItemData
		// placeholder.
		if (datalist .size() == 0) {
			datalist.add(new NothingItemData(mCallerActivity));
		}
		return datalist;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestId", URLConfig.generateRequestID());
			if(isVillageFund){
				obj.put("countryPac", LoginUtil.getLoginInfo().getCountry_id());
			}else{
				obj.put("residenceId", residence_id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpEntity entity = null;
		try {
			// No charset is given here, unlike the UTF-8 bodies built by the other factories.
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

}
