/*
 * Runs a household search on the residence-list endpoint for the text that PoorFamilyListFactory's
 * search box put in the intent. It sends that text as holder, together with the user's token and
 * country_id, for up to 100 rows per request. readItems numbers each returned household with a
 * running position that continues across calls, and shows a NothingItemData when nothing matches.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.HouseholdItems;
import com.zentezo.helppoor.entity.PoorFamilyListItemResponseEntity;
import com.zentezo.helppoor.login.LoginUtil;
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

import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;

public class PoorFamilySearchFactory extends AbstractJsonListDataFactory {

	private PageInfo pageInfo;
	/**
	 * Read once in the constructor; null if the extra is missing.
	 */
	private String searchContent;
	private int position = 1;
	private int currentPage = 1;
	private Activity mActivity;

	public PoorFamilySearchFactory(Activity activity,
			Collection listDatas) {
		super(activity, listDatas);
		mActivity = activity;
		searchContent = activity.getIntent().getStringExtra(
				"key_intent_residence_search");
	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader)
			throws UniformErrorException, IOException, Exception {
		//获取DATA
		PoorFamilyListItemResponseEntity bean = new PoorFamilyListItemResponseEntity();
		reader.readObject(bean);
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		if (bean != null && bean.getReidenceList() != null
				&& bean.getReidenceList().size() > 0) {
			// position carries over from earlier calls, so rows are numbered 1, 2, 3 onward across
			// loads.
			for (HouseholdItems item : bean.getReidenceList()) {
				datalist.add(new PoorFamilyListItemData(mActivity, item,
						position++));
			}
		}
		if (datalist.size() == 0) {
			datalist.add(new NothingItemData(mActivity));
		}
		return datalist;
	}

	@Override
	public PageInfo getPageInfo() {
		return pageInfo;
	}

	@Override
	public String getNextPageUrl(String baseUrl, int curpageno,
			int totalrows_perpage) {
		return URLConfig.URL_RESIDENCE_LIST;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject param = new JSONObject();
		try {
			param.put("requestId", URLConfig.generateRequestID());
			param.put("tk", LoginUtil.getLoginInfo().getTk());
			param.put("country_id", LoginUtil.getLoginInfo()
					.getCountry_id());
			param.put("holder", searchContent);
			param.put("pageSize", 100);
			// Unlike PoorFamilyListFactory, this sends the page index without adding 1.
			param.put("pageNumber", curpageno);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpEntity entity = null;
		try {
			// The explicit UTF-8 charset lets non-Latin search text be encoded into the body.
			entity = new StringEntity(param.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}
}
