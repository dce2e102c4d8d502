// Stand-in for com.baidu.location.LocationClient of the Baidu location SDK. It takes the device's
// position from Android's LocationManager (the GPS and network providers, their last known
// locations and their updates) and hands each fix to the registered BDLocationListeners as a
// BDLocation, on the main thread. It does no coordinate conversion (the coordinate type of the
// option is ignored) and no address lookup, so getAddrStr() is null.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private String accessKey;
    private boolean started;
    private boolean listening;

    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.getScanSpan() < 1000) {
                // One fix per start or request.
                stopUpdates();
            }
            deliver(toBDLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        Context appContext = context.getApplicationContext();
        locationManager = (LocationManager) (appContext != null ? appContext : context)
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** Keeps the access key; the stand-in needs none. */
    public void setAK(String accessKey) {
        this.accessKey = accessKey;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /** Takes effect at once; a running client restarts its updates with the new settings. */
    public void setLocOption(LocationClientOption option) {
        this.option = option == null ? new LocationClientOption() : option;
        if (started) {
            stopUpdates();
            startUpdates();
        }
    }

    /**
     * Starts locating: the newest last known position is delivered at once, then the providers'
     * updates. With no usable provider and no last known position, one fix of type
     * TypeCriteriaException is delivered.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        startUpdates();
        deliverLastKnown();
    }

    public void stop() {
        started = false;
        stopUpdates();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Asks for a fix now, as start does.
     *
     * @return 0 when the request was accepted, 1 when the client is not started
     */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        if (!listening) {
            startUpdates();
        }
        deliverLastKnown();
        return 0;
    }

    /**
     * This stub locates only through the platform's GPS and network providers; the Baidu SDK also
     * computes fixes through its own network service from Wi-Fi and cell data.
     */
    private List<String> usableProviders() {
        List<String> providers = new ArrayList<String>();
        if (locationManager == null) {
            return providers;
        }
        List<String> all = locationManager.getAllProviders();
        if (option.isOpenGps() && all.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private void startUpdates() {
        long minTime = Math.max(option.getScanSpan(), 1000);
        for (String provider : usableProviders()) {
            try {
                locationManager.requestLocationUpdates(provider, minTime, 0f, updateListener,
                        Looper.getMainLooper());
                listening = true;
            } catch (SecurityException e) {
                // No location permission: this provider gives nothing.
            } catch (IllegalArgumentException e) {
                // The provider disappeared.
            }
        }
    }

    private void stopUpdates() {
        if (listening && locationManager != null) {
            locationManager.removeUpdates(updateListener);
        }
        listening = false;
    }

    private void deliverLastKnown() {
        Location newest = null;
        boolean anyEnabled = false;
        for (String provider : usableProviders()) {
            try {
                anyEnabled |= locationManager.isProviderEnabled(provider);
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // No location permission: nothing known from this provider.
            }
        }
        if (newest != null) {
            deliver(toBDLocation(newest));
        } else if (!anyEnabled || !listening) {
            BDLocation failure = new BDLocation();
            failure.setLocType(BDLocation.TypeCriteriaException);
            deliver(failure);
        }
    }

    private void deliver(final BDLocation location) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private static BDLocation toBDLocation(Location location) {
        BDLocation bdLocation = new BDLocation();
        bdLocation.setLatitude(location.getLatitude());
        bdLocation.setLongitude(location.getLongitude());
        bdLocation.setRadius(location.hasAccuracy() ? location.getAccuracy() : 0f);
        bdLocation.setDirection(location.hasBearing() ? location.getBearing() : -1f);
        // Only the GPS and network fix types come out of this stub; the SDK's cached and offline
        // fix types never appear.
        bdLocation.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        return bdLocation;
    }
}
