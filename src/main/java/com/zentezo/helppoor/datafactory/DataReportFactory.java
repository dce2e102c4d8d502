/*
 * Drives a screen that shows a village's population overview and pie chart above a paged list of
 * households. On activity creation it binds the header and summary views, sets the title and
 * settings icon, then requests the village overview, whose parsed result is posted to the UI
 * thread to fill the text views and chart. The list is run by the inherited list framework:
 * getRequestEntity builds each page's JSON body, getNextPageUrl names the endpoint, and readItems
 * turns each response into rows while updating the shared page counters.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.http.HttpCaller;
import com.zentezo.helppoor.common.view.DataReportPieChart;
import com.zentezo.helppoor.entity.HouseholdItems;
import com.zentezo.helppoor.entity.PieDataEntity;
import com.zentezo.helppoor.entity.PoorFamilyListItemResponseEntity;
import com.zentezo.helppoor.entity.VillageOverviewEntity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.NoMoreDataItemData;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uiitem.PoorFamilyDataReportItemData;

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
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.LaunchUtil;

/**
 * Also serves as the click listener for the header settings icon.
 */
public class DataReportFactory extends AbstractJsonListDataFactory implements View.OnClickListener{
	private Activity mActivity;
	private ImageView	ivSetting;
	/**
	 * Pie slice colours: index 0 colours the non-poor share and index 1 the poverty-rate slice.
	 */
	public int[] mColors = { 0xFF01CA62, 0xFFFF1C1C};
	private TextView tvTitle, mTotalPopulation1Tv, mTotalPopulationTv, mPoorPopulationTv, mPoorPopulationRateTv, mDropPoorPopulationRateTv,
	mTotalScoreTv;
	private DataReportPieChart pieChart;

	public DataReportFactory(Activity activeCallback, Collection datas) {
		super(activeCallback, datas);
		mActivity = activeCallback;
	}
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// initView must run before initVar and requestVillageData, since both use the view fields
		// it fills; reordering would dereference null views.
		initView();
		initVar();
		requestVillageData();
	}
	
	/**
	 * Configures the shared header: sets the title text, shows the settings icon with its image,
	 * and routes its clicks to this factory's onClick.
	 */
	private void initVar() {
		tvTitle.setText("数据报表");
		ivSetting.setVisibility(View.VISIBLE);
		ivSetting.setImageResource(R.drawable.head_setting);
		ivSetting.setOnClickListener(this);
	}
	
	private void initView() {
		// Every lookup goes through the host activity, so its layout must already be set and
		// contain these ids; findViewById gives null for an id it cannot find.
		ivSetting = (ImageView)mActivity.findViewById(R.id.setting_icon);
		tvTitle = (TextView)mActivity.findViewById(R.id.title);
		mTotalPopulation1Tv = (TextView)mActivity.findViewById(R.id.total_population1);
		mTotalPopulationTv = (TextView)mActivity.findViewById(R.id.total_population);
		mPoorPopulationTv = (TextView)mActivity.findViewById(R.id.total_poor_population);
		mPoorPopulationRateTv = (TextView)mActivity.findViewById(R.id.poor_population_rate);
		mDropPoorPopulationRateTv = (TextView)mActivity.findViewById(R.id.drop_poor_population);
		mTotalScoreTv = (TextView)mActivity.findViewById(R.id.totle_score);
	}
	
	// 分页信息
    private PageInfo pageInfo;
    /**
     * currentPage is the page number readItems reports next; it grows by one per non-empty page
     * and steps back by one when an empty page follows loaded ones.
     */
    private int currentPage = 1;
    private int position = 1;
	/**
	 * Parses one residence-list response and keeps pageInfo in step with what has loaded. Example:
	 * the first non-empty page sets curPage to 1, then currentPage and totalPage both become 2, so
	 * the framework sees another page; a later empty response, once totalPage is non-zero, undoes
	 * those increments and returns a single no-more-data row instead of households.
	 */
	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader)
			throws UniformErrorException, IOException, Exception {
		PoorFamilyListItemResponseEntity bean = new PoorFamilyListItemResponseEntity();
		reader.readObject(bean);
		
		// pageInfo is created on the first response, so getPageInfo returns null until readItems
		// has run once.
		if (pageInfo == null)
			pageInfo = new PageInfo();
		pageInfo.curPage = currentPage;
		if (bean != null && bean.getReidenceList()!= null && bean.getReidenceList().size() > 0) {
			currentPage++;
			pageInfo.totalPage = currentPage;
		} 
		else {
			// totalPage is still 0 only while no page has returned rows; that case falls through
			// to the placeholder row below.
			if (pageInfo.totalPage != 0){
				currentPage--;
				pageInfo.totalPage--;
				List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
				datalist.add(new NoMoreDataItemData(mActivity));
				return datalist;
			}
		}
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		if (bean != null && bean.getReidenceList() != null && bean.getReidenceList().size() > 0){
			for (HouseholdItems i: bean.getReidenceList())
				datalist.add(new PoorFamilyDataReportItemData(mActivity, i));
		}
		// An empty first page yields one placeholder row, so every path returns at least one row.
		if (datalist.size() == 0)
			datalist.add(new NothingItemData(mActivity));
		return datalist;
	}
	
	@Override
	public void onClick(View v) {
		// Only the settings icon is handled; clicks on any other view are ignored.
		switch (v.getId()) {
		case R.id.setting_icon:
			switch2PersonCenter();
			break;

		default:
			break;
		}
		
	}
	
	 /**
	  * Builds the JSON body for a list page: session token and country id from the login info, a
	  * fixed page size of 10, and a one-based page number, so framework page index 0 requests
	  * pageNumber 1. A JSONException skips the remaining fields but still sends the body; an
	  * encoding failure returns null.
	  */
	 @Override
	 public HttpEntity getRequestEntity(
	   String url, int curpageno) {
		 JSONObject param = new JSONObject();

			try {
				param.put("requestId", URLConfig.generateRequestID());
				param.put("tk", LoginUtil.getLoginInfo().getTk());
				param.put("country_id",LoginUtil.getLoginInfo().getCountry_id());
				param.put("pageSize", 10);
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
	  * Every page, whatever its index, goes to the same residence-list endpoint; paging travels in
	  * the request body's pageNumber.
	  */
	 @Override
	 public String getNextPageUrl(String baseUrl, int curpageno,
	   int totalrows_perpage) {
	  return URLConfig.URL_RESIDENCE_LIST;
	 }
	 
	 private void switch2PersonCenter(){
		 LaunchUtil launch=new LaunchUtil(mActivity);
			Intent personCenterIntent = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_person_center), "helpPoor://person_center", null, false);
			startActivity(personCenterIntent);
	 }
	 
	 
		/**
		 * Sends the country id as countryPac to the village-overview endpoint. The parser reads
		 * the body into a VillageOverviewEntity and posts refreshView to the UI thread, because
		 * Android views may only be changed there; a null reader or a parsing error leaves the
		 * summary unchanged.
		 */
		private void requestVillageData(){
			JSONObject jo = new JSONObject();
			try {
				jo.put("requestId", URLConfig.generateRequestID());
				jo.put("countryPac", LoginUtil.getLoginInfo().getCountry_id());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HttpCaller caller = new HttpCaller();
			caller.sendSyncRequest(mCallerActivity, URLConfig.URL_VILLAGE_OVERVIEW, jo, new JsonBaseParser(mCallerActivity) {
				@Override
				protected boolean parseJsonData(JsonObjectReader jsonObjectReader, String tileStr, boolean isFromMem) throws UniformErrorException {
					try {
						if (jsonObjectReader != null) {
							final VillageOverviewEntity villageOverviewEntity = new VillageOverviewEntity();
							jsonObjectReader.readObject(villageOverviewEntity);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									refreshView(villageOverviewEntity);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
		
		
		/**
		 * Fills the summary text views and the pie chart from the country overview; when that
		 * overview is null the chart is hidden and the text views keep their earlier content.
		 */
		private void refreshView(VillageOverviewEntity villageOverviewEntity){
			pieChart = (DataReportPieChart) mActivity.findViewById(R.id.pieChart);
			if(villageOverviewEntity.getCountryOverview() != null){
				// Any exception thrown in this block is printed and stops the updates that follow
				// it, so a failure here can leave some fields updated and the chart without data.
				try {
					mTotalPopulation1Tv.setText("总人口：" + villageOverviewEntity.getCountryOverview().getPop() + "人");
					// Both population views get the same text.
					mTotalPopulationTv.setText("总人口：" + villageOverviewEntity.getCountryOverview().getPop() + "人");
					mPoorPopulationTv.setText("贫困人口：" + villageOverviewEntity.getCountryOverview().getPoorPop() + "人");
					mPoorPopulationRateTv.setText("贫困发生率：" + villageOverviewEntity.getCountryOverview().getPoorRate() + "%");
					mDropPoorPopulationRateTv.setText("脱贫人口：" + villageOverviewEntity.getCountryOverview().getAllAidPop() + "人");
					mTotalScoreTv.setText("综合得分：" + villageOverviewEntity.getCountryOverview().getScore() + "分");
					
					pieChart.setVisibility(View.VISIBLE);
					
					// pp is the non-poor population, total minus poor.
					float pp = Float.valueOf(villageOverviewEntity.getCountryOverview().getPop()) - Float.valueOf(villageOverviewEntity.getCountryOverview().getPoorPop());
					
					List<PieDataEntity> dataEntities = new ArrayList<PieDataEntity>();
					// The first slice is the non-poor percentage: with a population of 200 and 50
					// poor, pp is 150 and the slice is 150 / 200 * 100 = 75.
					PieDataEntity entity1 = new PieDataEntity("非贫困人员", (pp / Float.valueOf(villageOverviewEntity.getCountryOverview().getPop())) * 100, mColors[0]);
					// The second slice takes the reported poverty rate as is rather than deriving
					// it from the counts, so the two slices need not sum to 100.
					PieDataEntity entity2 = new PieDataEntity("贫困发生率", (float) villageOverviewEntity.getCountryOverview().getPoorRate(), mColors[1]);
					dataEntities.add(entity1);
					dataEntities.add(entity2);
					pieChart.setDataList(dataEntities);
					pieChart.setOnItemPieClickListener(new DataReportPieChart.OnItemPieClickListener() {
						
						@Override
						public void onClick(int position) {
							
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				pieChart.setVisibility(View.GONE);
			}
			
		}
}
