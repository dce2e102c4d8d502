/*
 * Renders the submit row at the bottom of a village-gathering list and drives what happens when
 * its button is pressed. The constructor subscribes to three edit-text events on the main thread,
 * so the latest fund, year and month text is held in fields. onClick later writes those fields
 * into the database through GatherUtils. On a 4G or WIFI connection it marks the record with state
 * 2 and starts UploadManager and the location upload on VillageGatherPhotoFactory's executor, then
 * opens the uploading screen after 1.5 seconds; on any other connected type it offers to cache the
 * data with state 1 instead.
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

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.hpinterface.HPCallBack;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.event.FundEditTextEvent;
import com.zentezo.helppoor.event.MonthEditTextEvent;
import com.zentezo.helppoor.event.YearEditTextEvent;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.datafactory.VillageGatherPhotoFactory;
import com.zentezo.helppoor.gather.upload.UploadManager;
import com.zentezo.helppoor.uploadlocation.UploadLocationModel;
import com.zentezo.helppoor.uploadlocation.UploadLocationPresenter;
import com.zentezo.helppoor.uploadlocation.UploadLocationView;
import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;
import com.zentezo.helppoor.utils.NetworkUtils;
import com.baidu.location.BDLocation;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.util.AspLog;

/**
 * "计划政策",村情采集的UI
 *  "提交"
 */
public class PlanPolicyGatherBottomItem extends AbstractListItemData implements View.OnClickListener,UploadLocationView{
    Activity mActivity;
    private BDLocation bdLoc;    // 定位实体
    private UploadLocationPresenter prenster;
    private Handler mhHandler;
    private HPCallBack callBack;
    /**
     * Temporary record id, used as the village id for database updates, as the owner of the
     * location and as the cache-status key.
     */
    private String id;
    /**
     * Latest text from the fund, year and month events; each is null until its first event
     * arrives.
     */
    private String mFund;
    private String mYear;
    private String mMonth;
    /**
     * Type id passed in; it decides whether a fund amount is required and keys the cache status.
     */
    private int mTypeId;

    
    public PlanPolicyGatherBottomItem(Activity registerPlanPolicyTabAct, int typeId, String temporaryId,
            BDLocation bdLocation, HPCallBack callback) {
        mActivity = registerPlanPolicyTabAct;
        id = temporaryId;
        mTypeId = typeId;
        callBack = callback;
        this.bdLoc = bdLocation;
        // The presenter holds this item as its view, so location upload results come back through
        // the UploadLocationView methods below.
        prenster = new UploadLocationPresenter(this, mActivity.getApplicationContext());
        // Bound to the looper of the constructing thread; onClick uses it to delay opening the
        // uploading screen.
        mhHandler=new Handler();
        ManagedEventBus evbus = new ManagedEventBus(mActivity);
        
        // Each subscription overwrites one field with the newest edit content, so only the last
        // value received before the button press is submitted.
        evbus.subscribeEvent(this, FundEditTextEvent.class,
                EventThread.MAIN_THREAD, new ObserverCallback() {
                    @Override
                    public void handleBusEvent(Object sender, Object eventtype) {
                        FundEditTextEvent fundEditTextEvent = (FundEditTextEvent)eventtype;
                        mFund = fundEditTextEvent.getEditContent();
                        AspLog.d("su","FundEditTextEvent--mFund->"+mFund);
                    }
                });
        
        evbus.subscribeEvent(this, YearEditTextEvent.class,
                EventThread.MAIN_THREAD, new ObserverCallback() {
                    @Override
                    public void handleBusEvent(Object sender, Object eventtype) {
                        YearEditTextEvent yearEditTextEvent = (YearEditTextEvent)eventtype;
                        mYear = yearEditTextEvent.getEditContent();
                        AspLog.d("su","yearEditTextEvent--mYear->"+mYear);
                    }
                });
        
        evbus.subscribeEvent(this, MonthEditTextEvent.class,
                EventThread.MAIN_THREAD, new ObserverCallback() {
                    @Override
                    public void handleBusEvent(Object sender, Object eventtype) {
                        MonthEditTextEvent monthEditTextEvent = (MonthEditTextEvent)eventtype;
                        mMonth = monthEditTextEvent.getEditContent();
                        AspLog.d("su","monthEditTextEvent--mMonth->"+mMonth);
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
        // The shared upload layout carries a description box that this row does not use, so it is
        // hidden.
        EditText desEdt=(EditText)view.findViewById(R.id.photo_des_edt);
        desEdt.setVisibility(View.GONE);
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
            }else if (TextUtils.isEmpty(mFund)&&((200002==mTypeId)||(100002==mTypeId))) {
                    ToastUtil.showCommonToast(mActivity,"涉及金额不能为空", 1000);
            } else {
                // The caller is notified before the background work is queued, so it is told
                // whether or not the upload later succeeds.
                callBack.callback(null, true);
                
                // The database and network steps run off the UI thread in order; an exception in
                // any step skips the rest, so for example a failed database update leaves the
                // cache flag set.
                VillageGatherPhotoFactory.threadExecutor.execute(new Runnable() {
                    public void run() {
                        try {
                            // 更新数据库状态
                            GatherUtils.updateUploadStateByVillageId(mActivity,id, 2, "",mFund,mYear,mMonth);
                            
                            // 开始去上传
                            UploadManager.getInstance().uploadPicByDB(mActivity);
                            
                            // 上传地点信息
                            if (bdLoc != null) {
                                // The location is sent only when a fix was given to the
                                // constructor.
                                LocationInfo lf = getLocationInfoEntity();
                                prenster.tryUploadLocationInfo(lf,UploadLocationModel.UPLOAD_TYPE_VILLAGE);
                            }
                            // The cache flag is cleared only after every earlier step returned
                            // without throwing.
                            GatherUtils.setGatherCacheStatus(mTypeId, id, false);
                        } catch (Exception e) {
                            AspLog.e("error", e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                });
                
                // The uploading screen opens 1.5 seconds after the click on the main thread,
                // without waiting for the background task to finish.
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
            // With no network at all this item only shows a toast and caches nothing.
            ToastUtil.showCommonToast(mActivity, "网络不可用，请检查网络！", 1000);
        }
    }
    
    /**
     * 初始化 地点信息 
     * @return LocationInfo
     */
    private LocationInfo getLocationInfoEntity(){
        // Builds the location payload keyed by the record id; onClick calls it only after checking
        // bdLoc for null.
        LocationInfo lf = new LocationInfo();
        lf.setOwenerId(id);
        lf.setLatitude(bdLoc.getLatitude());
        lf.setLongitude(bdLoc.getLongitude());
        return lf;
    }
    
    private void showCacheTip() {
        // Positive button caches the record with state 1 and the current fund, year and month;
        // negative only closes the dialog.
        final HintsDialog hintdialog = new HintsDialog(mActivity, "提示", "当前网络不网，是否暂存数据？");
        hintdialog.setStyle(HintsDialog.STYLE_DEFAULT);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        hintdialog.setCancelable(false);
        hintdialog.setnegativeName("不用了");
        hintdialog.setButton(new BaseDialog.ButtonListener() {
            
            @Override
            public void OnPositiveButtonClickListener(String msg) {
                hintdialog.dismiss();
                
                //将总的状态设置为暂存状态
                GatherUtils.setGatherCacheStatus(mTypeId, id, true);
                // 更新数据库状态
                GatherUtils.updateUploadStateByVillageId(mActivity,id,
                        1, "",mFund,mYear,mMonth);
                // 缓存地点信息 
                GatherUtils.saveLocation(bdLoc, id);
                // The two extras carry the cached-success text to the uploading screen; the
                // direct-upload path opens the same screen without them.
                LaunchUtil ll = new LaunchUtil(mActivity);
                Bundle data = new Bundle();
                Intent in = ll.getLaunchIntent("", "helpPoor://uploading", data, false);
                in.putExtra("key_intent_uploadview_text1", "暂存成功");
                in.putExtra("key_intent_uploadview_text2", "请于有网络的情况下重新提交数据.");
                mActivity.startActivity(in);
            }
        });
        // BaseDialog.ButtonListener has one method, so the negative button also implements
        // OnPositiveButtonClickListener.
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
     * Progress, failure and missing-location callbacks from the presenter are empty, so only a
     * successful location upload changes any state.
     */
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
}
