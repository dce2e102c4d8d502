/*
 * A base Service that, when created, takes a tag from a counter shared by all instances and reads
 * a boolean "persist" meta-data entry. If that entry is true, it goes foreground with an ongoing
 * notification, and then it runs a native hook. Each start passes through the base onStartCommand
 * to onStart, which marks the process foreground via Utils with a binder token.
 */
package elmero.uiframe.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import elmero.util.AndroidVersion;
import elmero.util.NotificationIDCreator;
import elmero.util.Utils;

public class FrameService extends Service {
	private static int gServiceTag = 1; // seq num for service,just for
										// calculate notification id
	private int mServiceTag; // seq num for service,just for calculate
								// notification id
	
	private boolean mIsPersist = false; // "persist" meta-data: run as a
										// foreground service
	
	private IBinder mForegroundToken;
	private String TAG = null;
    @Override
    public void onCreate() {
		super.onCreate();
		
		// Post-increment, then keep the low 24 bits: after a service takes 0xFFFFFF the counter
		// masks to 0.
		mServiceTag = gServiceTag++;   
		gServiceTag &= 0x00ffffff;
		int version = AndroidVersion.getVersion(); 
		Bundle data = Utils.getServiceMetaData(this, this.getClass());
		if (data != null) {
			mIsPersist = data.getBoolean("persist", false);
		}
		if (mIsPersist) {
			Notification notif = new Notification();
			notif.flags |= Notification.FLAG_NO_CLEAR;
			notif.flags |= Notification.FLAG_ONGOING_EVENT;
			// Versions 5 to 17 use an id built from this instance's tag; 18 and up pass 0; below 5
			// there is no foreground call.
			if (version < 18 && version >= 5) {
				int id = NotificationIDCreator.generateNotificationID(
						NotificationIDCreator.NTCLS_SERVICE, mServiceTag);
				this.startForeground(id, notif);
			} else if(version >= 18){
			   this.startForeground(0, notif); 
			}
		}
		
		// Set before the native hook runs, naming the concrete subclass.
		TAG = this.getClass().getSimpleName();  
		this.onAfterCreate();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		increaseAdj();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
        // restart automatically after being killed
        if (AndroidVersion.getVersion() < 5) {
        	return START_STICKY_COMPATIBILITY;
        }
        //for api >=5,return START_REDELIVER_INTENT
        return START_REDELIVER_INTENT;
    }
	
	private native void onAfterCreate(); // customize

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private boolean needIncreaseAdj(){
		return true;
	}
	
	private void increaseAdj() {
		if(needIncreaseAdj()){
			if(mForegroundToken == null){
				// Made once and reused, so every start passes the same token.
				mForegroundToken = new Binder();
			}
			
			Utils.setProcessForeground(mForegroundToken,android.os.Process.myPid(),true);
		}
	}
}
