/*
 * Renders one photo-gathering row for a single picture type and keeps its photo grid in step with
 * app-wide events. The constructor wraps a shared list in a grid adapter and subscribes to photo
 * update and clear events, which add to or empty that list. updateView binds the row's widgets,
 * uses the type code to choose which optional sections to show, and wires text watchers that
 * rebroadcast each edit as a bus event. Tapping the grid cell after the last photo opens the photo
 * picker, and onClick expands or collapses the record and meeting sections.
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
import com.zentezo.helppoor.event.CleanPhotoEvent;
import com.zentezo.helppoor.event.FundEditTextEvent;
import com.zentezo.helppoor.event.MeetingEditTextEvent;
import com.zentezo.helppoor.event.MonthEditTextEvent;
import com.zentezo.helppoor.event.RecordEditTextEvent;
import com.zentezo.helppoor.event.UpdatePhotoEvent;
import com.zentezo.helppoor.event.YearEditTextEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.photo.PhotoPickerActivity;
import com.zentezo.helppoor.gather.photo.adapters.GridViewBaseAdapter;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.utils.DateUtils;
import com.zentezo.helppoor.utils.LocalImageLoader;

import java.util.ArrayList;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;
import elmero.util.AspLog;

public class VillageGatherItemData extends AbstractListItemData implements View.OnClickListener{

	/**
	 * Used to inflate layouts, load arrow drawables and start the picker for a result.
	 */
	private Activity mActivity;
	/**
	 * Type code that filters incoming photos, picks the row title and decides which optional
	 * sections updateView shows.
	 */
	private  String picType;
	private UpdatePhotoEvent updatePhoto;
    private TakePhoto mTakePhoto;
    private GridViewBaseAdapter adapter;
    private GridView gridView;
    /**
     * Shown in the right-hand label with a fixed suffix; when null, the label keeps its inflated
     * text.
     */
    private  String mPictureCount;
    
    /**
     * These view fields are reassigned on every updateView, so they point at the most recently
     * bound row, and onClick and the set*ViewState helpers act on that row.
     */
    private RelativeLayout fund_rl;
    
    private RelativeLayout record_rl;
    private RelativeLayout meeted_rl;
    private RelativeLayout date_rl;
    
    private EditText record_edt;
    private EditText meeted_edt;
    private EditText fund_edit;
    private EditText year_edit;
    private EditText month_edit;
    
    private TextView recordTv;
    private TextView meetedTv;
    
    private LinearLayout photo_record_ll;
    private LinearLayout photo_meeted_ll;
    
    
    /**
     * Expanded state of the record and meeting sections, flipped by onClick and kept across
     * rebinds.
     */
    private boolean isOpenRecord = false;
    private boolean isOpenMeeting = false;
    /**
     * Final, so the instance handed to the adapter stays the one the event handlers mutate;
     * changes show only after notifyDataSetChanged.
     */
    private final ArrayList<PhotoVO> mImageCacheList = new ArrayList<>();
    private HintsDialog typeDiaglog;
    
    
    public VillageGatherItemData(Activity activity, TakePhoto takePhoto, String type,Bitmap rfBitmap,String pictureCount) {
		super();
		this.mActivity = activity;
		this.mTakePhoto = takePhoto;
		this.picType = type;
		// The adapter reads mImageCacheList directly rather than a copy made here.
		adapter = new GridViewBaseAdapter(mActivity, mImageCacheList,rfBitmap);
		ManagedEventBus evbus = new ManagedEventBus(mActivity);
		// Delivered on the main thread, so changing the list and notifying the adapter both happen
		// on the UI thread.
		evbus.subscribeEvent(VillageGatherItemData.this, UpdatePhotoEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
			
			@Override
			public void handleBusEvent(Object source, Object event) {
				AspLog.e(TAG, "subscribeEvent-->handleBusEvent");
				if(event != null){
					updatePhoto = (UpdatePhotoEvent)event;
				
					if (null != updatePhoto) {
						ArrayList<PhotoVO> imageList = updatePhoto.getImageCacheList();
						//when check the image ,then update UI.
						if(imageList != null && !imageList.isEmpty())
						{
							// Only photos whose type equals picType are appended, and existing
							// entries are kept; an event with three photos of which two match adds
							// two entries. TextUtils.equals also treats two nulls as equal.
							for (PhotoVO photoVO : imageList) {
								if (TextUtils.equals(picType, photoVO.getType())) {
									mImageCacheList.add(photoVO);
								}
							}
							// Notified once after the loop, so the grid refreshes once per event.
							if(adapter != null){ 
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		});
		

		evbus.subscribeEvent(VillageGatherItemData.this, CleanPhotoEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {

			@Override
			public void handleBusEvent(Object source, Object event) {
				AspLog.d(TAG, "CleanPhotoEvent-->CleanPhotoEvent");
				if(event != null){
					CleanPhotoEvent cleanEvent = (CleanPhotoEvent)event;
					// The list is emptied only when the flag is set; an event with isClear false
					// leaves it unchanged.
					if(cleanEvent.isClear)
					{
						mImageCacheList.clear();
						if(adapter != null)
						{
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
		// Each call inflates a new view and then binds it; no view is reused here.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.gather_photo_item, parent, false);
		updateView(view, position, parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		gridView = (GridView) view.findViewById(R.id.photo_gv);
		TextView leftName = (TextView)view.findViewById(R.id.name1Tv);
		leftName.setText(GatherUtils.getGatherPicTitleNameByType(picType));
		TextView rightTex = (TextView)view.findViewById(R.id.name2Tv);
		if(mPictureCount != null)
		{
			rightTex.setText(mPictureCount+"张");
		}

		// The same adapter instance is attached on each bind, so every bound grid shows the shared
		// list.
		gridView.setAdapter(adapter);
		// 点击摄像按钮，跳转拍照界面
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Photos occupy positions 0 to size-1, so only the position equal to size launches
				// the picker; with 3 photos, tapping position 3 calls takePhoto and tapping 0 to 2
				// does nothing here.
				if (mImageCacheList.size() == position) {
					takePhoto();
				}
			}

		});
		 
		//记录
		photo_record_ll = (LinearLayout) view.findViewById(R.id.photo_record_ll);
		recordTv = (TextView) view.findViewById(R.id.recordTv);
		// Each bind sets the collapsed-arrow icon on the title.
		recordTv.setCompoundDrawablesWithIntrinsicBounds(
				null, 
				null,
				mActivity.getResources().getDrawable(R.drawable.arrow_down_village_photo), 
				null
				);
		
		record_rl = (RelativeLayout) view.findViewById(R.id.record_rl);
		record_edt = (EditText) view.findViewById(R.id.record_edt);
		record_edt.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {               
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {               
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            	// Fires after every edit with the whole current text, not just the change, so
            	// listeners see the full value on each keystroke; clearing the field posts an
            	// empty string.
            	RecordEditTextEvent recordEditTextEvent = new RecordEditTextEvent(record_edt.getText().toString());
            	ManagedEventBus.postEvent(recordEditTextEvent);
            }
        }); 
		
		// Both the container and the title route through onClick, so a tap on either toggles the
		// section.
		photo_record_ll.setOnClickListener(this);
		recordTv.setOnClickListener(this);
		
		//扶贫会议纪要
		photo_meeted_ll = (LinearLayout) view.findViewById(R.id.photo_meeted_ll);
		meetedTv = (TextView) view.findViewById(R.id.meetedTv);
		meetedTv.setCompoundDrawablesWithIntrinsicBounds(
				null, 
				null,
				mActivity.getResources().getDrawable(R.drawable.arrow_down_village_photo), 
				null
				);
		meeted_rl = (RelativeLayout) view.findViewById(R.id.meeted_rl);
		meeted_edt = (EditText) view.findViewById(R.id.meeted_edt);

		meeted_edt.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {               
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {               
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            	// Same pattern as the record watcher, posting the meeting text instead.
            	MeetingEditTextEvent meetingEditTextEvent = new MeetingEditTextEvent(meeted_edt.getText().toString());
            	ManagedEventBus.postEvent(meetingEditTextEvent);
            }
        }); 
		photo_meeted_ll.setOnClickListener(this);
		meetedTv.setOnClickListener(this);
		
		// The type code decides which collapsible section is made visible; any other code hides
		// both sections and their editors.
		if("A03000".equals(picType)){
			meetedTv.setText("扶贫会议纪要");
			photo_meeted_ll.setVisibility(View.VISIBLE);
		}else if("A02000".equals(picType)){
			photo_record_ll.setVisibility(View.VISIBLE);
			recordTv.setText("事项记录");
		}else{
			photo_meeted_ll.setVisibility(View.GONE);
			meeted_rl.setVisibility(View.GONE);
			photo_record_ll.setVisibility(View.GONE);
			record_rl.setVisibility(View.GONE);
			record_rl.setVisibility(View.GONE);
			meeted_edt.setVisibility(View.GONE);
		}
		// 仅这两种类型显示资金与年月输入
		if("A06000".equals(picType) || "B08000".equals(picType)){
			// fund_edit, year_edit and month_edit are assigned only in this branch, so for other
			// types they stay null or keep views from an earlier bind of one of these two types.
			fund_rl = (RelativeLayout) view.findViewById(R.id.fund_rl);
			fund_rl.setVisibility(View.VISIBLE);
			fund_edit = (EditText)view.findViewById(R.id.fund_edit);
			fund_edit.addTextChangedListener(new TextWatcher() {
	            
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {               
	            }
	            
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count,int after) {               
	            }
	            
	            @Override
	            public void afterTextChanged(Editable s) {
	            	FundEditTextEvent fundEditTextEvent = new FundEditTextEvent(fund_edit.getText().toString());
	            	ManagedEventBus.postEvent(fundEditTextEvent);
	            }
	        });
			date_rl = (RelativeLayout) view.findViewById(R.id.date_rl);
			date_rl.setVisibility(View.VISIBLE);
			year_edit = (EditText)view.findViewById(R.id.year_edit);
			year_edit.addTextChangedListener(new TextWatcher() {
	            
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {               
	            }
	            
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count,int after) {               
	            }
	            
	            @Override
	            public void afterTextChanged(Editable s) {
	            	// Year and month are posted separately as raw text; no parsing or range check
	            	// happens here.
	            	YearEditTextEvent yearEditTextEvent = new YearEditTextEvent(year_edit.getText().toString());
	            	ManagedEventBus.postEvent(yearEditTextEvent);
	            }
	        });
			month_edit = (EditText)view.findViewById(R.id.month_edit);
			month_edit.addTextChangedListener(new TextWatcher() {
	            
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {               
	            }
	            
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count,int after) {               
	            }
	            
	            @Override
	            public void afterTextChanged(Editable s) {
	            	MonthEditTextEvent monthEditTextEvent = new MonthEditTextEvent(month_edit.getText().toString());
	            	ManagedEventBus.postEvent(monthEditTextEvent);
	            }
	        });
		}else{
			// fund_rl and date_rl are looked up in both branches, so they reference the current
			// row whichever type it has.
			fund_rl = (RelativeLayout) view.findViewById(R.id.fund_rl);
			fund_rl.setVisibility(View.GONE);
			date_rl = (RelativeLayout) view.findViewById(R.id.date_rl);
			date_rl.setVisibility(View.GONE);
		}
	}

	private void takePhoto() {
		// The name is the logged-in user's country id, an underscore, then the current time from
		// DateUtils; an id of 12 gives "12_" followed by the time string.
		String photoName = LoginUtil.getLoginInfo().getCountry_id() + "_" + DateUtils.getCurrentTime();
		Intent intent = new Intent(mActivity, PhotoPickerActivity.class);
		intent.putExtra("photo_name", photoName);
		// Passes this row's type to the picker along with the generated name.
		intent.putExtra("key_intent_gather_pic_type", picType);
		// The result goes to the hosting activity's onActivityResult under the PICK_PHOTO request
		// code, not to this item.
		mActivity.startActivityForResult(intent, LocalImageLoader.PICK_PHOTO);
	  }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//记录
			case R.id.photo_record_ll://事项记录
			case R.id.recordTv://事项记录
			//判断是否展开
				if(!isOpenRecord){
					isOpenRecord = true;
					setRecordViewState(View.VISIBLE);
					recordTv.setCompoundDrawablesWithIntrinsicBounds(
							null, 
							null,
							mActivity.getResources().getDrawable(R.drawable.arrow_up_village_photo), 
							null
							);

				}else{
					isOpenRecord = false;
					setRecordViewState(View.GONE);
					recordTv.setCompoundDrawablesWithIntrinsicBounds(
							null, 
							null,
							mActivity.getResources().getDrawable(R.drawable.arrow_down_village_photo), 
							null
							);
				}
				break;
			case R.id.photo_meeted_ll:
			case R.id.meetedTv://扶贫会议纪要
			//判断是否展开
				if(!isOpenMeeting){//打开
					isOpenMeeting = true;
					setMeetingViewState(View.VISIBLE);
					meetedTv.setCompoundDrawablesWithIntrinsicBounds(
							null, 
							null,
							mActivity.getResources().getDrawable(R.drawable.arrow_up_village_photo), 
							null
							);
				}else{//关闭
					isOpenMeeting = false;
					setMeetingViewState(View.GONE);
					meetedTv.setCompoundDrawablesWithIntrinsicBounds(
							null, 
							null,
							mActivity.getResources().getDrawable(R.drawable.arrow_down_village_photo), 
							null
							);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Applies one visibility to both the editor and its row, using views from the last updateView;
	 * calling it before any bind would dereference null fields.
	 */
	private void setRecordViewState(int state){
		record_edt.setVisibility(state);
		record_rl.setVisibility(state);
	}
	
	/**
	 * Meeting counterpart of setRecordViewState, with the same need for a prior bind.
	 */
	private void setMeetingViewState(int state){
		meeted_edt.setVisibility(state);
		meeted_rl.setVisibility(state);
	}

	/**
	 * Class.toString yields "class " plus the fully qualified name, which serves as the log tag.
	 */
	private static String TAG = VillageGatherItemData.class.toString();

	
}
