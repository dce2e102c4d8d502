/*
 * Loads the family members of one household, identified by the residence id in the launching
 * intent, with a single request and no paging. readItems packs the whole member list into one
 * PoorFamilyMemberInfoItemData, or falls back to a NothingItemData when the list is empty or
 * missing. The share icon is hidden when the activity is created.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.PoorFamilyMemberEntity;
import com.zentezo.helppoor.entity.PoorFamilyMemberListResponseEntity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uiitem.PoorFamilyMemberInfoItemData;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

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

public class PoorFamilyMemberFactory extends AbstractJsonListDataFactory {

	private ViewDrawableLoader mImgLoader;
	private Activity mActivity;
	/**
	 * Null if the intent lacks the extra; it is sent as is in every request.
	 */
	private String residence_id;

	public PoorFamilyMemberFactory(Activity activity,
			Collection listDatas) {
		super(activity, listDatas);
		mActivity = activity;
		mImgLoader = new ViewDrawableLoader(activity);
		residence_id =activity
				.getIntent()
				.getStringExtra("key_intent_residence_id");

	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		View right_icon = mCallerActivity.findViewById(R.id.shareicon);
		if (right_icon != null) {
			// INVISIBLE hides the icon but keeps the space it takes in the layout.
			right_icon.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader)
			throws UniformErrorException, IOException, Exception {

		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		PoorFamilyMemberListResponseEntity entity = new PoorFamilyMemberListResponseEntity();
		reader.readObject(entity);
		if (entity != null && entity.getFamilyList() != null
				&& entity.getFamilyList().size() > 0) {
			List<PoorFamilyMemberEntity> list = entity.getFamilyList();
			// One item carries all members and the shared image loader, rather than one item per
			// member.
			datalist.add(new PoorFamilyMemberInfoItemData(mActivity, list,
					mImgLoader));
		}
		if (datalist.size() == 0) {
			datalist.add(new NothingItemData(mCallerActivity));
		}
		return datalist;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestId", URLConfig.generateRequestID());
			obj.put("residence_id", residence_id);
			obj.put("tk", LoginUtil.getLoginInfo().getTk());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpEntity entity = null;
		try {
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
