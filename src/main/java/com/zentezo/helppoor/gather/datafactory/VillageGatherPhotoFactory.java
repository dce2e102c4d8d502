/*
 * Builds the in-memory list for collecting one village's photos. The list holds a header bar, one
 * row per picture type with its count from the country passed in the intent, and a bottom item.
 * The constructor reads the country and location from the intent, sets the title, placeholder
 * bitmap and a Handler, then subscribes to finish events. Stored photos are queried on the thread
 * pool, and picked images are compressed and saved there too. Both paths report back through the
 * Handler, which publishes the photo list as an UpdatePhotoEvent, so the Handler, country and
 * picType are shared between pool threads and the UI thread.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.hpinterface.HPCallBack;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.common.takephoto.app.TakePhoto;
import com.zentezo.helppoor.common.takephoto.compress.CompressImage;
import com.zentezo.helppoor.common.takephoto.model.TImage;
import com.zentezo.helppoor.common.takephoto.model.TResult;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.common.view.ProgressDialog;
import com.zentezo.helppoor.entity.PicturesCountEntity;
import com.zentezo.helppoor.entity.VillageBasicInfoEntity;
import com.zentezo.helppoor.event.CleanPhotoEvent;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.event.UpdateBackEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.uiitem.VillageGatherBottomItem;
import com.zentezo.helppoor.gather.uiitem.VillageGatherItemData;
import com.zentezo.helppoor.gather.uiitem.VillageGatherSelectBarItem;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.login.LoginUtil;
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

/**
 * 村基础图片信息采集
 * 
 */
public class VillageGatherPhotoFactory extends AbstractMemListDataFactory {

	/** 线程池 */
	public static final ExecutorService threadExecutor = Executors
			.newFixedThreadPool(5);

	/**
	 * Picture type of the latest pick result. It is set in onActivityResult and read later on a
	 * pool thread by compressListener to tag the new photos.
	 */
	private String picType;

	/**
	 * Null when the intent carries no country extra; readItems then shows only a placeholder row,
	 * and findPictureTypeCount returns "0".
	 */
	private VillageBasicInfoEntity.Country country;
	
	/**
	 * Starts from the intent extra, may be created or overwritten from the cached location when a
	 * draft is loaded, and is cleared on destroy.
	 */
	private BDLocation  bdLoc;

	/**
	 * Replaced by each draft load or pick; whichever dialog is current gets dismissed when the
	 * Handler receives code 1, 2 or 3.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Passed unchanged to every picture row built in readItems.
	 */
	private TakePhoto takePhoto;

	/**
	 * Handler的对象
	 */
	private Handler handler;

	private static String TAG = VillageGatherPhotoFactory.class.toString();

	/**
	 * 图片默认加载图
	 */
	private Bitmap defaultBitMap;

	/**
	 * 
	 * 构造方法
	 * 
	 * @param activity
	 * @param list
	 */
	public VillageGatherPhotoFactory(final Activity activity,
			final Collection list) {
		super(activity, list);

		// Both extras are optional; a missing extra leaves its field null, while an extra of
		// another type would fail the cast.
		if (activity.getIntent() != null) {
			Serializable obj = activity.getIntent().getSerializableExtra(
					"key_intent_countyr_info");
			if(obj != null){
				country = (VillageBasicInfoEntity.Country) obj;
			}
			
			Parcelable  objLocation = activity.getIntent().getParcelableExtra("key_intent_location_info");
			
			if(objLocation != null){
				bdLoc = (BDLocation)objLocation;
			}
		}

		// Runs after the extras are read because the title depends on country; it also creates the
		// Handler that the loading tasks in readItems report to.
		initView();
		
		initEventBus();
	}

	@Override
	public List<AbstractListItemData> readItems() {

		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();

		// Without a country no picture rows, bottom item or loading tasks are created, only the
		// single placeholder row.
		if (country == null) {

			datalist.add(new NothingItemData(mCallerActivity));
		} else {

			/** 获取所有需要采集的图片类型 */
			ArrayList<String> villageTypeArray = GatherUtils
					.getAllGatherPicTypeArray(100001);

			// 添加头部自定义view
			datalist.add(new VillageGatherSelectBarItem(mCallerActivity,
					country));

			// The loop variable shadows the picType field, which is left untouched here.
			for (String picType : villageTypeArray) {
				
				// Null for any type outside the five codes known to isPictureType.
				String pictureCount = isPictureType(picType);
				datalist.add(new VillageGatherItemData(mCallerActivity,
						takePhoto, picType, defaultBitMap, pictureCount));
			}
			
			// The bottom item's callback posts CleanPhotoEvent(true) through the ManagedEventBus,
			// ignoring the callback arguments.
			final VillageGatherBottomItem bottomItem = new VillageGatherBottomItem(mCallerActivity, country.getCountry_id(),bdLoc, new HPCallBack(){

				@Override
				public void callback(Object obj, boolean isLastMerber) {
					
					CleanPhotoEvent cleanEvent = new CleanPhotoEvent(true);

					ManagedEventBus.postEvent(cleanEvent);
				}
			});
			datalist.add(bottomItem);
			
               //获取所有的临时图片信息
			
			List<UploadpicVO> list = GatherUtils.getTempUnUploadPicDataById(2, country.getCountry_id());
			
			//是否存在村位照片本地缓存
			boolean isHavCache = GatherUtils
					.isHaveGatherCacheDataById(
							100001,
							country.getCountry_id());
			
			
			// The draft prompt appears only when the cache flag is set and at least one temporary
			// record exists.
			if (isHavCache && !list.isEmpty()) {

				final HintsDialog hintdialog = new HintsDialog(mCallerActivity, "提示",
						"你有保存的草稿信息，是否加载？？");
				hintdialog.setCancelable(false);
				hintdialog.setnegativeName("不用了");
				hintdialog.setButton(new BaseDialog.ButtonListener() {

					@Override
					public void OnPositiveButtonClickListener(String data) {

						mProgressDialog = new ProgressDialog(mCallerActivity,
								"加载图片中...");
						mProgressDialog.show();
						// Accepting loads records with updateState 1 together with the cached
						// location, separately from the updateState 0 load below.
						threadExecutor.execute(new Runnable() {

							@Override
							public void run() {

								// 加载本地图片数据
								Selector selector = Selector
										.from(UploadpicVO.class)
										.where("villagerfId",
												"=",
												country.getCountry_id())
										.and("updateState", "=", 1);
								// LocalImageLoader is given the Handler so its result reaches
								// updatePhotoData on the Handler's thread.
								LocalImageLoader.loadImageData(selector,
										handler);

								// 加载本地图片对应的位置信息
								LocationInfo locInfo = GatherUtils
										.getLocationCacheData(country
												.getCountry_id());
								if (locInfo != null) {
									
									// A BDLocation is created when the intent gave none, so the
									// cached coordinates have somewhere to go; the bottom item,
									// built before, is handed it.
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
					}
				});
				hintdialog.show();
			}

			// Runs whether or not the draft prompt is shown, so the updateState 0 query can
			// overlap with a draft load on the five-thread pool.
			threadExecutor.execute(new Runnable() {

				@Override
				public void run() {

					// 加载本地图片数据
					Selector selector = Selector
							.from(UploadpicVO.class)
							.where("villagerfId", "=",
									country.getCountry_id())
							.and("updateState", "=", 0);

					LocalImageLoader.loadImageData(selector, handler);
				}
			});

		}

		return datalist;
	}

	/**
	 * 
	 * 初始化控件
	 */
	private void initView() {

		((ListBrowserActivity) mCallerActivity).getAbsListView()
				.setVerticalScrollBarEnabled(false);

		final View title = mCallerActivity.findViewById(R.id.title);
		if (title != null) {
			final TextView titleTv = (TextView) title;
			if (country != null) {
				if (!TextUtils.isEmpty(country.getVillageName())) {
					titleTv.setText(country.getVillageName());
				} else {
					if (!TextUtils.isEmpty(LoginUtil.getLoginInfo().getCountry_name())) {
						titleTv.setText(LoginUtil.getLoginInfo().getCountry_name());
					}
				}
			}
		}

		defaultBitMap = BitmapFactory.decodeResource(
				mCallerActivity.getResources(), R.drawable.gather_gv_add);

		// The no-argument Handler binds to the looper of the thread running the constructor, so
		// list updates are posted from that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Codes 1 and 2 are handled the same way; compressListener sends 2 on success and
				// 3 on failure.
				case 1:
					if (mProgressDialog != null) {

						mProgressDialog.dismiss();
					}
					if (msg.obj != null) {
						@SuppressWarnings("unchecked")
						ArrayList<PhotoVO> list = (ArrayList<PhotoVO>) msg.obj;
						
						updatePhotoData(list);
					}
					break;
				case 2:
					if (mProgressDialog != null) {

						mProgressDialog.dismiss();
					}
					if (msg.obj != null) {
						@SuppressWarnings("unchecked")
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

				default:
					break;
				}
			}
		};
		
		// Posted at creation with true; onActivityDestroy posts false, so subscribers see the pair
		// bracket the factory's life.
		UpdateBackEvent backEvent=new UpdateBackEvent(true);
		
		EventBus.postEvent(backEvent);
	}
	
	@Override
	public void onActivityDestroy() {
		
		super.onActivityDestroy();
		
		UpdateBackEvent backEvent=new UpdateBackEvent(false);
		
		EventBus.postEvent(backEvent);
		
		// On destroy an UpdatePhotoEvent is posted without an image list set.
		UpdatePhotoEvent   photoEvent = new  UpdatePhotoEvent();
		
		ManagedEventBus.postEvent(photoEvent);
		
		bdLoc = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any exception raised while handling the result is printed and swallowed.
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == LocalImageLoader.PICK_PHOTO) {
				if (resultCode == Activity.RESULT_OK) {
					mProgressDialog = new ProgressDialog(mCallerActivity,
							"处理图片中...");
					mProgressDialog.show();

					ArrayList<String> result = data
							.getStringArrayListExtra("picker_result");

					picType = data
							.getStringExtra("key_intent_gather_pic_type");
					// A missing or empty picker list dismisses the dialog at once; nothing is
					// compressed.
					if (result != null && !result.isEmpty()) {

						ArrayList<TImage> images = new ArrayList<TImage>();
						for (int i = 0; i < result.size(); i++) {
							String path = result.get(i);
							File file = new File(path);
							// Paths whose file does not exist are skipped; if none exist, an empty
							// TResult is still passed to compress.
							if(file!= null && file.exists()){
								TImage imageVo = TImage.of(path);
								images.add(imageVo);
							}
						}
						TResult imageResult = TResult.of(images);
						LocalImageLoader.getInstance().compress(
								imageResult, handler, compressListener);
					} else {
						mProgressDialog.dismiss();
					}
				}
			} 
		} catch (Exception e) {
		
			e.printStackTrace();
		}
	}

	/**
	 * On success the photo records are built and stored on the application thread pool, and code 2
	 * with the list then goes to the Handler.
	 */
	CompressImage.CompressListener compressListener = new CompressImage.CompressListener() {

		@Override
		public void onCompressSuccess(final ArrayList<TImage> images) {
			
			HelpPoorApplication.appThreadExecutor
					.execute(new Runnable() {

						@Override
						public void run() {

							ArrayList<PhotoVO> list = LocalImageLoader
									.createPhotoList(images, picType);

							/**把新数据更新到数据库*/
							GatherUtils.saveOrUpdatePhoto(list, country.getCountry_id(), "", 2,
									"村相片上传", null);
						

							Message mes = new Message();
							mes.what = 2;
							mes.obj = list;
							if (handler != null) {
								
								handler.sendMessage(mes);
							}
						}
					});
		}

		@Override
		public void onCompressFailed(ArrayList<TImage> images,
                                     String msg) {

			// Failure sends code 3 with no payload, which only shows the failure toast.
			Message mes = new Message();
			mes.what = 3;
			if (handler != null) {
				handler.sendMessage(mes);
			}

		}
	};
	
	/**
	 * Returns null, so no paging information is supplied for this list.
	 */
	@Override
	public PageInfo getPageInfo() {

		return null;
	}

	/**
	 * A null or empty list returns early, so no event is posted for it.
	 */
	private void updatePhotoData(ArrayList<PhotoVO> imageCacheList){
		
		UpdatePhotoEvent   photoEvent = new  UpdatePhotoEvent();
		
		if(imageCacheList == null || imageCacheList.isEmpty()){
			
			return;
		}
		photoEvent.setImageCacheList(imageCacheList);

		ManagedEventBus.postEvent(photoEvent);
	}
	
	/**
	 * 注册eventBus
	 */
	private void initEventBus() {
		// The bus is tied to the caller activity; each FinishFactoryEvent is delivered on the main
		// thread to UploadAndFinishFactoryCallback.
		final ManagedEventBus eventbus = new ManagedEventBus(mCallerActivity);
		eventbus.subscribeEvent(this, FinishFactoryEvent.class,
				EventThread.MAIN_THREAD,
				new UploadAndFinishFactoryCallback(mCallerActivity));
	}

	/**
	 * Maps five type codes to numeric picture types, e.g. "A02000" gives 3 and "A03000" gives 4.
	 * Any other code skips every case and returns null.
	 */
	private String isPictureType(String pictureType) {

		String pictureCount = null;
		switch (pictureType) {
		case "A01001":
			pictureCount = findPictureTypeCount(1);
			break;
		case "C02000":
			pictureCount = findPictureTypeCount(2);
			break;
		case "A03000":
			pictureCount = findPictureTypeCount(4);
			break;
		case "A02000":
			pictureCount = findPictureTypeCount(3);
			break;
		case "A01099":
			pictureCount = findPictureTypeCount(99);
			break;

		}

		return pictureCount;
	}
	
	/**
	 * Scans pictures_count linearly, and the first entry whose type matches supplies the count.
	 * For example, entries {type 1, count 2} and {type 3, count 5} give "5" for type 3 and "0" for
	 * type 4. A null country or list also yields "0".
	 */
	private String findPictureTypeCount(int type) {
		
		int count = 0;
		if (country == null) {
			return String.valueOf(count);
		}
		if (country.getPictures_count() != null) {
			List<PicturesCountEntity> picturesCountEntityList = country
					.getPictures_count();
			for (PicturesCountEntity pc : picturesCountEntityList) {
				int pictureType = pc.getPictureType();

				if (type == pictureType) {
					count = pc.getCount();

					break;
				}
			}
		}

		return String.valueOf(count);
	}
}
