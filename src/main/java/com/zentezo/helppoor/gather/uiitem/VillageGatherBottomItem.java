/*
 * Renders the submit row for ordinary village photo gathering and decides whether to upload now,
 * cache for later or refuse. Meeting and record texts arrive through event-bus subscriptions; each
 * is kept in a field and also written to SPUtils. On click, each text is required only when the
 * database holds photos of its type whose update state is not 2. With 4G or WIFI the record gets
 * state 2 and the picture and location uploads run on VillageGatherPhotoFactory's executor, with
 * the uploading screen opened after 1.5 seconds; otherwise, including no network, a dialog offers
 * to cache with state 1.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.hpinterface.HPCallBack;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.event.MeetingEditTextEvent;
import com.zentezo.helppoor.event.RecordEditTextEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.datafactory.VillageGatherPhotoFactory;
import com.zentezo.helppoor.gather.upload.UploadManager;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.uploadlocation.UploadLocationModel;
import com.zentezo.helppoor.uploadlocation.UploadLocationPresenter;
import com.zentezo.helppoor.uploadlocation.UploadLocationView;
import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;
import com.zentezo.helppoor.utils.NetworkUtils;
import com.zentezo.helppoor.utils.SPUtils;
import com.baidu.location.BDLocation;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.util.AspLog;

/**
 * 普通照片提交
 *
 */
public class VillageGatherBottomItem extends AbstractListItemData implements View.OnClickListener,UploadLocationView{
    Activity mActivity;
    private BDLocation bdLoc;    // 定位实体
    private UploadLocationPresenter prenster;
    private Handler mhHandler;
    private HPCallBack callBack;
    /**
     * Temporary record id, used as the villager id in database queries and updates, as the owner
     * of the location and as the cache-status key.
     */
    private String id;
    /**
     * Description box from the most recently bound view; onClick clears it after a submit passes
     * the checks.
     */
    private EditText desContent;
    /**
     * Latest record and meeting texts from the event bus; each is null until its first event
     * arrives.
     */
    private String recordContent;
    private String meetContent;
    
    public VillageGatherBottomItem(Activity registerPlanPolicyTabAct, String temporaryId, BDLocation bdLocation, HPCallBack callback) {
        mActivity = registerPlanPolicyTabAct;
        id = temporaryId;
        callBack = callback;
        this.bdLoc = bdLocation;
        // The presenter holds this item as its view, so location upload results come back through
        // the UploadLocationView methods below.
        prenster = new UploadLocationPresenter(this, mActivity.getApplicationContext());        
        // Bound to the looper of the constructing thread; onClick uses it to delay opening the
        // uploading screen.
        mhHandler=new Handler();
        ManagedEventBus evbus = new ManagedEventBus(mActivity);
        
        evbus.subscribeEvent(this, RecordEditTextEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
            @Override
            public void handleBusEvent(Object sender, Object eventtype) {
                RecordEditTextEvent recordEditTextEvent = (RecordEditTextEvent)eventtype;
                recordContent = recordEditTextEvent.getEditContent();
                AspLog.d("su","recordContent---->"+recordContent);
                // Besides the field, each text is stored in preferences under its own key, here
                // key_record_photo_describle and below key_meeting_photo_describle.
                SPUtils.put(mActivity, "key_record_photo_describle", recordContent);
            }
        });
        
        evbus.subscribeEvent(this, MeetingEditTextEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
            @Override
            public void handleBusEvent(Object sender, Object eventtype) {
                MeetingEditTextEvent meetingEditTextEvent = (MeetingEditTextEvent)eventtype;
                meetContent = meetingEditTextEvent.getEditContent();
                AspLog.d("su","meetContent---->"+meetContent);
                SPUtils.put(mActivity, "key_meeting_photo_describle", meetContent);
            }
        });
        
    }
    
    @Override
    public View getView(int position, ViewGroup viewGroup) {
        View v = mActivity.getLayoutInflater().inflate(R.layout.gather_photo_item_upload, viewGroup, false);
        updateView(v, position, viewGroup);
        return v;
    }
    
    @Override
    public void updateView(View view, int position, ViewGroup viewGroup) {
        // The description box stays visible here and is kept so onClick can clear it.
        desContent = (EditText)view.findViewById(R.id.photo_des_edt);
        Button uploadBtn = (Button) view.findViewById(R.id.upload_btn);
        uploadBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (NetworkUtils.isNetworkAvailable(mActivity)) {
            String strType = NetworkUtils.GetNetworkType(mActivity);
            // Only the strings 4G and WIFI from GetNetworkType allow an immediate upload; any
            // other connected type goes to the cache dialog.
            if (!TextUtils.equals(strType, "4G") && !TextUtils.equals(strType, "WIFI")) {
                showCacheTip();
            }else if (isMeetedOrRecordPhotoSeleted(id,"A03000") && TextUtils.isEmpty(meetContent)) {
                ToastUtil.showCommonToast(mActivity, "扶贫会议纪要不能为空", 1000);
            }else if (isMeetedOrRecordPhotoSeleted(id,"A02000") && TextUtils.isEmpty(recordContent)) {
                ToastUtil.showCommonToast(mActivity, "事项记录不能为空", 1000);
            } else {
                // The caller is notified before the background work is queued, so it is told
                // whether or not the upload later succeeds.
                callBack.callback(null, true);
                // Cleared on the UI thread before the background task is queued.
                desContent.setText("");
                // The steps run in order off the UI thread: state 2 with null description, fund,
                // year and month, then the upload pass, then the location; an exception skips
                // every later step.
                VillageGatherPhotoFactory.threadExecutor.execute(new Runnable() {
                    public void run() {
                        try {
                            // 更新数据库状态
                            GatherUtils.updateUploadStateByVillageId(mActivity,id, 2, null,null,null,null);
                            // 开始去上传
                            UploadManager.getInstance().uploadPicByDB(mActivity);
                           
                            // 上传地点信息
                            LocationInfo lf = getLocationInfoEntity(bdLoc);
                            // A null result means no fix is known, and the location upload is
                            // skipped.
                            if(lf!=null){
                                prenster.tryUploadLocationInfo(lf,UploadLocationModel.UPLOAD_TYPE_VILLAGE);
                            }
                            // Every cache-status call in this item uses the fixed type 100001; it
                            // is cleared only after the earlier steps returned without throwing.
                            GatherUtils.setGatherCacheStatus(100001, id, false);
                        } catch (Exception e) {
                            AspLog.e("error", e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                });
                // The uploading screen opens 1.5 seconds after the click, without waiting for the
                // background task to finish.
                mhHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        LaunchUtil ll = new LaunchUtil(mActivity);
                        Bundle data = new Bundle();
                        Intent in = ll.getLaunchIntent("",
                                "helpPoor://uploading", data, false);
                        mActivity.startActivity(in);
                    }
                }, 1500);
            }
        } else {
            // With no network at all this item offers the same cache dialog as on a weak
            // connection.
            showCacheTip();
        }
    }
    
    /**
     * 初始化 地点信息 
     * @param bdloc
     * @return LocationInfo
     */
    private LocationInfo getLocationInfoEntity(BDLocation bdloc){
        // Returns null for a null fix; otherwise fills the owner id, latitude and longitude from
        // it.
        LocationInfo lf = null;
        if(bdloc==null){
            lf = null;
        }else{
            lf = new LocationInfo();
            lf.setOwenerId(id);
            lf.setLatitude(bdloc.getLatitude());
            lf.setLongitude(bdloc.getLongitude());
        }
        return lf;
    }
    
    private void showCacheTip() {
        // Positive button caches the record with state 1; negative only closes the dialog, which
        // cannot be cancelled any other way.
        final HintsDialog hintdialog = new HintsDialog(mActivity, "提示", "当前网络不佳，是否暂存数据？");
        hintdialog.setStyle(HintsDialog.STYLE_DEFAULT);
        hintdialog.setCancelable(false);
        hintdialog.setnegativeName("不用了");
        hintdialog.setButton(new BaseDialog.ButtonListener() {
            
            @Override
            public void OnPositiveButtonClickListener(String msg) {
                hintdialog.dismiss();
                
                //将总的状态设置为暂存状态
                GatherUtils.setGatherCacheStatus(100001, id, true);
                // 更新数据库状态
                GatherUtils.updateUploadStateByVillageId(mActivity,id,
                        1, "",null,null,null);
                // 缓存地点信息 
                if(bdLoc!=null){
                    // The location is cached only when a fix exists; setBdLoc may have replaced it
                    // since construction.
                    GatherUtils.saveLocation(bdLoc, id);
                }
                LaunchUtil ll = new LaunchUtil(mActivity);
                Bundle data = new Bundle();
                Intent in = ll.getLaunchIntent("", "helpPoor://uploading", data, false);
                // These extras carry the cached-success text to the uploading screen; the
                // direct-upload path opens the same screen without them.
                in.putExtra("key_intent_uploadview_text1", "暂存成功");
                in.putExtra("key_intent_uploadview_text2", "请于有网络的情况下重新提交数据.");
                mActivity.startActivity(in);
            }
        });
        hintdialog.setNegtiveButton(new BaseDialog.ButtonListener() {
            
            @Override
            public void OnPositiveButtonClickListener(String msg) {
                if (hintdialog != null) {
                    hintdialog.dismiss();
                }
            }
        });
        hintdialog.show();
    }
    
    /**
     * (备注) 判空
     */
    private boolean isFullMark() {
        if (desContent != null && !TextUtils.isEmpty(desContent.getText().toString())) {
            return true;
        } else {
            ToastUtil.showCommonToast(mActivity, "请填写备注", 1000);
            return false;
        }
    }
    
    /**
     * 判断当前村民下是否有指定类型且尚未上传完成的照片
     * @param villagefId
     * @param pictureType
     * @return boolean
     */
    private boolean isMeetedOrRecordPhotoSeleted(String villagefId,String pictureType){
        boolean isExitPicture = false;
        try {
                // Counts UploadpicVO rows for this id with the given picture type and an
                // updateState other than 2; for example, two such A03000 rows give a count of 2
                // and the method returns true.
                Selector selector = Selector.from(UploadpicVO.class)//其实就是数据库表
                        .where("villagerfId", "=", villagefId)
                        .and("updateState", "!=", 2)
                        .and("pictureType", "=", pictureType);
                DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());
                long count=db.count(selector);
                AspLog.i("su", "isMeetedOrRecordPhotoSeleted---count>"+count);
                if(count>0){
                    isExitPicture=true;
                }
            } catch (Exception ex) {
                // A query error is logged and the method returns false, so the matching text is
                // then not required.
                ex.printStackTrace();
            }
            return isExitPicture;
    }
    
    @Override
    public void showProgress() {
        
    }

    @Override
    public void hideProgress() {
        
    }

    @Override
    public void onUploadSuccess() {
        // After the presenter reports a successful location upload, the cached location for this
        // id is cleared.
        GatherUtils.clearLocationCacheData(id);
    }

    @Override
    public void onUploadFail(String msg) {

    }

    @Override
    public void onLocationNull() {

    }

    /**
     * Replaces the fix used by later clicks and by the cache dialog; a task already queued reads
     * the field only when it runs.
     */
    public void setBdLoc(BDLocation bdLoc) {
        this.bdLoc = bdLoc;
    }
}
