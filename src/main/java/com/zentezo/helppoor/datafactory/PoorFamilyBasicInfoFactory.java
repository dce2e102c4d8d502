/*
 * Shows one poor household's detail screen. The residence id from the launching intent goes into
 * the request built by getRequestEntity. readItems turns the reply into a picture carousel item
 * followed by a basic-info item, and keeps the parsed reply in info. The shortcut buttons and the
 * share icon read info later, so until a reply has been parsed their taps only show a wait toast.
 * onActivityCreate wires the five shortcut buttons and subscribes to FinishFactoryEvent; pause and
 * resume are forwarded to the carousel, and resume also turns the share icon into a launcher for
 * the location-upload screen.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;
import com.zentezo.helppoor.entity.PoorFamilyInfoResponseEntity;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.PicScrollPlayItemData;
import com.zentezo.helppoor.uiitem.PoorFamilyBasicInfoItemData;
import com.zentezo.helppoor.uploadlocation.datafactory.UploadLocationFactory;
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
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.util.ToastUtil;

public class PoorFamilyBasicInfoFactory extends AbstractJsonListDataFactory
		implements OnClickListener{

	private IViewDrawableLoader mImgLoader;
	private Activity mActivity;
	/**
	 * Last parsed server reply; null until readItems first runs, and replaced by a new object on
	 * every later load.
	 */
	private PoorFamilyInfoResponseEntity info;

	/**
	 * Kept so that pause and resume can be forwarded to the carousel; null before the first load.
	 */
	private PicScrollPlayItemData scrollpic;
	private PoorFamilyBasicInfoItemData basicInfoItem;
	/**
	 * Read once in the constructor and sent unchanged in every request; getStringExtra gives null
	 * if the launching intent carries no such extra.
	 */
	private String residence_id;

	public PoorFamilyBasicInfoFactory(Activity activity,
			Collection listDatas) {
		super(activity, listDatas);
		mActivity = activity;
		mImgLoader = new ViewDrawableLoader(activity);
		residence_id = mCallerActivity.getIntent().getStringExtra("key_intent_residence_id");	
	}
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		intiView();
		initEventBus();
		//检测GPS
		PhoneUtils.checkGPS(mCallerActivity);
	}
	/**
	 * Points all five shortcut buttons at this class's onClick, and reuses the village_info entry
	 * as the family-members shortcut by swapping its icon and text.
	 */
	private void intiView() {
		mActivity.findViewById(R.id.village_info).setOnClickListener(this);
		mActivity.findViewById(R.id.help_plan).setOnClickListener(this);
		mActivity.findViewById(R.id.help_method).setOnClickListener(this);
		mActivity.findViewById(R.id.rich_route).setOnClickListener(this);
		mActivity.findViewById(R.id.input_fund).setOnClickListener(this);

		TextView village_info = (TextView)mActivity.findViewById(R.id.tv_village_info);
		ImageView village_img = (ImageView)mActivity.findViewById(R.id.img_village_info);
		village_img.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.familymember));
		village_info.setText("家庭成员");
	
	}
	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader) throws UniformErrorException,
			IOException, Exception {
		// info is assigned before parsing, so it is non-null from here on even if readObject
		// throws part way; this is why onClick also checks getResidence before using it.
		info = new PoorFamilyInfoResponseEntity();
		reader.readObject(info);
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		if (info != null) {
			// The carousel is added first and the basic-info item second, and both are built from
			// the same residence object of this reply.
			scrollpic = new PicScrollPlayItemData(
					mCallerActivity,null,
					mImgLoader,info.getResidence().getPictures(),1);
			datalist.add(scrollpic);
			basicInfoItem = new PoorFamilyBasicInfoItemData(
					mCallerActivity,info.getResidence());
			datalist.add(basicInfoItem);

		}
		return datalist;
	}
	/**
	 * Forwards the pause to the carousel; it is skipped before the first load, while scrollpic is
	 * still null.
	 */
	public void onActivityPause() {
		super.onActivityPause();
		if(scrollpic != null){
			scrollpic.onPause();
		}
	}
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		if(scrollpic != null){
			scrollpic.onResume();
		}
		// The share icon may be absent from this layout, so it is used only when found; the
		// listener is set again on every resume and replaces the previous one.
		View right_icon = mCallerActivity.findViewById(R.id.shareicon);
		if(right_icon != null){
			right_icon.setVisibility(View.VISIBLE);
			right_icon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// info stays null until the first reply has been parsed.
					if(info == null){
						ToastUtil.showToast(mActivity, "请稍后!");
					}else{
						Bundle bundle = new Bundle();
						// The residence entity is put in the bundle only when present; otherwise
						// the upload screen opens without it.
						PoorFamilyBasicInfoEntity basicInfoEntity = info.getResidence();
						if(basicInfoEntity != null){
							bundle.putSerializable("key_intent_family_info", basicInfoEntity);
						}
						// The location-upload screen is a list browser driven by
						// UploadLocationFactory, with the map layout and title set on the intent
						// before it starts.
						Intent intent = ListBrowserActivity.getLaunchMeIntentExt(
								mActivity, null, "www.baidu.com",
								UploadLocationFactory.class.getName(),
								DefaultItemCreator.class.getName());
						
						IntentUtil.setLayoutID(intent,R.layout.view_show_map_and_upload_location);
						intent.putExtras(bundle);						
						IntentUtil.setTitleText(intent, "地理位置信息上传");
						mActivity.startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch passes this household's residence id, read from the loaded response;
		// until one with a residence has arrived, a tap only asks the user to wait.
		if(info == null || info.getResidence() == null){
			ToastUtil.showToast(mActivity, "请稍后!");
			return;
		}
		LaunchUtil launch = new LaunchUtil(mActivity);
		switch (v.getId()) {
		//家庭成员
		case R.id.village_info:
			Intent intent = launch.getLaunchIntent(mCallerActivity.getString(R.string.tab_poor_family_member),"helpPoor://poor_family_basic_member", null, false);
			intent.putExtra("key_intent_residence_id", info.getResidence().getResidence_id());
			mActivity.startActivity(intent);
			break;
		 //帮扶计划
		case R.id.help_plan:
			String mString = mCallerActivity.getString(R.string.help_plan_titles);
			Intent intent1 = launch.getLaunchIntent(mString, "helpPoor://poor_help_plan",null,false);
			intent1.putExtra("key_intent_residence_id", info.getResidence().getResidence_id());
			mActivity.startActivity(intent1);
			break;
		//帮扶措施
		case R.id.help_method:
			Intent intentStog = launch.getLaunchIntent(mCallerActivity.getString(R.string.help_policy_title),"helpPoor://help_policy_TAB", null, false);
			// true here, where PoorFamilyListFactory sends false for the village view of the same
			// screen.
			intentStog.putExtra("key_intent_help_project_is_residence_type", true);
			intentStog.putExtra("key_intent_residence_id", info.getResidence().getResidence_id());
			mActivity.startActivity(intentStog);
			break;
		//致富路线
		case R.id.rich_route:
			    // The trajectory list runs DropPoorTrackFactory on the residence trajectory URL,
			    // and the residence type constant sets which kind of track it loads.
			    Intent 	intentDrop = ListBrowserActivity.getLaunchMeIntent(
					mActivity, "",URLConfig.URL_RESIDENCE_TRAJECTORY, DropPoorTrackFactory.class.getName(),null);
			intentDrop.putExtra("key_intent_droppoor_TYPE", DropPoorTrackFactory.DROPPOORTRACK_TYPE_RESIDENCE);	
			intentDrop.putExtra("key_intent_residence_id", info.getResidence().getResidence_id());					
			mActivity.startActivity(intentDrop);
			break;
		//资金投入详情
		case R.id.input_fund:
			Intent intentInout = launch.getLaunchIntent("","helpPoor://input_fund", null, false);
			// false selects the household fund view; PoorFamilyListFactory sends true for the
			// village.
			intentInout.putExtra("isVillageFund", false);
			intentInout.putExtra("key_intent_residence_id", info.getResidence().getResidence_id());
			mActivity.startActivity(intentInout);
			break;
		default:
			break;
		}	
	}
	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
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
	/**
	 * Subscribes this factory to FinishFactoryEvent on the main thread, with
	 * UploadAndFinishFactoryCallback handling it for the caller activity.
	 */
	private void initEventBus(){
		ManagedEventBus mEventBus = new ManagedEventBus(mCallerActivity);
		mEventBus.subscribeEvent(
			this,
				FinishFactoryEvent.class,
			EventThread.MAIN_THREAD,
			new UploadAndFinishFactoryCallback(mCallerActivity)
		);
	}
}
