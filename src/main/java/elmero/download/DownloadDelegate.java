/*
 * Runs the download service's remote interface: each request becomes a row in the download
 * database through DownloadDBTool, and that row is the single record of the task's URLs, local
 * file, state, length and retry count. Start requests go through startDownloadExt and
 * handleDownloadRequest, which queue the synchronized handleDownloadRequestExtra on a ThreadUtil
 * worker; that method creates or reuses the row, picks a parser and hands it to one of the
 * service's DataLoaders. Pause and delete resolve the row, cancel loads and update it under the
 * same lock. Progress goes through updateProgressInner, which throttles with per-id
 * DownloadSpeedData and broadcasts intents. Tasks that cannot start are parked: on the Timer with
 * retry back-off, in mDeadSchedTask until restartSchedTaskOnNetAvailable, or in
 * mWaitDialogChoiceTasks until onDialogChoice answers a mobile-data dialog.
 */
package elmero.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import elmero.download.db.DbParams;
import elmero.download.db.DownloadDBTool;
import elmero.download.db.DownloadField;
import elmero.download.util.InstallHelper;
import elmero.download.util.IntentUtil;
import elmero.download.util.Utils;
import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.uiframe.util.CmccUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.util.AspLog;
import elmero.util.CompareUtil;
import elmero.util.FileUtil;
import elmero.util.NetworkManager;
import elmero.util.ThreadUtil;

public class DownloadDelegate extends IDownloadService.Stub{
	static final String TAG = DownloadDelegate.class.getSimpleName();
	private static final String DLG_REQ_SINGLE_DOWNLOAD = "single.download";
	private static final String DLG_REQ_CONTINUE_DOWNLOAD = "continue.download";
	private static final int DOWNLOAD_CHOICE_NOTCHOICE = -2;
	private static final int DOWNLOAD_CHOICE_WAITWIFI = 0;
	private static final int DOWNLOAD_CHOICE_CONTINUE = 1;
	/**
	 * Batch lists with more entries than this are handled on a ThreadUtil worker rather than the
	 * calling thread; pauseAllDownloadTask also uses it to switch from async pauses to queued
	 * synchronous ones.
	 */
	private static final int CONCURRENT_MAX_TASK = 3;
	/**
	 * These four values are sent as the "downstate" extra of the progress broadcast;
	 * updateProgressInner maps row states 4, 5 and 12 to 2, states 1 and 3 to 1, states 2 and 0 to
	 * 0, and 255 to 3.
	 */
	private static final int STATE_FOR_SAFECENTER_COMPLETE = 2;
	private static final int STATE_FOR_SAFECENTER_START = 0;
	private static final int STATE_FOR_SAFECENTER_STOP = 1;
	private static final int STATE_FOR_SAFECENTER_ERROR = 3;
	DownloadService mDownloadService;
	/**
	 * Keyed by row id. An entry is created on the first progress update for a task and removed by
	 * any update whose state is not 2, so it exists only while a task keeps reporting state 2;
	 * pause and delete read its mOffset when the partial file gives offset 0.
	 */
	Map<Integer, DownloadSpeedData> mDownloadSpeedData = new ConcurrentHashMap<Integer, DownloadSpeedData>();
	/**
	 * Single timer thread that runs MyScheduledTask retries; exit cancels it, and Timer.schedule
	 * on a cancelled Timer throws IllegalStateException.
	 */
	Timer mScheduleTimer;
	/**
	 * URIs whose retry was given up (failcount above 14, state already 11, or the network did not
	 * fit); restartSchedTaskOnNetAvailable drains it. All access synchronizes on the list itself.
	 */
	List<Uri> mDeadSchedTask;
	/**
	 * At most one pending TimerTask per row URI, because addSchedTask cancels any task already
	 * stored under that key; access synchronizes on the table.
	 */
	Hashtable<Uri,TimerTask> mScheduledTimerTask;
	/**
	 * Created on first use by the dialog helpers; maps DLG_REQ_SINGLE_DOWNLOAD or
	 * DLG_REQ_CONTINUE_DOWNLOAD to tasks held until onDialogChoice gets the user's answer.
	 */
	Hashtable<String, List<DownloadParams>> mWaitDialogChoiceTasks;
	/**
	 * Bound to the service's main looper; used to show dialogs and to run the 10 ms delayed
	 * deletes, so syncDeleteDownloadFile called from deleteDownloadFile runs on the main thread.
	 */
	Handler mHandler;
	DownloadDelegate(DownloadService downloadService){
		mDownloadService = downloadService ;
		mDeadSchedTask = new ArrayList<Uri>();
		mScheduledTimerTask = new Hashtable<Uri,TimerTask>();
		mWaitDialogChoiceTasks = null;
		mScheduleTimer = new Timer("delegate_timer");
		mHandler = new Handler(downloadService.getMainLooper());
	}
	
	public void init() throws RemoteException {
	}

	/**
	 * Counts rows of every type (queryAll with -1) whose state is 0, 11 or 2; a null or empty
	 * cursor gives 0.
	 */
	public int getCount() throws RemoteException {
		int count = 0;
		final Cursor cursor = DownloadDBTool.queryAll(mDownloadService, -1);

		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();

				do {
					int state = cursor.getInt(cursor
							.getColumnIndex("state"));
					if (state == 0
							|| state == 11
							|| state == 2) {
						count++;
					}

				} while (cursor.moveToNext());
				cursor.close();
			}
		}

		return count;
	}
	
	/**
	 * Wraps the binder arguments in DownloadParams with no order URL and no local file name, then
	 * goes through startDownloadExt so toast and network checks apply.
	 */
	public String startDownload(String downloadUrl, String downloadTag, 
			long length, boolean notification, String reportUrl, 
			int resType, int resSubtype, byte[] extendData, byte taskType) throws RemoteException{
		DownloadParams params = new DownloadParams(null,downloadUrl, 
				downloadTag, null, length, notification, reportUrl, resType, resSubtype, extendData, taskType);
		return startDownloadExt(params);
	}
	
	/**
	 * Restarts a stored task: the row's params are reloaded, taskType forced to 2 so
	 * handleDownloadRequest accepts it, and type-1 tasks never toast. A row that no longer yields
	 * params is deleted, and null is returned.
	 */
	String startDownload(Uri task, boolean show_toast) {
		DownloadParams param = DownloadDBTool.getDownloadParams(mDownloadService, task);
		String tag = null;
		if(param != null){
			param.taskType = 2;
			if(param.type == 1)
				show_toast = false;
			tag = handleDownloadRequest(param,show_toast);
		}else{
			DownloadDBTool.deleteByUri(mDownloadService, task);
		}
		
		return tag;
	}

	/**
	 * Tips are shown only for tasks that are not type 1 and not part of a batch.
	 */
	public String startDownloadExt(final DownloadParams params) {
		final boolean shouldShowTips = params.type != 1
				&& !params.isInBatchDownload;
		return startDownloadExtV2(params, shouldShowTips);
	}

	/**
	 * Type-1 tasks skip every check below and go straight to handleDownloadRequest. For others, a
	 * new task on a non-WLAN network without the wifi threshold flag is parked behind the
	 * single-download dialog; an existing task with no network only toasts; on mobile data an
	 * existing task with too many bytes left is parked behind the continue dialog. Otherwise the
	 * onlywifi flag is settled and the request is queued.
	 */
	public String startDownloadExtV2(final DownloadParams params, boolean showtoast) {
		if (params.type != 1) {
			// 1.此请求是否已存在:文件名，OrderUrl或DownloadUrl
			Uri[] tasks = DownloadDBTool.queryByDownloadUrl(mDownloadService,
					params.orderUrl, params.downloadUrl);

			// Only a task with no existing row goes to the dialog; the dialog callback later
			// re-enters startDownloadExt with the same params.
			if ((tasks == null || tasks.length <= 0)
					&& !NetworkManager.isWLANNetwork(mDownloadService)
					&& !Utils.isOnlyForWifiThresholdSet(mDownloadService, params.length)) {

			    mHandler.post(new Runnable(){
					@Override
					public void run() {
						List<DownloadParams> tasks = new ArrayList<DownloadParams>();
						tasks.add(params);
		                showSingleDownloadDialog(tasks, params.length);
					}
				});

				// Gives the caller the tag handleDownloadRequestExtra would build for these
				// arguments, before the user has answered.
				return verifyDownloadTag(params.downloadUrl, params.reportUrl,
						params.downloadTag, params.taskType, params.resType, params.resSubtype);

			} else if (tasks != null && tasks.length > 0) {
				// Only the first matching row is used when several share the order or download
				// URL.
				DownloadParams oldparams = DownloadDBTool.getDownloadParams(mDownloadService, tasks[0]);
				if (!NetworkManager.isNetworkAvailable(mDownloadService)) {
					final String msg = mDownloadService
							.getString(R.string.download_networkunavailable);
					showToastMessage(99,
							msg);
					return oldparams != null ? oldparams.downloadTag : "";
				}

				if (oldparams != null
						&& !NetworkManager.isWLANNetwork(mDownloadService)) {
					ContentValues cv = DownloadDBTool.getContentValues(mDownloadService,
							tasks[0]);
					int state = -1;
					if (cv != null) {
						state = cv.getAsInteger("state");
					}
					// Bytes still to fetch: stored length minus the partial file's current offset,
					// e.g. 50,000,000 stored and 20,000,000 on disk leaves 30,000,000 to compare
					// with the mobile limit.
					float leftflowsize = oldparams.length
							- DownloadDBTool.getDownloadStartOffset(oldparams.localFileName);
					
					List<DownloadParams> tsk = new ArrayList<DownloadParams>();					
					tsk.add(params);
					
					// A row in state 2 or of type 1 never triggers the dialog; it falls to the
					// onlywifi branches, which decide whether the task waits for wifi.
					if (leftflowsize > Utils
							.getDownloadLimitedSize(mDownloadService)) {
						if (oldparams.type != 1
								&& state != 2
								&& leftflowsize > 0) {
							showContinueDownloadDialog(tsk, leftflowsize, false);
							return oldparams.downloadTag;
						} else if (Utils.isOnlyForWiFiChecked(mDownloadService) 
								&& leftflowsize >  Utils.getDownloadLimitedSize(mDownloadService)) {
							params.onlywifi = true;
						} else {
							params.onlywifi = false;
						}
					}
				} else if (oldparams != null) {
					// On WLAN an existing task keeps the onlywifi choice stored with it.
					params.onlywifi = oldparams.onlywifi;
				}
			}
			//检测是否设置宿主机超过一定大小仅WIFI环境下下载
			if(tasks == null && Utils.isOnlyForWiFiChecked(mDownloadService) 
					&& params.length > Utils.getDownloadLimitedSize(mDownloadService)) {
				 params.onlywifi = true;
			}
		}
		return handleDownloadRequest(params, showtoast);

	}

	/**
	 * The list is mutated during processing: silent tasks and already downloaded tasks are removed
	 * from it.
	 */
	public void startBatchDownload(final List<DownloadParams> tasks)
			throws RemoteException {
		if (tasks != null) {
			if (tasks.size() > CONCURRENT_MAX_TASK) {
				Runnable action = new Runnable(){
					@Override
					public void run() {
						startBatchDownloadSync(tasks);
					}
				};
				ThreadUtil.queueWork(action);
			} else {
				startBatchDownloadSync(tasks);
			}
		}
	}
	
	private void startBatchDownloadSync(final List<DownloadParams> tasks) {
		if (tasks != null) {
			int N = tasks.size();
			// 处理静默下载
			List<DownloadParams> silentTasks = new ArrayList<DownloadParams>();
			// Walks backwards so remove(k) never shifts an entry still to be visited.
			for (int k = N - 1; k >= 0; k--) {
				DownloadParams task = tasks.get(k);
				if (task.type == 1) {
					task.setBatchDownload(true);
					startDownloadExt(task);
					tasks.remove(k);
					silentTasks.add(task);
				}
			}
			
			// Cancels every other silent row not named in this batch.
			if (silentTasks.size() > 0) {
			    cancelAllSilentDownload(silentTasks);
			}
			if (tasks.size() == 0) {
				return;
			}
			// 1.安装已下载完的文件
			List<DownloadParams> downloadedtasks = findDownloadedTask(tasks);
			// Installs only when more than one finished task is found; a single finished task
			// stays in the list and is restarted through handleDownloadRequest, which installs
			// completed files itself.
			if (downloadedtasks != null && downloadedtasks.size() > 1) {
				List<String> downloadedfiles = new ArrayList<String>();
				for (DownloadParams m : downloadedtasks) {
					tasks.remove(m);
					if (!TextUtils.isEmpty(m.packageName)) //只安装apk文件
						downloadedfiles.add(m.localFileName);
				}
				
				InstallHelper.installPackages(mDownloadService, downloadedfiles);
			}
			
			
			if (tasks.size() == 0) {
				return;
			}

			// 2.重新下载未完成部分
			// 两种情况，一种是尚未开始的，一种是需要续传
			float leftflowsize = 0;
			// Sums the bytes each remaining task still needs: a known row contributes its stored
			// length minus the partial file offset and keeps its onlywifi flag; an unknown task
			// contributes its full length and is marked onlywifi.
			for (DownloadParams params : tasks) {

				params.setBatchDownload(true);

				Uri[] tskuri = DownloadDBTool.queryByDownloadUrl(mDownloadService,
						params.orderUrl, params.downloadUrl);
				if (tskuri != null && tskuri.length > 0) {
					DownloadParams oldparams = DownloadDBTool.getDownloadParams(
							mDownloadService, tskuri[0]);
					int state = -1;
					ContentValues cv = DownloadDBTool.getContentValues(mDownloadService,
							tskuri[0]);
					if (cv != null) {
						state = cv.getAsInteger("state");
					}

					if (oldparams != null) {
						params.onlywifi = oldparams.onlywifi;
						leftflowsize += oldparams.length
								- DownloadDBTool.getDownloadStartOffset(oldparams.localFileName);
					} else {
						params.onlywifi = true;
						leftflowsize += params.length;
					}
				} else {
					params.onlywifi = true;
					leftflowsize += params.length;
				}
			}

			long l = (long) leftflowsize;
			if (!NetworkManager.isNetworkAvailable(mDownloadService)) {
				final String msg = mDownloadService
						.getString(R.string.download_networkunavailable);
				showToastMessage(99,
						msg);
				return;
			} else if (!NetworkManager.isWLANNetwork(mDownloadService)
					&& leftflowsize > 0) {
				showContinueDownloadDialog(tasks, leftflowsize, true);
				return;
			}

			// leftflowsize is 0 only when no task had bytes left, e.g. every task declared length
			// 0; then onlywifi is cleared for all.
			for (DownloadParams params : tasks) {
				if (leftflowsize == 0) {
					params.onlywifi = false;
				}
				// isInBatchDownload was set above, so these requests never toast.
				handleDownloadRequest(params, !params.isInBatchDownload);
			}
		}
	}

	/**
	 * Scans type-1 rows (queryAll with 1). A row survives if its package name is this service's
	 * own package or its order or download URL matches one of except_tasks; every other row is
	 * cancelled with file deletion. Any exception is logged and the cursor is always closed.
	 */
	private void cancelAllSilentDownload(List<DownloadParams> except_tasks) {
	    if (except_tasks == null || except_tasks.size() == 0) {
	        return;
	    }
	    
	    Cursor c = DownloadDBTool.queryAll(mDownloadService, 1);
        if (c != null) {
            List<DownloadParams> cancelList = new ArrayList<DownloadParams>();
            String myPackageName = mDownloadService.getPackageName();
            try {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    DownloadParams downparams = DownloadDBTool.getDownloadParams(mDownloadService, c);
                    if (downparams != null) {
                        boolean found = false;
                        if (!myPackageName.equals(downparams.packageName)) {
                            for (DownloadParams dp : except_tasks) {
                                if (OrderUrl.compareEqual(dp.orderUrl, downparams.orderUrl)
                                        || DownloadFileUrl.compareEqual(dp.downloadUrl, downparams.downloadUrl)) {
                                    found = true;
                                    break;
                                }
                            }
                        } else {
                            found = true;
                        }
                        if (!found) {
                            cancelList.add(downparams);
                        }
                    }
                }
                cancelBatchDownload(cancelList);
            } catch(Exception e) {
                AspLog.e(TAG, "cancelAllSilentDownload error,reason=" + e);
            } finally {
                c.close();
            }
        }
	}
	
	/**
	 * Each task is matched by URL and only the first matching row is deleted, local file included;
	 * lists above CONCURRENT_MAX_TASK run on a worker.
	 */
	public void cancelBatchDownload(final List<DownloadParams> tasks)
			throws RemoteException {
		if (tasks != null && tasks.size() != 0) {
			if (tasks.size() > CONCURRENT_MAX_TASK) {
				Runnable action = new Runnable() {
					@Override
					public void run() {
						cancelBatchDownloadSync(tasks);
					}
				};
				ThreadUtil.queueWork(action);
			} else {
				cancelBatchDownloadSync(tasks);
			}
		}
	}
	
	private void cancelBatchDownloadSync(final List<DownloadParams> tasks) {
		if (tasks != null && tasks.size() != 0) {
			for (DownloadParams params : tasks) {
				Uri[] tskuri = DownloadDBTool.queryByDownloadUrl(mDownloadService,
						params.orderUrl, params.downloadUrl);
				if (tskuri != null && tskuri.length > 0) {
					AspLog.i(TAG, "cancelBatchDownload uri=" + tskuri[0]);

					try {
					    // Calls the synchronous delete directly, bypassing the 10 ms handler delay
					    // of deleteDownloadFile.
					    syncDeleteDownloadFile(tskuri[0].toString(), params.downloadUrl, params.downloadTag, true);
					} catch(Exception e) {
					    AspLog.e(TAG, "syncDeleteDownloadFile error,reason=" + e);
					}
					
				}
			}
		}
	}

	/**
	 * Same threading rule as the cancel batch; each task's first URL match is paused and failures
	 * are logged per task, so one failure does not stop the rest.
	 */
	@Override
	public void pauseBatchDownload(final List<DownloadParams> tasks)
			throws RemoteException {
		if (tasks != null && tasks.size() != 0) {
			if (tasks.size() > CONCURRENT_MAX_TASK) {
				Runnable action = new Runnable() {
					@Override
					public void run() {
						pauseBatchDownloadSync(tasks);
					}
				};
				ThreadUtil.queueWork(action);
			} else {
				pauseBatchDownloadSync(tasks);
			}
		}
	}
	
	private void pauseBatchDownloadSync(final List<DownloadParams> tasks) {
		if (tasks != null) {
			for (DownloadParams params : tasks) {
				Uri[] tskuri = DownloadDBTool.queryByDownloadUrl(mDownloadService,
						params.orderUrl, params.downloadUrl);
				if (tskuri != null && tskuri.length > 0) {

					try {
					    syncPauseDownload(tskuri[0].toString(), params.downloadUrl, params.downloadTag);
					} catch(Exception e) {
					    AspLog.e(TAG, "syncPauseDownload error,reason=" + e);
					}
					
				}
			}
		}
	}


	@Override
	public void pauseAllDownload(int downtype) {
		pauseAllDownloadTask(downtype);
	}
	
	@Override
	public void cancelAllDownload(int downtype, boolean deletefile) {
		cancelAllDownloadTask(downtype, deletefile);
	}

	/**
	 * Negative ids are ignored. Only type-0 tasks toast. The row's partial file offset and stored
	 * length replace params.length when the row exists, and the task is pushed to state 255
	 * through updateProgress; null params make updateProgressInner only log.
	 */
	void reportNetworkUnavailable(int downloadId, DownloadParams params) {
		if (downloadId < 0)
			return;
		if (params != null && params.type == 0) {
			final String msg = mDownloadService
					.getString(R.string.download_networkunavailable);
			showToastMessage(99, msg);
		}

		// With no row and no params, the update carries offset 0 and length 0.
		long fileoffset = 0, filelength = params != null ? params.length : 0;
		ContentValues cv = DownloadDBTool.getContentValues(mDownloadService,
				downloadId);
		if (cv != null) {
			String localfile = cv.getAsString("localfile");
			fileoffset = DownloadDBTool.getDownloadStartOffset(localfile);
			filelength = cv.getAsLong("filelength");
		}
		updateProgress(downloadId, params, fileoffset, filelength,
				255);
	}

	/**
	 * Only task types 1, 2, 3 and 15 are accepted; the work is queued on a worker and any
	 * exception there is only logged. The returned tag is read right after queueing, while
	 * handleDownloadRequestExtra assigns params.downloadTag later on the worker thread.
	 */
	String handleDownloadRequest(final DownloadParams params, final boolean toast) {
		AspLog.i(TAG, ("handleDownloadRequest orderUrl="
						+ params.orderUrl
						+ ",downloadTag="
						+ params.downloadTag
						+ ",length = "
						+ params.length
						+ "\n notification = "
						+ params.notification
						+ " downloadUrl = "
						+ params.downloadUrl
						+ "\nreportUrl = "
						+ params.reportUrl
						+ ",resType="
						+ params.resType
						+ ",resSubtype="
						+ params.resSubtype + ",taskType = " + params.taskType));

		switch (params.taskType) {
			case 1:
			case 2:
			case 3:
			case 15:{
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							handleDownloadRequestExtra(params, true,
									toast);
						} catch(Exception e) {
							AspLog.e(TAG, "handleDownloadRequestExtra error,reason=" + e);
						}
					}
				};
				ThreadUtil.queueWork(r);
			}
				break;
			// Any other task type clears the tag, so the caller receives null.
			default:
				AspLog.e(TAG, "startDownload error the taskType is illegal!");
				params.downloadTag = null;
				break;
		}

		return params.downloadTag;
	}

	/**
	 * Resolves the row's URLs and tag, then deletes it through the delayed path with its local
	 * file; a row without params is only logged.
	 */
	void cancelDownload(Uri task) {
		DownloadParams params = DownloadDBTool.getDownloadParams(mDownloadService, task);
		if (params != null) {
			try {
				cancelDownload(task.toString(), params.downloadUrl, params.downloadTag);
			} catch (RemoteException e) {
				AspLog.e(TAG, "cancelDownload uri=" + task + " fail,reason=" + e);
			}
		} else {
			AspLog.w(TAG, "cancelDownload fail, uri=" + task + ",reason=task not exist");
		}
	}
	
	/**
	 * Cancelling always removes the local file, through the handler-delayed delete.
	 */
	public void cancelDownload(String savedUri, String downloadUrl, String downloadTag) throws RemoteException{
	    deleteDownloadFile(savedUri, downloadUrl, downloadTag, true);
	}
	
	/**
	 * Stops in-flight transfers for the row on the download loaders and the default DataLoader but
	 * leaves the row itself untouched. Rows with an empty download URL are only logged, so their
	 * order URL is not cancelled here.
	 */
	void cancelDownloading(Uri task){
		DownloadParams params=DownloadDBTool.getDownloadParams(mDownloadService, task);
		if( params!=null && !TextUtils.isEmpty(params.downloadUrl)){
			AspLog.w(TAG, "cancelDownloading downloadUrl="+params.downloadUrl);
			if(!TextUtils.isEmpty(params.downloadUrl)){
				mDownloadService.mDownloadUrlLoader.cancel(params.downloadUrl, (String) null);
				if(mDownloadService.mSilentDownloadUrlLoader!=null)	
					mDownloadService.mSilentDownloadUrlLoader.cancel(params.downloadUrl,(String) null);
			}
			if(!TextUtils.isEmpty(params.orderUrl)){
				AspLog.w(TAG, "cancelDownloading downloadUrl="+params.orderUrl);
				DataLoader loader=DataLoader.getDefault(mDownloadService);
				loader.cancel(params.orderUrl, (String) null);
			}
		}else{
			AspLog.w(TAG, "cancelDownloading fail, uri=" + task + ",reason=task not exist");
		}
	}
	
	/**
	 * Two passes. First, rows in state 4, 12 or 5 whose local file is missing or unnamed are
	 * deleted along with their block file, and every non-empty localfile is collected. Then files
	 * in the download directory that belong to no row, neither as the file nor as its block file,
	 * are deleted if they are empty or their path contains "/.".
	 */
	void clearAllBadDownloadTask(){
		Cursor cursor=DownloadDBTool.queryAll(mDownloadService, -1);
		List<String> validfilelist=new ArrayList<String>();
		if(cursor != null){
			try{
				if(cursor.getCount()>0){
					List<Uri> removeList=new ArrayList<Uri>();
					cursor.moveToFirst();
					do{
						int state = cursor.getInt(cursor.getColumnIndex("state"));
						String localfile= cursor.getString(cursor.getColumnIndex("localfile"));
						if(state==4 ||
								state==12 ||
								state==5){
							// Rows in other states are never removed here, even if their file is
							// gone.
							boolean needremove=false;
							if(TextUtils.isEmpty(localfile)){
								needremove=true;
							}else{
								File file=new File(localfile);
								if(!file.exists())
									needremove=true;
							}
							if(needremove){
								Uri uri = DownloadDBTool.getCursorUri(DbParams.CONTENT_URI, cursor);
								removeList.add(uri);
								DownloadBlocks.deleteBlkFile(mDownloadService, localfile);
							}
						}
						// Collected for every row regardless of state, so a file still named by
						// any row survives the directory sweep.
						if(!TextUtils.isEmpty(localfile)){
							validfilelist.add(localfile);
						}
					}while (cursor.moveToNext());

					if(removeList.size()>0){
						for(Uri u:removeList){
							DownloadParams params = DownloadDBTool.getDownloadParams(mDownloadService, u);
							if(params!=null)
								deleteDownloadFile(u.toString(), params.downloadUrl, params.downloadTag, true);
							else
								DownloadDBTool.deleteByUri(mDownloadService, u);
						}
					}
				}
			}catch(Exception e){
				AspLog.e(TAG, "clearAllBadDownloadTask  fail, reason="+e);
			}finally{
				if(cursor!=null)cursor.close();
			}
		}
		
		// listFiles returns null when the directory is missing or unreadable, which ends the
		// sweep.
		File downdir=new File(DownloadField.getDownloadDirPath(mDownloadService));
		File[] files=downdir.listFiles();
		if(files==null) return;
		for(File f:files){
			String localfile=f.getAbsolutePath();
			boolean found=false;
			for(String s:validfilelist){
				if(localfile.equals(s)){
					found=true;
					break;
				}else{
					String downctrlfile=DownloadBlocks.createBlockName(mDownloadService, s);
					if(localfile.equals(downctrlfile)){
						found=true;
						break;
					}
				}
			}
			// Example: a 4,096-byte file known to no row with no "/." in its path is kept; the
			// same file at length 0 is deleted.
			if(!found && (f.length()==0 || localfile.contains("/."))){
				AspLog.w(TAG, "clearAllBadDownloadTask will delete file="+localfile);
				f.delete();
			}
		}
	}

	/**
	 * Resumable states are 2, 0, 9 and 11, plus 255 and 3 for type-1 tasks. Each resumable row is
	 * either parked in state 11 waiting for wifi or set to 3 and restarted with startDownload;
	 * errors stop the scan and are logged, and the cursor is always closed.
	 */
	void resumeAllDownloadTask(int downloadType){
		Cursor cursor=DownloadDBTool.queryAll(mDownloadService, downloadType);
		if(cursor != null){
			int downtype = 0;
		   	try{
		   		if(cursor.getCount()>0){
				   	boolean onlyforWifi = Utils.isOnlyForWiFiChecked(mDownloadService);
		   	    	cursor.moveToFirst();
		   	    	do{
		   	    		downtype = cursor.getInt(cursor.getColumnIndex("type"));
		   	    		if(downtype == downloadType){
							int state = cursor.getInt(cursor.getColumnIndex("state"));
							int nettype=cursor.getInt(cursor.getColumnIndex("authentic"));
							boolean canresume=state==2 || state==0 
									|| state==9 || state==11;
							if(downloadType==1){
								if(state==255 || state==3)
									canresume=true;
							}
							// continue in a do-while jumps to the moveToNext condition, so skipped
							// rows still advance the cursor.
							if(!canresume) continue;
							Uri uri = null;

							uri = DownloadDBTool.getCursorUri(DbParams.CONTENT_URI, cursor);
							// A row without a URI ends the whole scan; the finally block still
							// closes the cursor.
							if(uri == null)
								return;

							// State 9 rows are never parked; others are parked only when the
							// wifi-only preference is on and the row was started on network type 4
							// without a usable network now.
							if (onlyforWifi && waitForWifiToDownload(nettype, downloadType) && state != 9) {
								ContentValues cv=DownloadDBTool.getContentValues(mDownloadService, uri);
								if(cv!=null){
									cv.put("state", 11);
									DownloadDBTool.updateByUri(mDownloadService, uri, cv);
								}
								scheduleLaterDownload(uri);
							} else {
								// State 3 is written before the restart so the check below can
								// tell whether the restart moved the row on.
								ContentValues cv=DownloadDBTool.getContentValues(mDownloadService, uri);
								if(cv!=null){
									cv.put("state", 3);
									DownloadDBTool.updateByUri(mDownloadService, uri, cv);
								}
								startDownload(uri, downloadType == 0);

								// startDownload only queues the work, so this reads whatever the
								// row holds now; if it is still 3, the row is marked 255.
								cv=DownloadDBTool.getContentValues(mDownloadService, uri);
								state=cv!=null ? cv.getAsInteger("state"): 255;
								if(state==3){
									cv=new ContentValues();
									cv.put("state", 255);
									DownloadDBTool.updateByUri(mDownloadService, uri, cv);
								}
							}
						}//end downtype
		   			}while (cursor.moveToNext());
		   		}
		   	}catch(Exception e){
		   		AspLog.e(TAG, "resumeAllDownloadTask downloadType="+downtype+" fail, reason="+e);
		   	}finally{
		   		if(cursor!=null) cursor.close();
		   	}
		}  
	}

	/**
	 * Every row of the type loses its scheduled retry, even those that cannot be paused. Rows in
	 * state 2, 0, 11 or 255 are paused: the first two through the async pauseDownload, the rest
	 * through queued synchronous pauses.
	 */
	void pauseAllDownloadTask(int downtype) {
		Cursor cursor = DownloadDBTool.queryAll(mDownloadService, downtype);
		
		if (cursor != null) {
			int count = 0;
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					do {
						int state = cursor.getInt(cursor
								.getColumnIndex("state"));
						boolean canpause = (state == 2
								|| state == 0
								|| state == 11
								|| state == 255);

						Uri uri = DownloadDBTool.getCursorUri(DbParams.CONTENT_URI, cursor);
						AspLog.i(TAG, "pauseAllDownloadTask uri=" + uri
										+ ",state=" + state + ",pause="
										+ canpause);

						// Clearing the schedule first stops a pending retry from restarting the
						// task right after the pause.
						removeDeadAndSchedTask(uri);

						if (canpause) {
							uri = DownloadDBTool.getCursorUri(DbParams.CONTENT_URI,
									cursor);
							count++;
							if (count < CONCURRENT_MAX_TASK) {
								pauseDownload(uri);
							} else {
								final Uri _uri = uri;
								Runnable r = new Runnable() {
									@Override
									public void run() {
										pauseDownload(_uri, true);
									}
								};
								ThreadUtil.queueWork(r);
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				AspLog.e(TAG, "pauseAllDownloadTask downloadType=" + downtype
						+ " fail, reason=" + e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}
	
	/**
	 * Collects every row of the requested type except type-1 rows in state 4, closes the cursor,
	 * then deletes each collected row synchronously, with or without its local file.
	 */
	public void cancelAllDownloadTask(int downtype, boolean deletefile) {
	    Cursor cursor = DownloadDBTool.queryAll(mDownloadService, downtype);
	    if (cursor != null) {
	        List<Uri> cancelList = new ArrayList<Uri>();
	        try {
	            if (cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                do {
	                    int state = cursor.getInt(cursor.getColumnIndex("state"));
	                    int downloadtype = cursor.getInt(cursor.getColumnIndex("type"));
	                    Uri uri = DownloadDBTool.getCursorUri(DbParams.CONTENT_URI, cursor);
	                    // Example: a type-1 row in state 4 is kept; a type-0 row in state 4 is
	                    // cancelled.
	                    if (downloadtype != 1
	                            || (state != 4)) {
                            cancelList.add(uri);
	                    }
	                } while (cursor.moveToNext());
	            }
	        } catch(Exception e) {
	            AspLog.e(TAG, "cancelAllDownload downloadType="+ downtype +" fail, reason="+e);
	        } finally {
	            if (cursor!=null)
	                cursor.close();
	        }
	        
	        if (cancelList.size() > 0) {
	            Uri uri;
	            do{
	                uri = cancelList.remove(0);
	                deleteDownloadFile(uri, deletefile, true);
	            }while (cancelList.size() > 0);
	        }
	    }
	}

	// 清理下载超时任务
	void clearExpiredDownloadTask(int downloadType, long expiredTime) {
		// Removes rows whose "time" column is more than expiredTime ms old, except rows in state
		// 4. Example: expiredTime 86,400,000 and a row written 90,000,000 ms ago is cleared. For
		// type 1 with zero-flow update off, every row not in state 4 is cleared regardless of age.
		// The file and block file are deleted at once, then each row through the synchronous
		// delete.
		Cursor cursor = DownloadDBTool.queryAll(mDownloadService, downloadType);
        long currenttime = System.currentTimeMillis();
		if (cursor != null) {
			try {
				if (cursor.getCount() <= 0) {
					return;
				}

				List<Uri> clearList = new ArrayList<Uri>();
				cursor.moveToFirst();

				do {
					int state = cursor.getInt(cursor
							.getColumnIndex("state"));
					long starttime = cursor.getLong(cursor
							.getColumnIndex("time"));
					String localfile = cursor.getString(cursor
							.getColumnIndex("localfile"));
					
					boolean canclear =(state != 4) 
							&& currenttime - starttime > expiredTime;
                    
					if (!Utils.isZeroFlow4Update(mDownloadService)
							&& downloadType == 1)
						canclear = state != 4;

					if (canclear) {
						if (!TextUtils.isEmpty(localfile)) {
							File file = new File(localfile);
							if (file.exists()) {
								file.delete();
							}
						}
						DownloadBlocks.deleteBlkFile(mDownloadService, localfile);
						Uri uri = DownloadDBTool.getCursorUri(DbParams.CONTENT_URI, cursor);
					    clearList.add(uri);
					}
				} while (cursor.moveToNext());
				
				for (Uri u : clearList) {
					deleteDownloadFile(u, true, true);
				}
			} catch (Exception e) {
				AspLog.e(TAG, "clearExpiredDownloadTask  fail, reason=" + e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	/**
	 * Shortcut for the async pause; the real work happens later on a worker.
	 */
	void pauseDownload(Uri task) {
		pauseDownload(task, false);
	}
	
	/**
	 * syn_call true pauses on the current thread through syncPauseDownload; false only queues it.
	 * A missing row is logged and ignored.
	 */
	void pauseDownload(Uri task, final boolean syn_call) {
		if (task != null) {
			DownloadParams params = DownloadDBTool.getDownloadParams(mDownloadService, task);
			if (params != null) {
				try {
					if (!syn_call) {
						pauseDownload(task.toString(), params.downloadUrl,
								params.downloadTag);
					} else {// 同步调用时，直接运行在当前线程中
						try {
							syncPauseDownload(task.toString(),
									params.downloadUrl, params.downloadTag);
						} catch(Exception e) {
						    AspLog.e(TAG, "syncPauseDownload error,reason=" + e);
						}
					}
				} catch (RemoteException e) {
					AspLog.e(TAG, "pauseDownload uri=" + task + " fail,reason="
							+ e);
				}
			} else {
				AspLog.w(TAG, "pauseDownload uri=" + task
						+ " fail,reason=task not exist!");
			}
		}
	}
	
	/**
	 * Returns immediately; syncPauseDownload runs later on a ThreadUtil worker and its exceptions
	 * are only logged.
	 */
	public void pauseDownload(final String savedUri, final String downloadUrl, final String downloadTag)
			throws RemoteException {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					syncPauseDownload(savedUri, downloadUrl, downloadTag);
				} catch (Exception e) {
					AspLog.e(TAG, "syncPauseDownload error,reason2=" + e);
				}
			}
		};
		ThreadUtil.queueWork(r);
	}
	
	/**
	 * Synchronized on the delegate, like syncDeleteDownloadFile and handleDownloadRequestExtra, so
	 * pause, delete and start never interleave. The row is found by download URL with product id,
	 * then by URL as both order and download URL, then by file name tag, and finally by savedUri.
	 */
	private synchronized void syncPauseDownload(String savedUri, String downloadUrl, String downloadTag) throws Exception {
		Uri[] tasks = null;
		Uri[] tasks1 = null;
		Uri[] tasks2 = null;

		if (!TextUtils.isEmpty(downloadUrl)) {
			tasks1 = DownloadDBTool.queryByDownloadUrlWithProductId(
					mDownloadService, downloadUrl);
		}
		// The tag lookup is used only when both URL lookups return null.
		if (tasks1 == null) {
			if (!TextUtils.isEmpty(downloadUrl)) {
				tasks1 = DownloadDBTool.queryByDownloadUrl(mDownloadService,
						downloadUrl, downloadUrl);
			}
		}

		if (!TextUtils.isEmpty(downloadTag)) {
			tasks2 = DownloadDBTool.queryByFileName(mDownloadService,
					downloadTag);
		}

		if (tasks1 != null) {
			tasks = tasks1;
		} else {
			tasks = tasks2;
		}

		// When several rows match, only the first is paused.
		Uri task = null;
		if (tasks != null) {
			task = tasks[0];
		} else if (!TextUtils.isEmpty(savedUri)) {
			task = Uri.parse(savedUri);
		}

		AspLog.i(TAG, "pauseDownload downloadUrl1=" + downloadUrl);
		// Loads are cancelled on the given URL before the row is read, and again on the row's
		// stored URL below, so both are stopped when they differ.
		if (!TextUtils.isEmpty(downloadUrl)) {
			mDownloadService.mDownloadUrlLoader.cancel(downloadUrl, (String) null);
			if (mDownloadService.mSilentDownloadUrlLoader != null)
				mDownloadService.mSilentDownloadUrlLoader.cancel(downloadUrl,
						(String) null);
		}

		// Pending retries are removed first so a timer cannot restart the task being paused.
		if (task != null) {
			//cancel sched
			removeDeadAndSchedTask(task);

			// Rows in state 9, 4 or 6 keep their state and get no progress update; any other row
			// becomes state 3.
			ContentValues cv = DownloadDBTool.getContentValues(mDownloadService, task);
			if (cv != null) {

				int downloadId = cv.getAsInteger("_id");
				int state = cv.getAsInteger("state");
				String downloadUrl2 = cv.getAsString("url");
				String orderUrl = cv.getAsString("order_url");
				String localFile = cv.getAsString("localfile");
				long filelength = cv
						.getAsLong("filelength");

				// update task status
				if (state == 9
						|| state == 4
						|| state == 6) {

				} else {
					cv.put("state", 3);
					DownloadDBTool.updateByUri(mDownloadService, task, cv);
				}

				// cancel Download
				AspLog.i(TAG, "pauseDownload downloadUrl2=" + downloadUrl2);
				if (Utils.isHttpUrl(orderUrl) && mDownloadService.mOrderLoader != null)
					mDownloadService.mOrderLoader.cancel(orderUrl, (String) null);
				if (!TextUtils.isEmpty(downloadUrl2)) {
					mDownloadService.mDownloadUrlLoader
							.cancel(downloadUrl2, (String) null);
					if (mDownloadService.mSilentDownloadUrlLoader != null)
						mDownloadService.mSilentDownloadUrlLoader.cancel(
								downloadUrl2, (String) null);
				}

				// update UI
				DownloadParams params = DownloadDBTool.getDownloadParams(mDownloadService, task);
				// The same states 9, 4 and 6 skip the progress broadcast, so listeners see no
				// change for them.
				boolean ignoreupdate = state == 9
				         || state == 4
				         || state == 6;
				if (params != null && !ignoreupdate) {
					// The partial file's length is the resume point; when it reads 0, the last
					// offset kept in mDownloadSpeedData is used instead.
					long offset = DownloadDBTool.getDownloadStartOffset(localFile);
					if (offset == 0) {
						DownloadSpeedData speedData = mDownloadSpeedData
								.get(downloadId);
						if (speedData != null)
							offset = speedData.mOffset;
					}

					// Passing state 3 makes updateProgressInner drop the speed entry, since only
					// state 2 keeps it.
					updateProgress(downloadId, params, offset, filelength,
							3);
				}
			}
		}
	}

	/**
	 * Async shortcut: the delete runs on the main thread after the handler delay.
	 */
	void deleteDownloadFile(Uri task, boolean deletedFile) {
		deleteDownloadFile(task, deletedFile, false);
	}
	
	/**
	 * syn_call true deletes on the current thread and logs any exception; false posts the delayed
	 * delete. A missing row is logged and ignored.
	 */
	void deleteDownloadFile(Uri task, final boolean deletedFile, final boolean syn_call) {
		if (task != null) {
			DownloadParams params = DownloadDBTool.getDownloadParams(mDownloadService, task);
			if (params != null) {
				try {
					if (!syn_call) {
						deleteDownloadFile(task.toString(), params.downloadUrl, params.downloadTag,deletedFile);
					} else {
						try {
							syncDeleteDownloadFile(task.toString(), params.downloadUrl, params.downloadTag,deletedFile);
						} catch(Exception e) {
						    AspLog.e(TAG, "syncDeleteDownloadFile error,reason=" + e);
						}
					}
				} catch (RemoteException e) {
					AspLog.e(TAG, "deleteDownloadFile uri=" + task + " fail,reason=" + e);
				}
			} else {
				AspLog.w(TAG, "deleteDownloadFile uri=" + task + " fail,reason=task not exist!");
			}
		}
	}
	
	/**
	 * Posted to the main-looper handler with a 10 ms delay, so the delete runs on the main thread
	 * after this binder call returns.
	 */
	public void deleteDownloadFile(final String savedUri, final String downloadUrl, final String downloadTag,
			final boolean deleteLocalFile) throws RemoteException {
		// 延时处理
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					syncDeleteDownloadFile(savedUri, downloadUrl, downloadTag, deleteLocalFile);
				} catch (Exception e) {
					AspLog.e(TAG, "syncDeleteDownloadFile error,reason2=" + e);
				}
			}
		}, 10);
	}
	
	/**
	 * Resolves the row like syncPauseDownload, cancels loads on both URLs and the order URL,
	 * deletes the local and block files when asked or when the file lies under the phone download
	 * directory, broadcasts state 6, reports "del" for rows not in state 4, then deletes the row
	 * and its notification.
	 */
	private synchronized void syncDeleteDownloadFile(String savedUri, String downloadUrl, String downloadTag,
			boolean deletedFile) throws Exception {
		Uri[] tasks = null;
		Uri[] tasks1 = null;
		Uri[] tasks2 = null;

		if (!TextUtils.isEmpty(downloadUrl)) {
			tasks1 = DownloadDBTool.queryByDownloadUrlWithProductId(
					mDownloadService, downloadUrl);
		}
		if (tasks1 == null) {
			if (!TextUtils.isEmpty(downloadUrl)) {
				tasks1 = DownloadDBTool.queryByDownloadUrl(mDownloadService,
						downloadUrl, downloadUrl);
			}
		}
		if (!TextUtils.isEmpty(downloadTag)) {
			tasks2 = DownloadDBTool.queryByFileName(mDownloadService,
					downloadTag);
		}

		if (tasks1 != null) {
			tasks = tasks1;
		} else {
			tasks = tasks2;
		}

		int downloadId = -1;
		Uri task = null;
		if (tasks != null) {
			task = tasks[0];
		} else if (!TextUtils.isEmpty(savedUri)) {
			task = Uri.parse(savedUri);
		}

		AspLog.i(TAG,
				"deleteDownloadFile downloadUrl1=" + downloadUrl);
		// Cancels the caller's URL even when no row matches, so an orphaned transfer still stops.
		if (!TextUtils.isEmpty(downloadUrl)) {
			mDownloadService.mDownloadUrlLoader.cancel(downloadUrl, (String) null);
			if (mDownloadService.mSilentDownloadUrlLoader != null)
				mDownloadService.mSilentDownloadUrlLoader.cancel(downloadUrl,
						(String) null);
		}

		if (task != null) {
			// cancel sched
			removeDeadAndSchedTask(task);

			ContentValues cv = DownloadDBTool.getContentValues(mDownloadService, task);

			long offset = 0;
			// Defaults to state 4 so a row that cannot be read produces no "del" report.
			int state = 4;
			if (cv != null) {
				String downloadUrl2 = cv.getAsString("url");
				downloadId = cv.getAsInteger("_id");
				state = cv.getAsInteger("state");

				String orderurl = cv.getAsString("order_url");
				AspLog.i(TAG, "deleteDownloadFile downloadUrl2="
								+ downloadUrl2);
				if (Utils.isHttpUrl(orderurl) && mDownloadService.mOrderLoader != null)
					mDownloadService.mOrderLoader.cancel(orderurl, (String) null);
				if (!TextUtils.isEmpty(downloadUrl2)) {
					mDownloadService.mDownloadUrlLoader.cancel(downloadUrl2, (String) null);
					if (mDownloadService.mSilentDownloadUrlLoader != null)
						mDownloadService.mSilentDownloadUrlLoader.cancel(downloadUrl2, (String) null);
				}

				// delete local file
			    String localFileName = cv.getAsString("localfile");
			    // Files under the phone download directory are always removed, even when
			    // deletedFile is false.
			    if (deletedFile
			            || (localFileName != null && localFileName.startsWith(DownloadField.getPhoneDownloadDirPath(mDownloadService)))) {
			        if (localFileName != null) {
			            offset = DownloadDBTool.getDownloadStartOffset(localFileName);
						// delete file
						try {
							File file = new File(localFileName);
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {
						}
						
						// download block file
						DownloadBlocks.deleteBlkFile(mDownloadService, localFileName);
					}
				}
			}

			DownloadParams params = DownloadDBTool.getDownloadParams(mDownloadService, task);
			if (params != null) {
				// With the file gone or kept, offset falls back to the last in-memory offset when
				// the file gave 0.
				if (offset == 0) {
					DownloadSpeedData speedData = mDownloadSpeedData.get(downloadId);
					if (speedData != null)
						offset = speedData.mOffset;
				}

				// State 6 makes updateProgressInner remove the notification for tasks not of type
				// 1.
				updateProgress(downloadId, params, offset, params.length,
						6);

				// The report carries what was actually fetched, e.g. a 3,000,000-byte partial file
				// reports length 3,000,000 instead of the full size.
				params.length = offset;
				if (state != 4) {
					reportDownloadStatus(downloadId, params, "del", params.starttime);
				}
			}

			// The row is deleted even when no params could be built from it.
			DownloadDBTool.deleteByUri(mDownloadService, task);

			if (downloadId >= 0)
				mDownloadService.removeNotification(downloadId);
		}
	}

	/**
	 * type picks a message resource and overrides info for 0, 2, 3 and 6; 4 prepends the URL-error
	 * text to info; 1 clears info so nothing shows; 99 and other values show info as given. Empty
	 * or null text shows no toast.
	 */
	public void showToastMessage(int type, String info) {
		final Context context = mDownloadService;
		Resources resource = context.getResources();
		switch (type) {
		case 0:
			info = resource.getString(R.string.download_failed_getxml);
			break;
		case 1:
			info = null;
			break;
		case 2:
			info = resource.getString(R.string.download_failed_getfile);
			break;
		case 3:
			info = resource.getString(R.string.download_finished);
			break;
		case 4:
			info = resource.getString(elmero.uiframe.R.string.text_urlerror) + info;
			break;
		case 6:
			info = resource.getString(R.string.download_callservicefailed);
            break;
		case 11:
		    info = resource.getString(R.string.download_wait4wifi_added);
		    break;
		default:
			break;
		}

		if (!TextUtils.isEmpty(info)) {
			ToastUtil.showCommonToast(context, info, 1);
		}
	}

	/**
	 * Returns the stored key equal to task, or null, scanning the keys under the table lock.
	 */
	Uri hasSchedTask(Uri task) {
		synchronized (mScheduledTimerTask) {
			Enumeration<Uri> uris = mScheduledTimerTask.keys();
			if (uris != null) {
				while (uris.hasMoreElements()) {
					Uri uri = uris.nextElement();
					if (task.equals(uri))
						return uri;
				}
			}

		}
		return null;
	}

	/**
	 * Keeps the list free of duplicates, so a URI is restarted at most once per drain.
	 */
	void addDeadSchedTask(Uri task) {
		synchronized (mDeadSchedTask) {
			if (!mDeadSchedTask.contains(task))
				mDeadSchedTask.add(task);
		}
	}

	/**
	 * Replaces any earlier task for the URI; the old one is cancelled and purged from the timer
	 * queue so it cannot fire. Returns the URI it stored.
	 */
	Uri addSchedTask(Uri task, TimerTask timertask) {
		synchronized (mScheduledTimerTask) {
			TimerTask oldTask = mScheduledTimerTask.remove(task);
			if (oldTask != null) {
				oldTask.cancel();
				mScheduleTimer.purge();
			}
			mScheduledTimerTask.put(task, timertask);
			return task;
		}
	}

	void removeDeadSchedTask(Uri task) {
		synchronized (mDeadSchedTask) {
			mDeadSchedTask.remove(task);
		}
	}

	/**
	 * The timer is purged even when nothing was stored, dropping cancelled tasks from its queue.
	 */
	void removeSchedTask(Uri task) {
		Uri tk = hasSchedTask(task);
		if (tk != null) {
			synchronized (mScheduledTimerTask) {
				TimerTask timertask = mScheduledTimerTask.remove(tk);
				if (timertask != null)
					timertask.cancel();
			}
		}
		mScheduleTimer.purge();
	}

	/**
	 * Clears both parking places for a row; every start, pause and delete calls this so a stale
	 * retry cannot revive a task.
	 */
	void removeDeadAndSchedTask(Uri task) {
		removeSchedTask(task);
		removeDeadSchedTask(task);
	}
	
	/**
	 * Bypasses the time throttle, so speed and a broadcast are always produced.
	 */
	void updateProgressNow(int downloadId, DownloadParams params, long offset,
			long length, int state) {
	    updateProgressInner(downloadId, params, offset, length, state, true);
	}

	void updateProgress(int downloadId, DownloadParams params, long offset,
			long length, int state) {
	    updateProgressInner(downloadId, params, offset, length, state, false);
	}
	
	/**
	 * Keeps the row state in step, computes speed from the last offset and time, broadcasts
	 * progress, updates notifications and listeners, and sets file permissions once a file is
	 * complete. Ids below 0 or null params only log.
	 */
	private void updateProgressInner(int downloadId, DownloadParams params, long offset,
            long length, int state, boolean rightnow) {
		if(params!=null && downloadId>=0){
			if(state==255)
				AspLog.w(TAG, "updateProgress params="+params+",downloadId="+downloadId);
			DownloadSpeedData downloadSpeedData = mDownloadSpeedData.get(downloadId);
			ContentValues cv = null;
			boolean first = false;
			// The first call for an id seeds the offset, takes the previous state and real length
			// from the row, and forces a broadcast.
			if (downloadSpeedData == null) {
				downloadSpeedData = new DownloadSpeedData();

				downloadSpeedData.updateOffset(offset);

				cv = DownloadDBTool.getContentValues(mDownloadService, downloadId);

				if (cv != null) {
					downloadSpeedData.mPrevState = cv.getAsInteger("state");
					downloadSpeedData.mDataRealLength = cv.getAsLong("realfilelength");
				}

				mDownloadSpeedData.put(downloadId, downloadSpeedData);
				first = true;
			}

			// The row is written only when the state differs from both the last seen state and the
			// stored one, and never with 12.
			if (state != downloadSpeedData.mPrevState) {
				if (cv == null) {
					cv = DownloadDBTool.getContentValues(mDownloadService,
							downloadId);
				}

				// check state
				if (cv != null) {
					int curstate = cv.getAsInteger("state");
					if (state != curstate && state != 12) {
						cv.put("state", state);
						DownloadDBTool.updateById(mDownloadService, downloadId, cv);
					}
				}
			}
			
			int versioncode = 0;
			boolean updateSpeed = false;
            float speed = 0f;
            // mLastTime starts at 0, so the first duration is the whole current epoch time; with
            // the offset just seeded, 0 bytes are read and speed comes out 0.
            long duration = System.currentTimeMillis() - downloadSpeedData.mLastTime;
            // State 2 updates are throttled by canUpdate; any other state and rightnow always
            // compute speed. canUpdate runs after the state check above, which still sees the old
            // mPrevState.
            if (rightnow
                    || state != 2
                    || downloadSpeedData.canUpdate(state, params.type)) {
                // A zero duration is taken as 100 ms to avoid dividing by zero.
                if (duration == 0) {
                    duration = 100;
                }
                long totalReadBytes = offset - downloadSpeedData.mOffset;
                if(totalReadBytes < 0) totalReadBytes = 0;
                // Bytes per second: e.g. 600,000 new bytes over 1,200 ms give 500,000.
                speed = (totalReadBytes * 1000) / (float) duration;
                downloadSpeedData.mLastTime = System.currentTimeMillis();
                downloadSpeedData.updateOffset(offset);
                updateSpeed = true;
            }
            
			// Only state 2 keeps tracking data, so the next state-2 update after a pause starts
			// over as a first update.
			if (state != 2) {
				mDownloadSpeedData.remove(downloadId);
			}

			// cv is reloaded here, and the package name and version code below come from whichever
			// row read happened last; with no read at all, the version code stays 0.
			if (params != null && TextUtils.isEmpty(params.localFileName)) {
				cv = DownloadDBTool.getContentValues(mDownloadService, downloadId);
				if (cv != null)
					params.localFileName = cv.getAsString("localfile");
			}
			
			String fileName = DownloadDBTool.getFileNameFromTag(params.localFileName);
			if (TextUtils.isEmpty(fileName))
				fileName = params.downloadTag;
			
			// Throttled state-2 updates that did not recompute speed send nothing.
			if (updateSpeed || first) {
				Intent it = new Intent(IntentUtil.getDOWNLOAD_PROGRESS_ACTION(mDownloadService));

				// differ
				long savedflow = downloadSpeedData.mDataRealLength - length;
				// When the stored real length exceeds the reported length, the difference is shown
				// as saved traffic and added to both numbers: real 10,000,000 and length 8,000,000
				// add 2,000,000 to offset and length.
				if (savedflow > 0) {
					offset += savedflow;
					length += savedflow;
				} else
					savedflow = 0;

				it.putExtra("orderurl", params.orderUrl);
				it.putExtra("downurl", params.downloadUrl);
				it.putExtra("iconurl", params.iconUrl);
				it.putExtra("downtype", params.type);
				it.putExtra("progress", offset);
				it.putExtra("length", length);
				it.putExtra("savedflow", savedflow);
				it.putExtra("state", state);
				it.putExtra("speed", speed);
				it.putExtra("threadnum", params.downloadthreadnum);
				it.putExtra("localfile", params.localFileName);
				it.putExtra("restype", params.resType);
				it.putExtra("ressubtype", params.resSubtype);
				it.putExtra("extends", params.extendData);
				
				// Unmapped states such as 9, 11 or 6 keep the start value 0.
				int downstate = STATE_FOR_SAFECENTER_START;
				if (state == 4
						|| state == 5
						|| state == 12) {
					downstate = STATE_FOR_SAFECENTER_COMPLETE;
				} else if (state == 1
						|| state == 3) {
					downstate = STATE_FOR_SAFECENTER_STOP;
				} else if (state == 2
						|| state == 0) {
					downstate = STATE_FOR_SAFECENTER_START;
				} else if (state == 255) {
					downstate = STATE_FOR_SAFECENTER_ERROR;
				}

				it.putExtra("downstate", downstate);

				String packageName = params.packageName;
				if (TextUtils.isEmpty(packageName) && cv != null) {
					packageName = cv
							.getAsString("packagename");
				}

				if (cv != null)
					versioncode = cv.getAsInteger("versioncode");

				it.putExtra("versioncode", versioncode);
				it.putExtra("packageName", packageName);
				if (params.localFileName != null)
					it.putExtra("pluginpkg", "" + params.localFileName);
				it.putExtra("first", first);

				mDownloadService.sendBroadcast(it);

				
				// Type-1 tasks never touch notifications. Otherwise state 6 removes it, a
				// notifying task not in state 4 gets one created or refreshed, and a non-notifying
				// task only updates in state 3.
				if(params.type != 1){
					if(state==6){
						mDownloadService.removeNotification(downloadId);
					}else if (params.notification
							&& state != 4) {
						mDownloadService.createNotification(downloadId, fileName, state);
					} else if (state == 3) {
						mDownloadService.updateNotification(downloadId, state);
					}
				}

				// Listeners identify the task by order URL, falling back to the download URL;
				// offset and length include any saved traffic added above.
				String url = params.orderUrl;
				if (TextUtils.isEmpty(url))
					url = params.downloadUrl;
				mDownloadService.onNotifyDownloadListeners(url, fileName,params.localFileName, offset, length, state, System
								.currentTimeMillis(),params.resType, params.resSubtype, 0, speed);
			}

			// A finished file under the data directory gets mode 365 (octal 0555), and its parent
			// folder gets mode 493 (octal 0755).
			if (length > 0 && offset == length
					&& state == 4) {
				if(params.localFileName!=null && params.localFileName.startsWith(Environment.getDataDirectory().getAbsolutePath())){
					FileUtil.setPermissions(new File(params.localFileName).getParent(), 493, -1, -1);
					FileUtil.setPermissions(params.localFileName, 365, -1, -1);
				}
				if (params.resType == 4 && params.localFileName != null || params.resType != 3) {
				}
			}
		}else
			AspLog.w(TAG, "updateProgress params="+params+",downloadId="+downloadId);
	}

	public void addListener(IDownloadListener listener) throws RemoteException {
		mDownloadService.addDownloadListener(listener);
	}

	public void removeListener(IDownloadListener listener)
			throws RemoteException {
		mDownloadService.removeDownloadListener(listener);
	}

	/**
	 * Drops every pending retry and stops the timer thread before stopping the service;
	 * mDeadSchedTask is left as it is.
	 */
	public void exit(int mainPID) throws RemoteException {
	    mScheduledTimerTask.clear();
	    mScheduleTimer.cancel();
	    
		mDownloadService.stopSelf();
		AspLog.i(TAG, "Call downloaddelegate exit");

	}

	/**
	 * Limits below 1 become 1. When the limit is lowered, type-0 rows in state 2 are counted from
	 * the last row backwards; the first ones found keep running and every one past the new limit
	 * is paused synchronously and then restarted through startDownload, so it queues behind the
	 * running ones.
	 */
	public void setDownloadMaxCount(int count) throws RemoteException {
		DownloadUrlLoader loader = mDownloadService.mDownloadUrlLoader;
		if (count < 1)
			count = 1;

		int curLimitNum = loader.getSimultaneousCount();
		loader.setSimultaneousCount(count);

		if (count < curLimitNum) {
			Cursor cursor = DownloadDBTool.queryAll(mDownloadService, 0);
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					cursor.close();
					return;
				}

				List<Uri> cancelTasks = null;
				// Example: the limit drops from 3 to 1 with three active rows; the last active row
				// keeps running (count 0) and the two earlier ones (count -1 and -2) are paused
				// and restarted.
				cursor.moveToLast();
				do {
					int state = cursor.getInt(cursor.getColumnIndex("state"));
					int downtype = cursor.getInt(cursor.getColumnIndex("type"));
					if (state == 2
							&& downtype == 0) {
						count--;
						if (count < 0) {
							if (cancelTasks == null)
								cancelTasks = new ArrayList<Uri>();

							Uri uri = DownloadDBTool.getCursorUri(DbParams.CONTENT_URI, cursor);
							cancelTasks.add(uri);
						}
					}
				} while (cursor.moveToPrevious());
				cursor.close();

				if (cancelTasks != null) {
					for (Uri uri : cancelTasks) {
						pauseDownload(uri, true);
					}

					for (Uri uri : cancelTasks) {
						startDownload(uri, false);
					}

				}
			}
		}
	}
	
	/**
	 * Only tasks started on network type 4 can wait; they stop waiting when a network is available
	 * and canContinueDownload allows them.
	 */
	boolean waitForWifiToDownload( int origNetworkType, int downloadType) {
		boolean wait = origNetworkType == 4;
		
		if (wait) {
			boolean netavail = mDownloadService.isNetworkAvailable();
			boolean canContinue = canContinueDownload(origNetworkType,downloadType);
			if (canContinue && netavail){
				wait = false;
			}
		}
		
		return wait;
	}

	/**
	 * Uses the service's current network type from NetworkManager.
	 */
	boolean canContinueDownload(int origNetworkType, int downloadType) {
		int cur = NetworkManager
				.getCurrentNetworkType2(mDownloadService);
		return canContinueDownload(origNetworkType, cur, downloadType);
	}

	/**
	 * Type-1 tasks may continue only on network type 4 with silent download supported. Others
	 * started on type 4 but now on a different type continue only if the wifi-only preference is
	 * off and a network is available; every remaining case just needs an available network.
	 */
	boolean canContinueDownload(int origNetworkType, int curNetworkType, int downloadType) {
		boolean canContinue = true;
		if (downloadType == 1) {
			if (curNetworkType == 4 
					&& mDownloadService.canSupportSlientDownload()) {
				NetworkManager.getWifiSsid(mDownloadService);
			} else
				canContinue = false;
		} else if (origNetworkType == 4
				&& curNetworkType != origNetworkType) {
			boolean onlywifi = Utils
					.isOnlyForWiFiChecked(mDownloadService);
			if (onlywifi)
				canContinue = false;
			else
				canContinue = mDownloadService.isNetworkAvailable();
		} else
			canContinue = mDownloadService.isNetworkAvailable();
		return canContinue;
	}

	/**
	 * Takes every dead URI under the lock, then handles them without it. A missing row is dropped,
	 * a row of another type is parked again, and a row that cannot continue on the current network
	 * is parked again; the rest restart on this thread through handleDownloadRequestExtra with
	 * failcount reset.
	 */
	void restartSchedTaskOnNetAvailable(int downloadType) {
		List<Uri> resumeTasks = new ArrayList<Uri>();
		synchronized (mDeadSchedTask) {
			while (mDeadSchedTask.size() > 0) {
				resumeTasks.add(mDeadSchedTask.remove(0));
			}
		}
		// Nothing parked means no network query is made.
		if (resumeTasks.size() == 0)
			return;

		int curNetworkType = NetworkManager.getCurrentNetworkType2(mDownloadService);
		boolean onlyforWifi = Utils
				.isOnlyForWiFiChecked(mDownloadService);
		int updatenotification = 0;

		for (Uri uri : resumeTasks) {
			ContentValues cv = DownloadDBTool.getContentValues(mDownloadService, uri);
			// The row was deleted meanwhile, so its parking entries are cleared rather than
			// re-added.
			if (cv == null) {
				removeDeadAndSchedTask(uri);
				continue;
			}
			int origNetworkType = cv.getAsInteger("authentic");
			int downtype = cv.getAsInteger("type");
			// Only the requested type is restarted; other types wait for their own call.
			if (downtype != downloadType) {
				addDeadSchedTask(uri);
				continue;
			}

			boolean toast = downloadType == 0;
			if (downloadType == 1) {
				boolean cancontinue = canContinueDownload(origNetworkType,curNetworkType,downloadType);
				if (cancontinue) {
					DownloadParams params = DownloadDBTool.getDownloadParams(mDownloadService, uri);
					if(params!=null){
						params.taskType = 2;
						try {
							handleDownloadRequestExtra(params, true,toast);
						} catch(Exception e) {
						    AspLog.e(TAG, "handleDownloadRequestExtra error,reason3=" + e);
						}
					}
				} else
					addDeadSchedTask(uri);

			} else {
				boolean cancontinue = canContinueDownload(origNetworkType,curNetworkType,downloadType);
				if (!cancontinue) {
					addDeadSchedTask(uri);
					if (toast)
						updatenotification++;
					continue;
				}
				DownloadParams params = DownloadDBTool.getDownloadParams(mDownloadService, uri);
				if(params!=null){
					params.taskType = 2;
					try {
						handleDownloadRequestExtra(params, true, toast);
					} catch(Exception e) {
					    AspLog.e(TAG, "handleDownloadRequestExtra error,reason5=" + e);
					}
				}
			}

		}
	}
	
	/**
	 * Does nothing if a retry is already pending. Rows with failcount above 14, or whose stored
	 * state is already 11, go to mDeadSchedTask instead of the timer. Callers that have just
	 * written state 11, such as resumeAllDownloadTask and handleDownloadRequestExtra, therefore
	 * land in mDeadSchedTask and wait for restartSchedTaskOnNetAvailable.
	 */
	void scheduleLaterDownload(Uri scheduledUri){
		//1. task exist?
		Uri task=hasSchedTask(scheduledUri);
		if(task != null)
			AspLog.i(TAG, "scheduleLaterDownload already scheduled , uri="+task);
		else{
			ContentValues cv = DownloadDBTool.getContentValues(mDownloadService, scheduledUri);
			if(cv==null){
				AspLog.i(TAG, "scheduleLaterDownload fail, cause task not exist!");
				return; 
			}
			//2. retry at most 14 times
			int failcount=cv.getAsInteger("failcount");
			int state=cv.getAsInteger("state");
			if(failcount>14 || state==11){
				AspLog.i(TAG, "scheduleLaterDownload fail, cause exceed 14 times or state="+state);
				addDeadSchedTask(scheduledUri);
				return;
			}
			
			 TimerTask timertask = new MyScheduledTask(scheduledUri, this);
			 addSchedTask(scheduledUri, timertask);
			 // The delay is (max(failcount, 2) - 1) * 5000 ms: failcount 0, 1 or 2 waits 5,000 ms,
			 // 5 waits 20,000, 14 waits 65,000.
			 if(failcount<2)failcount=2;
			 AspLog.i(TAG, "It will scheduleLaterDownload after " + ((failcount-1)*5000) + " ms.");
			 mScheduleTimer.schedule(timertask, (failcount-1)*5000);
		}
	}

	/**
	 * Decides what to do with one request: settles the URLs, finds an existing row by tag or URL,
	 * then either reports a running or finished task, restarts or resumes that row, or inserts a
	 * new one, and finally starts the matching loader or parks the row in state 11. Returns the
	 * tag, "" when a found row cannot be read, or null when the request is refused.
	 */
	private synchronized String handleDownloadRequestExtra(DownloadParams params, 
			boolean resetfailcount, boolean toast) throws Exception{
		String orderUrl = params.orderUrl;
		String downloadUrl = params.downloadUrl;
		String downloadTag = params.downloadTag;
		long length = params.length;
		boolean notification = params.notification;
		String referer = params.reportUrl;
		int type = params.type;
		int resType = params.resType;
		int resSubType = params.resSubtype;
		byte taskType = params.taskType;
		byte[] ext_data = params.extendData;
		
		// Batch requests never toast, whatever the caller asked.
		if(params.isInBatchDownload)
			toast = false;
		
		boolean is_commaserver = false;
		
		// When both fields hold the same URL, only the one matching its kind is kept.
		if (CompareUtil.compareString(params.downloadUrl, params.orderUrl)) {
			if (OrderUrl.isOrderUrl(params.downloadUrl))
				params.downloadUrl = null;
			else
				params.orderUrl = null;
		}

		// A plain URL given only as the order URL is moved into the download URL field, so it is
		// fetched directly.
		if (TextUtils.isEmpty(params.downloadUrl)
				&& !TextUtils.isEmpty(params.orderUrl)
				&& !OrderUrl.isOrderUrl(params.orderUrl)
				&& !OrderUrl.isOrderPatchUrl(params.orderUrl)) {
			params.downloadUrl = params.orderUrl;
			params.orderUrl = null;
			
			downloadUrl = params.downloadUrl;
			orderUrl = null;
		}
		
		ContentValues cv = null;
		Uri[] tasks1 = null;// query by url
		Uri[] tasks2 = null;// query by file name
		// A stored row with this tag fills in missing URLs and the report URL, so callers may
		// restart a task by tag alone.
		if (!TextUtils.isEmpty(downloadTag)) {
		    tasks2 = DownloadDBTool.queryByFileName(mDownloadService,
					downloadTag);
		    if(tasks2!=null && tasks2.length > 0) {
		        Uri task = tasks2[0];
	            cv = DownloadDBTool.getContentValues(mDownloadService, task);
	            if (cv == null)
	                return "";
	            
	            //补齐下载地址
	            if (TextUtils.isEmpty(downloadUrl))
	                downloadUrl = cv.getAsString("url");
	            if (TextUtils.isEmpty(orderUrl))
	                orderUrl = cv.getAsString("order_url");
	            if (TextUtils.isEmpty(referer))
	                referer = cv.getAsString("report_url");
		    }
		}
		
		// Order path: the row is looked up by order URL only. When found, its stored URL, task and
		// resource types and local file replace the request's values, and the task leaves the
		// order path if the stored URL is an HTTP URL.
		if(!TextUtils.isEmpty(orderUrl) && 
				(TextUtils.isEmpty(downloadUrl) || OrderUrl.isOrderUrl(downloadUrl))) {
			if (downloadTag == null)
				downloadTag = "";
			
			is_commaserver = true;
			tasks1 = DownloadDBTool.queryByDownloadUrl(mDownloadService, orderUrl, null);
			if(tasks1!=null && tasks1.length > 0) {
				Uri task = tasks1[0];
				cv = DownloadDBTool.getContentValues(mDownloadService, task);
				if (cv == null)
					return "";
				downloadUrl = cv.getAsString("url");
				referer = cv.getAsString("report_url");
				taskType = cv.getAsByte("tasktype");
				resType = cv.getAsInteger("resource_type");
				resSubType = cv.getAsInteger("resource_subtype");
				if(TextUtils.isEmpty(downloadTag))
					downloadTag = cv.getAsString("localfile");
				
				downloadTag = verifyDownloadTag(downloadUrl, referer, downloadTag, taskType, resType, resSubType);
				is_commaserver = !Utils.isHttpUrl(downloadUrl);
			}
		} else {
			// Direct path: without a tag, a URL match's local file becomes the tag, and the tag is
			// then normalised to a full path.
			if(TextUtils.isEmpty(downloadUrl) && TextUtils.isEmpty(orderUrl))
				tasks1 = null;
			else
				tasks1 = DownloadDBTool.queryByDownloadUrl(mDownloadService, 
						orderUrl, downloadUrl);
			
			if(TextUtils.isEmpty(downloadTag) && tasks1!=null && tasks1.length > 0) {
				Uri task = tasks1[0];
				cv = DownloadDBTool.getContentValues(mDownloadService, task);
				if (cv == null)
					return "";
				downloadTag = cv.getAsString("localfile");
			}
			
			downloadTag = verifyDownloadTag(downloadUrl, referer, downloadTag, taskType, resType, resSubType);
			if(TextUtils.isEmpty(downloadTag))
				tasks2 = null;
			else
				tasks2 = DownloadDBTool.queryByFileName(mDownloadService, downloadTag);
			
			// A tag already used by another row while the URLs match no row is replaced by the
			// first free "name(k).ext", so two different downloads never share a file.
			if (tasks2 != null && tasks1 == null) {
			    if (!TextUtils.isEmpty(downloadUrl) || !TextUtils.isEmpty(orderUrl)) {
			        String newDownloadTag = findNewDownloadTag(downloadTag);
			        AspLog.i(TAG, "handleDownloadRequest downloadTag already exists, find new one to replace it, old=" + downloadTag + ",new=" + newDownloadTag);
			        downloadTag = newDownloadTag;
			        if (TextUtils.isEmpty(downloadTag))
			            tasks2 = null;
			        else
			            tasks2 = DownloadDBTool.queryByFileName(mDownloadService, downloadTag);
			    }
            }
		}

		// A URL match takes precedence over a tag match.
		Uri[] tasks = null;
		if(tasks1!=null)
			tasks = tasks1;
		else
			tasks = tasks2;

		params.downloadTag = downloadTag;
		boolean continue_download_toast = false;

		AspLog.i(TAG, "handleDownloadRequest orderUrl="+orderUrl+",downloadUrl="+downloadUrl+",tag="+downloadTag+",tasks="+tasks);
		Uri task;
		final int downloadId;
		DownloadParser downloadParser = null;
        		
		// Existing row: the rest of this branch keeps, resumes or rebuilds it.
		if (tasks != null) {
			task = tasks[0];
			cv = DownloadDBTool.getContentValues(mDownloadService, task);
			if (cv == null)
				return "";
			
			downloadId = (int) ContentUris.parseId(task);
			int state = cv.getAsInteger("state");
			final String localfile = cv.getAsString("localfile");
			int downloadType = cv.getAsInteger("type");
			int orig_restype = cv.getAsByte("resource_type");
			int orig_ressubtype = cv.getAsInteger("resource_subtype");
			int fail_reason = cv.getAsInteger("reasoncode");
			File file = null;
			if (localfile != null)
				file = new File(localfile);

			// A row of a different type is left alone unless it is type 1; a type-1 row takes the
			// requested type and, unless in state 4, is treated as state 3 so it restarts.
			if (downloadType != params.type) {
				if (downloadType != 1)
					return downloadTag;
				else {
					cv.put("type", params.type);
					DownloadDBTool.updateByUri(mDownloadService, task, cv);

					updateProgress(downloadId, params, DownloadDBTool.getDownloadStartOffset(localfile),
									length, state);
					if (state != 4)
						state = 3;
				}
			}

			// A resource change counts only for rows not of type 1, and only when the old or new
			// resource type is 7.
			boolean restypechanged = (resType != orig_restype
					|| resSubType != orig_ressubtype) && downloadType != 1;
			restypechanged &= (resType == 7 || orig_restype == 7);
			boolean completed = taskType != 3
					&& (state == 5
							|| state == 4 || state == 12);
			// Rows kept as they are: no resource change, not in state 3, 255 or 6, not a patch
			// request (task type 3), and either not completed or with the file still present. Such
			// rows in state 0, 2 or 9 only report progress; completed ones offer install; state 11
			// rows are resumed; anything else is refused with null.
			if (!restypechanged && state != 3 && state != 255 && state != 6
					&& taskType != 3
					&& (!completed || (file != null && file.exists()))) {
				if (state == 0 || state == 2 || state == 9) {
					final String msg = mDownloadService
							.getString(R.string.download_taskexists);
					if (toast) {
						showToastMessage(99, msg);
					}
					DownloadSpeedData downloadSpeedData = mDownloadSpeedData.get(downloadId);
					long offset = downloadSpeedData != null ? downloadSpeedData.mOffset: 0;
					length = cv.getAsInteger("filelength");
					
					if(params.length==0)
						params.length = length;
					if(params.reallength==0)
						params.reallength = cv.getAsLong("filelength");
					
					updateProgress(downloadId, params, offset, length, state);
					return DownloadDBTool.getDownloadTag(mDownloadService, task);
				}
				// Only a state 11 row gets past this block into the resume code below.
				if (state != 11) {
					if (completed && file != null && file.exists()) {
						final String msg = mDownloadService
								.getString(R.string.download_finished);
						if (toast) {
							showToastMessage(99, msg);
						}
						length = cv.getAsLong("filelength");
						params.length = length;

						// Installation is attempted only when the row carries a package name and
						// the task is not type 1; failures are only logged.
						if (!TextUtils.isEmpty(cv
								.getAsString("packagename"))
								&& params.type != 1) {
							try {
								InstallHelper.installPackage(mDownloadService, file.getAbsolutePath());
							} catch (Exception e) {
								AspLog.w(TAG, "installPackage fail,reason=" + e + ",file="+file);
							}
						}
						return DownloadDBTool.getDownloadTag(mDownloadService, task);
					}
					String msg = mDownloadService
							.getString(R.string.download_taskexists);
					if (toast)
						showToastMessage(99, msg);

					AspLog.e(TAG, "startDownload error: state=" + state);
					return null;
				}

				// task waiting for wifi: update network type and restart it
				if(params.onlywifi) cv.put("authentic",4);
				else cv.put("authentic",16);
				// The waiting row keeps its stored lengths unless the request supplies them, and
				// its network type follows the request's onlywifi flag.
				length = cv.getAsLong("filelength");
				if(params.length==0)
					params.length = length;
				if(params.reallength==0)
					params.reallength = cv.getAsLong("filelength");
				cv.put("url", downloadUrl);
				DownloadDBTool.updateByUri(mDownloadService, task, cv);
				downloadParser = createDownloadParser(task, params);
			} else {
				// 当目标文件不存在时，如在资源管理器中被删除，需要重新下载
				// post pause message
				cancelDownloading(task);

				// Restart path: transfers are cancelled first, newer URLs are stored, and the row
				// goes back to state 0.
				if (!TextUtils.isEmpty(orderUrl))
					cv.put("order_url", orderUrl);
				if (!TextUtils.isEmpty(referer))
					cv.put("report_url", referer);
				
				// Only callers that ask for it reset failcount; timer retries keep it so
				// scheduleLaterDownload's limit keeps growing.
				if(resetfailcount){
					cv.put("failcount", 0);
				}
				if(params.extendData==null)
					params.extendData = cv.getAsByteArray("extends");
				cv.put("state", 0);

				// 适应下载补丁文件的逻辑process
				if (!is_commaserver) {
					params.orderUrl = cv
							.getAsString("order_url");
					params.reportUrl = cv
							.getAsString("report_url");
					// A new file is needed when the resource changed, the file is missing or
					// outside the download directory, the task has expired, or a patch is
					// requested; otherwise the partial file is resumed with the stored lengths.
					if (restypechanged
							|| localfile == null
							|| !file.exists()
							|| !localfile
									.startsWith(DownloadField.getDownloadDirPath(mDownloadService))
							|| DownloadDBTool.checkTaskIfExpired(cv) // 下载任务是否过期
							|| taskType == 3 // 是否是差异升级补丁包下载
					) {
						completed = false;
						// The chosen path is created empty through findNotUsedDownloadTag, and the
						// old file and its block file are deleted.
						downloadTag = findNotUsedDownloadTag(downloadTag);
						params.downloadTag = downloadTag;
						String filename = DownloadDBTool.getFileNameFromTag(downloadTag);

						if (file != null) {
							try {
								if (file.exists())
									file.delete();
							} catch (Exception e) {
							}

							DownloadBlocks.deleteBlkFile(mDownloadService, file.getAbsolutePath());
						}

						// A changed resource takes the request's lengths; otherwise the stored
						// length is kept.
						if (restypechanged) {
							cv.put("resource_type", resType);
							cv.put("resource_subtype", resSubType);
							cv.put("filelength", params.length);
							if (params.reallength > 0)
								cv.put("realfilelength", params.reallength);
						} else {
							length = cv
									.getAsLong("filelength");
							params.length = length;
						}

						cv.put("startoffset", 0);
						if (!TextUtils.isEmpty(params.packageName))
							cv.put("packagename",
									params.packageName);

						cv.put("localfile", downloadTag);
						cv.put("fileName", filename);

						if (params.starttime == 0)
							params.starttime = System.currentTimeMillis();
						cv.put("time", params.starttime);
					} else {
						// Resuming keeps both stored lengths so the loader continues from the
						// partial file.
						length = cv.getAsLong("realfilelength");
						params.reallength = length;
						length = cv.getAsLong("filelength");
						params.length = length;
					}
				}

				if(params.onlywifi) cv.put("authentic",4);
				else cv.put("authentic",16);
				cv.put("url", downloadUrl);
				DownloadDBTool.updateByUri(mDownloadService, task, cv);
				if (!is_commaserver) {
					downloadParser = createDownloadParser(task, params);
					// Patch handling applies only to completed files that were kept; the
					// fresh-file path above set completed to false. State 3, or state 255 with
					// reason code 1, assembles the package on a worker and returns without
					// starting a load; any other non-zero reason toasts and returns.
					if (completed && resSubType == 3) {
						boolean canAssembleApk = false;
						{
							canAssembleApk = state == 3;// 增量升级apk合成
							if (state == 255
									&& fail_reason != 0) {
								if (fail_reason == 1) {
									canAssembleApk = true;// 继续下载补丁
								} else {
									if (toast) {
										showToastMessage(99,
												"增量升级出错，请使用全量升级");
									}
									return DownloadDBTool.getDownloadTag(mDownloadService, task);
								}
							}
						}
						if (canAssembleApk) {
							final DownloadParser parser = downloadParser;
							ThreadUtil.queueWork(new Runnable() {
								@Override
								public void run() {
									parser.assembleApk();
								}
							});
							
							return DownloadDBTool.getDownloadTag(mDownloadService, task);
						}
					}
				}else{
					// Order-path tasks use OrderParser instead of the multi-thread parser.
					downloadParser = new OrderParser(this, task, params);
				}
				if (toast) {
					continue_download_toast = true;
				}
			}
		} else {
			// New row: requests with an invalid URL, or a direct request with no tag, are refused
			// with null.
			if (!params.isValidUrl() || (TextUtils.isEmpty(downloadTag) 
					&& !is_commaserver)) {
				final String msg = mDownloadService
						.getString(R.string.download_urlisnull);
				if (toast) {
					showToastMessage(99, msg);
				}
				AspLog.e(TAG, "startDownload error: downloadUrl is invalid url="
								+ params.downloadUrl + ",orderurl="+params.orderUrl);
				return null;
			}

			// Toast type 11 shows the wait-for-wifi message; type 1 shows nothing.
			if (toast && !params.isInBatchDownload) {
			    if (params.onlywifi
			            && !NetworkManager.isWLANNetwork(mDownloadService)) {
			        showToastMessage(11,
			                null);
			    } else {
			        showToastMessage(1,
			                null);
			    }
			}

			// The tag becomes the final path, created empty, and is also the local file name.
			downloadTag = findNotUsedDownloadTag(downloadTag);
			params.downloadTag = downloadTag;
			params.localFileName = downloadTag;
			
			String filename = DownloadDBTool.getFileNameFromTag(downloadTag);

			cv = new ContentValues();
			if (!TextUtils.isEmpty(params.iconUrl))
				cv.put("iconurl", params.iconUrl);
			cv.put("order_url", orderUrl);
			cv.put("url", downloadUrl);
			if (!TextUtils.isEmpty(referer))
				cv.put("report_url", referer);
			cv.put("startoffset", 0);
			cv.put("filelength", length);
			cv.put("realfilelength", params.reallength);
			if (!TextUtils.isEmpty(params.packageName))
				cv.put("packagename", params.packageName);
			cv.put("localfile", downloadTag);
			cv.put("fileName", filename);
			cv.put("type", params.type);
			cv.put("referer", params.referer);
			if(params.starttime==0)
				params.starttime = System.currentTimeMillis();
			cv.put("time", params.starttime);
			cv.put("failcount", 0);
			// A wifi-only task is stored in state 11 with network type 4; others start in state 0
			// with 16.
			if(params.onlywifi) {
			    cv.put("authentic", 4);
			    cv.put("state",11);
			} else {
			    cv.put("state", 0);
			    cv.put("authentic", 16);
			}
			
			if(resType > 0)
				cv.put("resource_type", resType);
			if(resSubType > 0)
				cv.put("resource_subtype", resSubType);
			if(ext_data!=null)
				cv.put("extends", ext_data);
			cv.put("notification", notification);
			// Task type 1 is stored as 2, the type used for later restarts.
			if(taskType!=1)
				cv.put("tasktype", taskType);
			else
				cv.put("tasktype", (byte) 2);

			// A row that appeared for these URLs since the earlier lookup is updated rather than
			// duplicated.
			Uri[] oldtasks=DownloadDBTool.queryByDownloadUrl(mDownloadService, orderUrl, downloadUrl);
			if(oldtasks!=null && oldtasks.length>0){
				task=oldtasks[0];
				DownloadDBTool.updateByUri(mDownloadService, task, cv);
				AspLog.i(TAG, "handleDownloadRequestExtra update exist taskuri="+task);
			}else
				task = DownloadDBTool.insert(mDownloadService, cv);

			downloadId = (int) ContentUris.parseId(task);
			if (!is_commaserver) {
				downloadParser = createDownloadParser(task, params);
			}else {
				downloadParser = new OrderParser(this, task, params);
			}

			// Queued on a worker; the "start" branch there sends nothing itself.
			reportDownloadStatus(downloadId, params, "start",
					params.starttime);
		}
		
		// Expired or patch tasks start from offset 0 after the parser deletes the old file; others
		// resume from the stored or on-disk offset.
		long startoffset = 0;
		if (DownloadDBTool.checkTaskIfExpired(cv) || taskType == 3) {
			downloadParser.deleteOldFile();
		} else {
			startoffset = DownloadDBTool.getDownloadStartOffset(mDownloadService, task, false);
		}
		
		// Starting clears any parked retry for the row.
		removeDeadAndSchedTask(task);
		
		if (!is_commaserver) {
			IHttpHeaderMaker header_maker = null;
			// Type-1 tasks use the silent loader only when canContinueDownload allows them, that
			// is on network type 4 with silent download supported; otherwise they wait in state
			// 11.
			if(params.getType() == 1){
				if (canContinueDownload(4, params.type)) {
					cv.put("state", 0);
					DownloadDBTool.updateByUri(mDownloadService, task, cv);

					updateProgress(downloadId, params, startoffset, length,
							0);
					if(continue_download_toast){
						String msg = mDownloadService
								.getString(R.string.download_continue);
						showToastMessage(99, msg);
					}

					DataLoader loader = mDownloadService.mSilentDownloadUrlLoader;
					// The multi-thread parser builds headers for its current block; any other
					// parser gets service headers for startoffset and length.
					if (downloadParser instanceof MultiThreadDownloadParser) {
						MultiThreadDownloadParser multiDownloadParser = (MultiThreadDownloadParser) downloadParser;
						DownloadBlock blk = multiDownloadParser.getCurrentDownloadBlock();
						header_maker = multiDownloadParser.getHeaderMaker(blk); 
					} else{
						header_maker = mDownloadService.getHeaderMaker(startoffset,
								length, resType, resSubType,params.getReferer());
					}
					loader.loadUrl(downloadUrl, (String) null, header_maker, (AbstractDataParser) downloadParser);
				} else {
					// 状态置成"网络未连通"
					cv.put("state",11);
					DownloadDBTool.updateByUri(mDownloadService, task, cv);
					scheduleLaterDownload(task);

					updateProgress(downloadId, params, startoffset, length,
							11);
				}
			}else{
				// With the preference on and the task wifi-only, canContinueDownload(4, type) is
				// true only when the current network type is 4 and a network is available.
				if(Utils.isOnlyForWiFiChecked(mDownloadService) && params.onlywifi){
					if (canContinueDownload(4, params.type)) {
						cv.put("state", 0);
						DownloadDBTool.updateByUri(mDownloadService, task, cv);

						updateProgress(downloadId, params, startoffset, length,
								0);

						DataLoader loader = mDownloadService.mDownloadUrlLoader;
						if(continue_download_toast){
							String msg = mDownloadService
									.getString(R.string.download_continue);
							showToastMessage(99, msg);
						}
						
						if (downloadParser instanceof MultiThreadDownloadParser) {
							MultiThreadDownloadParser multiDownloadParser = (MultiThreadDownloadParser) downloadParser;
							DownloadBlock blk = multiDownloadParser.getCurrentDownloadBlock();
							header_maker = multiDownloadParser.getHeaderMaker(blk); 
						} else{
							header_maker = mDownloadService.getHeaderMaker(startoffset,
									length, resType, resSubType,params.getReferer());
						}
						loader.loadUrl(downloadUrl, (String) null, header_maker, (AbstractDataParser) downloadParser);
					}else {
						// 状态置成"网络未连通"
						cv.put("state",11);
						DownloadDBTool.updateByUri(mDownloadService, task, cv);
						scheduleLaterDownload(task);

						updateProgress(downloadId, params, startoffset, length,
								11);
					} 
				}else if (mDownloadService.isNetworkAvailable()) {
					updateProgress(downloadId, params, startoffset, length,
							0);

					DataLoader loader = mDownloadService.mDownloadUrlLoader;
					if(continue_download_toast){
						String msg = mDownloadService
								.getString(R.string.download_continue);
						showToastMessage(99, msg);
					}
					if (downloadParser instanceof MultiThreadDownloadParser) {
						MultiThreadDownloadParser multiDownloadParser = (MultiThreadDownloadParser) downloadParser;
						DownloadBlock blk = multiDownloadParser.getCurrentDownloadBlock();
						header_maker = multiDownloadParser.getHeaderMaker(blk); 
					} else{
						header_maker = mDownloadService.getHeaderMaker(startoffset,
								length, resType, resSubType,params.getReferer());
					}
					loader.loadUrl(downloadUrl, (String) null, header_maker, (AbstractDataParser) downloadParser);
				} else {
					reportNetworkUnavailable(downloadId, params);
				}
			}
		} else {
			// Order-path tasks load the order URL with mOrderLoader and use the same start-or-wait
			// rules.
			if(params.getType() == 1){
				if (canContinueDownload(4, params.type) 
						&& mDownloadService.canSupportSlientDownload()) {
					// 状态置为开始下载
					cv.put("state",
							0);
					DownloadDBTool.updateByUri(mDownloadService, task, cv);
					updateProgress(downloadId, params, startoffset, length,
							0);

					DataLoader loader = mDownloadService.mOrderLoader;
					loader.loadUrl(orderUrl, (String) null, mDownloadService
									.getHeaderMaker(startoffset, length,resType, resSubType,params.getReferer()),
							(AbstractDataParser) downloadParser);
				} else {
					// 状态置成"网络未连通"
					cv.put("state",
							11);
					DownloadDBTool.updateByUri(mDownloadService, task, cv);
					scheduleLaterDownload(task);

					updateProgress(downloadId, params, startoffset, length,
							11);
				}
			}else{
				if (mDownloadService.isNetworkAvailable()) {
					if(continue_download_toast){
						String msg = mDownloadService
								.getString(R.string.download_continue);
						showToastMessage(99, msg);
					}
					updateProgress(downloadId, params, startoffset, length,
							0);

					mDownloadService.mOrderLoader.loadUrl(orderUrl, (String) null,
							mDownloadService.getHeaderMaker(startoffset, length,
									resType, resSubType,params.getReferer()), (AbstractDataParser) downloadParser);
				} else {
					AspLog.i(TAG, "isNetworkAvailable = "+NetworkManager.isNetworkAvailable(mDownloadService) 
							+ ",isNetworkAvailable = "+NetworkManager.isNetworkAvailable(mDownloadService)
							+ ",isCMCCNetwork = "+NetworkManager.isCMCCNetwork(mDownloadService) 
							+ ",isCmccLogged = "+CmccUtil.isCmccLogged()
							+ ",checkCmcc = "+CmccUtil.checkCmcc());
					reportNetworkUnavailable(downloadId, params);
				}
			}
		}

		// The tag returned is the normalised full path, which may differ from the caller's tag.
		return downloadTag;
	}

	/**
	 * Type-1 tasks always use one thread. Others use 2 threads for network class 18, 3 for class
	 * 19 or 0, and 1 otherwise; the count is also stored in params and broadcast as "threadnum".
	 */
	private DownloadParser createDownloadParser(Uri uri, DownloadParams downloadparams) {
		// 根据网络类型控制多线程下载
		int threadnum = 1;
		if (downloadparams.type != 1) {
			int netclass = NetworkManager.getCurrentNetworkClass(mDownloadService);
			if (netclass == 18)
				threadnum = 2;
			else if (netclass == 19
					|| netclass == 0)
				threadnum = 3;
		}
		downloadparams.downloadthreadnum = threadnum;

		DownloadParser downloadParser = new MultiThreadDownloadParser(this,
				threadnum, uri, downloadparams);

		return downloadParser;
	}

	/**
	 * Builds the full local path for a task: an empty tag is named from the URL or from the
	 * current time in hex, an extension is added according to task and resource type, directory
	 * parts are dropped, and the download directory is prepended.
	 */
	private String verifyDownloadTag(String 
			downloadUrl, String reportUrl, String downloadTag, byte taskType,
			int restype, int ressubtype) {
		if(TextUtils.isEmpty(downloadTag) && downloadUrl != null) {
			downloadTag = FileUtil.getFileNameFromUrl(downloadUrl);
		}
		downloadTag = FileUtil.getLegalFileName(downloadTag);
		if(TextUtils.isEmpty(downloadTag)) {
		    downloadTag = String.format("file%x", System.currentTimeMillis());
		}
		
		// Patch tasks and tasks with a report URL gain ".apk" unless the task type is 15, the
		// resource type is above 7, or the name already ends in .apk or .wgt.
		if(taskType == 3 
				|| !TextUtils.isEmpty(reportUrl)){
			if (downloadTag!=null && taskType != 15 
					&& restype <= 7 
					&& !Utils.endWith(downloadTag.toLowerCase(), 
							new String[]{".apk",".wgt"}))
				downloadTag += ".apk";
		}
		// Suffix checks lowercase the name first, so "SONG.MP3" counts as ending in ".mp3".
		if(restype==2 && downloadTag!=null){
			if(!Utils.endWith(downloadTag.toLowerCase(), new String[]{".mp3"}))
				downloadTag += ".mp3";
		}
		if(restype==4 && downloadTag!=null){
			if(!Utils.endWith(downloadTag.toLowerCase(), new String[]{".meb"}))
				downloadTag += ".meb";
		}
		if(restype==3 && downloadTag!=null){
			if(!Utils.endWith(downloadTag.toLowerCase(), new String[]{".mp4",".3gp"}))
				downloadTag += ".mp4";
		}
		if(restype==5 && downloadTag !=null){
			if(ressubtype == 2){
				if(!Utils.endWith(downloadTag.toLowerCase(), new String[]{".mp4"}))
					downloadTag += ".mp4";
			}else if(ressubtype == 1){ 
				if(!Utils.endWith(downloadTag.toLowerCase(), new String[]{".cmmh"}))
					downloadTag += ".cmmh";
			}
		}else if(restype==6 && downloadTag!=null){
				if(!Utils.endWith(downloadTag.toLowerCase(), new String[]{".mp4"}))
					downloadTag += ".mp4";
		}
		
		// index > 0 keeps a name that starts with "/", which then skips the directory prefix
		// below.
		int index = downloadTag.lastIndexOf('/');
		if (index > 0)
			downloadTag = downloadTag.substring(index + 1);

	    downloadTag=FileUtil.clearIllegalChar(downloadTag);
		if (!downloadTag.startsWith("/"))
			downloadTag = DownloadField.getDownloadDirPath(mDownloadService)+ downloadTag;
		
		// Resource types 7 and 1 gain ".apk" when ".apk" appears nowhere in the path, even after a
		// resource suffix added above.
		if (restype == 7 || restype == 1){
				if(!downloadTag.contains(".apk"))
					downloadTag += ".apk";
		}
		
		return downloadTag;
	}

	/**
	 * Tries "prefix(k)ext" for k = 1, 2, … until no row uses that name; e.g. "/d/app.apk" becomes
	 * "/d/app(1).apk", or "/d/app(2).apk" if that one is taken.
	 */
	String findNewDownloadTag(String oldDownloadTag) {
		String prefix, ext;

		int index = oldDownloadTag.lastIndexOf('.');
		if (index > 0) {
			prefix = oldDownloadTag.substring(0, index);
			ext = oldDownloadTag.substring(index);
		} else {
			prefix = oldDownloadTag;
			ext = "";
		}

		int k = 1;
		do {
			String downloadTag = String.format("%s(%d)%s", prefix, k++, ext);
			Uri[] uris = DownloadDBTool.queryByFileName(mDownloadService, downloadTag);
			if (uris == null) {
				return downloadTag;
			}
		} while (true);
	}
	
	/**
	 * Normalises the path without consulting the database: the directory is kept only if it
	 * exists, an empty name becomes the current time in ms, a missing extension becomes "apk", and
	 * the file at the result is zeroed through Utils.zeroFileLength.
	 */
	String findNotUsedDownloadTag(String downloadTag){
	    int index = downloadTag.lastIndexOf('/');
	    String prefixPath = DownloadField.getDownloadDirPath(mDownloadService);
	    // Without a slash the name is placed in the download directory, e.g. "app" becomes the
	    // download directory plus "app.apk".
	    if (index > -1) {
	    	prefixPath = downloadTag.substring(0, index + 1);
	    	if (index < downloadTag.length() - 1) {
	    	    downloadTag = downloadTag.substring(index + 1);
	    	} else {
	    	    downloadTag = "";
	    	}
	    	if (TextUtils.isEmpty(downloadTag)) {
	    	    downloadTag = Long.valueOf(System.currentTimeMillis()).toString();
	    	}
	    	if (prefixPath == null) {
	    	    prefixPath = DownloadField.getDownloadDirPath(mDownloadService);
	    	} else {
	    	    File file = new File(prefixPath);
	            if (!file.exists()) {
	    	        prefixPath = DownloadField.getDownloadDirPath(mDownloadService);
	            }
	    	}
	    }
	    
	    String prefix, ext;
        
        // A name that starts with its only dot, such as ".cfg", has no extension here and becomes
        // ".cfg.apk".
        index = downloadTag.lastIndexOf('.');
        if (index > 0) {
            prefix = downloadTag.substring(0, index);
            if (index < downloadTag.length() - 1) {
                ext = downloadTag.substring(index + 1);
            } else {
                ext = "";
            }
        } else {
            prefix = downloadTag;
            ext = "";
        }
        if (TextUtils.isEmpty(ext)) ext = "apk";
        
        String tmpfile = prefix + "." + ext;
        String resfile = prefixPath + tmpfile;
        Utils.zeroFileLength(resfile);
        return resfile;
	}
	
	/**
	 * Runs on a worker. Only "finish" for tasks not of type 1 sends a broadcast, with the package
	 * name read from the archive when possible, and then shows a state-4 notification. Every
	 * status then reaches reportDownloadStatusPriv, and exceptions in either step are only logged.
	 */
	public void reportDownloadStatus(final int downloadID, final DownloadParams params,
			final String status, final long taskid) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try { 
					if ("start".equals(status)) {
						if(params.referer != null && 
								params.referer.indexOf("app_info_forward") > 0) {
							
						}						
					} else if ("finish".equals(status)) {
						if(params.type!=1)
						{
							Intent it = new Intent("com.zentezo.mm.downloaded");
			                String localFileName = params.localFileName;
			                String fileName = DownloadDBTool.getFileNameFromTag(localFileName);
			                if (TextUtils.isEmpty(fileName)) fileName = params.downloadTag;
			                
			                try {
			                	PackageInfo info = mDownloadService.getPackageManager().getPackageArchiveInfo(localFileName, 1);
			                	if(info!=null && info.applicationInfo != null) {
			                		it.putExtra("packageName", info.applicationInfo.packageName);
			                	} else {
			                		AspLog.w(TAG, "onSendDownloadedBroadcast error , reason invalid package?");
			                	}
			                } catch(Exception e) {
			                	AspLog.w(TAG, "onSendDownloadedBroadcast error , reason=" + e);
			                }

			                it.putExtra("orderurl", params.orderUrl);
			                it.putExtra("downurl", params.downloadUrl);
			                it.putExtra("pluginpkg", ""+fileName);
			                it.putExtra("localFilePath", ""+localFileName);
							
							mDownloadService.sendBroadcast(it);
		                	mDownloadService.createNotification( downloadID, fileName, 4);
						}
					}
				} catch (Exception e) {
					AspLog.e(TAG, "reportDownloadStatus params="+String.valueOf(params)+" fail1, reason="+e);
				}
				
				try{
					reportDownloadStatusPriv(params, status, taskid);
				} catch (Exception e) {
					AspLog.e(TAG, "reportDownloadStatus params="+String.valueOf(params)+" fail2, reason="+e);
				}
			}
		};
		ThreadUtil.queueWork(r);
	}

	private void reportDownloadStatusPriv(DownloadParams params,
			String status, long taskid) {
    }

	
	private static class ReportExtraParams{
		String cid;
		String info;
		String gid;
		String referer;
		String url;
		long taskID;
		String status;
		String type;
		String ts;
		long size;
	}

	/**
	 * Report responses with code 200 or 206 count as success; a missing response, stream or status
	 * line, and any other code, go to retry, which allows up to MAX_RETRY_COUNT attempts.
	 */
	static class MyReportStatusParser extends AbstractDataParser {
		static final int MAX_RETRY_COUNT = 3;
		final String TAG = "MyReportStatusParser";
		DownloadParser mParser;
		DownloadService mService = null;
		int mRetryCount;

		MyReportStatusParser() {
		}

		@Override
		public void doParse(String url, HttpResponse httpresp, InputStream is,
				String postData) {
			
			if (is == null || httpresp ==null || httpresp.getStatusLine() == null) {
				AspLog.i(TAG, "report fail, is=" + is + ",httpresp=" + httpresp);
				if (retry(url, getHttpEntity(), "HttpResponse is null")) {

				}
				return;
			}

			int responseCode = httpresp.getStatusLine().getStatusCode();
			AspLog.i(TAG, "ReportParser responseCode = " + responseCode);
			if(responseCode == 200 || responseCode == 206){
				AspLog.i(TAG, "Report Success");
			}else{
				if (retry(url, getHttpEntity(), "responseCode = "+responseCode)) {

				}
			}
		}

		/**
		 * Before the second and third attempt it sleeps 1,000 ms times the attempts already made.
		 * The reload happens only when Thread.interrupted() reports true, which also clears the
		 * thread's interrupt flag; it reuses the last header maker or builds a default one.
		 */
		private boolean retry(String url, HttpEntity entity, String reason) {
			boolean retry = false;

			if (mRetryCount < MAX_RETRY_COUNT) {
				if (mRetryCount > 0)
					try {
						Thread.sleep(1000 * mRetryCount);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				mRetryCount++;
				if (Thread.interrupted()) {
					retry = true;

					AspLog.w("DownloadService",
							"Report error, " + reason + ", retry "
									+ mRetryCount);
					IHttpHeaderMaker mkhead = getLastHttpHeaderMaker();
					if (mkhead == null)
						mkhead = mService.getHeaderMaker(-1, 0, 1, 0);
					DataLoader.getDefault(mService).loadUrl(url, entity, mkhead, this);

				}
			}

			return retry;
		}
	}

	/**
	 * Timer callback for one parked row, running on the timer thread.
	 */
	static class MyScheduledTask extends TimerTask{
		Uri mTaskUri;
		DownloadDelegate mDownloadDelegate;
		
		MyScheduledTask(Uri uri, DownloadDelegate delegate){
			mTaskUri = uri;
			mDownloadDelegate = delegate;
		}
		/**
		 * Removes its own schedule entry first so scheduleLaterDownload can register a new one,
		 * then counts the attempt in failcount. If the network does not fit, it reschedules with
		 * the longer delay; if failcount passed 14 it parks the row as dead; otherwise it restarts
		 * the task without resetting failcount and without toast.
		 */
		public void run() {
            DownloadService downloadService=mDownloadDelegate.mDownloadService;
            
            ContentValues cv = DownloadDBTool.getContentValues(downloadService, mTaskUri);
            mDownloadDelegate.removeSchedTask(mTaskUri);
			if (cv != null) {
				int origNetworkType = cv.getAsInteger("authentic");
				int failcount = cv.getAsInteger("failcount");
				int downloadType = cv
						.getAsInteger("type");
				// Example: stored failcount 3 becomes 4, so a reschedule waits (4 - 1) * 5000 =
				// 15,000 ms.
				failcount++;
				cv.put("failcount", failcount);
				DownloadDBTool.updateByUri(downloadService, mTaskUri, cv);
				
				boolean canContinue = mDownloadDelegate.canContinueDownload(
						origNetworkType, downloadType);
				if (!canContinue) {
					int curNetworkType = NetworkManager
							.getCurrentNetworkType2(downloadService);
					AspLog.w(TAG, "scheduleToRetry task=" + mTaskUri
							+ " but nettype not match! orig="+origNetworkType+",cur="+curNetworkType);
					// 重新enqueue等待触发
					mDownloadDelegate.scheduleLaterDownload(mTaskUri);
				}else{
					if(failcount > 14 ){
						mDownloadDelegate.addDeadSchedTask(mTaskUri); 
					} else {
						AspLog.i(TAG, "scheduleToRetry task="+mTaskUri+" starting ...");
						
						DownloadParams params=DownloadDBTool.getDownloadParams(downloadService, mTaskUri);
						if(params!=null){
							// Task type 2 is one handleDownloadRequestExtra accepts for restarts;
							// the call holds the delegate lock on the timer thread until it
							// returns.
							params.taskType = 2;
							try {
								mDownloadDelegate.handleDownloadRequestExtra(params, false, false);
							} catch (Exception e) {
								AspLog.e(TAG, "mDownloadDelegate.handleDownloadRequestExtra error="+e);
							}
						}
					}
				}
			}
		}
	}
	
	public static class CartoonItem{
	  public String name;
	  public int type;
	  public int chapter;
	  public String contentCode;
	  public String chapterId;
	  public int pageNum;
	}

	public static class CartoonXML{
		public CartoonItem[] item;
	}

	/**
	 * Per-task tracking for progress throttling: last offset and time, last state, and the real
	 * length used for the saved-traffic figure.
	 */
	static class DownloadSpeedData {
		long mOffset;
		int mPrevState = -1;
		long mLastTime = 0;
		long mDataRealLength = 0;

		void updateOffset(long offset) {
			mOffset = offset;
		}
		/**
		 * True on a state change, which also records the new state, or when more than 6,000 ms
		 * (type 1) or 1,200 ms (others) passed since the last speed update.
		 */
		boolean canUpdate(int state, int downtype){
            final int UPDATE_INTERNAL_TIME = (downtype == 1) ? 6000: 1200;
            if (mPrevState != state) {
                mPrevState = state;
                return true;
            } else if (System.currentTimeMillis() - mLastTime > UPDATE_INTERNAL_TIME) {
                return true;
            } else {
                return false;
            }
		}
		
	}

	/**
	 * Reads the caller id and choice from the intent. Single-download tasks are re-submitted
	 * through startDownloadExt after the temporary limit is set to 500 (continue) or 0 (wait for
	 * wifi) and the threshold flag is set; continue-dialog tasks are re-submitted with onlywifi
	 * false, or, for wait, on a worker after batch tasks in state 0 or 2 are paused. Any other
	 * choice drops the waiting tasks, and the list is removed either way.
	 */
	public void onDialogChoice(Intent intent) {
		if(mWaitDialogChoiceTasks!=null){
			String callingid=IntentUtil.getCalling(intent);
			int choice = IntentUtil.getDialogChoice(intent);
			
			if(DLG_REQ_SINGLE_DOWNLOAD.equals(callingid)) {
				List<DownloadParams> tasks=mWaitDialogChoiceTasks.get(DLG_REQ_SINGLE_DOWNLOAD);
				if(tasks != null) {
					if(choice == DOWNLOAD_CHOICE_CONTINUE){
						// 修改临时下载上限为500M，并设置标志为过滤超过阀值的下载
						Utils.setTemporaryDownloadLimitedSize(mDownloadService, 500);
						Utils.setOnlyForWifiThreshold(mDownloadService, true);
						for(DownloadParams dp : tasks) {
							startDownloadExt(dp);
						}
					}else if(choice == DOWNLOAD_CHOICE_WAITWIFI){
						// 仅过滤默认的只岁wifi下载的需求
						Utils.setTemporaryDownloadLimitedSize(mDownloadService, 0);
						Utils.setOnlyForWifiThreshold(mDownloadService, true);
						for(DownloadParams dp : tasks) {
							startDownloadExt(dp);
						}
					}
					mWaitDialogChoiceTasks.remove(DLG_REQ_SINGLE_DOWNLOAD);
				}
			} else if (DLG_REQ_CONTINUE_DOWNLOAD.equals(callingid)) {
			    final List<DownloadParams> tasks=mWaitDialogChoiceTasks.get(DLG_REQ_CONTINUE_DOWNLOAD);
				if (tasks != null) {
					if(choice == DOWNLOAD_CHOICE_CONTINUE){
					    for (DownloadParams dp : tasks) {
					        dp.onlywifi = false;
					        handleDownloadRequest(dp, !dp.isInBatchDownload);
		                }
					} else if(choice == DOWNLOAD_CHOICE_WAITWIFI) {
					    // Work goes to a worker because syncPauseDownload takes the delegate lock
					    // and touches the database.
					    Runnable r = new Runnable() {
	                            public void run() {
	                                for(DownloadParams dp : tasks) {
	                                    if (dp.isInBatchDownload) {
	                                        syncHandleDownloadToPause(dp); 
	                                    }
	                                    dp.onlywifi = true;
	                                    handleDownloadRequest(dp, !dp.isInBatchDownload);
	                                }
	                            }
	                        };
                        ThreadUtil.queueWork(r);
					}
					
					mWaitDialogChoiceTasks.remove(DLG_REQ_CONTINUE_DOWNLOAD);
				}
			}

		}
	}

	/**
	 * Pauses only when the first URL match is in state 2 or 0; exceptions are swallowed and the
	 * result says whether the pause finished.
	 */
	private boolean syncHandleDownloadToPause(DownloadParams task) {
	    boolean pause = false;
        Uri[] uri = DownloadDBTool.queryByDownloadUrl(mDownloadService, task.orderUrl, task.downloadUrl);
        if(uri != null && uri.length>0) {
            Uri tskuri = uri[0];
            ContentValues cv = DownloadDBTool.getContentValues(mDownloadService,tskuri);
            int state = -1;
            if(cv!=null){
                state = cv.getAsInteger("state");
            }
            if(state == 2
                    || state == 0) {
                try {
                    {
                        syncPauseDownload(tskuri.toString(), task.downloadUrl, task.downloadTag);
                        pause = true;
                    } 
                } catch (Exception e) {
                }         
            }
        }
            
        return pause;
    }

    /**
     * Appends to any list already waiting under the same key, so one answer covers every queued
     * task; the passed list becomes the stored one when none exists.
     */
    private void showSingleDownloadDialog(final List<DownloadParams> tasks, 
			float downloadsize) {
		if(mWaitDialogChoiceTasks==null)
		    mWaitDialogChoiceTasks = new Hashtable<String, List<DownloadParams>>();
		if(mWaitDialogChoiceTasks==null)
	           mWaitDialogChoiceTasks = new Hashtable<String, List<DownloadParams>>();
		// 保存等待选择的代下载任务
		List<DownloadParams> oldlist = mWaitDialogChoiceTasks.get(DLG_REQ_SINGLE_DOWNLOAD);
		if(oldlist != null)
		    oldlist.addAll(tasks);
		else
		    mWaitDialogChoiceTasks.put(DLG_REQ_SINGLE_DOWNLOAD, tasks);
		
		// 弹出提示框
		SingleDownloadDialogFactory.showDialog(mDownloadService, DLG_REQ_SINGLE_DOWNLOAD, downloadsize);
	}

	/**
	 * Same queuing as the single-download dialog, keyed by DLG_REQ_CONTINUE_DOWNLOAD; isBatch is
	 * forwarded to the dialog.
	 */
	private void showContinueDownloadDialog(final List<DownloadParams> tasks,
			float downloadsize, boolean isBatch) {
	    if (mWaitDialogChoiceTasks == null)
		    mWaitDialogChoiceTasks = new Hashtable<String, List<DownloadParams>>();
		if (mWaitDialogChoiceTasks==null)
	           mWaitDialogChoiceTasks = new Hashtable<String, List<DownloadParams>>();
		// 保存等待选择的代下载任务
		List<DownloadParams> oldlist = mWaitDialogChoiceTasks.get(DLG_REQ_CONTINUE_DOWNLOAD);
		if (oldlist != null) {
			oldlist.addAll(tasks);
		} else
			mWaitDialogChoiceTasks.put(DLG_REQ_CONTINUE_DOWNLOAD, tasks);
		
		// 弹出提示框
		ContinueDownloadDialogFactory.showDialog(mDownloadService, DLG_REQ_CONTINUE_DOWNLOAD, downloadsize, isBatch);
	}

	/**
	 * Returns null if the input or the downloaded query is null; otherwise every task whose order
	 * or download URL matches a downloaded record with an existing file, with localFileName set to
	 * it. A task matching several records appears once per match.
	 */
	private List<DownloadParams> findDownloadedTask(List<DownloadParams> downloadtasks) {
		List<DownloadParams> downloadedTasks = null;
		if (downloadtasks != null) {
			List<DownloadProgressData> downloadedItems = DownloadDBTool.queryAllDownloaded(mDownloadService);
			if (downloadedItems != null) {
				downloadedTasks = new ArrayList<DownloadParams>();
				for (DownloadProgressData m : downloadedItems) {
					for (DownloadParams dp : downloadtasks) {
						if (OrderUrl.compareEqual(m.mOrderUrl, dp.orderUrl) 
								|| DownloadFileUrl.compareEqual(m.mDownloadUrl, dp.downloadUrl)) {
							File file = new File(m.mLocalFile);
							if (file.exists()) {
								dp.localFileName = m.mLocalFile;
								downloadedTasks.add(dp);
							}
						}
					}
				}
			}
		}
		return downloadedTasks;
	}
	
}
