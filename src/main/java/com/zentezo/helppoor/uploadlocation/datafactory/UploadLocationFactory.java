/*
 * Drives the household location screen: it reads the family entity from the launching intent,
 * shows the device's position on a Baidu map and lets the user go on to the household photo screen
 * once a fix arrives. onActivityCreate looks up the views, registers a broadcast receiver and
 * starts LocationUtils. The receiver then updates the map, the address label and isLocateSuccess,
 * which gates the refresh and next buttons. Each resume runs isJump, which may offer to skip the
 * step, with a three-second auto-advance, when coordinates were already collected.
 * onActivityDestroy cancels that timer, unregisters the receiver, stops LocationUtils and releases
 * the map.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.hpinterface.UploadAndFinishFactoryCallback;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;
import com.zentezo.helppoor.event.FinishFactoryEvent;
import com.zentezo.helppoor.uploadlocation.LocationUtils;
import com.zentezo.helppoor.uploadlocation.vo.Location;
import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;
import com.zentezo.helppoor.utils.AppUtils;
import com.zentezo.helppoor.utils.NetworkUtils;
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

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.LaunchUtil;

public class UploadLocationFactory extends AbstractMemListDataFactory implements View.OnClickListener {

	private TextView tvHouseHolder;
	private MapView mapView;
	private TextView tvHintUpload;
	private ImageView ivFreshBtn;
	private Button btnLocation, btnNextStep;
	private Activity mActivity;
	private BroadcastReceiver mBDMapBroadcastReceiver;
	private Location loc;
	private BDLocation bdLoc;
	private BaiduMap mBaiduMap;
	/**
	 * Only the first successful fix moves and zooms the camera, so later fixes update the marker
	 * without resetting the user's view.
	 */
	private boolean isFirstLoc = true;
	/**
	 * Set only by the receiver. Until a fix succeeds, the next button ignores clicks and refresh
	 * only shows a toast.
	 */
	private boolean isLocateSuccess = false;
	private PoorFamilyBasicInfoEntity mEntity;
	/**
	 * Kept in a field so the dialog buttons and onActivityDestroy can stop the auto-advance before
	 * it launches the next screen.
	 */
	private CountDownTimer countDownTimer;
	private Handler handler;

	/**
	 * The entity stays null when the intent lacks the key_intent_family_info extra. Later code
	 * checks for this and then skips the name label, the skip dialog and navigation.
	 */
	public UploadLocationFactory(Activity activity, Collection collection) {
		super(activity, collection);
		this.mActivity = activity;
		if (activity.getIntent() != null) {
			Serializable allFamilyPObj = activity.getIntent().getSerializableExtra("key_intent_family_info");
			if (allFamilyPObj != null)
				mEntity = (PoorFamilyBasicInfoEntity) allFamilyPObj;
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
		// initView must run first, because initVar attaches listeners to the looked-up views and
		// takes the map from mapView.
		initView();
		initVar();
		initEventBus();
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

	private void initView() {
		tvHouseHolder = (TextView) mCallerActivity.findViewById(R.id.tv_poor_name);
		mapView = (MapView) mCallerActivity.findViewById(R.id.mapview);
		btnLocation = (Button) mCallerActivity.findViewById(R.id.btn_location);
		btnNextStep = (Button) mCallerActivity.findViewById(R.id.btn_next);
		tvHintUpload = (TextView) mCallerActivity.findViewById(R.id.tv_hint_upload);
		ivFreshBtn = (ImageView) mCallerActivity.findViewById(R.id.iv_refresh);
	}

	private void initVar() {
		btnNextStep.setOnClickListener(this);
		ivFreshBtn.setOnClickListener(this);
		mBaiduMap = mapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);

		// The receiver is registered before the location service starts, so the first result
		// broadcast already has a listener.
		getLocationReceiver();
		// 启动定位服务
		startLocationService();

		if (mEntity != null) {
			if (mEntity.getHouse_holder() != null)
				tvHouseHolder.setText(mEntity.getHouse_holder());
		}
		handler = new Handler();
	}

	@Override
	public void onActivityResume() {
		Log.i("dbg", "resume");
		mapView.onResume();
		super.onActivityResume();
		// Runs on every resume, so coming back to this screen shows the skip or modify dialog
		// again whenever coordinates exist.
		isJump(mEntity);
	}

	@Override
	public void onActivityPause() {
		Log.i("dbg", "pause");
		mapView.onPause();
		super.onActivityPause();
	}

	@Override
	public void onActivityDestroy() {
		Log.i("dbg", "destory");
		// Cancelling first keeps a pending onFinish from starting the next screen after this one
		// is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		mCallerActivity.unregisterReceiver(this.mBDMapBroadcastReceiver);
		mBDMapBroadcastReceiver = null;
		LocationUtils.getInstance(mCallerActivity.getApplicationContext()).destroy();
		// The map's location layer is turned off before mapView.onDestroy releases the map.
		mBaiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onActivityDestroy();
	}

	// 启动定位服务
	public void startLocationService() {
		LocationUtils.getInstance(mCallerActivity.getApplicationContext()).start();
	}

	public void getLocationReceiver() {
		mBDMapBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the isSuccess extra counts as a failure.
				boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
				if (isSuccess) {
					loc = intent.getParcelableExtra("address");
					bdLoc = intent.getParcelableExtra("location");
					LatLng gcjLatLng = new LatLng(bdLoc.getLatitude(), bdLoc.getLongitude());
					// The fix is converted with AppUtils.getBd0911 only for display. The
					// unconverted bdLoc is what stays in the field and is passed to the next
					// screen.
					LatLng bdu0911LatLng = AppUtils.getBd0911(gcjLatLng);
					// 构造定位数据
					MyLocationData locData = new MyLocationData.Builder().accuracy(bdLoc.getRadius()).direction(100).latitude(bdu0911LatLng.latitude).longitude(bdu0911LatLng.longitude).build();
					// 设置定位数据
					mBaiduMap.setMyLocationData(locData);
					if (isFirstLoc) {
						isFirstLoc = false;
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(bdu0911LatLng).zoom(18.0f);
						mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
					isLocateSuccess = true;
					btnLocation.setText(loc.getAddress());
				} else {
					// A failed fix clears the flag even after earlier successes, which blocks the
					// next button again.
					isLocateSuccess = false;
					btnLocation.setText("获取失败，请稍后重试。");
					Toast.makeText(mCallerActivity, "获取失败，请稍后重试。", Toast.LENGTH_SHORT).show();
				}

			}
		};
		// From Android 13 on, the receiver is registered as not exported, so only broadcasts from
		// inside the app reach it. Older versions lack that overload.
		IntentFilter intentFilter = new IntentFilter("android.aspire.location." + "GET_LOCATION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mCallerActivity.registerReceiver(mBDMapBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mCallerActivity.registerReceiver(mBDMapBroadcastReceiver, intentFilter);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.iv_refresh:
			// After a failed fix, this branch only shows a toast and does not request a new fix.
			if (!isLocateSuccess) {
				Toast.makeText(mCallerActivity, "无法获取当前位置，请移动至开阔区域。", Toast.LENGTH_LONG).show();
			} else {
				if (handler != null) {
					// The icon is hidden for 3.5 seconds so the user cannot send repeated refresh
					// requests. The re-show is posted before the icon is hidden.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ivFreshBtn.setVisibility(View.VISIBLE);
						}
					}, 3500);
				}
				ivFreshBtn.setVisibility(View.INVISIBLE);
				refreshLocation();
			}
			break;
		case R.id.btn_next:
			if (isLocateSuccess) {
				// Passes the raw fix, so the photo screen receives it as key_intent_location_info.
				toHousePhotoGather(mEntity, bdLoc);
			}
			break;

		default:
			break;
		}
	}

	private void showNetWorkSettingDialog() {
		String hint = mCallerActivity.getResources().getString(R.string.uploadlocation__network_hint_detail);
		HintsDialog dialog = new HintsDialog(mCallerActivity, "网络状态提示", hint);
		dialog.setpositive("设置网络");
		dialog.setnegativeName("退出");
		TextView tv = dialog.getTvHints();
		tv.setText(hint);
		dialog.setButton(new BaseDialog.ButtonListener() {
			@Override
			public void OnPositiveButtonClickListener(String data) {
				NetworkUtils.openNetSettingView(mCallerActivity);
			}
		});
		dialog.setNegtiveButton(new BaseDialog.ButtonListener() {
			@Override
			public void OnPositiveButtonClickListener(String data) {
				mCallerActivity.finish();
			}
		});
		dialog.show();
	}

	private void refreshLocation() {
		// The label shows the in-progress text until the receiver replaces it with the new address
		// or the failure text.
		btnLocation.setText(mCallerActivity.getResources().getString(R.string.uplocation_getting));
		LocationUtils.getInstance(mCallerActivity).refresh();

	}

	/**
	 * 生成需要上传位置实体
	 */
	private LocationInfo getLocationInfoEntity() {
		LocationInfo info = new LocationInfo();

		if (mEntity != null) {
			if (TextUtils.isDigitsOnly(mEntity.getResidence_id())) {
				info.setOwenerId(mEntity.getResidence_id());
			}
		}
		info.setLatitude(bdLoc.getLatitude());
		info.setLongitude(bdLoc.getLongitude());
		return info;
	}

	/**
	 * 判断是否获取数据,并判断是否可编辑
	 */
	private void isJump(PoorFamilyBasicInfoEntity entiry) {
		// Nothing happens when the entity is null or its coordinates were not collected; otherwise
		// coord_operate decides which dialog appears.
		if (entiry != null) {
			int isCanEdit = entiry.getCoord_operate();
			boolean isHaveCollect = entiry.isCoord();
			if (isHaveCollect) {
				// With coord_operate 1 the dialog skips this step. Confirm goes on at once without
				// a location, cancel finishes the screen, and if neither is pressed the timer goes
				// on after three seconds.
				if (isCanEdit == 1) {
					final HintsDialog hintdialog = new HintsDialog(mCallerActivity, "提示", "地理位置已采集,即将跳过此步骤\n" + (mCallerActivity.getString(R.string.button_jump)));
					hintdialog.setStyle(HintsDialog.STYLE_DEFAULT);
					hintdialog.setCancelable(false);
					hintdialog.setCanceledOnTouchOutside(false);
					hintdialog.setpositive("确定");
					hintdialog.setnegativeName("取消");
					hintdialog.setButton(new BaseDialog.ButtonListener() {
						@Override
						public void OnPositiveButtonClickListener(String data) {
							toHousePhotoGather(mEntity, null);
							if (countDownTimer != null) {
								countDownTimer.cancel();
							}
						}
					});
					hintdialog.setNegtiveButton(new BaseDialog.ButtonListener() {
						@Override
						public void OnPositiveButtonClickListener(String data) {
							if (countDownTimer != null) {
								countDownTimer.cancel();
							}
							if (hintdialog != null) {
								hintdialog.dismiss();
							}
							toPrePage();
						}
					});
					hintdialog.show();
					// The timer starts only after the dialog is shown, because onTick writes into
					// the dialog's hint view.
					countDownTimer = autoToNextPage(hintdialog);
					
				} else if (isCanEdit == 0) {
					// With coord_operate 0 the user may redo the location: confirm restarts
					// location updates and stays here, while cancel goes on to the photo screen
					// without a location. Any other value shows nothing.
					final HintsDialog hintdialog = new HintsDialog(mCallerActivity, "提示", "已有地理位置数据。\n" + "仅允许再修改1次，是否修改？");
					hintdialog.setStyle(HintsDialog.STYLE_DEFAULT);
					hintdialog.setCancelable(false);
					hintdialog.setCanceledOnTouchOutside(false);
					hintdialog.setpositive("确定");
					hintdialog.setnegativeName("取消");
					hintdialog.setButton(new BaseDialog.ButtonListener() {
						@Override
						public void OnPositiveButtonClickListener(String data) {
							startLocationService();
							if (hintdialog != null) {
								hintdialog.dismiss();
							}
						}
					});
					hintdialog.setNegtiveButton(new BaseDialog.ButtonListener() {
						@Override
						public void OnPositiveButtonClickListener(String data) {
							toHousePhotoGather(mEntity, null);
						}
					});
					hintdialog.show();
				}
			}
		}
	}

	/**
	 * 自动跳转到下一页
	 */
	private CountDownTimer autoToNextPage(final HintsDialog hintdialog) {
		// Runs for three seconds with one-second ticks. Each tick rewrites the hint with the whole
		// seconds left, so 2400 ms remaining shows 2.
		CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				SpannableString ss = new SpannableString("地理位置已采集,即将跳过此步骤\n跳过(" + millisUntilFinished / 1000 + "S)");
				// The first line is 15 characters, and with a one-digit count the whole text is 22
				// characters. Black therefore covers the first line, and green covers everything
				// from the newline through the closing parenthesis. The count never exceeds 3
				// here, so it always has one digit.
				ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(Color.GREEN), 15, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (hintdialog != null) {
					TextView textView = hintdialog.getTvHints();
					if (textView != null) {
						textView.setText(ss);
					}
				}
			}

			@Override
			public void onFinish() {
				if (hintdialog != null) {
					hintdialog.dismiss();
				}
				if (mEntity != null) {
					toHousePhotoGather(mEntity, null);
				}
			}
		}.start();
		return countDownTimer;
	}

	private void toHousePhotoGather(PoorFamilyBasicInfoEntity entity, BDLocation bdLoc) {
		// With a null entity nothing is launched and the user stays on this screen.
		if (entity != null) {
			String url = "helpPoor://path_household_gather_photo";
			LaunchUtil launchUtil = new LaunchUtil(mCallerActivity);
			Intent villageInfoIntent = launchUtil.getLaunchIntent(mCallerActivity.getString(R.string.tab_village_basic_info), url, null, false);
			// The entity goes out under the same key the constructor read it from.
			villageInfoIntent.putExtra("key_intent_family_info", entity);
			// The skip paths pass null, so the next screen then gets the entity without a location
			// extra.
			if (bdLoc != null) {
				villageInfoIntent.putExtra("key_intent_location_info", bdLoc);
			}
			mCallerActivity.startActivity(villageInfoIntent);
		}
	}

	private void toPrePage() {
		if (mActivity != null) {
			mActivity.finish();
		}
	}

	private void initEventBus() {
		// Subscribes this factory so that a FinishFactoryEvent is handled on the main thread by an
		// UploadAndFinishFactoryCallback bound to this activity.
		ManagedEventBus managedEventBus = new ManagedEventBus(mCallerActivity);
		managedEventBus.subscribeEvent(this, FinishFactoryEvent.class, EventThread.MAIN_THREAD, new UploadAndFinishFactoryCallback(mCallerActivity));
	}

}
