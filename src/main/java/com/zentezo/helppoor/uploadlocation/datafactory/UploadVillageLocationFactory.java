/*
 * Drives the village-location upload screen: it reads the village record from the launching
 * intent, binds the map and buttons once the activity is created, starts a shared location service
 * and listens for its result broadcasts. Each successful broadcast moves the map marker, shows the
 * address and sets isLocateSuccess, which gates going on to the photo-gathering page from the next
 * button or the location row. On every resume, if the village already has coordinates and
 * coord_operate is 1, a dialog with a three-second countdown skips ahead on its own. Destroy
 * cancels the timer, unregisters the receiver and tears down the map and location service.
 */
package com.zentezo.helppoor.uploadlocation.datafactory;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.entity.VillageBasicInfoEntity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uploadlocation.LocationUtils;
import com.zentezo.helppoor.uploadlocation.vo.Location;
import com.zentezo.helppoor.utils.AppUtils;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.LaunchUtil;

public class UploadVillageLocationFactory extends AbstractMemListDataFactory implements View.OnClickListener {

    private  TextView tvHouseHolder;
    private  MapView mapView;
    private  BaiduMap mBaiduMap;
    private  Button btnLocation;
    private  Button btnNextStep;//下一步按钮
    private  TextView tvHintUpload;//提示信息
    private  ImageView ivFreshBtn;//重新定位
    private VillageBasicInfoEntity.Country country;
    private String type;
    /**
     * Address from the latest successful broadcast; its text is shown on btnLocation.
     */
    private Location loc;
    /**
     * Raw fix from the latest successful broadcast; the next button forwards it to the photo page.
     */
    private BDLocation bdLoc;
    /**
     * Only the first successful fix recentres the camera; later fixes just move the marker.
     */
    private  boolean isFirstLoc = true;
    private  BroadcastReceiver  mBDMapBroadcastReceiver;
    /**
     * Set by every broadcast, so a failed refresh blocks the next step even after an earlier
     * success.
     */
    private  boolean isLocateSuccess = false;
    private Activity mActivity;
    private CountDownTimer countDownTimer;

    /**
     * When the intent has no village extra, country stays null, and the navigation methods then
     * build an intent but never start it.
     */
    public UploadVillageLocationFactory(Activity activity, Collection list) {
        super(activity, list);
        this.mActivity = activity;
        if(activity.getIntent()!= null){
            Serializable obj = activity.getIntent().getSerializableExtra("key_intent_countyr_info");
            if(obj!= null){
                country = ((VillageBasicInfoEntity.Country)obj);
            }
            type = activity.getIntent().getStringExtra("key_intent_upload_photo_tag");
        }

    }

    @Override
    public List<AbstractListItemData> readItems() {
        List<AbstractListItemData> list = new ArrayList<AbstractListItemData>();
        return list;
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // initView must run first because initVar attaches listeners to views it finds and reads
        // mapView.
        initView();
        initVar();
    }

    @Override
    public PageInfo getPageInfo() {
        return null;
    }
    /**
     * Created at the end of initVar; onClick checks it for null before posting.
     */
    private Handler handler;
    private void initView(){
        tvHouseHolder = (TextView) mCallerActivity.findViewById(R.id.tv_poor_name);
        // The login's country name is used only when a village record exists but its name is
        // empty; with no record the label is left as laid out.
        if(country != null){
            if(!TextUtils.isEmpty(country.getVillageName())){
                tvHouseHolder.setText(country.getVillageName());
            }else if(!TextUtils.isEmpty(LoginUtil.getLoginInfo().getCountry_name())){
                tvHouseHolder.setText(LoginUtil.getLoginInfo().getCountry_name());
            }
        }
        mapView = (MapView) mCallerActivity.findViewById(R.id.mapview);
        btnLocation = (Button) mCallerActivity.findViewById(R.id.btn_location);
        btnNextStep = (Button) mCallerActivity.findViewById(R.id.btn_next);
        tvHintUpload = (TextView) mCallerActivity.findViewById(R.id.tv_hint_upload);
        ivFreshBtn = (ImageView) mCallerActivity.findViewById(R.id.iv_refresh);
        View view = mCallerActivity.findViewById(R.id.title);
        if(view != null) ((TextView)view).setText("村位置上传");
        LinearLayout gatherVillageLocation = (LinearLayout)mCallerActivity.findViewById(R.id.gather_village_location_ly);
        gatherVillageLocation.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Taps before a successful fix are ignored without any message.
                if(isLocateSuccess){
                    toPhotoGather();
                }
            }

        });
    }

    private void initVar(){
        btnNextStep.setOnClickListener(this);
        ivFreshBtn.setOnClickListener(this);
        mBaiduMap = mapView.getMap();
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 开始定位
        getLocationReceiver();
        startLocationService();
        handler = new Handler();
    }

    /**
     * Runs on every resume and returns at once when there is no village record.
     */
    private  void isJump(){
        if(country == null) {
            return;
        }

        int isCanEdit = country.getCoord_operate();

        boolean isHaveCollect = country.isCoord();

        if(isHaveCollect && (isCanEdit == 1)) {
            final HintsDialog hintdialog = new HintsDialog(mCallerActivity, "提示",  "地理位置已采集,即将跳过此步骤\n"+mCallerActivity.getString(R.string.button_jump));
            hintdialog.setStyle(HintsDialog.STYLE_DEFAULT);
            hintdialog.setCancelable(false);
            hintdialog.setCanceledOnTouchOutside(false);
            hintdialog.setpositive("确定");
            hintdialog.setnegativeName("取消");
            hintdialog.setButton(new BaseDialog.ButtonListener() {

                @Override
                public void OnPositiveButtonClickListener(String data) {
                    // Cancelling the timer stops onFinish from navigating a second time.
                    toPhotoGather();
                    if(countDownTimer != null)
                        countDownTimer.cancel();
                }
            });
            hintdialog.setNegtiveButton(new BaseDialog.ButtonListener() {

                @Override
                public void OnPositiveButtonClickListener(String data) {
                    // Declining also finishes this activity, returning to the previous page
                    // instead of collecting again.
                    if(countDownTimer != null)
                        countDownTimer.cancel();
                    if(hintdialog != null) hintdialog.dismiss();
                    toPrePage();
                }
            });
            hintdialog.show();
            // The timer starts after show, so its first tick replaces the hint text with the
            // countdown version.
            countDownTimer = autoToNextPage(hintdialog);
        }

    }

    private CountDownTimer autoToNextPage(final HintsDialog hintdialog){
        // Three seconds total with one-second ticks; onTick gets the milliseconds left and shows
        // them divided by 1000, truncated.
        CountDownTimer countDownTimer = new CountDownTimer(3*1000, 1000) {
            @Override
            public void onTick(long l) {
                SpannableString ss=new SpannableString("地理位置已采集,即将跳过此步骤\n跳过("+l/1000+"S)");
                // The first line is 15 characters, so the black span covers it; with l under 3000,
                // l/1000 is one digit, making the text 22 characters long, so the green span runs
                // from the line break to the end.
                ss.setSpan(new ForegroundColorSpan(Color.BLACK),0,15,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(Color.GREEN),15,22,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if(hintdialog != null){
                    TextView textView = hintdialog.getTvHints();
                    if(textView != null ){
                        textView.setText(ss);
                    }
                }

            }

            @Override
            public void onFinish() {
                // Same outcome as the positive button once the countdown runs out.
                if(hintdialog != null) hintdialog.dismiss();
                toPhotoGather();
            }
        }.start();
        return countDownTimer;
    }

    @Override
    public void onActivityResume() {
        Log.i("zqd", "resume");
        mapView.onResume();
        super.onActivityResume();
        // Checked after the map resumes, so the skip dialog can appear each time the page comes
        // back.
        isJump();
    }

    @Override
    public void onActivityPause() {
        Log.i("zqd", "pause");
        mapView.onPause();
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        Log.i("zqd", "destory");
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Pairs with the registration in getLocationReceiver; it has to happen before the service
        // is destroyed.
        mCallerActivity.unregisterReceiver(mBDMapBroadcastReceiver);
        mBDMapBroadcastReceiver = null;
        LocationUtils.getInstance(mCallerActivity.getApplicationContext()).destroy();
        mBaiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        super.onActivityDestroy();
    }

    public  void startLocationService()
    {
        // Uses the application context for the LocationUtils instance; refreshLocation passes the
        // activity instead.
        LocationUtils.getInstance(mCallerActivity.getApplicationContext()).start();
    }

    /**
     * 注册定位结果广播接收器
     */
    public  void  getLocationReceiver(){
        mBDMapBroadcastReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
                if(isSuccess)
                {
                    loc = (Location) intent.getParcelableExtra("address");
                    bdLoc = (BDLocation) intent.getParcelableExtra("location");

                    // The fix's latitude and longitude go through AppUtils.getBd0911 before being
                    // drawn or used as the camera target.
                    LatLng gcjLatLng = new LatLng( bdLoc.getLatitude(),  bdLoc.getLongitude());
                    LatLng bdu0911LatLng = AppUtils.getBd0911(gcjLatLng);

                    // Accuracy comes from the fix radius, while direction is always 100.
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(bdLoc.getRadius())
                            .direction(100)
                            .latitude(bdu0911LatLng.latitude)
                            .longitude(bdu0911LatLng.longitude).build();
                    mBaiduMap.setMyLocationData(locData);

                    if(isFirstLoc){
                        isFirstLoc = false;
                        MapStatus.Builder builder = new  MapStatus.Builder();
                        // Zoom 18 is applied once; after that the user's panning and zoom are left
                        // alone.
                        builder.target(bdu0911LatLng).zoom(18.0f);
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                    }
                    isLocateSuccess = true;
                    // The address replaces whatever refreshLocation or a failure put on the
                    // button.
                    btnLocation.setText(loc.getAddress());
                }else {
                    isLocateSuccess =false;
                    btnLocation.setText("获取失败，请稍后重试。");
                    Toast.makeText(mCallerActivity, "获取失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("android.aspire.location.GET_LOCATION");
        // From API 33 on, a runtime-registered receiver must declare whether it is exported; not
        // exported means it only gets broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mCallerActivity.registerReceiver(mBDMapBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mCallerActivity.registerReceiver(mBDMapBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_refresh:
            if(handler != null)
                handler.postDelayed(new Runnable() {//重新定位3.5秒后显示按钮
                    @Override
                    public void run() {
                        ivFreshBtn.setVisibility(View.VISIBLE);
                    }
                },3500);
            ivFreshBtn.setVisibility(View.INVISIBLE);
            refreshLocation();
            break;
        case R.id.btn_next:
            if(isLocateSuccess){
                String strURI = "helpPoor://path_village_gather_photo";
                LaunchUtil mLaunchUtil = new LaunchUtil(mCallerActivity);
                // Same target as toPhotoGather, but this path also attaches bdLoc under
                // key_intent_location_info.
                Intent intent = mLaunchUtil.getLaunchIntent(mCallerActivity.getString(R.string.tab_village_basic_info), strURI, null, false);
                if(country != null){
                    intent.putExtra("key_intent_countyr_info", country);
                    intent.putExtra("key_intent_location_info",bdLoc);
                    mCallerActivity.startActivity(intent);
                }


            }else{
                Toast.makeText(mCallerActivity, "无法获取当前位置，无法进行下一步操作。", Toast.LENGTH_SHORT).show();
            }

            break;
        default:
            break;
        }
    }

    private  void  refreshLocation(){
        // The getting text stays until the next broadcast replaces it with an address or a failure
        // message.
        btnLocation.setText(mCallerActivity.getResources().getString(R.string.uplocation_getting));
        LocationUtils.getInstance(mCallerActivity).refresh();
    }


    /**
     * Used by the location row, the skip dialog and the countdown; none of these pass the location
     * extra.
     */
    private void toPhotoGather(){
        String strURI = "helpPoor://path_village_gather_photo";
        LaunchUtil mLaunchUtil = new LaunchUtil(mCallerActivity);
        Intent intent = mLaunchUtil.getLaunchIntent(mCallerActivity.getString(R.string.tab_village_basic_info), strURI, null, false);
        if(country != null){
            intent.putExtra("key_intent_countyr_info", country);
            mCallerActivity.startActivity(intent);
        }
    }

    private void toPrePage() {
        // Uses the activity kept by the constructor.
        if(mActivity != null)
            mActivity.finish();
    }

}
