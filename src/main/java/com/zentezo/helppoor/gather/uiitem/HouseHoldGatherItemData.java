/*
 * Shows one gathered-photo section of a household form: a titled grid of photos of a single
 * picture type and, for type B04000 only, collapsible record and meeting text fields. Photos
 * arrive through UpdatePhotoEvent and are appended to the list the grid adapter was built with.
 * Tapping the cell at the index just past the last photo opens PhotoPickerActivity for a new shot.
 * Every edit of the two text fields is posted as a RecordEditTextEvent or MeetingEditTextEvent,
 * which HouseHoldBottomItem collects for its upload check. The expand state of the two panels is
 * kept in two flags that onClick toggles.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.takephoto.app.TakePhoto;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;
import com.zentezo.helppoor.event.MeetingEditTextEvent;
import com.zentezo.helppoor.event.RecordEditTextEvent;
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

/**
 * 
 * <p>
 * <b>photo Item data</b>
 * </p>
 * 
 */
public class HouseHoldGatherItemData extends AbstractListItemData implements
		View.OnClickListener {
	private GridView gridView;
	private Activity mActivity;
	private String picType;
	private TakePhoto mTakePhoto;
	/**
	 * Photo list handed to the adapter in the constructor; this class only ever appends to it and
	 * never clears it, so each matching UpdatePhotoEvent adds its photos again.
	 */
	private final ArrayList<PhotoVO> mImageCacheList = new ArrayList<PhotoVO>();
	private GridViewBaseAdapter adapter;
	private PoorFamilyBasicInfoEntity mEntity;
	private static String TAG = HouseHoldGatherItemData.class.toString();
	private UpdatePhotoEvent updatePhoto;;
	private HintsDialog typeDiaglog;
	private TextView recordTv;
	private EditText record_edt;
	/**
	 * Expand flags for the record and meeting panels; both start false, which matches the down
	 * arrow set in updateView.
	 */
	private boolean isOpenRecord;
	private boolean isOpenMeeting;
	private RelativeLayout record_rl;
	private RelativeLayout meeted_rl;
	private LinearLayout photo_record_ll;
	private LinearLayout photo_meeted_ll;
	private TextView meetedTv;
	private EditText meeted_edt;
	/**
	 * Shown verbatim before 张 in the header, e.g. "3" becomes "3张"; null leaves the header text
	 * unchanged.
	 */
	private String mPictureCount;

	public HouseHoldGatherItemData(Activity c, TakePhoto takePhoto,
			PoorFamilyBasicInfoEntity entity, String picType, Bitmap rfBitmap,
			String pictureCount) {
		mActivity = c;
		mTakePhoto = takePhoto;
		this.picType = picType;
		this.mEntity = entity;
		// The adapter is created once per item, so views rebuilt by getView reuse it and the
		// photos it already holds.
		adapter = new GridViewBaseAdapter(mActivity, mImageCacheList, rfBitmap);
		mPictureCount = pictureCount;
		ManagedEventBus evbus = new ManagedEventBus(mActivity);
		evbus.subscribeEvent(this, UpdatePhotoEvent.class,
				EventThread.MAIN_THREAD, new ObserverCallback() {

					@Override
					public void handleBusEvent(Object arg0, Object arg1) {
						AspLog.e(TAG, "subscribeEvent-->handleBusEvent");
						if (arg1 != null) {
							updatePhoto = (UpdatePhotoEvent) arg1;
							if (updatePhoto != null) {
								ArrayList<PhotoVO> imageList = updatePhoto
										.getImageCacheList();
								if (imageList != null && !imageList.isEmpty()) {
									for (PhotoVO photoVO : imageList) {
										// Only photos whose type string equals picType are kept;
										// picType is concatenated with an empty string, so a null
										// picType matches only the type "null".
										if (TextUtils.equals(photoVO.getType(),
												"" + HouseHoldGatherItemData.this.picType)) {
											mImageCacheList.add(photoVO);
										}
									}
									// The adapter is refreshed only when the event carried a
									// non-empty list.
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						}

					}
				});
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View v = inflater.inflate(R.layout.gather_photo_item, parent, false);
		updateView(v, position, parent);
		return v;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		// Each call rebinds every view field to the freshly inflated view, so onClick and the
		// visibility setters act on the latest row.
		gridView = (GridView) view.findViewById(R.id.photo_gv);
		TextView leftName = (TextView) view.findViewById(R.id.name1Tv);
		leftName.setText(GatherUtils.getGatherPicTitleNameByType(picType + ""));
		TextView rightTex = (TextView) view.findViewById(R.id.name2Tv);
		if (mPictureCount != null) {
			rightTex.setText(mPictureCount + "张");
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the cell at index mImageCacheList.size(), one past the last photo (index 3
				// with three photos), starts a capture. It does so only when the family has a
				// residence id, which takePhoto needs for the file name.
				if (mImageCacheList.size() == position
						&& mEntity != null
						&& !TextUtils.isEmpty(mEntity.getResidence_id())) {
					takePhoto();
				}
			}
		});
		photo_record_ll = (LinearLayout) view.findViewById(R.id.photo_record_ll);
		recordTv = (TextView) view.findViewById(R.id.recordTv);
		recordTv.setCompoundDrawablesWithIntrinsicBounds(null, null, mActivity
				.getResources().getDrawable(R.drawable.arrow_down_village_photo),
				null);
		record_rl = (RelativeLayout) view.findViewById(R.id.record_rl);
		record_edt = (EditText) view.findViewById(R.id.record_edt);
		// Posting on every change rather than on submit keeps the bottom item's cached text equal
		// to the field; an emptied field posts an empty string.
		record_edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				RecordEditTextEvent recordEditTextEvent = new RecordEditTextEvent(
						record_edt.getText().toString());
				ManagedEventBus.postEvent(recordEditTextEvent);
			}
		});
		// Both the row and its label toggle the same panel through onClick.
		photo_record_ll.setOnClickListener(this);
		recordTv.setOnClickListener(this);
		
		photo_meeted_ll = (LinearLayout) view.findViewById(R.id.photo_meeted_ll);
		meetedTv = (TextView) view.findViewById(R.id.meetedTv);
		meetedTv.setCompoundDrawablesWithIntrinsicBounds(null, null, mActivity
				.getResources().getDrawable(R.drawable.arrow_down_village_photo),
				null);
		meeted_rl = (RelativeLayout) view.findViewById(R.id.meeted_rl);
		meeted_edt = (EditText) view.findViewById(R.id.meeted_edt);
		meeted_edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				MeetingEditTextEvent meetingEditTextEvent = new MeetingEditTextEvent(
						meeted_edt.getText().toString());
				ManagedEventBus.postEvent(meetingEditTextEvent);
			}
		});
		photo_meeted_ll.setOnClickListener(this);
		meetedTv.setOnClickListener(this);
		
		// Only the B04000 section shows the record and meeting rows; every other type hides both
		// rows and the record and meeting containers.
		if ("B04000".equals(picType)) {
			photo_record_ll.setVisibility(View.VISIBLE);
			recordTv.setText("事项记录");
			
			meetedTv.setText("人物");
			photo_meeted_ll.setVisibility(View.VISIBLE);
		} else {
			photo_record_ll.setVisibility(View.GONE);
			record_rl.setVisibility(View.GONE);
			record_rl.setVisibility(View.GONE);
			photo_meeted_ll.setVisibility(View.GONE);
			meeted_rl.setVisibility(View.GONE);
			meeted_edt.setVisibility(View.GONE);
		}
	}

	private void takePhoto() {
		// The photo name is the residence id, an underscore and DateUtils.getCurrentTime(), so
		// shots of one household share a prefix; the result comes back to the activity under the
		// LocalImageLoader.PICK_PHOTO request code.
		String photoName = mEntity.getResidence_id() + "_"
				+ DateUtils.getCurrentTime();
		Intent intent = new Intent(mActivity, PhotoPickerActivity.class);
		intent.putExtra("photo_name", photoName);
		intent.putExtra("key_intent_gather_pic_type", picType);
		mActivity.startActivityForResult(intent, LocalImageLoader.PICK_PHOTO);
	}

	@Override
	public void onClick(View v) {
		// A click on a row or its label flips the matching flag, shows or hides the panel, and
		// swaps the arrow between down (closed) and up (open).
		switch (v.getId()) {
		case R.id.photo_record_ll:
		case R.id.recordTv:
			if (!isOpenRecord) {
				isOpenRecord = true;
				setRecordViewState(View.VISIBLE);
				recordTv.setCompoundDrawablesWithIntrinsicBounds(null,
						null,
						mActivity.getResources().getDrawable(
								R.drawable.arrow_up_village_photo), null);
			} else {
				isOpenRecord = false;
				setRecordViewState(View.GONE);
				recordTv.setCompoundDrawablesWithIntrinsicBounds(null,
						null,
						mActivity.getResources().getDrawable(
								R.drawable.arrow_down_village_photo), null);
			}
			break;
		case R.id.photo_meeted_ll:
		case R.id.meetedTv:
			if (!isOpenMeeting) {
				isOpenMeeting = true;
				setMeetingViewState(View.VISIBLE);
				meetedTv.setCompoundDrawablesWithIntrinsicBounds(null,
						null,
						mActivity.getResources().getDrawable(
								R.drawable.arrow_up_village_photo), null);
			} else {
				isOpenMeeting = false;
				setMeetingViewState(View.GONE);
				meetedTv.setCompoundDrawablesWithIntrinsicBounds(null,
						null,
						mActivity.getResources().getDrawable(
								R.drawable.arrow_down_village_photo), null);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shows or hides the record field together with its container so the two never disagree.
	 */
	private void setRecordViewState(int visibility) {
		record_edt.setVisibility(visibility);
		record_rl.setVisibility(visibility);
	}
	
	/**
	 * Meeting counterpart of setRecordViewState, applied to the meeting field and its container.
	 */
	private void setMeetingViewState(int visibility) {
		meeted_edt.setVisibility(visibility);
		meeted_rl.setVisibility(visibility);
	}
}
