/*
 * Renders the bottom upload button of a household photo list and decides whether the user may move
 * on to the family-member list. The constructor subscribes to the record and meeting text events
 * that HouseHoldGatherItemData posts on every edit. It caches the latest text of each in a field
 * and in SPUtils. A click checks the local database for pending B04000 photos of the household. If
 * any exist, both texts must be non-empty before the next screen is launched with the family, the
 * location and the record text.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;
import com.zentezo.helppoor.event.MeetingEditTextEvent;
import com.zentezo.helppoor.event.RecordEditTextEvent;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.utils.SPUtils;
import com.baidu.location.BDLocation;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.util.AspLog;

public class HouseHoldBottomItem extends AbstractListItemData implements
		View.OnClickListener {
	Activity mActivity;
	private PoorFamilyBasicInfoEntity info;
	/**
	 * Latest record text from RecordEditTextEvent; it stays null until the first event arrives,
	 * and TextUtils.isEmpty in onClick treats that null as empty.
	 */
	private String recordContent;
	private String meetContent;
	private BDLocation mBdLoc;

	public HouseHoldBottomItem(Activity activitiy, PoorFamilyBasicInfoEntity info, BDLocation bdLoc) {
		mActivity = activitiy;
		this.info = info;
		this.mBdLoc = bdLoc;

		// Both subscriptions deliver on the main thread, so the callbacks write these fields on
		// the same thread where onClick reads them.
		ManagedEventBus evbus = new ManagedEventBus(mActivity);
		evbus.subscribeEvent(this, RecordEditTextEvent.class,
				EventThread.MAIN_THREAD, new ObserverCallback() {
					@Override
					public void handleBusEvent(Object arg0, Object arg1) {
						RecordEditTextEvent recordEditTextEvent = (RecordEditTextEvent) arg1;
						recordContent = recordEditTextEvent.getEditContent();
						AspLog.d("su", "recordContent---->" + recordContent);
						SPUtils.put(mActivity, "key_record_photo_describle", recordContent);
					}
				});

		evbus.subscribeEvent(this, MeetingEditTextEvent.class,
				EventThread.MAIN_THREAD, new ObserverCallback() {
					@Override
					public void handleBusEvent(Object arg0, Object arg1) {
						MeetingEditTextEvent meetingEditTextEvent = (MeetingEditTextEvent) arg1;
						meetContent = meetingEditTextEvent.getEditContent();
						AspLog.d("su", "meetContent---->" + meetContent);
						SPUtils.put(mActivity, "key_meeting_photo_describle", meetContent);
					}
				});
	}

	@Override
	public View getView(int position, ViewGroup viewGroup) {
		View view = mActivity.getLayoutInflater().inflate(
				R.layout.gather_house_photo_item_upload, viewGroup, false);
		updateView(view, position, viewGroup);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup viewGroup) {
		Button uploadBtn = (Button) view.findViewById(R.id.upload_btn);
		uploadBtn.setOnClickListener(this);
	}

	@Override 
	public void onClick(View v) {
		// The text checks apply only when a B04000 photo is pending; with none, or on a database
		// error, the click goes ahead with whatever text is cached, possibly null.
		if (isMeetedOrRecordPhotoSeleted(info.getResidence_id(),
				"B04000")) {
			if (TextUtils.isEmpty(recordContent)) {
				ToastUtil.showCommonToast(mActivity, "事项记录不能为空", 1000);
				return;
			}
			if (TextUtils.isEmpty(meetContent)) {
				ToastUtil.showCommonToast(mActivity, "人物不能为空", 1000);
				return;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("key_intent_family_info", info);
		bundle.putParcelable("key_intent_location_info", mBdLoc);
		bundle.putString("recordContent", recordContent);

		String url = "helpPoor://PATH_FAMILYMEMBER_LIST";
		
		Intent intent = new LaunchUtil(mActivity).getLaunchIntent("", url, bundle,
				false);
		mActivity.startActivity(intent);
	}

	/*
	 * 是否会见照片已被选择
	 */
	private boolean isMeetedOrRecordPhotoSeleted(String householdhfId,
			String pictureType) {
		// Counts UploadpicVO rows for the household with the given type whose updateState is not
		// 2; for example, two such rows give a count of 2 and return true. Any exception,
		// including a failure to open the database, is swallowed and reported as false.
		try {
			boolean flag = false;
			Selector selector = Selector.from(UploadpicVO.class)
					.where("householdhfId", "=", householdhfId)
					.and("updateState", "!=", Integer.valueOf(2))
					.and("pictureType", "=", pictureType);
			DbUtils db = DbUtils
					.create(HelpPoorApplication.getAppContext());
			long count;
			count = db.count(selector);
			AspLog.i("su", "isMeetedOrRecordPhotoSeleted---count>" + count);
			if (count > 0) {
				flag = true;
			}

			return flag;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces the location sent on the next click; a null value is stored as is.
	 */
	public void setBdLoc(BDLocation bdLoc) {
		this.mBdLoc = bdLoc;
	}
}
