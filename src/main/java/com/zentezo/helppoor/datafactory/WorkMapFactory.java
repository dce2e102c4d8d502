/*
 * Shows the households returned by the server as markers on a Baidu map, and shows the device's
 * own position as it changes. The list framework calls getRequestEntity to build the POST body. It
 * then passes the JSON reply to readItems, which fills reidenceList, installs the map and marker
 * tap handlers, centres the map on the first household and draws one marker per household. Tapping
 * a marker finds its household by coordinates and opens an info window whose buttons lead to a
 * detail page or to a dialog of installed navigation apps. The refresh button reposts the same
 * request through DataLoader and redraws the map, or restores the previous list if the reply
 * brings nothing. readItems and the click handlers use mBaiduMap, so onActivityCreate must have
 * run initLocation first.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.view.ListDialog;
import com.zentezo.helppoor.entity.WorkMapResidenceService;
import com.zentezo.helppoor.loacation.LocationService;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.NoMoreDataItemData;
import com.zentezo.helppoor.utils.AppUtils;
import com.zentezo.helppoor.utils.DisplayUtils;
import com.zentezo.helppoor.utils.PhoneUtils;
import com.zentezo.helppoor.utils.StringUtils;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.DefaultHttpHeaderMaker;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.LaunchUtil;
import elmero.util.Utils;

/**
 * Extends the list data factory, but the list gets only a placeholder row; the real output is map
 * overlays. It also serves as the click listener for the three buttons found in initView.
 */
public class WorkMapFactory extends AbstractJsonListDataFactory implements View.OnClickListener {

	private MapView mapView;
	private BaiduMap mBaiduMap;
	// 定位相关
	private LocationService locationService;
	/**
	 * Registered with the location service in initLocation; each fix it receives updates the map's
	 * my-location layer.
	 */
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Raw latitude and longitude of the latest fix, overwritten on every callback.
	 */
	private LatLng myCurrentLocation;
	/**
	 * Screen density read in onActivityCreate; createDrawable multiplies it by 13 to size marker
	 * labels, so density 2.0 gives 26 px text.
	 */
	private float density;
	private Context rootContext;
	/**
	 * Base marker images, decoded lazily in addOverlay and kept across refreshes; green labels are
	 * drawn on imgSigned and red labels on imgUnSigned.
	 */
	private Bitmap imgSigned;
	private Bitmap imgUnSigned;
	/**
	 * Size of the map view, captured again on every marker tap to work out the screen point to
	 * centre on.
	 */
	private int width;
	private int height;
	private Activity mActivity;
	private ImageView bt_familysearch;
	private ImageView bt_refresh;
	private ImageView bt_mylocation;
	/**
	 * Households from the latest usable reply. readData replaces it only when result is 1 and the
	 * list is non-empty, so an empty or failed reply leaves the old entries in place. Markers,
	 * info windows and refresh all read it.
	 */
	private List<WorkMapResidenceService.WorkMapResidenceVO> reidenceList;
	/**
	 * One-shot flag. The my-location button sets it, and the next fix recentres the map at zoom 18
	 * and clears it.
	 */
	private boolean isbt_location = false;

	/**
	 * rootContext is the top-level activity; the navigation ListDialog is built on it.
	 */
	public WorkMapFactory(Activity activity, Collection collection) {
		super(activity, collection);
		mActivity = activity;
		rootContext = Utils.getRootActivity(mActivity);
	}

	/**
	 * initView must come before initLocation, because initLocation reads mapView to get the map
	 * controller.
	 */
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// 初始化控件
		initView();
		// 判断gps是否可用
		Activity activity = Utils.getRootActivity(mActivity);
		// Checks whether GPS is available, using the top-level activity rather than mActivity.
		PhoneUtils.checkGPS(activity);
		initLocation();
		Resources res = mActivity.getResources();
		density = res.getDisplayMetrics().density;
	}

	/**
	 * Finds the map and overlay buttons in the activity layout and routes all three button clicks
	 * to onClick below.
	 */
	private void initView() {
		mapView = (MapView) mActivity.findViewById(R.id.mapview);
		bt_refresh = (ImageView) mActivity.findViewById(R.id.bt_refresh);
		bt_familysearch = (ImageView) mActivity.findViewById(R.id.bt_familysearch);
		bt_mylocation = (ImageView) mCallerActivity.findViewById(R.id.bt_mylocation);
		// 事件监听
		bt_familysearch.setOnClickListener(this);
		bt_refresh.setOnClickListener(this);
		bt_mylocation.setOnClickListener(this);
	}

	/**
	 * Sets up the map controller and starts periodic location updates that feed
	 * MyLocationListenner.
	 */
	private void initLocation() {
		// 获取地图控制器
		mBaiduMap = mapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		// -----------location config ------------
		locationService = new LocationService(mCallerActivity.getApplication());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Asks for bd09ll coordinates, so fixes can be placed on the map without conversion.
		option.setCoorType("bd09ll"); // 百度坐标
		// Requests a fix about every 1000 ms for as long as the service is started;
		// onActivityPause stops it and onActivityResume starts it again.
		option.setScanSpan(1000);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setNeedDeviceDirect(true);
		// 设置locationClientOption
		locationService.setLocationOption(option);
		// 注册监听函数
		locationService.registerListener(myListener);
		// NORMAL mode shows the position without making the map follow it; recentring happens only
		// through isbt_location.
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
		// 开启定位
		locationService.start();

	}

	/**************************************************************************************************/
	/** 上面跟用户设置地图相关，下面是参数获取 **/
	/**************************************************************************************************/

	@Override
	public List<AbstractListItemData> readItems(JsonObjectReader reader) throws UniformErrorException, IOException, Exception {
		// readData must run first, because the three calls after it read the reidenceList it sets.
		readData(reader);
		setMapOnclickListener();// 设置地图的点击事件
		setInitMapDisplayLocation();// 设置地图显示标记的默认位置和缩放级别
		addOverlay();// 添加位置图标
		markerClickListener();

		// Households appear only on the map, so the list adapter gets a single no-more-data row.
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		datalist.add(new NoMoreDataItemData(mActivity));
		return datalist;
	}

	/**
	 * Builds a UTF-8 JSON body holding a fresh request id and the login token. The page number is
	 * not used. If building the entity throws, the method returns null.
	 */
	@Override
	public HttpEntity getRequestEntity(String url, int curpageno) {
		JSONObject param = new JSONObject();
		StringEntity entity = null;
		try {
			param.put("requestId", URLConfig.generateRequestID());
			param.put("tk", LoginUtil.getLoginInfo().getTk());
			entity = new StringEntity(param.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return entity;
	}

	@Override
	public PageInfo getPageInfo() {
		// No page info is given, so the factory does not page its requests.
		return null;
	}

	/**
	 * Parses the reply into a WorkMapResidenceService. The stored list is swapped only when result
	 * equals 1 and the residence list has at least one entry; in every other case reidenceList
	 * keeps its old value.
	 */
	private void readData(JsonObjectReader reader) throws Exception {
		if (reader != null) {
			WorkMapResidenceService entity = new WorkMapResidenceService();
			reader.readObject(entity);
			if (entity != null) {
				if (entity.getResult() == 1) {
					if (entity.getResidenceList() != null && entity.getResidenceList().size() > 0) {
						if (reidenceList != null) {
							// Empties the old list object before the swap; refreshData works from
							// its own copy, so that copy is not affected.
							reidenceList.clear();
							reidenceList = null;
						}
						reidenceList = entity.getResidenceList();
					}
				}
			}
		}

	}

	// 对地图上的marker进行单击时的事件
	private void markerClickListener() {
		// The marker carries no link to its household, so a tap is matched by recomputing each
		// household's map position and comparing it with the marker's. The first match opens the
		// info window, and the map recentres whether or not a match is found.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker mark) {
				mBaiduMap.hideInfoWindow();
				// 获取单击的位置marker的位置，然后与从服务器获取地图坐标进行比较，找出是哪个marker
				LatLng lat = mark.getPosition();
				if (reidenceList != null && reidenceList.size() > 0) {
					for (int i = 0; i < reidenceList.size(); i++) {
						String latStr = reidenceList.get(i).getLatitude();
						String longitudeStr = reidenceList.get(i).getLongitude();
						// Households with a blank coordinate never got a marker in addOverlay, so
						// they are skipped here.
						if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(longitudeStr)) {
							double latD = Double.valueOf(latStr);
							double longD = Double.valueOf(longitudeStr);
							// Applies the same conversion addOverlay used when placing markers;
							// comparing against the raw server values would match nothing.
							LatLng bdu0911LatLng = AppUtils.getBd0911(new LatLng(latD, longD));
							if (lat.latitude == bdu0911LatLng.latitude && lat.longitudeE6 == bdu0911LatLng.longitudeE6) {
								// 显示infowindow
								View view = LayoutInflater.from(mActivity).inflate(R.layout.mapwork_infowindow, null);
								// Passes the index i so the info window reads the same
								// reidenceList entry that matched.
								loadDatatoInfowindow(view, i);
								LatLng point = new LatLng(lat.latitude, lat.longitude);
								// 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
								InfoWindow mInfoWindow = new InfoWindow(view, point, -150);
								// 显示InfoWindow
								mBaiduMap.showInfoWindow(mInfoWindow);
								break;
							}
						}
					}
				}

				width = mapView.getWidth(); // 获取地图控件的宽度
				height = mapView.getHeight(); // 获取地图控件的高度
				// 构造 MapStatus.Builder
				MapStatus.Builder builder = new MapStatus.Builder();
				// Puts the tapped position 50 dp below the screen centre, leaving room above for
				// the info window; with a 1080x1920 view the point is x 540, y 960 plus the
				// converted 50 dp.
				builder.target(lat).targetScreen(new Point(width / 2, height / 2 + DisplayUtils.dip2px(mActivity, 50)));// 指定地图的目标地理位置所在屏幕的位置点，屏幕左上角为(0,0)
				// 动画中心更新为单击时的坐标位置
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				return false;
			}
		});

	}

	// 对点击的marker之后infowindow加载数据
	protected void loadDatatoInfowindow(View view, int i) {
		TextView household = (TextView) view.findViewById(R.id.tv_Household);
		TextView poorProperty = (TextView) view.findViewById(R.id.tv_poorProperty);
		TextView poorReson = (TextView) view.findViewById(R.id.tv_poorReson);
		TextView helpPeople = (TextView) view.findViewById(R.id.tv_helpPeople);
		TextView lastTime = (TextView) view.findViewById(R.id.tv_lastTime);
		TextView telNumber = (TextView) view.findViewById(R.id.tv_telNumber);
		setTextViewContent(household, reidenceList.get(i).getHouseHolder());
		StringUtils.setPoorProperty(reidenceList.get(i).getPoorProperty(), poorProperty);
		if (!TextUtils.isEmpty(reidenceList.get(i).getPoorMainReason())) {
			StringUtils.setPoorReasonText(poorReson, reidenceList.get(i).getPoorMainReason());
		}
		setTextViewContent(helpPeople, reidenceList.get(i).getHelperName());
		setTextViewContent(lastTime, reidenceList.get(i).getVisit_time());
		setTextViewContent(telNumber, reidenceList.get(i).getTel());

		Button detail = (Button) view.findViewById(R.id.bt_details);
		// Captured as final so both click handlers act on this household, even if reidenceList is
		// later cleared by a refresh.
		final WorkMapResidenceService.WorkMapResidenceVO residence = reidenceList.get(i);
		Button navigation = (Button) view.findViewById(R.id.bt_navigation);

		// 对牌子上的两个按钮添加单击响应事件
		detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(mActivity, "打开贫困户信息详情页", Toast.LENGTH_SHORT).show();
				LaunchUtil launch = new LaunchUtil(mActivity);
				// Opens the household detail route; the detail page gets the residence id through
				// the extra below.
				Intent intent = launch.getLaunchIntent(residence.getHouseHolder(), "helpPoor://poor_family_basic_info", null, false);
				intent.putExtra("key_intent_residence_id", residence.getResidenceId());
				mActivity.startActivity(intent);
			}
		});
		navigation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// createLatLng returns null for a blank or unparsable coordinate, and then no
				// dialog is shown.
				LatLng latlngObject = createLatLng(residence);
				if (latlngObject != null) {
					showNavigationMapList(latlngObject);
				}
			}
		});
	}

	/**
	 * Package names checked in this order. onItemClick compares against these indexes to pick a
	 * URI format, so the order must match its branches.
	 */
	private String[] mapArray = new String[] { "com.baidu.BaiduMap", // 百度地图
			"com.autonavi.minimap", // 高德地图
			"com.tencent.map",// 腾讯地图
			"com.sogou.map.android.maps",// 搜狗地图
			"com.google.android.apps.maps"// 谷歌地图
	};
	private MapListAdapter adapter;

	/**
	 * 弹出导航地图列表，使用目的地坐标跳转对应导航地图
	 * 
	 * @param destinationLatLng
	 *            目的地坐标
	 */
	private void showNavigationMapList(final LatLng destinationLatLng) {
		// 用于装机手机带有的导航地图
		final List<ApplicationInfo> mapInfoList = new ArrayList<ApplicationInfo>();

		for (int i = 0; i < mapArray.length; i++) {
			// 查看对应应用是否已安装
			PackageInfo info = AppUtils.getPackageInfo(mCallerActivity, mapArray[i]);
			if (info != null) {
				// 对获取的info数据，解析出里面的ApplicationInfo对象
				ApplicationInfo applicationInfo = info.applicationInfo;
				mapInfoList.add(applicationInfo);
			}
		}
		// 弹窗提示手机不存在对应导航应用
		if (mapInfoList.size() == 0) {
			Toast.makeText(mCallerActivity, "未找到可用的导航地图", Toast.LENGTH_SHORT).show();
		} else {
			// Stored in a field so the item-click callback can mark the tapped row as selected.
			adapter = new MapListAdapter(mapInfoList);
			ListDialog listDialog = new ListDialog(rootContext, adapter, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapter.setCurrentPosition(position);
					adapter.notifyDataSetChanged();
					// 跳转导航地图设置
					String mapPakaegeName = mapInfoList.get(position).packageName;
					// 用来保存不同地图使用时对应的导航uri格式
					String uriStr = null;
					// 用来保存需要启动导航地图的的intent
					Intent mapIntent = new Intent();
					// 设置导航地图匹配对应的intent信息
					mapIntent.setAction(Intent.ACTION_VIEW);
					
					// Only this branch converts the destination with getBd0911; the other branches
					// pass the raw server coordinates.
					if (mapPakaegeName.equals(mapArray[0])) {
						// 坐标转换的
						LatLng baiduLatlng = AppUtils.getBd0911(destinationLatLng);
						uriStr = "baidumap://map/direction?destination=" + baiduLatlng.latitude + "," + baiduLatlng.longitude + "&mode=driving";
						mapIntent.setPackage("com.baidu.BaiduMap");
					} else if (mapPakaegeName.equals(mapArray[1])) {
						mapIntent.addCategory(Intent.CATEGORY_DEFAULT);
						mapIntent.setPackage("com.autonavi.minimap");
						uriStr = "androidamap://route?sourceApplication=poorhelp&" + "dlat=" + destinationLatLng.latitude + "&dlon=" + destinationLatLng.longitude + "&dname=" + "目的地" + "&dev=0&t=1";
					} else if (mapPakaegeName.equals(mapArray[2])) {
						uriStr = "qqmap://map/routeplan?type=drive" + "&to=" + "目的地" + "&tocoord=" + destinationLatLng.latitude + "," + destinationLatLng.longitude + "&policy=1" + "&referer=myapp";

					} else if (mapPakaegeName.equals(mapArray[3])) {
						Toast.makeText(mCallerActivity, "无法搜狗地图", Toast.LENGTH_SHORT).show();
						mapIntent.setPackage("com.sogou.map.android.maps");
						startActivity(mapIntent);
					} else if (mapPakaegeName.equals(mapArray[4])) {
						uriStr = "google.navigation:q=" +  destinationLatLng.latitude + "," + destinationLatLng.longitude;
						mapIntent.setPackage("com.google.android.apps.maps");
					}
					// Launches only when a branch built a URI.
					if(uriStr != null){
						// 将构建好的uri设置给intent
						mapIntent.setData(Uri.parse(uriStr));
						// 启动应用
						startActivity(mapIntent);
						Toast.makeText(mCallerActivity, mapPakaegeName, Toast.LENGTH_SHORT).show();
					}
				}
			}, "使用以下方式找到路线");
			listDialog.show();
		}
	}

	/**
	 * Adds one marker per household that has a parseable coordinate. Each marker's label is the
	 * household's visit count, drawn green on imgSigned if a visit time is present and red on
	 * imgUnSigned if not.
	 */
	private void addOverlay() {
		// 构建Marker图标
		if (imgSigned == null || imgSigned.isRecycled()) {
			imgSigned = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.map_point_collect);
		}
		if (imgUnSigned == null || imgUnSigned.isRecycled()) {
			imgUnSigned = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.map_point_uncollect);
		}

		if (reidenceList != null && reidenceList.size() > 0) {
			for (int i = 0; i < reidenceList.size(); i++) {
				LatLng latlngObject = createLatLng(reidenceList.get(i));
				if (latlngObject != null) {
					int count = reidenceList.get(i).getVisit_count();
					BitmapDescriptor bitmap = null;
					if (reidenceList.get(i).getVisit_time() != null && !reidenceList.get(i).getVisit_time().isEmpty()) {
						bitmap = BitmapDescriptorFactory.fromBitmap(createDrawable(count + "", imgSigned, true));
					} else {
						bitmap = BitmapDescriptorFactory.fromBitmap(createDrawable(count + "", imgUnSigned, false));
					}
					// Markers are placed at the converted position, and markerClickListener relies
					// on this when matching taps.
					LatLng bdu0911LatLng = AppUtils.getBd0911(latlngObject);
					// 构建MarkerOption，用于在地图上添加Marker
					OverlayOptions optionimage = new MarkerOptions().position(bdu0911LatLng).icon(bitmap)
							.draggable(false).animateType(MarkerOptions.MarkerAnimateType.grow).period(8000);
					// 在地图上添加Marker，并显示
					mBaiduMap.addOverlay(optionimage);
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Centres the map at zoom 15 on the first household only. If that entry has no usable
	 * coordinate, the map does not move, even when later entries are valid.
	 */
	private void setInitMapDisplayLocation() {
		if (reidenceList != null && reidenceList.size() > 0) {
			LatLng latlngObject = createLatLng(reidenceList.get(0));
			if (latlngObject != null) {
				LatLng bdu0911LatLng = AppUtils.getBd0911(latlngObject);
				// 构造 MapStatus.Builder
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(bdu0911LatLng).zoom(15.0f);
				// 地图状态更新
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
		}

	}

	// 设置地图的点击事件，进行地图跳转
	private void setMapOnclickListener() {
		// Tapping a POI recentres the map on it; tapping empty map hides any open info window.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			public boolean onMapPoiClick(MapPoi mapPoi) {
				// 获取地图的坐标
				LatLng latLng = mapPoi.getPosition();
				// 跳转到点击的位置
				MapStatus.Builder builder = new MapStatus.Builder();
				// 将点击的位置移到屏幕的中心点
				builder.target(latLng);
				// 动画中心更新为单击时的坐标位置
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				// 单击地图时对infowindow进行隐藏
				mBaiduMap.hideInfoWindow();
			}

		});

	}

	/**
	 * Copies the base image onto a new ARGB_8888 bitmap of the same size and draws the number
	 * horizontally centred, with its baseline at half height. For example, with width 60 and text
	 * 14 px wide, x = 30 - 7 = 23. The local width and height hide the fields of the same name.
	 */
	private Bitmap createDrawable(String number, Bitmap bitmap, boolean isSigned) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap imgTemp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imgTemp);

		Paint paint = new Paint();
		paint.setDither(true);
		paint.setFilterBitmap(true);
		Rect src = new Rect(0, 0, width, height);
		Rect dst = new Rect(0, 0, width, height);
		canvas.drawBitmap(bitmap, src, dst, paint);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		textPaint.setTextSize(13 * density);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		if (isSigned) {
			textPaint.setColor(Color.parseColor("#01ca62"));
		} else {
			textPaint.setColor(Color.parseColor("#ff1c1c"));
		}

		Log.d("mapdebug", "width: "+width+"       height: "+height);
		canvas.drawText(number, width / 2 - textPaint.measureText(number) / 2 , height / 2, textPaint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return imgTemp;

	}

	// 监听自定义button
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_mylocation:
			// 设置点击定位按钮，还原地图到自己位置
			isbt_location = true;
			mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
			locationService.start();
			break;

		case R.id.bt_familysearch:
			LaunchUtil launch = new LaunchUtil(mActivity);
			// The login's country name is passed as the first argument to the poor-list launch
			// intent.
			String url = LoginUtil.getLoginInfo().getCountry_name();
			Intent intent = launch.getLaunchIntent(url, "helpPoor://poor_list", null, false);
			mActivity.startActivity(intent);
			break;

		case R.id.bt_refresh:
			// 刷新数据
			try {
				refreshData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}

	}

	// 进行刷新数据请求
	private void refreshData() throws JSONException {
		DataLoader loader = DataLoader.getDefault(mActivity);
		if (reidenceList != null && reidenceList.size() > 0) {
			// The copy is needed because the clear below empties the shared list object.
			final List<WorkMapResidenceService.WorkMapResidenceVO> previousList = new ArrayList<WorkMapResidenceService.WorkMapResidenceVO>(reidenceList);
			// Clearing makes the size check after readData meaningful: an empty reply leaves this
			// cleared list in place with size 0, which triggers the restore branch.
			reidenceList.clear();
			JSONObject param = new JSONObject();

			param.put("requestId", URLConfig.generateRequestID());
			param.put("tk", LoginUtil.getLoginInfo().getTk());
			StringEntity entity = null;
			try {
				entity = new StringEntity(param.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			loader.loadUrl(URLConfig.URL_QUERY_FAMILY_SIGN, entity, new DefaultHttpHeaderMaker(mActivity), new JsonBaseParser(mActivity) {

				@Override
				protected boolean parseJsonData(JsonObjectReader reader, String url, boolean islocal) throws UniformErrorException {
					if (reader != null) {
						try {
							readData(reader);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (reidenceList != null && reidenceList.size() > 0) {
							// Map changes are posted to the UI thread from the parser callback;
							// the old markers are removed first so they do not stack up.
							mCallerActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// 有数据才进行刷新
									mBaiduMap.clear();
									setInitMapDisplayLocation();// 设置地图显示标记的默认位置和缩放级别
									addOverlay();// 添加位置图标
								}
							});
						} else {
							reidenceList.addAll(previousList);
							uiRunnableToast();
						}

					} else {
						reidenceList.addAll(previousList);
						uiRunnableToast();
					}
					return false;
				}
			});
		}

	}

	/**
	 * Null-tolerant setter: a missing view or value leaves the TextView unchanged.
	 */
	private void setTextViewContent(TextView tv, String content) {
		if (tv != null && content != null) {
			tv.setText(content);
		}
	}

	// 不能在子线程中简单调用Toast方法，显示Toast的方法要在主线程中运行
	public void uiRunnableToast() {
		mCallerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mActivity, "刷新失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 生命周期中的ActivityResume
	@Override
	public void onActivityResume() {
		// Resumes the map and restarts location updates; onActivityPause stops them.
		mapView.onResume();
		locationService.start();
		super.onActivityResume();
	}

	@Override
	public void onActivityPause() {
		mapView.onPause();
		locationService.stop();
		super.onActivityPause();
	}

	// 生命周期中的ActivityDestroy
	@Override
	public void onActivityDestroy() {
		// 重写此方法对百度地图进行销毁
		mapView.onDestroy();
		// Turns off the my-location layer and stops updates, so no fix reaches the listener after
		// the map is destroyed.
		mBaiduMap.setMyLocationEnabled(false);
		locationService.stop();
		if (imgSigned != null) {
			imgSigned.recycle();
		}
		super.onActivityDestroy();
	}

	/**
	 * 将返回的经纬度处理为lantLng对象
	 * 
	 * @param residence
	 */
	private LatLng createLatLng(WorkMapResidenceService.WorkMapResidenceVO residence) {
		LatLng latlngObject = null;
		try {
			if (residence != null) {
				String latS = residence.getLatitude();
				String longS = residence.getLongitude();
				if (!TextUtils.isEmpty(latS) && !TextUtils.isEmpty(longS)) {
					double latD = Double.valueOf(latS);
					double longD = Double.valueOf(longS);
					latlngObject = new LatLng(latD, longD);
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return latlngObject;
	}

	/***** 百度定位相关 *****/
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Also ignores fixes once mapView is null, so the map is only touched after initView
			// has run.
			if (location == null || mapView == null)
				return;
			Log.d("mapdebug", "direction: "+location.getDirection());
			myCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
			MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()) // 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(location.getDirection()).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			
			if (isbt_location) {
				isbt_location = false;
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(ll).zoom(18.0f);
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
		}
	}

	// 弹出列表的适配器
	class MapListAdapter extends BaseAdapter {
		private List<ApplicationInfo> data;
		private int currentPosition = 0;

		MapListAdapter(List<ApplicationInfo> data) {
			this.data = data;
		}

		public void setCurrentPosition(int positon) {
			this.currentPosition = positon;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ApplicationInfo getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		private ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row and its ViewHolder tag, inflating and looking up views only
			// for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.dialog_list_item, null);
				holder.pakageName = (TextView) convertView.findViewById(R.id.tv);
				holder.pakageIcon = (ImageView) convertView.findViewById(R.id.img);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PackageManager packageManager = mActivity.getPackageManager();

			holder.pakageName.setText(data.get(position).loadLabel(packageManager));
			holder.pakageIcon.setImageDrawable(data.get(position).loadIcon(packageManager));
			if (currentPosition == position) {
				holder.selectIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.navi_map_selected));
			} else {
				holder.selectIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.navi_map_unselect));
			}

			return convertView;
		}

		private class ViewHolder {
			TextView pakageName;
			ImageView pakageIcon;
			ImageView selectIcon;
		}
	}
}
