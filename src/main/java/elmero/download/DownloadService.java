/*
 * Android service that hosts the download engine. onCreate builds three DownloadUrlLoaders, the
 * notification and the DownloadDelegate that onBind returns, then registers receivers for dialog
 * answers and connectivity. onDestroy unregisters those receivers and kills the listener list. The
 * delegate calls back into the package-private methods here for header makers, network and
 * silent-download checks, notification updates and fan-out to remote IDownloadListeners. The
 * notification methods are synchronized on the service, so their query-then-show steps never
 * interleave.
 */
package elmero.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.HashMap;

import elmero.download.db.DownloadDBTool;
import elmero.download.util.Utils;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.uiframe.activity.DialogDelegateActivity;
import elmero.util.AspLog;
import elmero.util.NetworkManager;
import elmero.util.ThreadUtil;

/**
 * Host of the download engine. DownloadManager starts and binds it; the binder is one
 * DownloadDelegate kept for the service's life. The delegate and the parsers read the loaders,
 * header makers, network state, notification and listeners from here.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	/**
	 * Loaders for the default, silent and order downloads. They are set only in onCreate and left
	 * package-private so the delegate and parsers here can read them.
	 */
	DownloadUrlLoader mDownloadUrlLoader;
	DownloadUrlLoader mSilentDownloadUrlLoader;
	DownloadUrlLoader mOrderLoader;

	private DownloadDelegate mDownloadDelegate;
	private DownLoadsNotification mNotification;
	/**
	 * RemoteCallbackList drops a listener whose process dies, so dead clients are not called.
	 */
	private final RemoteCallbackList<IDownloadListener> mListeners = new RemoteCallbackList<IDownloadListener>();

	/**
	 * Answers of the download dialogs, sent by DialogDelegateActivity.sendChoiceBroadIntent.
	 */
	private final BroadcastReceiver mChoiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// mDownloadDelegate is created in onCreate before this receiver is registered, so it
			// is never null here.
			mDownloadDelegate.onDialogChoice(intent);
		}
	};

	/**
	 * Rows parked on the dead list until the network comes back are retried on each connectivity
	 * change that leaves a network available.
	 */
	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isNetworkAvailable())
				return;
			// The retries are queued off the receiver's thread. restartSchedTaskOnNetAvailable is
			// called with 0, then with 1.
			ThreadUtil.queueWork(new Runnable() {
				@Override
				public void run() {
					mDownloadDelegate.restartSchedTaskOnNetAvailable(0);
					mDownloadDelegate.restartSchedTaskOnNetAvailable(1);
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		AspLog.i(TAG, "onCreate");
		mDownloadUrlLoader = DownloadUrlLoader.getDefaultDownloadLoader(this);
		mSilentDownloadUrlLoader = DownloadUrlLoader.getDefaultSilentDownloadLoader(this);
		mOrderLoader = DownloadUrlLoader.getDefaultOrderLoader(this);
		mNotification = new DownLoadsNotification();
		mNotification.createNotification(this);
		mDownloadDelegate = new DownloadDelegate(this);
		DialogDelegateActivity.registerChoiceReceiver(this, mChoiceReceiver);
		// Registered after the delegate exists, because the receiver uses it.
		registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mDownloadDelegate;
	}

	@Override
	public void onDestroy() {
		AspLog.i(TAG, "onDestroy");
		DialogDelegateActivity.unregisterChoiceReceiver(this, mChoiceReceiver);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the failure is only logged.
		try {
			unregisterReceiver(mNetworkReceiver);
		} catch (Exception e) {
			AspLog.w(TAG, "unregister network receiver fail, reason=" + e);
		}
		// kill unregisters every listener and makes later register calls fail, so no listener
		// outlives the service.
		mListeners.kill();
		super.onDestroy();
	}

	/**
	 * The three overloads only forward their arguments, together with this service, to the
	 * matching DownloadHeaderMaker constructor.
	 */
	IHttpHeaderMaker getHeaderMaker(long startOffset, long length, int resType, int resSubtype, String referer) {
		return new DownloadHeaderMaker(this, startOffset, length, resType, resSubtype, referer);
	}

	IHttpHeaderMaker getHeaderMaker(long startOffset, long length, int resType, int resSubtype) {
		return new DownloadHeaderMaker(this, startOffset, length, resType, resSubtype);
	}

	IHttpHeaderMaker getHeaderMaker(DownloadBlock block, int resType, int resSubtype, String referer) {
		return new DownloadHeaderMaker(this, block, resType, resSubtype, referer);
	}

	boolean isNetworkAvailable() {
		return NetworkManager.isNetworkAvailable(this);
	}

	/**
	 * Silent downloads (type 1) are the zero-flow update downloads, allowed only while that
	 * setting is on.
	 */
	boolean canSupportSlientDownload() {
		return Utils.isZeroFlow4Update(this);
	}

	/**
	 * Shows a new state of a download in the shared notification: 255 as failed, 4, 5 and 12 as
	 * completed, anything else as running. The summary covers every visible row.
	 */
	synchronized void createNotification(int downloadId, String name, int state) {
		// Reads every row's state from the database on each call, so each notification change
		// costs one full query.
		HashMap<Integer, String[]> states = DownloadDBTool.queryAllDownloadState(this);
		if (state == 255) {
			mNotification.errorInfo(downloadId, name, state, states);
		} else if (state == 4 || state == 5 || state == 12) {
			mNotification.completeInfo(downloadId, name, state, states);
		} else {
			mNotification.updataInfo(downloadId, name, state, states);
		}
	}

	/**
	 * Refreshes the notification for a download it already shows; others are ignored.
	 */
	synchronized void updateNotification(int downloadId, int state) {
		HashMap<Integer, String[]> states = DownloadDBTool.queryAllDownloadState(this);
		// The map is keyed by download id and item[0] is passed as the name. A row missing from
		// the query leaves the notification untouched.
		String[] item = states.get(downloadId);
		if (item != null) {
			mNotification.updataInfo(downloadId, item[0], state, states);
		}
	}

	synchronized void removeNotification(int downloadId) {
		mNotification.removeInfo(downloadId, DownloadDBTool.queryAllDownloadState(this));
	}

	void addDownloadListener(IDownloadListener listener) {
		mListeners.register(listener);
	}

	void removeDownloadListener(IDownloadListener listener) {
		mListeners.unregister(listener);
	}

	void onNotifyDownloadListeners(String event, String tag) {
		// beginBroadcast may not be nested, so threads notifying at the same time are serialized
		// on the list.
		synchronized (mListeners) {
			int n = mListeners.beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						// A RemoteException from one listener is logged, and the loop goes on to
						// the rest.
						mListeners.getBroadcastItem(i).onDownloadEvent(event, tag);
					} catch (RemoteException e) {
						AspLog.w(TAG, "onDownloadEvent fail, reason=" + e);
					}
				}
			} finally {
				// Called in finally, so an unchecked exception from a listener still ends the
				// broadcast and the next beginBroadcast works.
				mListeners.finishBroadcast();
			}
		}
	}

	void onNotifyDownloadListeners(String url, String fileName, String localFile, long offset,
			long length, int state, long time, int resType, int resSubtype, int type, float speed) {
		synchronized (mListeners) {
			int n = mListeners.beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						mListeners.getBroadcastItem(i).onDownloadAction(url, fileName, localFile,
								offset, length, state, time, resType, resSubtype, type, speed);
					} catch (RemoteException e) {
						AspLog.w(TAG, "onDownloadAction fail, reason=" + e);
					}
				}
			} finally {
				mListeners.finishBroadcast();
			}
		}
	}
}
