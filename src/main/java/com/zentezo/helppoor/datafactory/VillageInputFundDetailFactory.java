/*
 * Shows monthly capital for one fund type, grouped by year, with a popup for picking the year. The
 * constructor reads the intent: fund type, a flag for village or residence, the residence id, and
 * the total amount reformatted by CalculateUtil. onActivityCreate binds the views and creates the
 * popup over the shared yearTypeList. readItems parses the response, fills yearTypeList and
 * yearTypesMap, refreshes the popup and returns the rows for the first year. onItemClick rebuilds
 * the rows for another year from yearTypesMap and pushes them straight into the
 * ListBrowserActivity. Views must be bound before readItems runs, since it writes to total_income,
 * finance_year and popWindow.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.CapitalDetailBean;
import com.zentezo.helppoor.entity.VillageMoneyInputDetailEntity;
import com.zentezo.helppoor.entity.YearCapitalBean;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.VillageInputDedailListItem;
import com.zentezo.helppoor.utils.CalculateUtil;
import com.zentezo.helppoor.widget.spinner.FinanceDetaiPopWindow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.IntentUtil;

public class VillageInputFundDetailFactory extends AbstractJsonListDataFactory
 implements View.OnClickListener,FinanceDetaiPopWindow.FinanceItemSelectListener {
	/**
	 * Maps a year, as a string, to its monthly capital entries; the rows for whichever year is
	 * shown are rebuilt from it.
	 */
	private Map<String, List<CapitalDetailBean>>  yearTypesMap = new HashMap<String, List<CapitalDetailBean>>();
	/**
	 * Years in response order; index 0 is the default year. The popup holds this same list
	 * instance, and pos in onItemClick indexes it.
	 */
	private List<String> yearTypeList = new ArrayList<String>();
	private ImageView finance_downarrow;
	private FinanceDetaiPopWindow popWindow;
	private TextView finance_year;
	private LinearLayout finance_spinner;
	
	private Activity mActivity;
	private String selectedCapital;//资金类型
	private boolean isVillageFund;
	private TextView total_income;
	private TextView title_income_status;
	private Spinner spinner;
	
	private String mResidenceId;
	private String mMoney;

	public VillageInputFundDetailFactory(Activity caller, Collection lastDataCache) {
		super(caller, lastDataCache);
		mActivity = caller;
		selectedCapital = caller.getIntent().getStringExtra("collectFund");
		// Defaults to false, so without the extra the request is keyed by residence id.
		isVillageFund = caller.getIntent().getBooleanExtra("isVillageFund", false); 
		mResidenceId  = caller.getIntent().getStringExtra("residenceId"); 
		// A missing money extra becomes 0 before conversion, so mMoney is whatever CalculateUtil
		// makes of 0.
		mMoney = CalculateUtil.changeTotenthousand(caller.getIntent().getDoubleExtra("money", 0));
	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader jsonObjectReader)
			throws UniformErrorException, IOException, Exception {
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		if(mMoney != null){
			total_income.setText(mMoney);
		}
		if (jsonObjectReader != null) {
			VillageMoneyInputDetailEntity villageMoneyInputDetailEntity = new VillageMoneyInputDetailEntity();
			jsonObjectReader.readObject(villageMoneyInputDetailEntity);
			// With no yearCapital, nothing is added, and the year list and map keep any earlier
			// contents.
			if (villageMoneyInputDetailEntity.getYearCapital() != null) {
				//初始化年份选项
				initYears(villageMoneyInputDetailEntity);
				//初始化年份和月份的选项
				initYearToMonths(villageMoneyInputDetailEntity);
				udapteSpannerAdater();
	
			}
		}

		// Map keys are unique, so at most one key matches the first year. For example, if the
		// response lists year A then year B, the rows come only from A's details.
		if (yearTypeList != null && yearTypeList.size() > 0) {
			for (String key : yearTypesMap.keySet()) {
				if (key.equals(yearTypeList.get(0))) {
					List<CapitalDetailBean> item = yearTypesMap.get(key);
					if (item != null && item.size() > 0) {
						for (CapitalDetailBean obj : item) {
							datalist.add(new VillageInputDedailListItem(mActivity,
									String.valueOf(obj.getProjInvestMonth()), String.valueOf(obj.getCapital())));
						}
					}
				}
			}
		}
		return datalist;
	}
	
	/**
	 * 初始化年份选项
	 * 
	 * @param villageMoneyInputDetailEntity
	 */
	private void initYears(
			VillageMoneyInputDetailEntity villageMoneyInputDetailEntity) {
		// Appends without clearing, so yearTypeList keeps years from earlier calls. The cast is
		// needed because the list elements are read as YearCapitalBean.
		for (int i = 0; i < villageMoneyInputDetailEntity.getYearCapital()
				.size(); i++) {
			YearCapitalBean yearCapitalBeanList = (YearCapitalBean) villageMoneyInputDetailEntity
					.getYearCapital().get(i);
			//保存年份列表
			yearTypeList.add(String.valueOf(yearCapitalBeanList.getYear()));
		}
	}	

	/**
	 * 初始化年份和月份的选项
	 * 
	 * @param villageMoneyInputDetailEntity
	 */
	private void initYearToMonths(VillageMoneyInputDetailEntity villageMoneyInputDetailEntity) {
		// If a year appears twice, the later entry overwrites the earlier one in the map, while
		// yearTypeList still lists that year twice.
		for (int i = 0; i < villageMoneyInputDetailEntity.getYearCapital().size(); i++) {
			YearCapitalBean yearCapitalBeanList = (YearCapitalBean) villageMoneyInputDetailEntity.getYearCapital().get(i);
			// 保存当前选择年份的月份列表
			yearTypesMap.put(String.valueOf(yearCapitalBeanList.getYear()),
					yearCapitalBeanList.getCapitalDetail());
		}
	}

	/**
	 * 取年份第一条数据初始化数据
	 */
	private void udapteSpannerAdater() {
		// Shows the first year as the current selection; refreshData receives the whole list, even
		// when it is empty.
		if (yearTypeList != null && yearTypeList.size() > 0) {
			finance_year.setText(yearTypeList.get(0));
		}
		//刷新下拉取年份控件
		popWindow.refreshData(yearTypeList);
	}	
	
	/**
	 * The body has requestId, selectedCapital, and either countryPac or residenceId. The body is
	 * encoded as UTF-8.
	 */
	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestId", URLConfig.generateRequestID());
			// When the collectFund extra is absent, selectedCapital is null, and org.json's put
			// with a null value leaves the key out.
			obj.put("selectedCapital", selectedCapital);
			// The village path takes its id from the login info; the residence path uses the id
			// taken from the intent.
			if(isVillageFund){
				obj.put("countryPac", LoginUtil.getLoginInfo().getCountry_id());
			}else{
				obj.put("residenceId", mResidenceId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpEntity entity = null;
		try {
			entity = new StringEntity(obj.toString(), "UTF-8");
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
		initView();
	}
	
	private void initView(){
		total_income = (TextView) mActivity.findViewById(R.id.total_income);
		title_income_status = (TextView) mActivity.findViewById(R.id.title_income_status);
		title_income_status.setText(IntentUtil.getTitleText(mActivity.getIntent()));
		finance_year = (TextView) mActivity.findViewById(R.id.finance_year);
		finance_spinner = (LinearLayout) mActivity.findViewById(R.id.finance_spinner);
		finance_downarrow = (ImageView) mActivity.findViewById(R.id.finance_downarrow);
		finance_downarrow.setOnClickListener(this);
		// At creation time the list is normally still empty, so this guard usually skips;
		// readItems sets the label later.
		if (yearTypeList != null && yearTypeList.size() > 0)
			finance_year.setText(yearTypeList.get(0));
		// The popup gets the same list instance that initYears appends to, and readItems refreshes
		// it after parsing.
		popWindow = new FinanceDetaiPopWindow(mActivity, yearTypeList);
		popWindow.setFinanceItemSelectListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finance_downarrow:
			showPopWindow();
			break;
		default:
			break;
		}
	}
	private void showPopWindow(){
		// Matches the popup's width to the spinner container so the dropdown lines up under it.
		popWindow.setWidth(finance_spinner.getWidth());
		popWindow.showAsDropDown(finance_spinner);
	}
	
	@Override
	public void onItemClick(int pos) {
		if(popWindow != null)popWindow.dismiss();
		// pos must be a valid index into yearTypeList, the list the popup was refreshed with.
		finance_year.setText(yearTypeList.get(pos));
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		for (String key : yearTypesMap.keySet()) {
			if (key.equals(yearTypeList.get(pos))) {
				List<CapitalDetailBean> item = yearTypesMap.get(key);
				if (item != null && item.size() > 0) {
					for (CapitalDetailBean obj : item) {
						datalist.add(new VillageInputDedailListItem(mActivity,
								String.valueOf(obj.getProjInvestMonth()), String.valueOf(obj.getCapital())));
					}
				}
			}
		}
		//更新ListView
		ListBrowserActivity mListActivity = (ListBrowserActivity) mCallerActivity;
		mListActivity.addListView(datalist, true);
		mListActivity.notifyDataSetChanged();
	}
	
}
