/*
 * Shows one tappable photo slot for a feedback form. Tapping the empty slot opens
 * PhotoPickerActivity. A photo is shown once an UpdatePhotoEvent arrives on the main thread; the
 * slot then locks and the file is posted onward as a FeedbackPhotoEvent. Tapping the delete mark,
 * or receiving a CleanPhotoEvent, returns the slot to the default bitmap. ivPhoto and ivDelete are
 * bound only when getView or updateView runs, so the photo handler ignores events that arrive
 * before then.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.takephoto.app.TakePhoto;
import com.zentezo.helppoor.event.CleanPhotoEvent;
import com.zentezo.helppoor.event.FeedbackPhotoEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.gather.photo.PhotoPickerActivity;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.utils.DateUtils;
import com.zentezo.helppoor.utils.DisplayUtils;
import com.zentezo.helppoor.utils.LocalImageLoader;

import java.io.File;
import java.util.ArrayList;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;
import elmero.util.AspLog;

public class FeedbackGatherItemData extends AbstractListItemData implements View.OnClickListener {
    private ImageView ivPhoto;
    private ImageView ivDelete;
    private Activity mActivity;
    private TakePhoto mTakePhoto;
    private Bitmap mDfBitmap;
    private int mWidth;
    /**
     * Photo currently in the slot: set from the first entry of an UpdatePhotoEvent list and
     * cleared by a CleanPhotoEvent.
     */
    private PhotoVO mPhoto;
    private UpdatePhotoEvent updatePhoto;
    private static String TAG = FeedbackGatherItemData.class.toString();

    public FeedbackGatherItemData(Activity activity, TakePhoto takePhoto, Bitmap mDfBitmap) {
        this.mActivity = activity;
        this.mTakePhoto = takePhoto;
        this.mDfBitmap = mDfBitmap;
        // Thumbnail edge in pixels: 70 dp converted for this screen, used as both the target width
        // and height when the photo is displayed.
        mWidth = DisplayUtils.dip2px(activity, 70.0F);
        ManagedEventBus evbus = new ManagedEventBus(mActivity);
        evbus.subscribeEvent(this, UpdatePhotoEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
			
			@Override
			public void handleBusEvent(Object sender, Object data) {
				AspLog.e(TAG,"subscribeEvent-->handleBusEvent");
				if(data != null){
					// Only the first photo in the event's list is used; a null or empty list
					// leaves the slot unchanged.
					updatePhoto = (UpdatePhotoEvent)data;
					if(updatePhoto != null){
						ArrayList<PhotoVO> photoList = updatePhoto.getImageCacheList();
						if(photoList != null && !photoList.isEmpty()){
							mPhoto = photoList.get(0);
							if(mPhoto != null && !TextUtils.isEmpty(mPhoto.getFileUrl())){
								if(ivPhoto != null){
									LocalImageLoader.getInstance().display(mPhoto.getFileUrl(), ivPhoto, mWidth, mWidth);
									// Disabling the image stops further taps from opening the
									// picker until delete or a CleanPhotoEvent enables it again.
									ivPhoto.setEnabled(false);
									ivDelete.setVisibility(View.VISIBLE);
									//将照片文件通过eventbus传递出去
									File file = new File(mPhoto.getFileUrl());
									// The FeedbackPhotoEvent is posted only when the path names an
									// existing file, so a path with no file behind it updates the
									// slot but sends nothing on.
									if (file.exists()) {
										ManagedEventBus.postEvent(new FeedbackPhotoEvent(file));
									}
								}
							}
						}
					}
				}
			}
		});
        
        evbus.subscribeEvent(this, CleanPhotoEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
			
			@Override
			public void handleBusEvent(Object sender, Object data) {
				AspLog.d(TAG,"CleanPhotoEvent-->CleanPhotoEvent");
				if(data != null){
					CleanPhotoEvent cleanPhotoEvent = (CleanPhotoEvent)data;
                    // Only an event with isClear set resets the slot; unlike delPhoto, it neither
                    // deletes the file nor posts a FeedbackPhotoEvent.
                    if(cleanPhotoEvent.isClear){
                    	mPhoto = null;
                    	ivPhoto.setImageBitmap(mDfBitmap);
						ivPhoto.setEnabled(true);
						ivDelete.setVisibility(View.GONE);
					}
				}
			}
		});
        
    }

	@Override
    public View getView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.feedback_gather_photo_item, parent, false);
        updateView(view, position, parent);
        return view;
    }

    @Override
    public void updateView(View view, int position, ViewGroup parent) {
        ivPhoto = (ImageView)view.findViewById(R.id.iv_feedback_img);
        ivDelete = (ImageView)view.findViewById(R.id.iv_feedback_delete_markView);
        ivPhoto.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }
    
    private void takePhoto() {
      // The name is "feedback_" plus DateUtils' current time and is handed to the picker under the
      // photo_name extra.
      String photoname = "feedback_" + DateUtils.getCurrentTime();
      Intent intent = new Intent(mActivity, PhotoPickerActivity.class);
      intent.putExtra("photo_name", photoname); 
      intent.putExtra("select_mode", 0); 
      // The request code is LocalImageLoader.PICK_PHOTO; this class reads no activity result, and
      // the slot changes only when an UpdatePhotoEvent arrives.
      mActivity.startActivityForResult(intent, LocalImageLoader.PICK_PHOTO); 
    }
    
    private void delPhoto() {
    	// Does nothing while no photo is set; otherwise restores the default slot, and when the
    	// URL is non-empty deletes the existing file and posts a FeedbackPhotoEvent with a null
    	// file.
    	if(mPhoto != null){
    		ivDelete.setVisibility(View.GONE);
    		ivPhoto.setImageBitmap(mDfBitmap);
    		ivPhoto.setEnabled(true);
    		if(!TextUtils.isEmpty(mPhoto.getFileUrl())){
    			File file = new File(mPhoto.getFileUrl());
	    		if(file.exists()){
	    			file.delete();
	    		}
	    		ManagedEventBus.postEvent(new FeedbackPhotoEvent(null));
    		}
		}
	}

	@Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.iv_feedback_img:
            takePhoto();
            break;
        case R.id.iv_feedback_delete_markView:
            delPhoto();
            break;
        }
    }
}
