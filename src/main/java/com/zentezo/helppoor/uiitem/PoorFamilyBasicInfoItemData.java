/*
 * Builds one list row with a poor household's details from a PoorFamilyBasicInfoEntity, and looks
 * up a street address for the household's coordinates. getView inflates a new layout each time,
 * binds the fields with initview, fills them with updateView, then starts an asynchronous
 * reverse-geocode lookup. The lookup's callback writes the result into the address view bound most
 * recently, because every getView call rebinds the shared view fields. The check-in button opens a
 * sign-in dialog only when GPS is enabled, and the phone label opens the dialer.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.MultipleChoiceString;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;
import com.zentezo.helppoor.utils.AppUtils;
import com.zentezo.helppoor.utils.DisplayUtils;
import com.zentezo.helppoor.utils.StringUtils;
import com.zentezo.helppoor.widget.QianDaoDialog;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import elmero.uiframe.item.AbstractListItemData;

/*
* 贫困户基础信息
*/
public class PoorFamilyBasicInfoItemData extends AbstractListItemData implements OnGetGeoCoderResultListener{
	/**
	 * The view fields below are reassigned by initview on every getView call, so they always point
	 * at the row inflated last.
	 */
	private Activity mActivity;	
	private TextView basic;
	private TextView reasonone;
	private TextView reasontwo;
	private TextView reasonthree;
	private TextView poorProperty;
	private TextView familyIncome;
	private TextView familyAvgIncome;
	private TextView houseDangerLevel;
	private TextView familyAddress;
	private TextView dialTelTv;
	private TextView qiaodaoTv;
	private TextView collect_Address;
	private PoorFamilyBasicInfoEntity data;
	/**
	 * Created lazily by seachAddress, and this object is registered as its result listener.
	 */
	private GeoCoder mSearch = null;
	public PoorFamilyBasicInfoItemData(Activity activity,PoorFamilyBasicInfoEntity data) {
		mActivity = activity;
		this.data = data;
	}
	
	private void initQianDaoDialog() {
		// The dialog gets the same entity. Only the check-in callback does work, by passing the
		// entity to sign. The refresh and close callbacks do nothing here.
		QianDaoDialog qiandao_home_dialog = new QianDaoDialog(mActivity,R.style.qiandaoDialog,this.data,new QianDaoDialog.OnQianDaoListener() {
			
			@Override
			public void onQianDaoClick(QianDaoDialog qianDaoDialog) {
				qianDaoDialog.sign(data);
			}
			
			@Override
			public void onFreshClick(QianDaoDialog qianDaoDialog) {
			}
			
			@Override
			public void onCloseClick(QianDaoDialog qianDaoDialog) {				
			}
		});
		qiandao_home_dialog.show(mActivity);
	}
	
	@Override
	public View getView(int position, ViewGroup parent) {
		// A fresh layout is inflated on every call and no recycled view is reused, so the binding
		// in initview always targets a new view.
		View convertView = LayoutInflater.from(mActivity).inflate(R.layout.view_poor_family_basic_info, parent, false);
		initview(convertView);
		updateView(convertView, position, parent);
		// The lookup runs last, after the rows are bound, because the asynchronous result is
		// written into collect_Address.
		seachAddress();
		return convertView;
	}

	private void seachAddress() {
		if (this.data != null) {
			// The GeoCoder is created on the first call and reused by later calls.
			if (mSearch == null) {
				mSearch = GeoCoder.newInstance();
				mSearch.setOnGetGeoCodeResultListener(this);
			}
			// Geo搜索
			try {
				// The entity's coordinates go through AppUtils.getBd0911 before the lookup. Any
				// exception thrown while reading or converting them is logged, and no request is
				// sent.
				LatLng d = AppUtils.getBd0911(new LatLng(data.getLatitude(),
						data.getLongitude()));
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(d));
			} catch (Exception e) {
				Log.d("devlog","经纬度错误： "+e.getMessage());
			}

		}
	}

	private void initTvBackground(TextView tv,int position) {
		// The corner radius is 20dp, converted to pixels so the pill shape looks the same on every
		// screen density. The position must be a valid index into colorarray.
		int rclength = DisplayUtils.dip2px(mActivity, 20);
		int color = Color.parseColor(MultipleChoiceString.colorarray[position]);
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		gd.setCornerRadius(rclength);
		tv.setBackgroundDrawable(gd);
	}
	
	private void initview(View v) {
		basic=(TextView) v.findViewById(R.id.tv_basic);
		reasonone = (TextView) v.findViewById(R.id.tv_reasonone);
		reasontwo = (TextView) v.findViewById(R.id.tv_reasontwo);
		reasonthree = (TextView) v.findViewById(R.id.tv_reasonthree);
		poorProperty = (TextView) v.findViewById(R.id.tv_poorProperty);
		familyIncome = (TextView) v.findViewById(R.id.tv_familyIncome);
		familyAvgIncome = (TextView) v.findViewById(R.id.tv_familyAvgIncome);
		houseDangerLevel = (TextView) v.findViewById(R.id.tv_houseDangerLevel);
		familyAddress = (TextView) v.findViewById(R.id.tv_familyAddress);
		qiaodaoTv = (TextView) v.findViewById(R.id.tv_qiandao);
		dialTelTv = (TextView) v.findViewById(R.id.tv_contact_tel);
		// Underlines the phone number so it looks tappable.
		dialTelTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);  
		dialTelTv.getPaint().setAntiAlias(true);
		collect_Address = (TextView) v.findViewById(R.id.collect_Address);		
		TextView mission_nam = (TextView) v.findViewById(R.id.qiandao_mission_name_tv);
		if(mission_nam != null){
			// This reads the entity without a null check, unlike seachAddress.
			mission_nam.setText("走访贫困户" + this.data.getHouse_holder());
		}
		
		qiaodaoTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				
				LocationManager locationManager=(LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
				// Check-in depends on the GPS provider. When GPS is off, the user only sees a
				// short toast, because duration 0 is Toast.LENGTH_SHORT, and the dialog is not
				// opened.
				boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(!isGpsEnabled)
				{
					Toast.makeText(mActivity, "请先开启GPS...", 0).show();
				}
				else
				{
					initQianDaoDialog();
				}				
			}
		});
		dialTelTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (data != null && !TextUtils.isEmpty(data.getTel())) {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call. Nothing happens when the number is empty.
					final Uri uri = Uri.parse("tel:" + data.getTel());
					final Intent it = new Intent(Intent.ACTION_DIAL, uri);
					mActivity.startActivity(it);
				}
				
				
			}
		});
		
	}

	@Override
	public void updateView(View convertView, int position, ViewGroup parent) {
		checkAndSetText(data.getResidence_base(), basic);
		setPoorReason();
		StringUtils.setPoorProperty(data.getPoor_property(), poorProperty);
		// Appending the unit makes the string non-null, so these two fields are always written.
		checkAndSetText(data.getFamily_income() + "元", familyIncome);
		checkAndSetText(data.getFamily_avg_income() + "元", familyAvgIncome);
		checkAndSetText(data.getHouse_danger_level(), houseDangerLevel);
		// The raw level code is set first. sethouseDangerLevel then replaces it with a label for
		// codes A to D, so any other code stays visible as the raw code.
		sethouseDangerLevel();
		checkAndSetText(data.getFamily_address(), familyAddress);
		checkAndSetText(data.getTel(), dialTelTv);
	}
	
	/**
	 * 拼装贫困原因
	 */
	private void setPoorReason() {
		// Three distinct indices pick different background colours for the up to three reason
		// tags.
		int[] number  = randomCommon(0, 5, 3);
		for (int i = 0; i < number.length; i++) {
			Log.d("devlog",""+number[i]);
		}
		
		if (!TextUtils.isEmpty(data.getPoor_main_reason())) {
			setPoorReasonText(reasonone, data.getPoor_main_reason());
			reasonone.setVisibility(View.VISIBLE);
			this.initTvBackground(reasonone,number[0]);
		}
		if (!TextUtils.isEmpty(data.getPoor_other_reason())) {
			// Only the first two comma-separated codes are shown. For example, "Y01,Y02,Y03" shows
			// Y01 and Y02. A value such as "Y01," splits into one element, because split drops
			// trailing empty strings, so neither tag is shown.
			if (data.getPoor_other_reason().contains(",")) {
				String[] arry = data.getPoor_other_reason().split(",");
				if (arry.length>1) {
					setPoorReasonText(reasontwo, arry[0]);
					this.initTvBackground(reasontwo,number[1]);
					reasontwo.setVisibility(View.VISIBLE);
					setPoorReasonText(reasonthree, arry[1]);
					this.initTvBackground(reasonthree,number[2]);
					reasonthree.setVisibility(View.VISIBLE);
				}
				
			} else {
				setPoorReasonText(reasontwo, data.getPoor_other_reason());
				this.initTvBackground(reasontwo,number[1]);
				reasontwo.setVisibility(View.VISIBLE);
			}		 
		}
		 
	}
	
	private void setPoorReasonText(TextView reasonTv, String code) {
		String text = "";
		// Codes "0" and "Y01" to "Y12" map to poorReasonArray indices 0 to 12, for example "Y07"
		// maps to index 7. An unknown code leaves the tag with empty text.
		if (code.equals("0")) {
			text = MultipleChoiceString.poorReasonArray[0];
		} else if (code.equals("Y01")) {
			text = MultipleChoiceString.poorReasonArray[1];

		} else if (code.equals("Y02")) {
			text = MultipleChoiceString.poorReasonArray[2];

		} else if (code.equals("Y03")) {
			text = MultipleChoiceString.poorReasonArray[3];

		} else if (code.equals("Y04")) {
			text = MultipleChoiceString.poorReasonArray[4];

		} else if (code.equals("Y05")) {
			text = MultipleChoiceString.poorReasonArray[5];

		} else if (code.equals("Y06")) {
			text = MultipleChoiceString.poorReasonArray[6];

		} else if (code.equals("Y07")) {
			text = MultipleChoiceString.poorReasonArray[7];

		} else if (code.equals("Y08")) {
			text = MultipleChoiceString.poorReasonArray[8];

		} else if (code.equals("Y09")) {
			text = MultipleChoiceString.poorReasonArray[9];

		} else if (code.equals("Y10")) {
			text = MultipleChoiceString.poorReasonArray[10];

		} else if (code.equals("Y11")) {
			text = MultipleChoiceString.poorReasonArray[11];

		} else if (code.equals("Y12")) {
			text = MultipleChoiceString.poorReasonArray[12];

		}
		reasonTv.setText(text);
	}
	
	
	/**
	 * 取得两个整数之间的不重复随机整数 m<=n
	 * 
	 * @param m 下限
	 * @param n 上限
	 * @param r 个数
	 * @return 参数不合法时返回null
	 */
	public static int[] randomCommon(int m, int n, int r) {
	    // Rejects requests that cannot be met. For example, (0, 5, 3) passes because 3 is not more
	    // than 6.
	    if (m > n || r > (n - m + 1)) {
	        return null;
	    }
	    int[] number = new int[r];
	    int x = 0;
	    for (int i = 0; i < r;) {
	        // Math.random() is below 1, so each draw falls between m and n-1. For (0, 5, 3), draws
	        // are 0 to 4.
	        x = (int) (Math.random() * (n - m)) + m;
	        boolean flag = true;
	        // The draw is compared against every slot in the array. A match rejects it, and the
	        // outer loop draws again without advancing i.
	        for (int j = 0; j < number.length; j++) {
	            if (x == number[j]) {
	                flag = false;
	                break;
	            }
	        }
	        if (flag) {
	            number[i] = x;
	            i++;
	        }
	    }
	    return number;
	}
	
	private void  sethouseDangerLevel()	{
		// A null level leaves the text already set by updateView unchanged.
		if (data.getHouse_danger_level()!=null) {
			String str=data.getHouse_danger_level();
			if (str.equals("A")) {
				houseDangerLevel.setText(MultipleChoiceString.houseDangerLevelarry[0]);
			} else if(str.equals("B")){
				houseDangerLevel.setText(MultipleChoiceString.houseDangerLevelarry[1]);
			}else if (str.equals("C")) {
				houseDangerLevel.setText(MultipleChoiceString.houseDangerLevelarry[2]);
			}else if (str.equals("D")) {
				houseDangerLevel.setText(MultipleChoiceString.houseDangerLevelarry[3]);
			}
		}
	}

	/**
	 * 非空时设置文本，返回是否已设置
	 * 
	 * @param value
	 * @param v
	 */
	public boolean checkAndSetText(String value, TextView v) {
		// Only null is skipped. An empty string still overwrites the view's text.
		if (null != value) {
			v.setText(value);
			return true;
		}
		return false;
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A null or failed lookup returns early and leaves any earlier address text in place.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			//地址定位失败
			return;
		}
		if (collect_Address != null && !TextUtils.isEmpty(result.getAddress())) {
			//在此处显示地址信息
			collect_Address.setText(result.getAddress());
		}
	}
}
