/*
 * Keeps one process-wide manager that starts and binds a download Service, then forwards download
 * commands to the IDownloadService binder it gets back. The constructor queues a worker task that
 * starts and binds the service; the ServiceConnection stores the binder, resets the shared retry
 * counter, registers an internal listener and calls init. Static methods read the singleton under
 * the class lock and call the service only once it is connected; otherwise they log, or for the
 * start methods retry on a new thread after restarting the service. Other helpers count rows of
 * the download table by state, or cancel and delete rows directly through the ContentResolver when
 * no service is bound, and exit unbinds, asks the service to exit and clears the singleton.
 */
package elmero.download;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.List;

import elmero.download.db.DbParams;
import elmero.download.db.DownloadDBTool;
import elmero.download.db.DownloadField;
import elmero.download.util.Utils;
import elmero.uiframe.activity.AbstractDownloadManager;
import elmero.util.AspLog;
import elmero.util.FileUtil;
import elmero.util.ThreadUtil;

/**
 * Subclass of AbstractDownloadManager whose public API is mostly static, so callers reach the
 * service without holding an instance.
 */
public class DownloadManager extends AbstractDownloadManager {
	
	public static final String LOG_TAG = "DownloadManager";
	/**
	 * Created lazily by getInstance_2 or startService and cleared by destroy or exit; every static
	 * call reads it to find the connected service.
	 */
	private static DownloadManager mSingleInstance = null;
	
	// 尝试开启 service 的次数
	private static int tryCount = 0;

	/**
	 * Returns the same object as getInstance_2, typed as the abstract base for callers that only
	 * need that API.
	 */
	public static AbstractDownloadManager getInstance(Context context)
	{
		return getInstance_2(context);
	}
	
	/**
	 * Startup runs on a ThreadUtil worker, so the caller returns before the service exists;
	 * mDownloadService stays null until onServiceConnected, and static calls made right after
	 * construction take their not-started branch.
	 */
	protected DownloadManager(Context context) {
		super(context);
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(mContext, DownloadService.class);
				// 先start，然后在bind
				mContext.startService(intent);
				// Starting before binding means the service stays running after exit unbinds,
				// until stopService is called; BIND_AUTO_CREATE creates it even if the start
				// request had no effect.
				mIsBindService = mContext.bindService(intent,
						mServiceConnection, Context.BIND_AUTO_CREATE);
				// With a false result no onServiceConnected will arrive, so mDownloadService stays
				// null and the start methods fall back to their retry path.
				if (!mIsBindService) {
					AspLog.e(LOG_TAG, "bind DownloadService error!",
							new IllegalStateException());
				}
			}
		};
		ThreadUtil.queueWork(r);
	}

	/**
	 * 开启下载service
	 * 
	 * @param context
	 */
	private void startDownloadService(Context context) {
		// Unlike the constructor, binds only when no binder is held yet, so an already connected
		// manager is not bound a second time with the same connection.
		Runnable action = new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, DownloadService.class);
				// 先start，然后在bind
				mContext.startService(intent);
				if (mDownloadService == null) {
					mIsBindService = mContext.bindService(intent,
							mServiceConnection, Context.BIND_AUTO_CREATE);
					if (!mIsBindService) {
						AspLog.e(LOG_TAG, "bind DownloadService error!",
								new IllegalStateException());
					}
				}
			}
		};
		ThreadUtil.queueWork(action);
	}

	/**
	 * Creates the manager on the first call and returns that same object afterwards; the context
	 * given at creation is the one used for all later start, bind and stop calls.
	 */
	public static DownloadManager getInstance_2(Context context) {
		if(mSingleInstance == null){
			mSingleInstance = new DownloadManager(context);
		}
			
		return mSingleInstance;
	}
	/**
	 * Only drops the reference; unlike exit it neither unbinds nor stops the service.
	 */
	public static void destroy(){
		mSingleInstance = null;
	}
	/**
	 * Null both when no manager exists and when the service has not connected yet.
	 */
	public static IDownloadService getDownloadService(){
		return mSingleInstance!= null?mSingleInstance.mDownloadService : null;
	}

	/**
	 * Three cases under the class lock: no manager, so construct one, which starts and binds
	 * asynchronously; manager but no binder, so bind again; connected, so call init again.
	 * Exceptions from init are logged and not rethrown.
	 */
	public static void startService(Context context) {
		synchronized (DownloadManager.class) {
			if (mSingleInstance == null) {
				AspLog.i(LOG_TAG, "startService");
				mSingleInstance = new DownloadManager(context);
			} else {
				try {
					if (mSingleInstance.mDownloadService == null) {
						mSingleInstance.startDownloadService(context);
					} else {
						mSingleInstance.mDownloadService.init();
					}
				} catch (Exception e) {
					AspLog.e(LOG_TAG, "mDownloadService.init() error,reason="
							+ e);
				}
			}
		}
	}

	/**
	 * 停止Service
	 * 
	 * @param context
	 */
	public static void stopService(Context context) {
		AspLog.i(LOG_TAG, "stopService");
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		// stopService only ends the started state; Android keeps a bound service alive until its
		// last binding is released, which here happens in exit.
		if (dm != null && dm.mContext != null) {
			Intent service = new Intent(dm.mContext, DownloadService.class);
			dm.mContext.stopService(service);
		}
	}

	public static void showToastMessage(int msgType, String taskName) {
		// The singleton is read once under the class lock into a local, so the checks and the call
		// below use one reference even if exit or destroy clears the field; the lock is not held
		// during the remote call.
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.showToastMessage(msgType, taskName);
			} catch (RemoteException e) {
			}
		} else {
			AspLog.e(LOG_TAG,
					"showToastMessage mDownloadService has not started");
		}
	}

	public static synchronized void onNotifyUnDownloadedCount(Handler uiHandler,
			final Context context) {
		AspLog.v(LOG_TAG,"onNotifyUnDownloadedCount");
		uiHandler.post(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Counts rows whose state is neither 4 nor 5, but reports that count only if at least one of
	 * them has a time within the last three days. Example: two such rows, one day and five days
	 * old, return 2; if both are five days old, 0 is returned.
	 */
	public static synchronized int queryUnDownloadedCount(final Context context) {
		int unhandledCount = 0;
		boolean needUnDownloadHolder = false;
		ContentResolver resolver = context.getContentResolver();
		Cursor cr = resolver.query(DbParams.CONTENT_URI,
				null, null, null, null);
		if (cr != null) {
			try {
				//先将游标移动到第一条记录的位置
				cr.moveToFirst();
				// For an empty cursor moveToFirst leaves the position after the last row, so
				// isAfterLast is true and the loop body never runs.
				while (!cr.isAfterLast()) {
					int state = cr.getInt(cr.getColumnIndex("state"));
					if (state != 4
							&& state != 5) {
						unhandledCount++;
						final long time = cr
								.getLong(cr
										.getColumnIndex("time"));
						final long currTime = System.currentTimeMillis();
						// 24*60*60*1000*3 is 259,200,000 ms, computed in int arithmetic; it stays
						// below 2,147,483,647, so it does not overflow before widening to long.
						final long interval=24*60*60*1000*3;/*三天*/
						final long difference=currTime-time;
						AspLog.d(LOG_TAG, "" + "time: " + time + " currTime: "
								+ currTime + " difference: " + difference
								+ " interval: " + interval);
						if (difference < interval) {
							needUnDownloadHolder = true;
						}
					}
					cr.moveToNext();
				}
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
		}
		AspLog.v(LOG_TAG, "queryUnDownloadedCount = " + unhandledCount
				+ " hasUnDownloadedByTime = " + needUnDownloadHolder);
		return needUnDownloadHolder ? unhandledCount : 0;
	}

	/**
	 * Scans the whole table with the same cursor loop and counts rows whose state equals 255.
	 */
	public static synchronized int queryErrorCount(final Context context) {
		int errorCount = 0;
		ContentResolver resolver = context.getContentResolver();
		Cursor cr = resolver.query(DbParams.CONTENT_URI,
				null, null, null, null);
		if (cr != null) {
			try {
				cr.moveToFirst();
				while (!cr.isAfterLast()) {
					int state = cr.getInt(cr.getColumnIndex("state"));
					if (state == 255) {
						errorCount++;
					}
					cr.moveToNext();
				}
			} finally {
				cr.close();
			}
		}
		AspLog.d(LOG_TAG, "queryErrorCount = " + errorCount);
		return errorCount;
	}

	/**
	 * Returns true only when the remote call completes; a RemoteException or a missing service
	 * gives false, and no retry is attempted.
	 */
	public static boolean cancelDownload(String savedUri, String down_url,
			String taskName) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.cancelDownload(savedUri, down_url, taskName);
				return true;
			} catch (RemoteException e) {
				return false;
			}
		} else {
			AspLog.e(LOG_TAG, "cancelDownload mDownloadService has not started");
			return false;
		}
	}

	/**
	 * Returns 0 both when the service reports 0 and when it is unavailable, so a caller cannot
	 * tell the two apart.
	 */
	public static int getCount() {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				return dm.mDownloadService.getCount();
			} catch (RemoteException e) {
				return 0;
			}
		} else {
			AspLog.e(LOG_TAG, "getCount mDownloadService has not started");
			return 0;
		}
	}
	
	/**
	 * 暂停下载
	 * 
	 * @param down_url
	 *            下载的url
	 */
	public static void pauseDownload(String savedUri, String down_url,
			String taskName) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		// A RemoteException here is swallowed, so a failed pause leaves no trace in the log.
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.pauseDownload(savedUri, down_url, taskName);
			} catch (RemoteException e) {
			}
		} else {
			AspLog.e(LOG_TAG, "pauseDownload mDownloadService has not started");
		}
	}

	public static void cancelDownload(Context context, List<DownloadParams> list) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		// Passes the whole list to the service in one remote call rather than cancelling task by
		// task.
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.cancelBatchDownload(list);
			} catch (RemoteException e) {
			}
		} else {
			AspLog.e(LOG_TAG, "cancelDownload mDownloadService has not started");
		}
		
	}
	
	public static void pauseDownload(Context context, List<DownloadParams> list) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.pauseBatchDownload(list);
			} catch (RemoteException e) {
			}
		} else {
			AspLog.e(LOG_TAG,
					"pauseDownload mDownloadService has not started2");
		}
	}
	
	/**
	 * 暂停所有下载
	 */
	public static void pauseAllDownload(Context context, int downloadtype) {
		// Passes downloadtype on to the service, which decides which tasks it matches.
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.pauseAllDownload(downloadtype);
			} catch (RemoteException e) {
			}
		} else {
			AspLog.e(LOG_TAG,
					"pauseAllDownload mDownloadService has not started");
		}
	}

	/**
	 * 取消所有下载
	 */
	public static void cancelAllDownload(Context context, int downloadtype,
			boolean deleteFile) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.cancelAllDownload(downloadtype, deleteFile);
			} catch (RemoteException e) {
			}
		} else {
			AspLog.e(LOG_TAG,
					"cancelAllDownload mDownloadService has not started");
		}
	}
	
	/**
	 * When connected, a RemoteException makes the service show message type 6. When not connected
	 * and context is non-null, a retry thread restarts the service, waits 800 ms and calls this
	 * method again, repeating until the service connects or tryCount passes its limit; with a null
	 * context the request is dropped.
	 */
	public static void startDownload(final Context context, final List<DownloadParams> list) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.startBatchDownload(list);
			} catch (RemoteException e) {
				try {
					dm.mDownloadService.showToastMessage(
							6, null);
				} catch (RemoteException ex) {
				}
			}
		} else{
			if (context != null) {
				AspLog.e(LOG_TAG, "startDownload1 mDownloadService has not started");
				// Post-increment means retries run while the counter reads 0 through 9, so there
				// are at most 10 retries until the service connects. The counter is static and
				// shared by both startDownload overloads and startDownloadV2; onServiceConnected
				// resets it.
				if (tryCount++ < 10) {
					AspLog.v(LOG_TAG, "retry start mDownloadService count = " + tryCount);
					// Each retry runs on a new thread, so the caller returns at once. After the
					// last allowed retry the request is dropped, and tryCount is not reset until a
					// connection succeeds, so later calls do not retry either.
					Thread thread = new Thread() {
						public void run() {
							// 重新开启 mDownloadService
							startService(context);
							try {
								Thread.sleep(800);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							startDownload(context, list);
						};
					};
					thread.start();
				}
			}
		}
	}
	
	/**
	 * 开始下载
	 * 
	 * @param params
	 *            下载参数
	 */
	public static String startDownload(final Context context, final DownloadParams params) {
		// Returns the string produced by startDownloadExt; null is returned on a remote error,
		// when the service is missing, and when a retry is scheduled, because the retry's result
		// is discarded.
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				return dm.mDownloadService.startDownloadExt(params);
			} catch (RemoteException e) {
				try {
					dm.mDownloadService.showToastMessage(
							6, null);
				} catch (RemoteException ex) {
				}
			}
		} else{
			if (context != null) {
				AspLog.e(LOG_TAG, "startDownload2 mDownloadService has not started");
				if (tryCount++ < 10) {
					AspLog.v(LOG_TAG, "retry start mDownloadService count = " + tryCount);
					Thread thread = new Thread() {
						public void run() {
							// 重新开启 mDownloadService
							startService(context);
							try {
								Thread.sleep(800);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							startDownload(context, params);
						};
					};
					thread.start();
				}
			}
		}
		return null;
	}

	public static String startDownloadV2(final Context context, final DownloadParams params, final boolean showtoast) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		// Same flow as the single-task startDownload, but passes showtoast through to
		// startDownloadExtV2 and retries through this method.
		if (dm != null && dm.mDownloadService != null) {
			try {
				return dm.mDownloadService.startDownloadExtV2(params,showtoast);
			} catch (RemoteException e) {
				try {
					dm.mDownloadService.showToastMessage(
							6, null);
				} catch (RemoteException ex) {
				}
			}
		} else{
			if (context != null) {
				AspLog.e(LOG_TAG, "startDownload2 mDownloadService has not started");
				if (tryCount++ < 10) {
					AspLog.v(LOG_TAG, "retry start mDownloadService count = " + tryCount);
					Thread thread = new Thread() {
						public void run() {
							// 重新开启 mDownloadService
							startService(context);
							try {
								Thread.sleep(800);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							startDownloadV2(context, params,showtoast);
						};
					};
					thread.start();
				}
			}
		}
		return null;
	}

	/**
	 * Unbinds, then asks the service to exit with mainPID; an unbind failure is logged and does
	 * not stop the exit call. The singleton is cleared whether or not the service was connected,
	 * and false is returned on every path.
	 */
	public static boolean exit(int mainPID) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		AspLog.i("DM",
				"Call DownloadManager exit pid=" + mainPID + ",dm=" + dm+",ds="+(dm!=null?dm.mDownloadService:"none"));
		if (dm != null && dm.mDownloadService != null) {
		try {
			try {
				dm.mContext.unbindService(mSingleInstance.mServiceConnection);
			} catch (Exception e) {
				AspLog.e("DM","unbindService downloadService fail,error="+e);
			}
			dm.mDownloadService.exit(mainPID);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// After this, getInstance_2 or startService creates a fresh manager, which starts and
		// binds the service again.
		if(mSingleInstance != null){
			mSingleInstance = null;
		}
		
		return false;
	}
	/**
	 * Registers a caller's listener with the service; if the remote call fails, the service is
	 * asked to show message type 6.
	 */
	public static void addListener(IDownloadListener l) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.addListener(l);
			} catch (RemoteException e) {
				try {
					dm.mDownloadService.showToastMessage(
							6, null);
				} catch (RemoteException ex) {
				}
			}
		} else {
			AspLog.e(LOG_TAG, "addListener mDownloadService has not started");
		}
	}

	public static void removeListener(IDownloadListener l) {
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.removeListener(l);
			} catch (RemoteException e) {
				try {
					dm.mDownloadService.showToastMessage(
							6, null);
				} catch (RemoteException ex) {
				}
			}
		} else {
			AspLog.e(LOG_TAG, "removeListener mDownloadService has not started");
		}
	}

	/**
	 * 删除下载任务,并删除本地文件
	 * 
	 * @param down_url
	 *            下载的url
	 * @param deleteFile
	 *            是否删除本地文件
	 * 
	 */
	public static void deleteDownload(Context context, String savedUri,
			String down_url, String taskName, boolean deleteFile) {
		// When connected, the service performs the deletion; otherwise the table and the file are
		// handled locally through the ContentResolver.
		DownloadManager dm = null;
		synchronized (DownloadManager.class) {
			dm = mSingleInstance;
		}
		if (dm != null && dm.mDownloadService != null) {
			try {
				dm.mDownloadService.deleteDownloadFile(savedUri, down_url,
						taskName, deleteFile);
			} catch (RemoteException e) {
			}
		} else {
			if (dm != null && dm.mDownloadService != null) {
				AspLog.d(LOG_TAG, "delete download task others error");
			} else {
				AspLog.d(LOG_TAG,
						"mSingleInstance is null or mDownloadService has not started");
				// Fallback path: works directly on the content provider, so the deletion does not
				// wait for the service to connect.
				deleteDownloadFile(context, savedUri, down_url, taskName,
						deleteFile);
			}
		}
	}

	/**
	 * Order matters: first marks matching rows with state 3, then, if deleteFile is set, removes
	 * the local file named by the first matching row, then deletes the rows. The query, update and
	 * delete all use the same selection built from the tag, so they address the same rows;
	 * savedUri is used only in the error log.
	 */
	private static void deleteDownloadFile(Context context, String savedUri,
			String down_url, String taskName, boolean deleteFile) {
		AspLog.i(LOG_TAG, "deleteDownloadFile: " + taskName + " localFile="
				+ deleteFile);
		// 先取消下载
		cancelDownload(context, taskName);
		ContentResolver resolver = context.getContentResolver();
		String tag = DownloadDBTool.getFileNameFromTag(taskName);
		if (deleteFile) {
			// 先查询出本地文件path
			Cursor cursor = resolver.query(DbParams.CONTENT_URI, 
					null, DownloadField.getDownloadQueryFileNameSelection(tag), null, null);
			String localfile = null;
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						localfile = cursor.getString(cursor
								.getColumnIndex("localfile"));
						AspLog.i(LOG_TAG, "delete file path=" + localfile);
						// A null or empty path skips the file step, but the rows are still deleted
						// below.
						if (localfile != null && !localfile.equals("")) {
							File file = new File(localfile);
							if (file.exists()) {
								file.delete();
								AspLog.i(LOG_TAG, "delete file success");
							} else {
								AspLog.w(LOG_TAG, "delete file not exists");
							}
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		try {
			// A failing delete is caught and logged, so the caller sees no error even if the rows
			// remain.
			resolver.delete(DbParams.CONTENT_URI,
					DownloadField.getDownloadQueryFileNameSelection(tag),
					null);
		} catch (Exception e) {
			AspLog.e(LOG_TAG, "deleteDownloadFile Error: downloadTag = " + taskName + " savedUri = " + savedUri, e);
		}
	}
	
	/**
	 * 按照下载任务取消下载
	 * 
	 * @param taskname
	 */
	private static void cancelDownload(Context context, String taskname) {
		// Overload resolved by its String argument, separate from the batch cancel taking a list.
		// The query only checks that at least one row matches before every matching row gets state
		// 3.
		AspLog.i(LOG_TAG, "cancelDownload start: downloadTag = " + taskname);
		ContentResolver resolver = context.getContentResolver();
		String tag = DownloadDBTool.getFileNameFromTag(taskname);
		Cursor cursor = resolver.query(DbParams.CONTENT_URI, 
				null, DownloadField.getDownloadQueryFileNameSelection(tag), null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					ContentValues values = new ContentValues();
					values.put("state",
							3);
					resolver.update(DbParams.CONTENT_URI, 
							values,
							DownloadField.getDownloadQueryFileNameSelection(tag),null);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		AspLog.i(LOG_TAG, "cancelDownload finished: downloadTag = " + taskname);
	}
	
	// 通过服务启动下载任务
	private IDownloadService mDownloadService;
	/**
	 * Holds the result of the most recent bindService call from the constructor or
	 * startDownloadService.
	 */
	private boolean mIsBindService = false;
	/**
	 * Binder-side listener registered when the service connects and removed when it disconnects;
	 * onDownloadAction ignores its callbacks and onDownloadEvent only logs them.
	 */
	private final IDownloadListener mDownloadListener = new IDownloadListener.Stub() {

		@Override
		public void onDownloadAction(String origin_url, String savedFileName,
				String localpath, long downloadId, long totalLength,
				int errorCode, long downloadLength, int downloadStatus,
				int notificationType, int dialogType, float downloadSpeed) throws RemoteException {
		}

		@Override
		public void onDownloadEvent(String eventType, String downloadUrl)
				throws RemoteException {
			 AspLog.v(LOG_TAG, "onDownloadEvent: " + eventType + " flag:"
			 + downloadUrl);
		}

	};

	/**
	 * Shared by the constructor, startDownloadService and exit, so the connection that is bound is
	 * the same one that exit unbinds.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AspLog.d(LOG_TAG, "onServiceConnected: " + className);
			synchronized (DownloadManager.this) {
				mDownloadService = IDownloadService.Stub.asInterface(service);
				// Resetting the shared counter gives the start methods their full set of retries
				// again after a later outage.
				tryCount = 0;
				try {
					mDownloadService.addListener(mDownloadListener);
					// init may also be called again by startService while the service is already
					// connected.
					mDownloadService.init();
				} catch (Exception e) {
					AspLog.w(LOG_TAG, Log.getStackTraceString(e));
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			AspLog.d(LOG_TAG, "onServiceDisconnected: " + className);
			if (mDownloadService != null) {
				try {
					mDownloadService.removeListener(mDownloadListener);
				} catch (Exception e) {
					AspLog.w(LOG_TAG, Log.getStackTraceString(e));
				}
			}
			mDownloadService = null;
		}

	};
	/**
	 * Instance entry point: takes the file name from Content-Disposition, or from the URL when
	 * that yields empty, derives a resource type from mimetype and name, and hands the params to
	 * the static startDownload, so the retry path applies here too. userAgent is only logged.
	 */
	@Override
	public void startDownload(String download_url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		if(TextUtils.isEmpty(download_url)){
			AspLog.e(LOG_TAG, "startDownload error,download_url is empty!");
			return;
		}
		String finame = Utils.getAttachmentFilename(contentDisposition);
		if (TextUtils.isEmpty(finame)) {
		    finame = FileUtil.getFileNameFromUrl(download_url);
		}

		int restype = Utils.getResourceType(mimetype, finame);
		AspLog.i(LOG_TAG, "filename=" + finame + "url=" + download_url);
		AspLog.i(LOG_TAG, "userAgent=" + userAgent);
		AspLog.i(LOG_TAG, "mimetype=" + mimetype + ",contentLength="
				+ contentLength + ",contentDisposition=" + contentDisposition);
		DownloadParams params = new DownloadParams(null, download_url,
				finame, null, contentLength, true, null, restype,
				0, null, (byte) 1);
		startDownload(mContext, params);
	}
}
