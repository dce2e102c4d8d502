/*
 * Application subclass that sets up the app's libraries, the map and location service, a default
 * crash handler and a shared thread pool, and exposes the running instance statically.
 * attachBaseContext initializes the utility SDKs before onCreate runs the map setup, the crash
 * handler and the common config request.
 */
package com.zentezo.helppoor;

import android.app.Application;
import android.content.Context;

import com.zentezo.helppoor.exception.MyUncaughtExceptionHandler;
import com.zentezo.helppoor.loacation.LocationService;
import com.zentezo.helppoor.login.RequestCommonConfig;
import com.zentezo.helppoor.uploadlocation.LocationUtils;
import com.baidu.mapapi.SDKInitializer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import elmero.util.AspLog;
import elmero.util.SDKLib;

public class HelpPoorApplication extends Application {

	/**
	 * Set in onCreate and null before then.
	 */
	private static Application sApp;

	/**
	 * Shared pool capped at eight threads; further tasks wait in the executor's queue.
	 */
	public static final ExecutorService appThreadExecutor = Executors
			.newFixedThreadPool(8);
	
	public LocationService locationService;
	
	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this;
		initBaiduSDK();
		initNetWorkListener();
		initException();
		RequestCommonConfig.requestCommonConfig();
	}

	private void initNetWorkListener() {
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so these libraries are initialized before
		// anything in onCreate runs.
		initSDK();
	}

	private void initSDK() {
		SDKLib.init(this , "HelpPoor");
		elmero.uiframe.SDKLib.init(this);
		elmero.loader.SDKLib.init(this);
		elmero.download.SDKLib.init(this);
		// 开启日志打印
		AspLog.setPrintLog(true);

	}
	
	private void initBaiduSDK(){
		locationService = new LocationService(getApplicationContext());
		SDKInitializer.initialize(this);
		initMapKey(AppConfig.BAIDU_KEY);

	}
	
	public static void initMapKey(String baiduMapKey) {
		LocationUtils.setMapKey(baiduMapKey);
	}
	
	private void initException() {
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
	}

	public static synchronized Application getApplication() {
		return sApp;
	}

	/**
	 * Throws NullPointerException if called before onCreate has assigned sApp.
	 */
	public static synchronized Context getAppContext() {
		return sApp.getApplicationContext();
	}
}
