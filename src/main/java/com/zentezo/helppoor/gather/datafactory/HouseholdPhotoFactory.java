/*
 * Supplies the in-memory item list for one household's photo-gathering screen. It also sends
 * picked photos through compression into a temporary table and back out to the screen as events.
 * The constructor reads the family record and a location from the launching intent, builds a
 * handler, adjusts the list view and subscribes to the finish event. readItems then lays out a
 * title, the householder, one gathering row per picture type and a bottom location row, and queues
 * reads of stored photos whose results arrive at the handler. New picks arrive in
 * onActivityResult, are compressed, saved on an application thread with state 1 and returned
 * through the same handler, which turns each non-empty batch into an UpdatePhotoEvent.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.common.takephoto.app.TakePhoto;
import com.zentezo.helppoor.common.takephoto.compress.CompressImage;
import com.zentezo.helppoor.common.takephoto.model.TImage;
import com.zentezo.helppoor.common.takephoto.model.TResult;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.common.view.ProgressDialog;
import com.zentezo.helppoor.entity.PicturesCountEntity;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.event.UpdateBackEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.uiitem.HouseHoldBottomItem;
import com.zentezo.helppoor.gather.uiitem.HouseHoldGatherItemData;
import com.zentezo.helppoor.gather.uiitem.TipsTwoItem;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.uiitem.HouseHoldNameItemData;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;
import com.zentezo.helppoor.utils.LocalImageLoader;
import com.baidu.location.BDLocation;

import java.io.File;
import java.io.Serializable;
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
import elmero.util.AspLog;

public class HouseholdPhotoFactory extends AbstractMemListDataFactory {
	
	/**
	 * Static, so every instance shares it; it runs up to three tasks at once, so the draft load
	 * and the stored-photo load queued by readItems may run side by side.
	 */
	public static final ExecutorService singleThreadExecutor = Executors.newFixedThreadPool(3); //创建一个线程池
	private static String TAG = HouseholdPhotoFactory.class.toString();
	/**
	 * Stays null when the intent carries no family extra, in which case readItems returns only the
	 * empty-state item and queues no loads.
	 */
	private PoorFamilyBasicInfoEntity mEntity;
    /**
     * Placeholder image decoded once in initView and handed to every gathering row.
     */
    private Bitmap defaultBitMap;
	/**
	 * Created in initView on the constructor's thread, so the loader and compression callbacks can
	 * post results back to that thread's looper.
	 */
	private Handler handler;
	private TakePhoto takePhoto;
	/**
	 * Picture type of the latest pick, read from the picker result and applied when compressed
	 * images become PhotoVO records.
	 */
	private String picType;
	/**
	 * Shown while a pick is processed; closed by the handler on message 1, 2 or 3, or directly
	 * when the pick returned no paths.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Location from the intent or restored from the cache when a draft is loaded; shared with the
	 * bottom item.
	 */
	private BDLocation bdLoc;

	public HouseholdPhotoFactory(Activity callerActivity, Collection keys) {
		super(callerActivity, keys);
		 // Both extras are optional; a missing one leaves its field null.
		 if (callerActivity.getIntent() != null) {
	            Serializable obj = callerActivity.getIntent().getSerializableExtra("key_intent_family_info");
	            if (obj != null) {
	                mEntity = (PoorFamilyBasicInfoEntity) obj;
	            }
	            Parcelable locationObj = callerActivity.getIntent().getParcelableExtra("key_intent_location_info");
	            if(locationObj != null){
	            	bdLoc = (BDLocation) locationObj;
	            }
	        }

		// initView creates the handler and default bitmap that the photo loads and gathering rows
		// depend on.
		initView();
		initBackButton();
		initEventBus();
		
	}
	
	@Override
	public List<AbstractListItemData> readItems() {
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		
		// One gathering row is added per returned picture type, in the returned order.
		ArrayList<String> houseTypeArray = GatherUtils.getAllGatherPicTypeArray(200001); 
        if (mEntity == null ) {
        	datalist.add(new NothingItemData(mCallerActivity));
        } else {
        	//加一个标题
        	datalist.add(new TipsTwoItem(mCallerActivity));
        	
        	//户主
        	if(mEntity.getHouse_holder() != null){
            	datalist.add(new HouseHoldNameItemData(mCallerActivity, mEntity.getHouse_holder()));
            }
        	
        	//遍历加入各组批采集item
        	for (String picType : houseTypeArray) {
            	
            	// The count comes from the family record, not from stored photos; a type without a
            	// mapping yields null.
            	String pictureCount = isPictureType(picType); //根据采集类型设置各个item额图片计数
            	
            	datalist.add(new HouseHoldGatherItemData(mCallerActivity, takePhoto, mEntity, picType, defaultBitMap,pictureCount));
             }
        	
        	//添加定位按钮item
        	final HouseHoldBottomItem	bottomItem = new HouseHoldBottomItem(mCallerActivity, mEntity, bdLoc);
        	// Final so the dialog callbacks below can hand it a restored location or clear it.
        	datalist.add(bottomItem);
        	
        	//是否有草稿信息
        	List<UploadpicVO> list = GatherUtils.getTempUnUploadPicDataById(1, mEntity.getResidence_id());
        	boolean isHavCache = GatherUtils.isHaveGatherCacheDataById(200001, mEntity.getResidence_id());
        	
        	// The draft prompt appears only when both the temp-photo query and the
        	// cached-gathering check find something for this residence; either one alone is
        	// ignored.
        	if(!list.isEmpty() && isHavCache){
           	    final HintsDialog hintdialog = new HintsDialog(mCallerActivity, "提示",
                        "你有保存的草稿信息，是否加载？？");
                // Not cancelable, so the user must choose one of the two buttons.
                hintdialog.setCancelable(false);
                hintdialog.setnegativeName("不用了");
                hintdialog.setButton(new BaseDialog.ButtonListener() {
                    @Override
                    public void OnPositiveButtonClickListener(String data) {
                        hintdialog.dismiss();
                        GatherUtils.setFamilyIsNeedLoadTempPic(true);
                        singleThreadExecutor.execute(new Runnable() {
               			 public void run() {
               				      // Draft photos are this residence's rows with updateState 1, the
               				      // same state the compression path saves new picks with; results
               				      // reach the handler.
               				      Selector selector = Selector.from(UploadpicVO.class).where("householdhfId", "=", mEntity.getResidence_id())
										.and("updateState", "=", Integer.valueOf(1));
								//异步加载还未上传的图片
               				      LocalImageLoader.loadImageData(selector, handler);
            					//回显定位数据
            					LocationInfo locInfo = GatherUtils.getLocationCacheData(mEntity.getResidence_id());
            					// A cached location overwrites latitude and longitude on the
            					// intent location, or on a new one if none came in, and is then
            					// pushed to the bottom item.
            					if(locInfo != null){
            						if(bdLoc == null){
            							bdLoc = new BDLocation();
            						}
                            				bdLoc.setLatitude(locInfo.getLatitude());
                            				bdLoc.setLongitude(locInfo.getLongitude());
                          
            	            				bottomItem.setBdLoc(bdLoc);
            	            		}
               			 }
                        });
                    }
                });
                hintdialog.setNegtiveButton(new BaseDialog.ButtonListener() {
                    @Override
                    public void OnPositiveButtonClickListener(String data) {
                        hintdialog.dismiss();
                
                        GatherUtils.setFamilyIsNeedLoadTempPic(false);
                        // Declining also clears the bottom item's location, including one passed
                        // in by the intent.
                        bottomItem.setBdLoc(null);
                        
                    }
                });
                hintdialog.show();
        	}
        	
        	// Queued on every build with a family, whatever the dialog choice: rows with
        	// updateState 0 are loaded and delivered to the handler.
        	singleThreadExecutor.execute(new Runnable() {
	   			 public void run() {
	   				      Selector selector = Selector.from(UploadpicVO.class).where("householdhfId", "=", mEntity.getResidence_id())
										.and("updateState", "=", Integer.valueOf(0));
							//异步加载已上传并且流程结束的图片
	   				      LocalImageLoader.loadImageData(selector, handler);
	   			 }
        	});
        	
        }
        return datalist;
	}

	//根据采集类型，从mEntity中的数量得到已采集图片的数量
	private String isPictureType(String picType){
    	// Stays null for an unmapped type, unlike findPictureTypeCount, which yields "0" when
    	// nothing matches.
    	String pictureCount = null;
		switch (picType) {
    	// Each code maps to the numeric type in pictures_count; for example "B02000" looks up type
    	// 5, so an entry with type 5 and count 3 gives "3".
    	case "B03001":
    		pictureCount = findPictureTypeCount(1);
    		break;
    	case "B03002":
    		pictureCount = findPictureTypeCount(2);
    		break;
    	case "B03003":
    		pictureCount = findPictureTypeCount(3);
    		break;
    	case "B03099":
    		pictureCount = findPictureTypeCount(99);
    		break;
    	case "B01000":
    		pictureCount = findPictureTypeCount(4);
    		break;
    	case "B02000":
    		pictureCount = findPictureTypeCount(5);
    		break;
    	case "B05000":
    		pictureCount = findPictureTypeCount(6);
    		break;
    	case "B04000":
    		pictureCount = findPictureTypeCount(7);
    		break;
    	default:
    		break;
    	}
		return pictureCount;
    }
    
    //从现有家庭信息列表中获取图片数量
    private String findPictureTypeCount(int type){
    	int count = 0;
		if(mEntity != null && mEntity.getPictures_count() != null){
			List<PicturesCountEntity> picturesCountEntityList = mEntity.getPictures_count();
			// Takes the first entry with a matching type and ignores later duplicates; no entity,
			// no list or no match gives "0".
			for(PicturesCountEntity pc : picturesCountEntityList){
				int pictureType = pc.getPictureType();
				if(type == pictureType){
					count = pc.getCount();
					break;
				}
			}
		}
		return String.valueOf(count);
    }
	
	private void initView(){
    	((ListBrowserActivity) mCallerActivity).getAbsListView().setVerticalScrollBarEnabled(false);
    	this.defaultBitMap = BitmapFactory.decodeResource(mCallerActivity.getResources(), R.drawable.gather_gv_add);
    			
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Messages 1 and 2 carry a PhotoVO list and are handled alike, 3 reports a failed
				// compression; each case closes the progress dialog first.
				switch (msg.what){
				case 1:
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (msg.obj != null) {
						ArrayList<PhotoVO> list = (ArrayList<PhotoVO>) msg.obj;
						updatePhotoData(list);
					}
					break;
				case 2:
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (msg.obj != null) {
						ArrayList<PhotoVO> list = (ArrayList<PhotoVO>) msg.obj;
						updatePhotoData(list);
					}
					break;
				case 3:
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					ToastUtil.showToast(mCallerActivity, "图片处理失败！");
					break;
				}
			}
		};
		
		//广播通知底部按钮显示隐藏
		EventBus.postEvent(new UpdateBackEvent(true));
	}
    
    //使listview没有ScrollBarEnabled
    private void initBackButton(){
    	((ListBrowserActivity) mCallerActivity).getAbsListView().setVerticalScrollBarEnabled(false);
    }
    
    @Override
    public void onActivityDestroy() {
		super.onActivityDestroy();
		//广播通知底部按钮显示隐藏
		EventBus.postEvent(new UpdateBackEvent(false));
		
		// On teardown an event with no image list is posted, whereas updatePhotoData never posts
		// an empty batch.
		UpdatePhotoEvent photoEvent = new UpdatePhotoEvent();
		ManagedEventBus.postEvent(photoEvent);
    }
    
    @Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
	}

    /**
     * On success the database save is moved off the callback thread; on failure message 3 goes
     * straight to the handler.
     */
    CompressImage.CompressListener compressListener = new CompressImage.CompressListener() {
		@Override
		public void onCompressSuccess(ArrayList<TImage> images) {
			AspLog.e("king", "HouseholdPhotoFactory onCompressSuccess");
			HelpPoorApplication.appThreadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// picType is read when this task runs, so it holds the value from the latest
					// onActivityResult.
					ArrayList<PhotoVO> list = LocalImageLoader.createPhotoList(images, picType);
					//保存到临时表
					GatherUtils.saveOrUpdatePhoto(list, mEntity.getResidence_id(), "", 1,"户相片上传",null);
					// Saved with state 1, which the draft query reads, then sent as message 2 so
					// the screen receives them.
					Message mes = new Message();
					mes.what = 2;
					mes.obj = list;
					if(handler != null){
						handler.sendMessage(mes);
					}
				}
			});
		}

		@Override
		public void onCompressFailed(ArrayList<TImage> images, String msg) {
			AspLog.e("king", "HouseholdPhotoFactory onCompressFailed");
			Message mes = new Message();
			mes.what = 3;
			if(handler != null){
				handler.sendMessage(mes);
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Only the photo-picker request is handled here; other request codes reach the
			// superclass alone.
			if (requestCode == LocalImageLoader.PICK_PHOTO) {
				AspLog.e("king","HouseholdPhotoFactory onActivityResult resultCode " + resultCode);
				if (resultCode == Activity.RESULT_OK) {
					mProgressDialog = new ProgressDialog(mCallerActivity,"处理图片中...");
					mProgressDialog.show();
					ArrayList<String> result = data.getStringArrayListExtra("picker_result");
					if(data !=null)
					picType = data.getStringExtra("key_intent_gather_pic_type");
					if (result != null && !result.isEmpty()) {
						ArrayList<TImage> images = new ArrayList<TImage>();
						for (int i = 0; i < result.size(); i++) {
							String path = result.get(i);
							File file = new File(path);
							// Paths whose files no longer exist are dropped before compression.
							if (file != null && file.exists()) {
								TImage imageVo = TImage.of(path);
								images.add(imageVo);
							}
						}
						TResult imageResult = TResult.of(images);
						// Results come back through compressListener; the progress dialog stays up
						// until the handler gets message 2 or 3.
						LocalImageLoader.getInstance().compress(imageResult, handler, compressListener);
					} else {
						// No paths returned means nothing to compress, so the dialog is closed
						// here.
						mProgressDialog.dismiss();
					}
				}
			}

		} catch (Exception e) {
			// Exceptions are printed and not rethrown.
			e.printStackTrace();
		}
	}
	
	@Override
	public PageInfo getPageInfo() {
		return null;
	}

    private void updatePhotoData(ArrayList<PhotoVO> imageCacheList){
    	UpdatePhotoEvent  photoEvent = new UpdatePhotoEvent();
		// Null or empty batches post nothing, so subscribers get no event for them.
		if (imageCacheList != null && !imageCacheList.isEmpty()) {
			photoEvent.setImageCacheList(imageCacheList);
			ManagedEventBus.postEvent(photoEvent);
		}
    }
    
  /**
     * 订阅结束页面事件
     */
    private void initEventBus(){
    	// Subscribes this factory to FinishFactoryEvent on the main thread, with
    	// UploadAndFinishFactoryCallback built on the caller activity as the handler.
    	new ManagedEventBus(mCallerActivity).subscribeEvent(this, FinishFactoryEvent.class, EventThread.MAIN_THREAD, new UploadAndFinishFactoryCallback(
    			mCallerActivity)); 
    }

}
