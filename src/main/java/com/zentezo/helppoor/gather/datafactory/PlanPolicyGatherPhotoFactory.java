/*
 * Backs a list screen for gathering project photos for either a village or a household.
 * onActivityCreate reads the ids, project ids, picture type class and optional project entity from
 * the launching Intent, then initView builds the placeholder bitmap and a main-thread Handler, and
 * initEventBus subscribes to FinishFactoryEvent. readItems turns the picture type list into one
 * VillageGatherItemData per type plus a bottom item, or a single NothingItemData when no id is
 * known. Picked photos come back through onActivityResult, are compressed, saved on a background
 * thread through GatherUtils, and reported to the Handler, which dismisses the progress dialog and
 * posts an UpdatePhotoEvent.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.hpinterface.HPCallBack;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.common.takephoto.app.TakePhoto;
import com.zentezo.helppoor.common.takephoto.compress.CompressImage;
import com.zentezo.helppoor.common.takephoto.model.TImage;
import com.zentezo.helppoor.common.takephoto.model.TResult;
import com.zentezo.helppoor.common.view.ProgressDialog;
import com.zentezo.helppoor.entity.HelpProjectItemEntity;
import com.zentezo.helppoor.entity.PicturesCountEntity;
import com.zentezo.helppoor.event.CleanPhotoEvent;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.event.UpdateBackEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.uiitem.PlanPolicyGatherBottomItem;
import com.zentezo.helppoor.gather.uiitem.VillageGatherItemData;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.utils.LocalImageLoader;
import com.baidu.location.BDLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import elmero.eventbus.EventBus;
import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.ToastUtil;

/**
 *
 *          功能：		计划实施
 */
public class PlanPolicyGatherPhotoFactory extends AbstractMemListDataFactory {

	public static final ExecutorService threadExecutor = Executors.newFixedThreadPool(5);
	private static String TAG = PlanPolicyGatherPhotoFactory.class.toString();
	private Bitmap defaultBitMap;
	/**
	 * Stays 0 unless the Intent carries a nonzero type class; it selects the picture type list in
	 * readItems and is handed to the bottom item.
	 */
	private int gatherPicType;
	private String householdhfId;//户ID
	private String villageId;// 乡村Id
	private String expectInvested;//预计投资
	private String residenceProjectId;//户项目id
	private String villageProjectId;//乡村项目Id
	private boolean isVillage;//村资料
	private boolean isPlanPolicy;//计划施策

	/**
	 * Optional entity from the Intent that supplies the per-type picture counts; when it is null
	 * every count shown is "0".
	 */
	private HelpProjectItemEntity projectEntity;

	private BDLocation bdLoc;
	/**
	 * Null until initView runs, which is why every sender checks it before sending.
	 */
	private Handler handler;
	/**
	 * Picture type of the latest pick result, set in onActivityResult and read later by the
	 * compress callback, so a newer pick overwrites it.
	 */
	private String picType;
	public PlanPolicyGatherPhotoFactory(Activity activity, Collection collection) {
		super(activity, collection);
	}

	/**
	 * On success the saving work is moved onto the application executor and the saved list is sent
	 * as message 2; on failure message 3 is sent so the Handler can show the error toast.
	 */
	CompressImage.CompressListener compressListener = new CompressImage.CompressListener() {
		@Override
		public void onCompressSuccess(final ArrayList<TImage> images) {
			HelpPoorApplication.appThreadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					ArrayList<PhotoVO> list = LocalImageLoader.createPhotoList(images, picType);
					String id;
					int type;
					String projectId;
					// An empty household id means village data: type 4 with the village project
					// id, otherwise household type 5 with the residence project id, the same
					// village-or-household choice readItems makes.
					if (TextUtils.isEmpty(householdhfId)) {
						id = villageId;
						type=4;
						projectId=villageProjectId;
					} else {
						id = householdhfId;
						type=5;
						projectId=residenceProjectId;
					}
					GatherUtils.saveOrUpdatePhoto(list, id,"",type,"计划施策相片上传",projectId);
					Message mes=new Message();
					mes.what=2;
                    mes.obj=list;
                    if (handler!=null) {
                    	handler.sendMessage(mes);
					}
				}
			});
		}

		@Override
		public void onCompressFailed(ArrayList<TImage> images, String msg) {
			Message mes=new Message();
			mes.what=3;
            if (handler!=null) {
            	handler.sendMessage(mes);
			}
		}
	};

	private TakePhoto takePhoto;
	private ProgressDialog mProgressDialog;
	@Override
	public List<AbstractListItemData> readItems() {
		List<AbstractListItemData> datalist = new ArrayList<>();
		String id;
		// isVillage is set only here and only ever to true.
		if (TextUtils.isEmpty(householdhfId)) {
			id=villageId;
			isVillage=true;
		}else {
			id=householdhfId;
		}
		// With neither id from the Intent, the screen shows a single NothingItemData and no bottom
		// item.
		if (TextUtils.isEmpty(id)){
			datalist.add(new NothingItemData(mCallerActivity));
		} else {
			ArrayList<String> typeArray = GatherUtils.getAllGatherPicTypeArray(gatherPicType);
			for (String picType : typeArray) {
				String pictrueCount=null;
				// A06000 and B08000 get a null count; other codes go through isPictureType, which
				// also returns null for any code outside its six cases.
				if (!"A06000".equals(picType) && !"B08000".equals(picType)) {
					pictrueCount=isPictureType(picType);
				}
				datalist.add(new VillageGatherItemData(mCallerActivity, takePhoto,picType,defaultBitMap,pictrueCount));
			}
			datalist.add(new PlanPolicyGatherBottomItem(mCallerActivity, gatherPicType, id, bdLoc, new HPCallBack() {
				@Override
				public void callback(Object item, boolean isSuccess) {
					// Posted whether or not isSuccess is true.
					CleanPhotoEvent cleanEvent=new CleanPhotoEvent(true);
					ManagedEventBus.postEvent(cleanEvent);
				}
			}));
		}
		return datalist;
	}
	private void initView() {
		((ListBrowserActivity) mCallerActivity).getAbsListView().setVerticalScrollBarEnabled(false);
		View title = mCallerActivity.findViewById(R.id.title);
		if (title != null) {
			((TextView) title).setText("项目资料");
		}
		defaultBitMap = BitmapFactory.decodeResource(mCallerActivity.getResources(), R.drawable.gather_gv_add);
		// Created from onActivityCreate, so the no-argument constructor binds it to the main
		// looper. Cases 1 and 2 behave the same: dismiss the dialog, then forward any list.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case 1: {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if(msg.obj != null){
							ArrayList<PhotoVO>list = (ArrayList<PhotoVO>) msg.obj;
							updatePhotoData(list);
						}
					} break;
					case 2: {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (msg.obj != null) {
							ArrayList<PhotoVO> list = (ArrayList<PhotoVO>) msg.obj;
							updatePhotoData(list);
						}
					} break;
					case 3: {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						ToastUtil.showToast(mCallerActivity, "图片处理失败！");
					} break;
				}
			}
		};
		// Paired with the false value posted in onActivityDestroy.
		EventBus.postEvent(new UpdateBackEvent(true));
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		EventBus.postEvent(new UpdateBackEvent(false));
		// Posted with no image list on destroy, unlike updatePhotoData, which posts only with a
		// non-empty list.
		UpdatePhotoEvent event=new UpdatePhotoEvent();
		ManagedEventBus.postEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
			// Only a PICK_PHOTO result with RESULT_OK is handled; the dialog shown here is
			// dismissed by the Handler, or right away when the result list is empty.
			if (requestCode ==  LocalImageLoader.PICK_PHOTO) {
				if (resultCode == Activity.RESULT_OK) {
					mProgressDialog = new ProgressDialog(mCallerActivity, "处理图片中...");
					mProgressDialog.show();

					ArrayList<String> result = data.getStringArrayListExtra("picker_result");
					picType=data.getStringExtra("key_intent_gather_pic_type");
					if (result != null && !result.isEmpty()){
						ArrayList<TImage> images = new ArrayList<>();
						for (int i = 0; i < result.size(); i++) {
							String path = result.get(i);
							File file = new File(path);
							// Paths whose files no longer exist are skipped.
							if (file != null && file.exists()) {
								TImage imageVo = TImage.of(path);
								images.add(imageVo);
							}
						}
						TResult imageResult = TResult.of(images);
						LocalImageLoader.getInstance().compress(imageResult, handler, compressListener);
					} else {
						mProgressDialog.dismiss();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}
	/**
	 * A null or empty list posts nothing.
	 */
	private void updatePhotoData(ArrayList<PhotoVO> imageCacheList) {
		UpdatePhotoEvent event=new UpdatePhotoEvent();
		if(imageCacheList!=null && !imageCacheList.isEmpty()){
			event.setImageCacheList(imageCacheList);
			ManagedEventBus.postEvent(event);
		}
	}
	private void initEventBus() {
		// The bus is tied to the calling activity, and FinishFactoryEvent is delivered on the main
		// thread to UploadAndFinishFactoryCallback.
		ManagedEventBus eventBus = new ManagedEventBus(mCallerActivity);
		eventBus.subscribeEvent(this, FinishFactoryEvent.class, EventThread.MAIN_THREAD, new UploadAndFinishFactoryCallback(mCallerActivity));
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		if (mCallerActivity.getIntent() != null) {
			String villageObj = mCallerActivity.getIntent().getStringExtra("key_intent_country_id");
			String residenceObj=mCallerActivity.getIntent().getStringExtra("key_intent_residence_id");
			isPlanPolicy=mCallerActivity.getIntent().getBooleanExtra("isPlanPolicy",true);
			expectInvested=mCallerActivity.getIntent().getStringExtra("expectInvested");
			villageProjectId=mCallerActivity.getIntent().getStringExtra("villageProjectId");
			residenceProjectId=mCallerActivity.getIntent().getStringExtra("residenceProjectId");
			projectEntity= (HelpProjectItemEntity) mCallerActivity.getIntent().getSerializableExtra("projectEntity");
			// When both extras are present the village id wins and the household id stays null, so
			// readItems treats the screen as village data.
			if (villageObj != null) {
				villageId = villageObj;
			}else if(residenceObj!=null){
				householdhfId = residenceObj;
			}
			// 0 is both the default and a "keep current" value, leaving gatherPicType unchanged.
			int typeTitleObject = mCallerActivity.getIntent().getIntExtra("key_intent_photo_type_class", 0);
			if (typeTitleObject != 0) {
				gatherPicType = typeTitleObject;
			}
		}
		initView();
		initEventBus();
	}
	/**
	 * 如果包含该发展类型 那就显示出来
	 *
	 * @param picType
	 * @return
	 */
	private String isPictureType(String picType) {
		String pictureCount=null;
		// Maps each A0400n or B060n code to count type n; for example "B0602" calls
		// findPictureTypeCount(2).
		switch (picType) {
			case "A04001":
			case "B0601":
				pictureCount= findPictureTypeCount(1);
				break;
			case "A04002":
			case "B0602":
				pictureCount=findPictureTypeCount(2);
				break;
			case "A04003":
			case "B0603":
				pictureCount=findPictureTypeCount(3);
				break;
		}
		return pictureCount;
	}

	/**
	 * Scans the entity's picture counts for the first entry whose pictureType matches and returns
	 * its count as text. For example, with entries (type 1, count 3) and (type 2, count 5), type 2
	 * gives "5". A missing entity, missing list or no match gives "0".
	 */
	private String findPictureTypeCount(int type) {
		int count = 0;
		if (projectEntity!=null&&projectEntity.getPicturesCount()!=null){
			List<PicturesCountEntity> picturesCountEntityList = projectEntity.getPicturesCount();
			for (PicturesCountEntity pc:picturesCountEntityList ) {
				int pictureType=pc.getPictureType();
				if (type==pictureType){
					count=pc.getCount();
					break;
				}
			}
		}
		return String.valueOf(count);
	}
}
