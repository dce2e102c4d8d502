/*
 * Loads the data report for one household: the household passed in the launching intent supplies
 * the residence id sent in the request, and the response's residence overview becomes a single
 * list row. When the response has no overview, one placeholder row is shown instead, and no paging
 * information is kept.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.DataReportOfPoorFamilyEntity;
import com.zentezo.helppoor.entity.HouseholdItems;
import com.zentezo.helppoor.uiitem.DataReportOfPoorFamilyItem;
import com.zentezo.helppoor.uiitem.NothingItemData;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;

public class DataReportOfPoorFamilyFactory extends
		AbstractJsonListDataFactory {
	private Activity mActivity;
	private HouseholdItems mEntity=null;
	private ImageView ivData;
	public int[] mColors = { 0xFF01CA62, 0xFFFF1C1C};
	/**
	 * Reads the household from the intent extra houseHoldlistItem; it stays null when the extra is
	 * absent, and getRequestEntity reads its residence id, so the launching intent must carry that
	 * extra.
	 */
	public DataReportOfPoorFamilyFactory(Activity activeCallback,	Collection datas) {
		super(activeCallback, datas);
		mActivity = activeCallback;
		Intent intent=activeCallback.getIntent();
		Serializable object=intent.getSerializableExtra("houseHoldlistItem");
		if (object != null)
			mEntity = (HouseholdItems) object;
	}
	
	private void intiVar(){
		HashMap<Integer, String> examList = new HashMap<Integer, String>();
	}
	
	/**
	 * No page counters are kept, since the report is one record.
	 */
	@Override
	public PageInfo getPageInfo() {
		return null;
	}

	/**
	 * Produces exactly one row: the residence overview item, or a NothingItemData placeholder when
	 * the parsed bean has no overview.
	 */
	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader)
			throws UniformErrorException, IOException, Exception {
		DataReportOfPoorFamilyEntity bean = new DataReportOfPoorFamilyEntity();
		reader.readObject(bean);
		
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		if(bean!=null && bean.getResidenceOverview()!=null){
		 datalist.add(new DataReportOfPoorFamilyItem(mActivity,bean.getResidenceOverview()));
		}
		if (datalist.size() == 0) 
			datalist.add(new NothingItemData(mActivity));
		return datalist;
	}
	
	/**
	 * The body carries only a request id and the household's residence id, encoded as UTF-8 JSON;
	 * url and curpageno are ignored, so each request differs only in its request id. An encoding
	 * failure returns null.
	 */
	@Override
	public HttpEntity getRequestEntity(
			String url, int curpageno) {
		
		JSONObject param = new JSONObject();

		try {
			param.put("requestId", URLConfig.generateRequestID());
			param.put("residenceId", mEntity.getResidence_id());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity = null;
		try {
			entity = new StringEntity(param.toString(), "UTF-8");
			entity.setContentType("application/json");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return entity;
	}

}
