/*
 * Turns accelerometer readings into one of four ActivityInfo screen-orientation constants and
 * tells an OrientationListener when the quadrant changes. The constructor looks up the sensor and
 * creates a Handler on the main looper. registerMe and unregisterMe attach or detach this object
 * as the SensorManager listener. Each onSensorChanged computes a tilt angle, rounds it to 0, 90,
 * 180 or 270, and compares the result with mOrientation, the last value reported. A change is
 * delivered directly when the callback runs on the main thread; otherwise this Runnable is posted
 * to the Handler, and its run reports the current mOrientation.
 */
package elmero.uiframe.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import elmero.util.ReflectHelper;

public class OrientationEventListener implements SensorEventListener, Runnable {
	Context mContext;
	OrientationListener mOrientationListener;
	int mOrientation = 0;
	Handler mHandler = null;
	
	/**
	 * Fallback values kept when the reflective lookup in the static block finds nothing or a
	 * non-Integer; otherwise the static block overwrites them with the platform constants.
	 */
	public static int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 1;
	public static int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 0;
	
	// 反向屏幕方向常量通过反射读取
	static {
		Object value = null;
	    value = ReflectHelper.getStaticFieldValue(ActivityInfo.class,"SCREEN_ORIENTATION_REVERSE_PORTRAIT");
	    if(value != null && value instanceof Integer)
	    {
	    	SCREEN_ORIENTATION_REVERSE_PORTRAIT = ((Integer) value).intValue();
	    }

	    value = ReflectHelper.getStaticFieldValue(ActivityInfo.class,"SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
	    if(value != null && value instanceof Integer)
	    {
	    	SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ((Integer) value).intValue();
	    }
	}
	
	public static interface OrientationListener {
		 public void onOrientationChanged(int orientation);
	}
	
	public OrientationEventListener (Context context,OrientationListener listener) {
		mContext = context;
		// Seeded from the current configuration, so the first sensor reading only notifies if its
		// bucket differs from this starting value.
		mOrientation = mContext.getResources().getConfiguration().orientation;
		mOrientationListener = listener;
		mHandler = new Handler(mContext.getMainLooper());
		// mSensorManager and mSensor are declared further down, but their field initializers run
		// before this constructor body, so these assignments are not overwritten.
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void registerMe() {
		// On a device without an accelerometer mSensor is null, and both registerMe and
		// unregisterMe do nothing.
		if (mSensor != null) {
		    mSensorManager.registerListener(this, mSensor,
		    		SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	public void unregisterMe() {
		if (mSensor != null) {
			mSensorManager.unregisterListener(this);
		}
	}
	
    @Override
    public void onSensorChanged(SensorEvent event) {
    	if (event == null || event.values == null)
    		return;
    	
        float [] values = event.values;
        float X = -values[0];
        float Y = -values[1];
        float Z = -values[2];
        // Squared in-plane part of gravity; the test below requires sqrt(X²+Y²) >= |Z|/2, so a
        // device lying nearly flat keeps the previous orientation.
        float magnitude = X*X + Y*Y;
        // Don't trust the angle if the magnitude is small compared to the z value
        int newOrientation = mOrientation;
        if (magnitude*4 >= Z*Z) {
            float OneEightyOverPi = 57.29577957855f;
            // Example: held upright, values ≈ (0, 9.8, 0) give X=0 and Y=-9.8, so atan2(9.8, 0) is
            // 90°, orientation is 90-90=0, and the result is portrait.
            float angle = (float) Math.atan2(-Y, X) * OneEightyOverPi;
            int orientation = 90 - (int)Math.round(angle);
            // normalize to 0 - 359 range
            while (orientation >= 360) {
                orientation -= 360;
            }
            while (orientation < 0) {
                orientation += 360;
            }
            // Rounds to the nearest quarter turn: 100 becomes 145/90*90=90, and 320 becomes
            // 365/90*90=360, which %360 folds back to 0.
            switch ((orientation + 45) / 90 * 90 % 360) {
            case 0:
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 180:
                newOrientation = OrientationEventListener.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 270:
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 90:
                newOrientation = OrientationEventListener.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        
        if (mOrientation != newOrientation) {
        	mOrientation = newOrientation;
        	if (mOrientationListener != null) {
        		if (isUIThread()) {
                    mOrientationListener.onOrientationChanged(newOrientation);
        		} else {
        			// run() reads mOrientation when it executes, so if further changes arrive
        			// before then, it reports the newest value.
        			mHandler.post(this);
        		}
        	}
        }
      }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private SensorManager mSensorManager = null;
    private Sensor mSensor;

	@Override
	public void run() {
		mOrientationListener.onOrientationChanged(mOrientation);
	}
	
	/**
	 * True when the caller is the thread of the Handler's looper, which is the main looper set in
	 * the constructor.
	 */
	private boolean isUIThread() { 
		long curid = Thread.currentThread().getId();
		long uiid = mHandler.getLooper().getThread().getId();
		return uiid == curid; 
	}
}
