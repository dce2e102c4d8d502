/*
 * Shows one picture category of a family member as a titled grid of photos followed by an add
 * cell. Photos arrive over an event bus. UpdatePhotoEvent appends those whose type matches this
 * item's picture type to mImageCacheList, which backs the grid adapter, and CleanPhotoEvent
 * empties the list. Tapping the add cell opens PhotoPickerActivity for a result. The request
 * carries a photo name built from the member id and the current time, plus the picture type.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.event.CleanPhotoEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.photo.PhotoPickerActivity;
import com.zentezo.helppoor.gather.photo.adapters.GridViewBaseAdapter;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.utils.DateUtils;
import com.zentezo.helppoor.utils.LocalImageLoader;

import java.util.ArrayList;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;
import elmero.util.AspLog;

public class FamilyMemberGatherItemData extends AbstractListItemData implements   View.OnClickListener{
	private static String TAG = VillageGatherItemData.class.toString();
	private Activity mActivity;
	private GridView gridView;
	
	private GridViewBaseAdapter adapter;
	/**
	 * Final, so the reference handed to the adapter is never replaced; the event callbacks only
	 * add to it or clear it.
	 */
	private final ArrayList<PhotoVO> mImageCacheList = new ArrayList<PhotoVO>();
	private String picType;
	private String mPictureCount;
	private SimpleAdapter simpleAdapter;
	private HintsDialog typeDiaglog;
	private UpdatePhotoEvent updatePhoto;
	
	private String mMemberId="";

	public FamilyMemberGatherItemData(Activity a, String memberId, String type,String pictureCount) {
		mActivity = a;
		mMemberId = memberId;
		picType = type;
		Bitmap rfBitmap = BitmapFactory.decodeResource(a.getResources(), R.drawable.gather_gv_add);
		adapter = new GridViewBaseAdapter(mActivity, mImageCacheList,rfBitmap);	
		ManagedEventBus evbus = new ManagedEventBus(mActivity);
		// Both callbacks are requested on the main thread, where the list is changed and the
		// adapter notified.
		evbus.subscribeEvent(this, UpdatePhotoEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
			@Override
			public void handleBusEvent(Object arg0, Object arg1) {
				AspLog.d(TAG, "UpdatePhotoEvent-->UpdatePhotoEvent");
				if (arg1 != null) {
					updatePhoto = (UpdatePhotoEvent) arg1;
					if (updatePhoto != null) {
						ArrayList<PhotoVO> imageList = updatePhoto
								.getImageCacheList();
						if (imageList != null && (!imageList.isEmpty())) {
							// Each matching photo is appended without checking whether it is
							// already in the list. Example: with picType "3", an event holding
							// types "3", "5", "3" adds two entries, and delivering it again adds
							// two more.
							for (PhotoVO photoVO : imageList) {
								// The "" + concatenation turns a null picType into the string
								// "null" instead of matching a null type.
								if (TextUtils.equals(photoVO.getType(), ""
										+ picType)) {
									mImageCacheList.add(photoVO);
								}
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		});
		
		evbus.subscribeEvent(this, CleanPhotoEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
			@Override
			public void  handleBusEvent(Object arg0, Object arg1) {
				AspLog.d(TAG, "CleanPhotoEvent-->CleanPhotoEvent");
				if (arg1 != null) {
					CleanPhotoEvent CleanEvent =(CleanPhotoEvent) arg1;
					// Only an event with isClear set empties the list; any other clean event is
					// ignored.
					if(CleanEvent.isClear){
						mImageCacheList.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		mPictureCount = pictureCount;
	}
	
	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.gather_photo_item, parent,false);
		updateView(view,position,parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		gridView = (GridView)view.findViewById(R.id.photo_gv);
		TextView leftName = (TextView)view.findViewById(R.id.name1Tv);
		leftName.setText(GatherUtils.getGatherPicTitleNameByType(""+picType));
		TextView rightTex = (TextView)view.findViewById(R.id.name2Tv);
		// When no count was passed, the right label keeps whatever text the layout defines.
		if(mPictureCount != null){
			rightTex.setText(mPictureCount+"张");
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the last cell is the "add" button
				if (mImageCacheList.size() == position) {
					// With three photos the grid indexes them 0 to 2, so only a tap at position 3
					// starts the picker; taps on photos do nothing.
					takePhoto();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
	
	private void takePhoto() {
		// Joins the member id and the time of the tap with an underscore.
		String photoName = mMemberId+"_"+ DateUtils.getCurrentTime();
		
		Intent intent = new Intent(mActivity, PhotoPickerActivity.class);
		intent.putExtra("photo_name", photoName);
		intent.putExtra("key_intent_gather_pic_type", picType);
    	// The result goes to the activity's onActivityResult under the PICK_PHOTO request code,
    	// not to this item.
    	mActivity.startActivityForResult(intent, LocalImageLoader.PICK_PHOTO);
    }
}
