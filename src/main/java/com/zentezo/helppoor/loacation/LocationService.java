/*
 * Thin shared wrapper over one Baidu LocationClient built on the application context, so it
 * outlives any single screen. Listener and option calls pass straight through, with null ignored.
 * start and stop check and change the client's state under one lock, so concurrent callers never
 * start or stop it twice.
 */
package com.zentezo.helppoor.loacation;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Wraps one Baidu LocationClient. The application keeps a shared instance; screens register
 * their listeners on it, set their option, and start and stop it.
 */
public class LocationService {

	private final LocationClient client;
	private final Object lock = new Object();

	public LocationService(Context context) {
		// The application context keeps the client from holding on to an activity.
		client = new LocationClient(context.getApplicationContext());
	}

	/**
	 * Adds a listener for the fixes; adding the same one twice has no effect.
	 */
	public void registerListener(BDLocationListener listener) {
		if (listener != null) {
			client.registerLocationListener(listener);
		}
	}

	public void unregisterListener(BDLocationListener listener) {
		if (listener != null) {
			client.unRegisterLocationListener(listener);
		}
	}

	/**
	 * Replaces the option; a running client applies it at once. The option is shared by all
	 * listeners, so the last screen to set it decides.
	 */
	public void setLocationOption(LocationClientOption option) {
		if (option != null) {
			client.setLocOption(option);
		}
	}

	/**
	 * Starts locating; does nothing if already started.
	 */
	public void start() {
		synchronized (lock) {
			if (!client.isStarted()) {
				client.start();
			}
		}
	}

	public void stop() {
		synchronized (lock) {
			if (client.isStarted()) {
				client.stop();
			}
		}
	}

	/**
	 * Asks the running client for a fix now.
	 */
	public void requestLocation() {
		// This call is not guarded by the lock or by a started check, so it should follow start.
		client.requestLocation();
	}

	/**
	 * @return true while the client is started
	 */
	public boolean getClientState() {
		return client.isStarted();
	}
}
