/*
 * Shows a map dialog for signing in at a household and posts the current position to the server.
 * onCreate sets the layout and runs init(), which finds the views, turns on the map's location
 * layer and then calls initLocation(), so the view fields are set before fixes begin to arrive.
 * Each accepted fix from the application-wide LocationService is kept in bdLocation, drawn on the
 * map and written as an address into the tip button. The buttons are reported to
 * OnQianDaoListener, and sign() sends the last kept fix for the household.
 */
package com.zentezo.helppoor.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.http.DialogRequest;
import com.zentezo.helppoor.common.http.DialogResultCallback;
import com.zentezo.helppoor.entity.GoSignEntity;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;
import com.zentezo.helppoor.loacation.LocationService;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.utils.AppUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class QianDaoDialog extends Dialog implements View.OnClickListener, BDLocationListener {

    /**
     * 添加到地图上的图标--未标记
     */
    private Bitmap imgUnSigned;

    /**
     * 上下文环境
     */
    private Activity mContext;

    /**
     * 地图对象
     */
    private MapView mapView;
    /**
     * Taken from mapView in init(), so it is null before onCreate; freshBaiduMap checks this
     * before drawing.
     */
    private BaiduMap mBaiduMap;

    /**
     * Last fix whose type is GPS or network, in gcj02 coordinates; it stays null until the first
     * such fix, and sign() and the my-location button do nothing while it is null.
     */
    private BDLocation bdLocation = null;
    private ImageView ivFreshBtn;

    private Button btnLocationTip;
    private TextView tvHintUpload;

    /**
     * Created in init(); runs the delayed tip updates after a refresh and after a sign-in reply.
     */
    private Handler handler;

    private PoorFamilyBasicInfoEntity data;

    /**
     * Null with the one-argument constructor, so every callback checks it before use.
     */
    private OnQianDaoListener listener;

    public QianDaoDialog(Activity context) {
        super(context);
        this.mContext = context;
    }

    /**
     * init() shows vo's householder name in onCreate, and every accepted fix places its marker.
     * Without a vo (the one-argument constructor) the dialog keeps its own title and no marker.
     */
    public QianDaoDialog(Activity context, int themeResId, PoorFamilyBasicInfoEntity vo, OnQianDaoListener listener) {
        super(context, themeResId);
        this.mContext = context;
        this.data = vo;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qiandao_map);
        // Outside taps do nothing, so the dialog closes through the close button, cancel() or a
        // successful sign-in, and each of these releases the location listener.
        setCanceledOnTouchOutside(false);
        init();
    }

    private void init() {

        TextView poorNameTv = (TextView) findViewById(R.id.tv_poor_name);

        // With no entity or an empty householder name, the layout's own text stays.
        if (data != null && !TextUtils.isEmpty(data.getHouse_holder())) {
            poorNameTv.setText(data.getHouse_holder());
        }

        mapView = (MapView) findViewById(R.id.mapview);
        btnLocationTip = (Button) findViewById(R.id.btn_location);
        Button btnQianDao = (Button) findViewById(R.id.btn_next);

        tvHintUpload = (TextView) findViewById(R.id.tv_hint_upload);

        ivFreshBtn = (ImageView) findViewById(R.id.iv_refresh);

        ImageView closeQianDaoImagView = (ImageView) findViewById(R.id.del_qiaodao_dialog);

        ImageView locationAction = (ImageView) findViewById(R.id.qiandao_mylocation);

        ivFreshBtn.setOnClickListener(this);
        btnQianDao.setOnClickListener(this);
        closeQianDaoImagView.setOnClickListener(this);
        locationAction.setOnClickListener(this);

        mBaiduMap = mapView.getMap();
        // The location layer must be on for setMyLocationData to draw the position dot.
        mBaiduMap.setMyLocationEnabled(true);

        handler = new Handler();

        // Called last because fixes are drawn into mapView and btnLocationTip, which are found
        // above.
        initLocation();
    }

    /**
     * Registers this dialog on the shared service. Closing, cancelling or a successful sign-in
     * unregisters it. The 5000
     * ms scan span matches the 5000 ms delay used by the refresh button.
     */
    public void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);// 打开gps
        // Fixes come in gcj02; every drawing step converts them with AppUtils.getBd0911 before
        // use.
        option.setCoorType("gcj02");
        option.setAddrType("all");
        option.setScanSpan(5000);//设置发起定位请求的间隔时间为5000ms

        option.setIsNeedAddress(true);
        // The service belongs to the application, so this dialog adds itself as one listener
        // rather than owning the client.
        locationService = ((HelpPoorApplication) mContext.getApplication()).locationService;
        locationService.registerListener(this);
        locationService.setLocationOption(option);
        locationService.start();// 启动定位SDK
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The listener is told first, while the map is still alive; then the listener is
            // removed, the marker bitmap is recycled and the map view is destroyed before
            // dismissing. addOverlay decodes the bitmap again if it was recycled.
            case R.id.del_qiaodao_dialog:
                if (listener != null) {
                    listener.onCloseClick(this);
                }
                locationService.unregisterListener(this);
                mBaiduMap.setMyLocationEnabled(false);
                if (imgUnSigned != null) {
                    imgUnSigned.recycle();
                }
                mapView.onDestroy();
                dismiss();
                break;

            // The tip shows the "getting" text and the refresh icon is hidden; 5000 ms later the
            // icon comes back and the tip shows the last kept address, if there is one. A refresh
            // that yields no new fix therefore shows the old address.
            case R.id.iv_refresh:

                btnLocationTip.setText(mContext.getResources().getString(
                        R.string.uplocation_getting));

                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ivFreshBtn.setVisibility(View.VISIBLE);

                            if (bdLocation != null) {
                                btnLocationTip.setText(bdLocation.getAddrStr());
                            }
                        }
                    }, 5000);
                }

                ivFreshBtn.setVisibility(View.INVISIBLE);

                // A running client is stopped and started again, then asked for a fix at once
                // instead of waiting for the next 5000 ms scan.
                if (locationService != null) {
                    //先停止后开启
                    if (locationService.getClientState()) {
                        locationService.stop();
                    }
                    locationService.start();
                    //请求位置进一步确认
                    locationService.requestLocation();
                }


                if (listener != null) {
                    listener.onFreshClick(this);
                }
                break;

            case R.id.qiandao_mylocation:

                // Re-centres on the last kept fix and keeps the current zoom, unlike the first
                // fix, which also zooms to 18.
                if (mBaiduMap != null && bdLocation != null) {
                    LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                    LatLng bd0911Location = AppUtils.getBd0911(latLng);
                    // 构造定位数据
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(bdLocation.getRadius())
                            .direction(100).latitude(bd0911Location.latitude)
                            .longitude(bd0911Location.longitude).build();

                    mBaiduMap.setMyLocationData(locData);

                    //改变地图状态
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(bd0911Location);
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory
                            .newMapStatus(builder.build()));

                }

                break;
            // The dialog does not send the sign-in itself; the listener decides whether to call
            // sign().
            case R.id.btn_next:

                if (listener != null) {
                    listener.onQianDaoClick(this);
                }
                break;
        }
    }

    /**
     * Set in initLocation(); the refresh path checks it for null.
     */
    private LocationService locationService;

    /**
     * True until the first drawn fix. That fix centres the map and zooms to 18, and later fixes
     * only move the dot, so the user's own panning is not undone every 5 seconds.
     */
    private boolean isFirstLoc = true;

    /**
     * Converts the fix to bd09, sets it as the location-layer data with the fix radius as
     * accuracy, and puts its address in the tip. It returns early if init() has not run yet.
     */
    public void freshBaiduMap(BDLocation bdLocation) {

        if (mBaiduMap == null || btnLocationTip == null) {
            return;
        }

        LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        LatLng bd0911Location = AppUtils.getBd0911(latLng);
        // 构造定位数据
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(bdLocation.getRadius())
                .direction(100).latitude(bd0911Location.latitude)
                .longitude(bd0911Location.longitude).build();

        // 设置定位数据
        mBaiduMap.setMyLocationData(locData);

        if (isFirstLoc) {
            isFirstLoc = false;

            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(bd0911Location).zoom(18.0f);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }

        btnLocationTip.setText(bdLocation.getAddrStr());

    }


    @Override
    public void cancel() {
        // Released before super.cancel() because releaseLocation only works while isShowing() is
        // still true.
        releaseLocation();
        super.cancel();
    }

    private void releaseLocation() {
        // Because of the isShowing() check, a call after the dialog is gone does nothing; on
        // success the release is run before dismiss() for this reason.
        if (isShowing() && locationService != null) {
            locationService.unregisterListener(this);
            mBaiduMap.setMyLocationEnabled(false);
            mapView.onDestroy();
        }
    }

    public TextView getTipTextView() {
        return tvHintUpload;
    }

    public void setTitle(int title) {
        super.setTitle(title);
    }

    /**
     * Sizes the window after super.show(), since the attributes are set on the shown window. For
     * example, a 1080x1920 screen gives 864 wide (1080*0.8) and 1632 high (1920*0.85).
     */
    public void show(Activity activity) {
        super.show();
        WindowManager wm = activity.getWindowManager();
        Display d = wm.getDefaultDisplay(); // 为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
        p.height = (int) (d.getHeight() * 0.85); // 高度设置为屏幕的0.85
        getWindow().setAttributes(p);
    }

    /**
     * 添加标记
     */
    private void addOverlay(PoorFamilyBasicInfoEntity data) {

        // The bitmap is decoded on first use and again after the close button has recycled it.
        if ((imgUnSigned == null) || imgUnSigned.isRecycled()) {
            imgUnSigned = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_point_uncollect);
        }
        // createLatLng gives null when there is no household entity, and then no marker is added.
        LatLng latlngObject = createLatLng(data);
        if (latlngObject != null) {
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(imgUnSigned);

            LatLng bd0911Location = AppUtils.getBd0911(latlngObject);

            OverlayOptions option = new MarkerOptions().position(bd0911Location).icon(bitmap).draggable(false)
                    .animateType(MarkerOptions.MarkerAnimateType.grow).period(8000);
            mBaiduMap.addOverlay(option);
        }
    }

    private LatLng createLatLng(PoorFamilyBasicInfoEntity vo) {
        if (vo != null) {
            try {
                double latD = vo.getLatitude();
                double longD = vo.getLongitude();
                return new LatLng(latD, longD);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {

        int type = bdLocation.getLocType();
        // Any other fix type is ignored, so bdLocation keeps the last good fix instead of being
        // replaced by a failed one.
        if (type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation) {

            // The fix is stored even while the dialog is hidden, so sign() still has a position;
            // it is drawn only while the dialog is showing.
            this.bdLocation = bdLocation;

            if (this.isShowing()) {
                addOverlay(data);
                freshBaiduMap(bdLocation);
            }
        }
    }

    /**
     * Posts requestId, the login tk, the residence id and the raw gcj02 coordinates of the last
     * fix to URL_VISIT; unlike the map, no bd09 conversion is done. Without a fix it returns and
     * nothing is sent.
     */
    public void sign(PoorFamilyBasicInfoEntity data) {
        if (bdLocation != null) {
            LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            Log.d("QianDaoDialog", "latLng.longitude:  " + latLng.longitude + "     latLng.latitude: " + latLng.latitude);
            JSONObject param = new JSONObject();
            try {
                param.put("requestId", URLConfig.generateRequestID());
                param.put("tk", LoginUtil.getLoginInfo().getTk());
                param.put("residence_id", data.getResidence_id());
                param.put("longitude", latLng.longitude);
                param.put("latitude", latLng.latitude);
                StringEntity entity = new StringEntity(param.toString());
                DialogRequest.getIntance().deliveryResult(mContext,
                        URLConfig.URL_VISIT, entity, new GoSignEntity(),
                        new DialogResultCallback(mContext) {
                            @Override
                            public void onResponse(Object responseObj,
                                                   String reqId, boolean isSuccess, String msg) {
                                // A null reply ends here without showing any hint.
                                if (responseObj == null) {
                                    return;
                                }
                                GoSignEntity goSignEntity = (GoSignEntity) responseObj;
                                tvHintUpload.setVisibility(View.VISIBLE);
                                //签到成功
                                if (goSignEntity != null
                                        && goSignEntity.getResult() == 1) {
                                    tvHintUpload.setText("签到成功");
                                    if (handler != null) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                releaseLocation();
                                                dismiss();
                                            }
                                        }, 3000);
                                    }
                                }
                                //签到未成功，显示服务端返回的消息
                                else if (goSignEntity != null && !TextUtils.isEmpty(goSignEntity.getMsg())) {
                                    tvHintUpload.setText(goSignEntity.getMsg());
                                    if (handler != null) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvHintUpload.setVisibility(View.GONE);
                                            }
                                        }, 3000);
                                    }
                                }
                                //签到失败
                                else {
                                    tvHintUpload.setText("签到失败");
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvHintUpload.setVisibility(View.GONE);
                                        }
                                    }, 3000);
                                }
                            }

                            @Override
                            public void onResponse(String reqId, HttpResponse response, String respString, String msg) {

                            }

                            @Override
                            public String getTitle() {
                                // The callback's title text, meaning "signing in...".
                                return "正在签到...";
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One callback for each of the three buttons, each passing the dialog so the receiver can call
     * sign() or read getTipTextView().
     */
    public interface OnQianDaoListener {
        public void onCloseClick(QianDaoDialog dialog);

        public void onFreshClick(QianDaoDialog dialog);

        public void onQianDaoClick(QianDaoDialog dialog);
    }
}
