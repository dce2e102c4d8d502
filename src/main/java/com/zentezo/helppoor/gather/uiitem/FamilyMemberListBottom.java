/*
 * Bottom row of the family member list, whose button submits a household's gathered data. On press
 * it gets a count from the list factory for each member, choosing between two queries by the
 * household's cache flag. If every count is zero it asks for confirmation first; otherwise it
 * uploads at once, but only when the network type is "4G" or "WIFI". The upload runs on the
 * application's thread executor and does four things. It marks the household's pending picture
 * rows in the database, starts the picture upload, sends the location if one was given, and clears
 * the cache flag, while the calling thread opens the uploading page.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.exception.DbException;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.entity.PoorFamilyMemberEntity;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.datafactory.FamilyMemberListGahterFactory;
import com.zentezo.helppoor.gather.upload.UploadManager;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.uploadlocation.UploadLocationModel;
import com.zentezo.helppoor.uploadlocation.UploadLocationPresenter;
import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;
import com.zentezo.helppoor.utils.NetworkUtils;
import com.zentezo.helppoor.utils.SPUtils;
import com.baidu.location.BDLocation;

import java.util.List;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.util.AspLog;

public class FamilyMemberListBottom extends AbstractListItemData implements View.OnClickListener{
	
	Activity mActivity;
	private Button uploadBtn;;
	private HintsDialog exitdialog;
	/**
	 * Every household lookup uses the first member's residence id, so the list must be non-empty
	 * or the click handler throws IndexOutOfBoundsException.
	 */
	private List<PoorFamilyMemberEntity> familyMemberList;
	/**
	 * May be null; only the location upload is skipped then.
	 */
	private BDLocation mBdLoc;
	private UploadLocationPresenter mPrenster;
	
	public FamilyMemberListBottom(Activity a, List<PoorFamilyMemberEntity> familyMemberList, BDLocation bdLoc, UploadLocationPresenter prenster) {
		mActivity = a;
		this.familyMemberList = familyMemberList;
		mBdLoc = bdLoc;
		mPrenster = prenster;
	}

	@Override
	public View getView(int position, ViewGroup viewGroup) {
		View v = mActivity.getLayoutInflater().inflate(R.layout.gather_member_photo_item_upload, viewGroup ,false);
		updateView(v,position,viewGroup);
		return v;
	}

	@Override
	public void updateView(View view, int position, ViewGroup viewGroup) {
		uploadBtn = (Button)view.findViewById(R.id.upload_btn);
		uploadBtn.setOnClickListener(this);
		uploadBtn.setText(mActivity.getResources().getString(R.string.sumbit_upload));
	}

	@Override
	public void onClick(View v) {
		boolean isShowDialog = true;
		// The cache flag is read once and decides which count query applies to every member.
		boolean isHavCache = GatherUtils.isHaveGatherCacheDataById(200001, familyMemberList.get(0).getResidence_id());
		// The loop stops at the first nonzero count. Example: counts 0, 2, 0 stop at i = 1 with
		// isShowDialog false, so the upload then needs "4G" or "WIFI".
		for(int i=0; i <familyMemberList.size(); i++ ){
			if(isHavCache){
				if(FamilyMemberListGahterFactory.quetyAllUnUploadEDTypeCount(i,familyMemberList,familyMemberList.get(0).getResidence_id())!= 0){
					isShowDialog = false;
					break;
				}
			}else{
				if(FamilyMemberListGahterFactory.defaultQuetyTypeCount(i,familyMemberList,familyMemberList.get(0).getResidence_id()) != 0){
					isShowDialog = false;
					break;
				}
			}
		}
		
		// An all-zero result goes through the confirmation dialog, which needs a network of any
		// type.
		if(isShowDialog){
			if (NetworkUtils.isNetworkAvailable(mActivity)){
				exit(v);
			}else{
				ToastUtil.showToast(mActivity,"网络不佳");
			}
		}else{
			if (NetworkUtils.isNetworkAvailable(mActivity)){
				String networkType = NetworkUtils.GetNetworkType(mActivity);			
				// Any other type string gets the same toast as having no network at all.
				if (TextUtils.equals(networkType, "4G")|| TextUtils.equals(networkType, "WIFI")){
					startUpload(v);
				}else{
					ToastUtil.showToast(mActivity,"网络不佳");
				}
			}else{
				ToastUtil.showToast(mActivity,"网络不佳");
			}
		}
	}
	
	/**
	 * The positive button uploads; the negative one only dismisses, leaving the data as it is.
	 */
	private void exit(final View v) {
		// 弹出对话框
		exitdialog = new HintsDialog(mActivity, "温馨提示", "信息尚未采集完成，是否提交？");
		exitdialog.setButton(new BaseDialog.ButtonListener() {
			@Override
			public void OnPositiveButtonClickListener(String data) {
				startUpload(v);
			}
		});
		exitdialog.setNegtiveButton(new BaseDialog.ButtonListener() {
			@Override
			public void OnPositiveButtonClickListener(String data) {
				exitdialog.dismiss();
			}
		});
		exitdialog.show();
	};

	private void startUpload(View v) {
		// Work runs off the UI thread. Any exception is logged and the remaining steps are
		// skipped, so a failure in the upload call leaves the cache flag unchanged.
		HelpPoorApplication.appThreadExecutor.execute(new Runnable(){
			@Override
			public void run() {						
				try {
					String id = familyMemberList.get(0).getResidence_id();
					// Rows are set to state 2 before the upload call, so they are already changed
					// in the database when it starts.
					updateUploadState(mActivity,id,2);
					UploadManager.getInstance().uploadPicByDB(mActivity);						
					// Needs both a location and a presenter; missing either skips only this step.
					if(mBdLoc!=null && mPrenster!=null){								
						LocationInfo info = getLocationInfoEntity(id,mBdLoc);
						mPrenster.tryUploadLocationInfo(info,UploadLocationModel.UPLOAD_TYPE_HOUSEHODE);
					}
					GatherUtils.setGatherCacheStatus(200001, id, false);
				} catch (Exception e) {
					AspLog.e("error",e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		});
		
		// Runs right after the task is queued, not after it finishes, so the uploading page opens
		// while the work may still be running.
		if (v.getId() == R.id.upload_btn) {
			// 启动上传专用页面
			LaunchUtil launch = new LaunchUtil(mActivity);
			Intent intent = launch.getLaunchIntent("",
					"helpPoor://uploading", null, false);
			mActivity.startActivity(intent);
		}

	}
	
	/**
	 * Only rows for this household still at updateState 0 are changed, so rows already at 1 or 2
	 * are left alone. An empty result writes nothing, and a DbException is printed and swallowed.
	 */
	private void updateUploadState(Context context,String houseId,int status){
		try {
			DbUtils db = DbUtils.create(context);
			Selector selector = Selector.from(UploadpicVO.class).where("householdhfId", "=", houseId)
					.and("updateState", "=", 0);
			List<UploadpicVO> list = db.findAll(selector);
			if(list != null && list.size() >0){
				for(UploadpicVO picVo : list){
					picVo.setUpdateState(status);
					if("B04000".equals(picVo.getPictureType())){  //开会录音、参会人员
						// Missing preference values fall back to an empty string.
						picVo.setPictureDescribe((String) SPUtils.get(context,"key_record_photo_describle",""));
						picVo.setPerson((String) SPUtils.get(context,"key_meeting_photo_describle",""));
					}
					picVo.setHouseholdhfId(houseId);
				}
				db.saveOrUpdateAll(list);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	private void showCacheTip(final String id, final BDLocation bdLoc){
		final HintsDialog hintdialog = new HintsDialog(mActivity, "提示", "当前网络不佳，是否暂存数据？");
		hintdialog.setStyle(HintsDialog.STYLE_DEFAULT);
		hintdialog.setCancelable(false);
		hintdialog.setnegativeName("不用了");
		hintdialog.setButton(new BaseDialog.ButtonListener() {

			@Override
			public void OnPositiveButtonClickListener(String data) {
				hintdialog.dismiss();
				GatherUtils.setGatherCacheStatus(200001, id,
						true);
				updateUploadState(mActivity,id,1);
				GatherUtils.saveLocation(bdLoc,id);
				LaunchUtil launch = new LaunchUtil(mActivity);
				Bundle bundle = new Bundle();	
				Intent intent = launch.getLaunchIntent("",
						"helpPoor://uploading", bundle,false);
				intent.putExtra("key_intent_uploadview_text1", "暂存成功");
				intent.putExtra("key_intent_uploadview_text2", "请于有网络的情况下重新提交数据.");
				mActivity.startActivity(intent);
			}
		});
		hintdialog.setNegtiveButton(new BaseDialog.ButtonListener() {

			@Override
			public void OnPositiveButtonClickListener(String data) {
				if (hintdialog != null) {
					hintdialog.dismiss();
				}
			}
		});
		hintdialog.show();
	}
	
	/**
	 * Builds the payload from the household id and the fix's latitude and longitude only; no other
	 * fields of the location are copied.
	 */
	private LocationInfo getLocationInfoEntity(String id, BDLocation bdLoc){
		LocationInfo info = new LocationInfo();
		info.setOwenerId(id);
		info.setLatitude(bdLoc.getLatitude());
		info.setLongitude(bdLoc.getLongitude());
		return info;
	}
}
