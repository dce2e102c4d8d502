/*
 * Fetches a village's basic info with a JSON POST and lays it out as rows: a picture carousel, the
 * person in charge, a tag row, then one row per statistic. The constructor creates the image
 * loader and subscribes to FinishFactoryEvent, so the upload screen can act on this page through
 * UploadAndFinishFactoryCallback. readItems keeps the parsed country in data. The share icon's
 * click handler, attached on resume, later passes data to the location-gathering page.
 * checkErrorIfOccured returns the ErrorInfo that readItems sets on each call.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.entity.VillageBasicInfoEntity;
import com.zentezo.helppoor.entity.VillageChargerInfo;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.NetworkErrorItemData;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uiitem.PicScrollPlayItemData;
import com.zentezo.helppoor.uiitem.VillageBasicInfoItemData;
import com.zentezo.helppoor.uiitem.VillageChargerItemData;
import com.zentezo.helppoor.uiitem.VillageTagItemData;
import com.zentezo.helppoor.utils.PhoneUtils;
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

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.imageloader.IViewDrawableLoader;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.ErrorInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.LaunchUtil;

public class VillageBasicInfoFactory extends AbstractJsonListDataFactory {

	public VillageBasicInfoFactory(Activity caller, Collection lastDataCache) {
		super(caller, lastDataCache);
		// The loader has to exist before readItems builds the carousel row.
		mImgLoader = new ViewDrawableLoader(caller);
		initEventBus();
	}

	/**
	 * Starts as an empty Country rather than null, and is replaced only by a non-null country, so
	 * the null check in the click handler passes even before any data has loaded.
	 */
	private VillageBasicInfoEntity.Country data = new VillageBasicInfoEntity.Country();
	
	private IViewDrawableLoader mImgLoader;
	
	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader listReader)
			throws UniformErrorException, IOException, Exception {
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		VillageBasicInfoEntity vbif = new VillageBasicInfoEntity();
		if (listReader != null) {
			listReader.readObject(vbif);
			// Rows are built only when the result code is 1 and a country is present; anything
			// else ends up with the placeholder row.
			if (vbif != null && vbif.getResult() == 1) {
				if (vbif.getCountry() != null) {
					data = vbif.getCountry();
					datalist.add(new PicScrollPlayItemData(mCallerActivity,
							null, mImgLoader, data.getPictures(), 0));
					VillageChargerInfo charger = new VillageChargerInfo();
					// A missing person in charge is shown with a placeholder text; job and phone
					// number are passed through unchanged.
					charger.setName(data.getPerson_in_charge() == null ? "暂无"
							: data.getPerson_in_charge());
					charger.setJob(data.getJob());
					charger.setTelNumber(data.getTel_number());
					datalist.add(new VillageChargerItemData(mCallerActivity,
							charger));
					datalist.add(new VillageTagItemData(mCallerActivity));
					// Each value row receives its position i, 0 to 21 for the 22 values, so the
					// order in getValueDatas decides which statistic sits at which index.
					List<String> valudatas = getValueDatas(data);
					for (int i = 0; i < valudatas.size(); i++) {
						datalist.add(new VillageBasicInfoItemData(
								mCallerActivity, valudatas.get(i), i));
					}
				}
			}
		}
		// An empty list, for example from a null reader or a result other than 1, gets a single
		// NothingItemData row.
		if (datalist.size() == 0) {
			datalist.add(new NothingItemData(mCallerActivity));
		}
		// Assigned on every read, success included, so checkErrorIfOccured returns null only
		// before the first readItems call.
		info = new ErrorInfo(new NetworkErrorItemData(mCallerActivity));
		return datalist;
	}

	/**
	 * The order is fixed and shared with the indexes passed in readItems: inserting or removing a
	 * line shifts every later row. All 22 values, areas included, are ints converted with
	 * Integer.toString.
	 */
	private List<String> getValueDatas(VillageBasicInfoEntity.Country data) {
		ArrayList<String> datas = new ArrayList<String>();
		datas.add(Integer.toString(data.getChild_country_count()));
		datas.add(Integer.toString(data.getFamily_count()));
		datas.add(Integer.toString(data.getPoor_family_count()));
		datas.add(Integer.toString(data.getBasic_living_family_count()));
		datas.add(Integer.toString(data.getFive_gurantee_family_count()));
		datas.add(Integer.toString(data.getVillagers_count()));
		datas.add(Integer.toString(data.getPoor_villagers_count()));
		datas.add(Integer.toString(data.getBasic_living_villages_count()));
		datas.add(Integer.toString(data.getFive_gurantee_villages_count()));
		datas.add(Integer.toString(data.getMinorities_count()));
		datas.add(Integer.toString(data.getWomen_count()));
		datas.add(Integer.toString(data.getDeformity_count()));
		datas.add(Integer.toString(data.getWorker_count()));
		datas.add(Integer.toString(data.getOut_worker_count()));
		datas.add(Integer.toString(data.getPlantation_area()));
		datas.add(Integer.toString(data.getValid_plantation_area()));
		datas.add(Integer.toString(data.getForeast_area()));
		datas.add(Integer.toString(data.getBack_foreast_area()));
		datas.add(Integer.toString(data.getFruit_area()));
		datas.add(Integer.toString(data.getGrassland_area()));
		datas.add(Integer.toString(data.getWater_area()));
		datas.add(Integer.toString(data.getAnimal_count()));
		return datas;
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		// The body holds the request id plus the village id and the tk value from the current
		// login info.
		JSONObject jo = new JSONObject();
		try {
			jo.put("requestId", URLConfig.generateRequestID());
			jo.put("country_id", LoginUtil.getLoginInfo().getCountry_id());
			jo.put("tk", LoginUtil.getLoginInfo().getTk());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpEntity entity = null;
		try {
			// Encoded as UTF-8; if the encoding fails, the method returns a null entity.
			entity = new StringEntity(jo.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	private ErrorInfo info;

	@Override
	public ErrorInfo checkErrorIfOccured() {
		return info;
	}

	private ListView listView;

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		listView = (ListView) mCallerActivity.findViewById(android.R.id.list);
		listView.setVerticalScrollBarEnabled(false);
		// Checks GPS once, when the page is created.
		PhoneUtils.checkGPS(mCallerActivity);

	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		View right_icon = mCallerActivity.findViewById(R.id.shareicon);
		if (right_icon != null){
			// The listener is attached only while the icon is not shown; once the icon is visible,
			// later resumes skip this block and don't attach it again.
			if (!right_icon.isShown()) {
				right_icon.setVisibility(View.VISIBLE);
				right_icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {	
						String url ="helpPoor://path_village_location_gather";
						LaunchUtil launchUtil = new LaunchUtil(mCallerActivity);
						// The target page's title comes from the village basic info tab string.
						Intent villageInfoIntent = launchUtil.getLaunchIntent(mCallerActivity.getString(R.string.tab_village_basic_info), url, null,false);
						if(null != data){
							// Passes the latest parsed Country, or the empty initial one, under
							// the key as spelled.
							villageInfoIntent.putExtra("key_intent_countyr_info",  VillageBasicInfoFactory.this.data);
							mCallerActivity.startActivity(villageInfoIntent);
						}
					}
				});
			}
		}
	}
	/**
	 * Subscribes with a bus bound to the caller activity; the callback runs on the main thread
	 * when UpLoadingFactory posts its FinishFactoryEvent.
	 */
	private void initEventBus(){
		ManagedEventBus eventbus = new ManagedEventBus(mCallerActivity);
		eventbus.subscribeEvent(
				this, 
				FinishFactoryEvent.class,
				EventThread.MAIN_THREAD, 
				new UploadAndFinishFactoryCallback(mCallerActivity));
	}

	
}
