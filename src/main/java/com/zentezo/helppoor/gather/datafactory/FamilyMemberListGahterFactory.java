/*
 * Lists a household's members for gathering, requesting them from the server by the household id
 * in the launching intent, and shows for each member how many distinct picture types are stored
 * locally. readItems parses the JSON into mEntity and builds a tips row, one row per member with
 * its type count, and a bottom row holding the member list, the intent's location and the
 * upload-location presenter. Counts are recomputed on every resume on a single-thread executor and
 * pushed into the existing rows by notifyitem. The factory also serves as the presenter's view,
 * clearing cached location data after a successful upload, and it subscribes to FinishFactoryEvent
 * on the main thread.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListAdapter;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.exception.DbException;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.db.sqlite.WhereBuilder;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;
import com.zentezo.helppoor.entity.PoorFamilyMemberEntity;
import com.zentezo.helppoor.entity.PoorFamilyMemberListResponseEntity;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.event.UpdateBackEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.uiitem.FamilyMemberListBottom;
import com.zentezo.helppoor.gather.uiitem.FamilyMemberListItemData;
import com.zentezo.helppoor.gather.uiitem.TipsThreeItem;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uploadlocation.UploadLocationPresenter;
import com.zentezo.helppoor.uploadlocation.UploadLocationView;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;
import com.baidu.location.BDLocation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.eventbus.EventBus;
import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;

public class FamilyMemberListGahterFactory extends AbstractJsonListDataFactory implements UploadLocationView {
	private static String TAG = FamilyMemberListGahterFactory.class.toString();
	private Activity mActivity;
	private PoorFamilyMemberListResponseEntity mEntity;
	private ViewDrawableLoader mImgLoader;
	private Handler handler;
	/**
	 * Static and single-threaded, so every resume-triggered recount from any instance runs one
	 * after another.
	 */
	public static final ExecutorService single = Executors.newSingleThreadExecutor();
	public static final ExecutorService singleThreadExecutor = Executors
			.newSingleThreadExecutor();
	/**
	 * The presenter gets this factory as its view and is also handed to the bottom row.
	 */
	private UploadLocationPresenter prenster;
	private PoorFamilyBasicInfoEntity basicInfoEntity;
	private BDLocation mBdLoc;

	public FamilyMemberListGahterFactory(Activity activity, Collection list) {
		super(activity, list);
		this.mActivity = activity;
		mImgLoader = new ViewDrawableLoader(activity);
		prenster = new UploadLocationPresenter(this, activity);
		// Supplies the residence id sent in getRequestEntity; the request body cannot be built
		// without this extra.
		basicInfoEntity = (PoorFamilyBasicInfoEntity) mActivity.getIntent().getSerializableExtra("key_intent_family_info");
		// The location is only forwarded to the bottom row.
		mBdLoc = (BDLocation) mActivity.getIntent().getParcelableExtra("key_intent_location_info");
		initView();
		initEventBus();
	}

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader jsonObjectReader)
			throws UniformErrorException, IOException, Exception {
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		datalist.add(new TipsThreeItem(mActivity));
		mEntity = new PoorFamilyMemberListResponseEntity();
		// Fills mEntity from the response before any row is built.
		jsonObjectReader.readObject(mEntity);
		if (mEntity != null && mEntity.getFamilyList() != null
				&& mEntity.getFamilyList().size() > 0) {
			for (int i = 0; i < mEntity.getFamilyList().size(); i++) {
				PoorFamilyMemberEntity data = (PoorFamilyMemberEntity) mEntity
						.getFamilyList().get(i);
				int count = 0;
				// The flag picks the count: every record whose updateState is not 2, or only
				// records whose updateState is 0.
				if (GatherUtils.isNeedLoadTempPic()){
					// During the initial read every row is counted against the first member's
					// residence id, while queryTypeCount uses each member's own.
					count = quetyAllUnUploadEDTypeCount(i, mEntity.getFamilyList(),
						mEntity.getFamilyList().get(0).getResidence_id());
				}else{
					count = defaultQuetyTypeCount(i, mEntity.getFamilyList(),
							mEntity.getFamilyList().get(0).getResidence_id());
				}
				// Members are numbered from 1 in list order.
				datalist.add(new FamilyMemberListItemData(mCallerActivity, data,
						i + 1, count));
			}
			// The bottom row receives the whole member list, the location and the presenter.
			datalist.add(new FamilyMemberListBottom(mCallerActivity, mEntity
					.getFamilyList(), mBdLoc, prenster));
			queryTypeCount();
		}
		if(datalist.size() == 0){
			datalist.add(new NothingItemData(mCallerActivity));
		}
		return datalist;
	}

	private void initView() {
		((ListBrowserActivity) mCallerActivity).getAbsListView()
				.setVerticalScrollBarEnabled(false);
		EventBus.postEvent(new UpdateBackEvent(true));//更新主导航
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		EventBus.postEvent(new UpdateBackEvent(false));//还原主导航
		UpdatePhotoEvent photoEvent = new UpdatePhotoEvent();
		ManagedEventBus.postEvent(photoEvent);
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}
	
	private void initEventBus(){
		ManagedEventBus eventBus = new ManagedEventBus(mCallerActivity);
		// The callback handles FinishFactoryEvent on the main thread, with the bus bound to this
		// activity.
		eventBus.subscribeEvent(this , FinishFactoryEvent.class, EventThread.MAIN_THREAD, new UploadAndFinishFactoryCallback(mCallerActivity));
	}
	
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		if(mEntity!=null && mEntity.getFamilyList()!=null && mEntity.getFamilyList().size()>0){
			single.execute(new TypeCountRunnable());
		}
	}
	
	/**
	 * Lets the resume executor call back into the enclosing factory.
	 */
	public class TypeCountRunnable implements Runnable{

		@Override
		public void run() {
			FamilyMemberListGahterFactory.this.queryTypeCount();
		}
		
	}
	
	public void queryTypeCount(){
		// Assumes that once mEntity exists its family list is non-null.
		if (mEntity != null) {
			// The flag is read once, so every row in one pass uses the same counting rule.
			boolean isNeedLoad = GatherUtils.isNeedLoadTempPic();
			for (int i = 0; i < mEntity.getFamilyList().size(); i++) {
				if(isNeedLoad){
					notifyitem(
							i,
							quetyAllUnUploadEDTypeCount(i, mEntity.getFamilyList(), mEntity
									.getFamilyList().get(i).getResidence_id()));
				}else{
					notifyitem(
							i,
							defaultQuetyTypeCount(i, mEntity.getFamilyList(), mEntity
									.getFamilyList().get(i).getResidence_id()));
				}
			}
		}
	}
	
	/**
	 * 
	 * function:某个条目已采集几种资料<br>
	 *         <p>
	 *         详细描述：默认查询停留该页面存在的数据，如果有上传中、上传失败，不要
	 * @param i
	 * @param mlist
	 * @param houseHoldId
	 * @return
	 */
	public static int defaultQuetyTypeCount(int i, List<PoorFamilyMemberEntity> mlist, String houseHoldId){
		// Looks the member up by list position i and counts its records for the given household.
		PoorFamilyMemberEntity data = (PoorFamilyMemberEntity) mlist.get(i);
		Selector selector = Selector
				.from(UploadpicVO.class)
				.where("householdhfId", "=", houseHoldId)
				.and(WhereBuilder.b("memberId", "=", data.getId()).and("updateState", "=", 0));
		// A new handle is created on each call.
		DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());
		List<UploadpicVO> list = null;
		try {
			list = db.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Picture types are de-duplicated as map keys, e.g. records of types C01001, C01001 and
		// C01003 give 2.
		Map<String,String> typeMap = new HashMap<String, String>();
		int size = 0;
		if (list != null && list.size() > 0) {
			for(UploadpicVO vo:list){
				String type = vo.getPictureType();
				typeMap.put(type, "");
			}
			size = typeMap.keySet().size();
		}
		return size;
	}
	
	/**
	 * 
	 * function:某个条目已采集几种资料<br>
	 *         <p>
	 *         详细描述：不要上传完的数据即去掉已经上传成功的，即上传中、上传失败和未上传的
	 * @param i
	 * @param mlist
	 * @param houseHoldId
	 * @return
	 */
	public static int quetyAllUnUploadEDTypeCount(int i, List<PoorFamilyMemberEntity> mlist, String houseHoldId){
		// Same counting as defaultQuetyTypeCount, but over every record whose updateState is not
		// 2.
		PoorFamilyMemberEntity data = mlist.get(i);
		Selector selector = Selector
				.from(UploadpicVO.class)
				.where("householdhfId", "=", houseHoldId)
				.and(WhereBuilder.b("memberId", "=", data.getId()).and("updateState", "!=", 2));
		DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());
		List<UploadpicVO> list = null;
		try {
			list = db.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Distinct types only: three records of one type count as 1.
		Map<String,String> typeMap = new HashMap<String, String>();
		int size = 0;
		if (list != null && list.size() > 0) {
			for(UploadpicVO vo:list){
				String type = vo.getPictureType();
				typeMap.put(type, "");
			}
			size = typeMap.keySet().size();
		}
		return size;
	}
	
	/**
	 * 
	 * function:通知某行更新<br>
	 * @param i
	 * @param typecount
	 */
	public void notifyitem(int i,int typecount){
		// Requires the calling activity to be a ListBrowserActivity.
		ListBrowserActivity listActivity = (ListBrowserActivity)mCallerActivity;
		
		ListAdapter adapter = listActivity.getListAdapter();
		
		if (null != adapter) {
			// Position i + 1 skips the tips row at position 0, so member i maps to adapter row i +
			// 1.
			Object itemData = adapter.getItem(i + 1);
			// Rows of any other type, such as the bottom row, are left untouched.
			if (itemData instanceof FamilyMemberListItemData) {
				((FamilyMemberListItemData) itemData)
						.setTypeCount(typecount);
				listActivity
						.notifyDataChanged((AbstractListItemData) itemData);
			}
		}
	}

	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("requestId", URLConfig.generateRequestID());
			obj.put("residence_id", basicInfoEntity.getResidence_id());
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
	 * The presenter's progress, failure and null-location callbacks have no effect in this
	 * factory.
	 */
	@Override
	public void showProgress() {
		
	}

	@Override
	public void hideProgress() {
		
	}

	@Override
	public void onUploadSuccess() {
		// Clears cached location data keyed by the first member's residence id, assuming the
		// loaded list is non-empty.
		if(mEntity!=null){
			GatherUtils.clearLocationCacheData(mEntity.getFamilyList().get(0).getResidence_id());
		}
	}

	@Override
	public void onUploadFail(String msg) {
		
	}

	@Override
	public void onLocationNull() {
		
	}
}
