/*
 * Builds the photo-gathering list for one household member taken from the launching intent, and
 * turns picked photos into compressed, stored records. readItems emits a tips row, one row per
 * picture type with that member's stored count, and a bottom row, then queues a background
 * database read of the member's picture records. When the picker returns, onActivityResult starts
 * compression, the compress listener saves the results on the application executor, and the
 * Handler built in initView dismisses the progress dialog and broadcasts the photos in an
 * UpdatePhotoEvent. initView must run before any compression or load result arrives, since both
 * are delivered through that handler.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.db.sqlite.WhereBuilder;
import com.zentezo.helppoor.common.takephoto.compress.CompressImage;
import com.zentezo.helppoor.common.takephoto.model.TImage;
import com.zentezo.helppoor.common.takephoto.model.TResult;
import com.zentezo.helppoor.common.view.ProgressDialog;
import com.zentezo.helppoor.entity.PicturesCountEntity;
import com.zentezo.helppoor.entity.PoorFamilyMemberEntity;
import com.zentezo.helppoor.event.UpdateBackEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.uiitem.FamilyMemberGatherBottom;
import com.zentezo.helppoor.gather.uiitem.FamilyMemberGatherItemData;
import com.zentezo.helppoor.gather.uiitem.TipsThreeItem;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.utils.LocalImageLoader;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;
import com.zentezo.helppoor.widget.spinner.SpinerPopWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import elmero.eventbus.EventBus;
import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.ToastUtil;

public class FamilyMemberGatherPhotoFactory extends AbstractMemListDataFactory {
	private static String TAG = FamilyMemberGatherPhotoFactory.class.toString();
	private Activity mActivity;
	private PoorFamilyMemberEntity memberEntity;
	private ViewDrawableLoader mImgLoader;
	private Handler handler;
	/**
	 * Type of the latest pick, written in onActivityResult and read later on the application
	 * executor when the compressed images are saved, so each saved batch is labelled with whatever
	 * type was last picked.
	 */
	private String picType;
	/**
	 * Static, so every instance shares it: photo queries from AsynLoadPhoto run one at a time, in
	 * submission order, and the thread outlives the activity.
	 */
	public static final ExecutorService singleThreadExecutor = Executors
			.newSingleThreadExecutor();
	private ProgressDialog mProgressDialog;

	/**
	 * The member comes from the intent extra and stays null when it is missing, which makes
	 * readItems show a single empty row.
	 */
	public FamilyMemberGatherPhotoFactory(Activity activity, Collection list) {
		super(activity, list);
		this.mActivity = activity;
		mImgLoader = new ViewDrawableLoader(activity);
		if (mActivity.getIntent() != null) {
			this.memberEntity = (PoorFamilyMemberEntity) mActivity.getIntent().getSerializableExtra("key_intent_family_member_info");
		}
		// initView reads memberEntity for the title, so the member must be loaded first.
		initView();
		// Resets the shared static spinner selection so the popup starts at its first entry on
		// this screen.
		SpinerPopWindow.currentPosition = 0;
	}

	@Override
	public List<AbstractListItemData> readItems() {
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		if(memberEntity == null){
			datalist.add(new NothingItemData(mActivity));
		}else{
			datalist.add(new TipsThreeItem(mActivity));
			ArrayList<String> list = GatherUtils
					.getAllGatherPicTypeArray(300001);
			for (String picType : list) {
				// Yields the stored count as a string, or null for a type code isPictureType does
				// not map.
				String pictureCount = isPictureType(picType);
				datalist.add(new FamilyMemberGatherItemData(mCallerActivity,
						memberEntity.getId(), picType, pictureCount));
			}
			datalist.add(new FamilyMemberGatherBottom(mCallerActivity));
			GatherUtils.isNeedLoadTempPic();
			// Status 0 selects only records whose updateState is 0.
			AsynLoadPhoto(0);
		}
		return datalist;
	}

	private void initView() {
		((ListBrowserActivity) mCallerActivity).getAbsListView()
				.setVerticalScrollBarEnabled(false);
		View nameTv = mCallerActivity
				.findViewById(R.id.title);
		if(nameTv!=null && memberEntity!=null && !TextUtils.isEmpty(memberEntity.getMeneber_name())){
			((TextView)nameTv).setText(memberEntity.getMeneber_name());
		}
		// A no-argument Handler binds to the looper of the constructing thread. What 2 comes from
		// onCompressSuccess and 3 from onCompressFailed; 1 is handled exactly like 2.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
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
				default:
					break;
				}
			}
		};
		// Paired with the false event posted in onActivityDestroy.
		EventBus.postEvent(new UpdateBackEvent(true));// 更新主导航
		
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		EventBus.postEvent(new UpdateBackEvent(false));// 还原主导航
		UpdatePhotoEvent photoEvent = new UpdatePhotoEvent();
		// Posted without an image list, unlike the events from updatePhotoData.
		ManagedEventBus.postEvent(photoEvent);
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception here, including a null data intent, is printed and swallowed.
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == LocalImageLoader.PICK_PHOTO && resultCode == mCallerActivity.RESULT_OK) {
				mProgressDialog = new ProgressDialog(mCallerActivity, "处理图片中...");
				mProgressDialog.show();
				// File paths chosen in the picker; the picture type travels in the same result
				// intent.
				final ArrayList<String> result = data
						.getStringArrayListExtra("picker_result");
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
					TResult imageResult = TResult
							.of(images);
					LocalImageLoader.getInstance().compress(imageResult, handler,
							compressListener);
				} else {
					// Nothing was picked, so no handler message will come to close the dialog; it
					// is closed here.
					mProgressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 压缩图片监听类
	CompressImage.CompressListener compressListener = new CompressImage.CompressListener() {

		@Override
		public void onCompressSuccess(final ArrayList<TImage> images) {
			// Saving runs on the application executor rather than the compression callback's
			// thread.
			HelpPoorApplication.appThreadExecutor.execute(new Runnable() {
				@Override
				public void run() {
					ArrayList<PhotoVO> list = LocalImageLoader
							.createPhotoList(images, picType);
					// Records are persisted only with a member present, but the list is still
					// posted to the handler.
					if (memberEntity != null) {
						GatherUtils
								.saveOrUpdatePhotoForFMemer(list,
										memberEntity.getResidence_id(),
										memberEntity.getId()+"",
										memberEntity.getMeneber_name(), "家庭成员相片上传");
					}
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
		public void onCompressFailed(final ArrayList<TImage> images, String msg) {
			// The images are discarded; what 3 makes the handler show the failure toast.
			Message mes = new Message();
			mes.what = 3;
			if (handler != null) {
				handler.sendMessage(mes);
			}
		}
	};

	/**
	 * Posts only a non-empty list; null or empty input posts nothing.
	 */
	private void updatePhotoData(ArrayList<PhotoVO> imageCacheList) {
		UpdatePhotoEvent photoEvent = new UpdatePhotoEvent();
		if (imageCacheList != null && !imageCacheList.isEmpty()) {
			photoEvent.setImageCacheList(imageCacheList);
			ManagedEventBus.postEvent(photoEvent);
		}
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

	/**
	 * Queries UploadpicVO rows matching the member's residence id, the member id and the given
	 * updateState, and hands the handler to the loader; it does nothing when the member or its id
	 * is missing.
	 */
	private void AsynLoadPhoto(final int status) {
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if(memberEntity!=null && !TextUtils.isEmpty(memberEntity.getId())){
					Selector selector = Selector
							.from(UploadpicVO.class)
							.where("householdhfId",
									"=",
									memberEntity.getResidence_id())
							.and(WhereBuilder
									.b("memberId", "=", memberEntity.getId())
									.and("updateState", "=", status));
					LocalImageLoader.loadImageData(selector, handler);
				}
			}

		});
	}

	/**
	 * Maps codes C01001 to C01010 onto numeric types 1 to 10 and C01099 onto 99; for example
	 * "C01004" looks up type 4. Any other code returns null.
	 */
	private String isPictureType(String picType) {
		String pictureCount = null;
		switch (picType) {
		case "C01001":
			pictureCount = findPictureTypeCount(1);
			break;
		case "C01002":
			pictureCount = findPictureTypeCount(2);
			break;
		case "C01003":
			pictureCount = findPictureTypeCount(3);
			break;
		case "C01004":
			pictureCount = findPictureTypeCount(4);
			break;
		case "C01005":
			pictureCount = findPictureTypeCount(5);
			break;
		case "C01006":
			pictureCount = findPictureTypeCount(6);
			break;
		case "C01007":
			pictureCount = findPictureTypeCount(7);
			break;
		case "C01008":
			pictureCount = findPictureTypeCount(8);
			break;
		case "C01009":
			pictureCount = findPictureTypeCount(9);
			break;
		case "C01010":
			pictureCount = findPictureTypeCount(10);
			break;
		case "C01099":
			pictureCount = findPictureTypeCount(99);
			break;
		default:
			break;
		}
		return pictureCount;
	}

	/**
	 * Returns the count of the first entry whose type matches, e.g. entries [{type 4, count 3}]
	 * with type 4 give "3"; no member, a null list or no match give "0".
	 */
	private String findPictureTypeCount(int type) {
		int count = 0;
		if (memberEntity != null && memberEntity.getPictures_count() != null) {
			List<PicturesCountEntity> picturesCountEntityList = memberEntity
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
