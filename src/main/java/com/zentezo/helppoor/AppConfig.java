/*
 * App-wide settings: a version number, key strings and a logging flag; BAIDU_KEY, passed to map
 * setup at startup, is the only one that is not final.
 */
package com.zentezo.helppoor;

public class AppConfig {
	
	public static final int VERSION = 1;
	
	public static final String ANDROID_APPID = "YOUR_ANDROID_APPID";
	
	public static final String INTERFACE_KEY = "YOUR_INTERFACE_KEY";
	
	public static final String PW_KEY = "YOUR_PW_KEY";
	
	public static String BAIDU_KEY = "YOUR_BAIDU_KEY";
	
	public static final boolean IS_OPEN_LOG = true;

}
