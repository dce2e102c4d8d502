/*
 * Drives a list screen that shows one village row, filled from the logged-in user's country name,
 * along with a tips bar the user can dismiss. onActivityCreate runs initView and then initVar, so
 * the tips layout and its cancel button are looked up before displayFunBar reads them.
 * onActivityResume calls displayFunBar again. Whether the bar is hidden is stored through SPUtils
 * under "contants_is_hide_fun_tips": the cancel click writes true, and later creates and resumes
 * read it back, so a dismissed bar stays hidden. getRequestEntity builds the JSON request body,
 * which carries the session tk token.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.VillageListItemEntity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.login.vo.LoginInfo;
import com.zentezo.helppoor.uiitem.VillageListItemData;
import com.zentezo.helppoor.utils.SPUtils;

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
import elmero.uiframe.util.LaunchUtil;

/**
 * 档案管理
 */
public class VillageListFactory extends AbstractJsonListDataFactory implements View.OnClickListener {
	
	private Activity mActivity;
	private TextView mBtnSearch;
	private EditText mEtSearch;
	private View mTipsLayout;
	private ImageView mCancel;

	public VillageListFactory(Activity activity, Collection collection) {
		super(activity, collection);
		mActivity = activity;
	}
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// initView must run before initVar, because displayFunBar dereferences mTipsLayout and
		// initView is what assigns it.
		initView();
		initVar();
	}
	
	@Override
	public void onActivityResume() {

		super.onActivityResume();
		// Re-reads the stored flag on every resume, so the bar always matches the latest saved
		// value.
		displayFunBar();
	}
	

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader jsonObjectReader) throws UniformErrorException, IOException,
			Exception {
		// The reader's content is not consulted; the result is always a one-element list built
		// from the login info.
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		VillageListItemEntity.VillageItems item = new VillageListItemEntity.VillageItems();
		setData(item);
		datalist.add(new VillageListItemData(mActivity, item));
		return datalist;
	}

	private void setData(Object item) {
		// Requires an active login, since the returned LoginInfo is used directly to set the
		// village name.
		LoginInfo info = LoginUtil.getLoginInfo();
		((VillageListItemEntity.VillageItems)item).setVillageName(info.getCountry_name());
	}

	@Override
	public PageInfo getPageInfo() {
		// No paging information is supplied for this list.
		return null;
	}
	
	public void initView(){
		mTipsLayout = mActivity.findViewById(R.id.fun_tips_layout);
		mCancel = (ImageView) mActivity.findViewById(R.id.fun_tip_cancel);
		mCancel.setOnClickListener(this);
		// The shared search bar is hidden on this screen.
		mActivity.findViewById(R.id.common_search_bar_ly).setVisibility(View.GONE);
	}
	
	public void initVar(){
		displayFunBar();
	}
	
	private void displayFunBar(){
		// Defaults to false, so the tips bar shows until the user has pressed cancel at least
		// once.
		boolean ishide = (Boolean) SPUtils.get(mActivity,  "contants_is_hide_fun_tips", false) ;
		if(ishide){
			mTipsLayout.setVisibility(View.GONE);
		}else{
			mTipsLayout.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onClick(View v) {
		LaunchUtil launch = new LaunchUtil(mActivity);
		Bundle extra = new Bundle();
		switch (v.getId()) {
		case R.id.fun_tip_cancel:
			mTipsLayout.setVisibility(View.GONE);
			// Persisting true keeps the bar hidden on later creates and resumes, because
			// displayFunBar reads this key each time.
			SPUtils.put(mActivity,  "contants_is_hide_fun_tips", true);
			break;
		default:
			break;
		}
		
	}


	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		// If a put throws JSONException, the trace is printed and the body keeps only the keys
		// added before the failure.
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestId", "d07601c499625262f6dca7b7");
			obj.put("residence_id", "1");
			obj.put("tk", LoginUtil.getLoginInfo().getTk());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpEntity entity = null;
		try {
			// On UnsupportedEncodingException the method returns null instead of an entity.
			entity = new StringEntity(obj.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

}
