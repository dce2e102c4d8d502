/*
 * Keeps a process-wide logged-in flag under the class monitor, a set of fixed result codes, and a
 * check of whether Wi-Fi is on and connected to one fixed SSID.
 */
package elmero.uiframe.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class CmccUtil {	
    
	public static final int CMCC_LOGIN_SUCCESS_RESULT = -54321;
	public static final int CMCC_LOGOUT_SUCCESS_RESULT = -12345;
	public static final int CMCC_NO_LOGOUT_RESULT = -12344;
	public static final int CMCC_NO_LOGIN_RESULT = -54319;
	public static final int CMCC_LOGIN_REPEAT_RESULT = -54320;
    public final static String TAG = "CmccUtil";
	
    /**
     * Starts true; setCmccState and isCmccLogged read and write it under the CmccUtil.class lock.
     */
    public static boolean sCmccIsLogged = true;
    
    public static void setCmccState(boolean logged){
        synchronized(CmccUtil.class){
            sCmccIsLogged = logged;
        }
        
    }
    
    public static boolean isCmccLogged(){
        synchronized(CmccUtil.class){
            return sCmccIsLogged;
        }
        
    }
	
	/**
	 * Returns true unconditionally.
	 */
	public static boolean checkCmcc() {
        return true;
	}
	
	
	public static boolean isCmcc(Activity activity) {
		boolean isCmcc = false;

		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null && wifiManager.isWifiEnabled()){
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    if (wifiInfo != null){
		        String ssid = wifiInfo.getSSID();
		        // Wi-Fi may report the SSID wrapped in double quotes, so both the bare and quoted
		        // forms are compared, ignoring case.
		        if (ssid != null && ("CMCC".equalsIgnoreCase(ssid) || ssid.equalsIgnoreCase("\"CMCC\""))){
		            isCmcc = true;
		        }
		    }
		}

		return isCmcc;
	}

}
