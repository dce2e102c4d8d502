/*
 * Gathers telephony identifiers, screen size and build details into one DeviceInfo, which is built
 * lazily and cached in a process-wide singleton. getInstance saves the given Context in a static
 * field on every call. On first access, getDeviceInfo builds the info with whichever Context was
 * saved last. The JVM creates the singleton when the holder class first loads.
 */
package com.zentezo.helppoor.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.Serializable;

/**
 * 设备信息类
 */
public class DeviceUtils {
	
	/**
	 * Cached result. It stays null until initDevice finishes, and after that every getDeviceInfo
	 * call returns this same object.
	 */
	private DeviceInfo deviceInfo;
	private static Context mContext = null;
	
	/**
	 * Call this before getDeviceInfo, because initDevice reads the Context saved here. A later
	 * call with a different Context replaces it.
	 */
	public static final DeviceUtils getInstance(Context context){
		mContext = context;
		return SingletonHolder.INSTANCE;
	}
	
	private static class SingletonHolder{
		private static final DeviceUtils INSTANCE = new DeviceUtils();
	}	
	
	private DeviceUtils(){
		
	};
	
	/**
	 * Fills a local DeviceInfo and assigns the field only at the end. If TelephonyManager is
	 * missing, the cache stays null and the next getDeviceInfo call tries again.
	 */
	private void initDevice(Context context){
		DeviceInfo deviceInfo = new DeviceInfo();
		TelephonyManager tm = (TelephonyManager)(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(null ==  tm)
			return;
		String imei = tm.getDeviceId(); //获取IMEI码
		String imsi = tm.getSubscriberId(); //获取SIM卡ID        

		DisplayMetrics dm = context.getResources().getDisplayMetrics();        
		deviceInfo.setImei(imei);
		deviceInfo.setImsi(imsi);
		deviceInfo.setHeigthPixles(dm.heightPixels);
		deviceInfo.setWidthPixles(dm.widthPixels);	
		deviceInfo.setModel(android.os.Build.MODEL);
		deviceInfo.setRelease(android.os.Build.VERSION.RELEASE);
		deviceInfo.setSdk(android.os.Build.VERSION.SDK);
		deviceInfo.setManufacturer(android.os.Build.MANUFACTURER);
		deviceInfo.setTel(tm.getLine1Number());
		//保存到对象当中下次可直接取出使用
		this.deviceInfo = deviceInfo;
	}
	
	/**
	 * Returns null when the telephony service is unavailable, because initDevice then returns
	 * before assigning the field.
	 */
	public DeviceInfo getDeviceInfo(){
		if(null == deviceInfo){
			//如果对象中不存在，则先初始化
			initDevice(mContext);			
		}
		return deviceInfo;
	}

	/**
	 * 内部类，装载设备信息
	 */
	public class DeviceInfo implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		private String imei;
		private String imsi;
		/**
		 * Screen size in pixels, read from DisplayMetrics when the object is built. The object is
		 * cached, so these values are never refreshed afterwards.
		 */
		private int widthPixles;
		private int heigthPixles;
		private String model;
		private String release;
		private String sdk;
		private String manufacturer;	
		private String tel;	
		
				

		public String getTel() {
			return tel;
		}

		public void setTel(String tel) {
			this.tel = tel;
		}

		public String getManufacturer() {
			return manufacturer;
		}

		public void setManufacturer(String manufacturer) {
			this.manufacturer = manufacturer;
		}

		public String getModel() {
			return model;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public String getRelease() {
			return release;
		}

		public void setRelease(String release) {
			this.release = release;
		}

		public String getSdk() {
			return sdk;
		}

		public void setSdk(String sdk) {
			this.sdk = sdk;
		}

		public String getImei() {
			return imei;
		}

		public void setImei(String imei) {
			this.imei = imei;
		}

		public int getWidthPixles() {
			return widthPixles;
		}

		public void setWidthPixles(int widthPixles) {
			this.widthPixles = widthPixles;
		}

		public int getHeigthPixles() {
			return heigthPixles;
		}

		public void setHeigthPixles(int heigthPixles) {
			this.heigthPixles = heigthPixles;
		}

		public String getImsi() {
			return imsi;
		}

		public void setImsi(String imsi) {
			this.imsi = imsi;
		}
	}
}
