/*
 * Receives download-progress broadcasts and hands them to one listener on the main thread. Callers
 * register an instance with registerMe and later remove it with unregisterMe. Each matching intent
 * is turned into a DownloadProgressData in onReceive and then filtered by download type in
 * notifyProgress. Only then is it posted to the main looper, where updateProgress is called.
 */
package elmero.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import elmero.download.util.IntentUtil;
import elmero.util.AspLog;

//下载进度标准格式接收器
public class DownloadProgressStdReceiver extends BroadcastReceiver{
	private static final String TAG = "DownloadProgressStdReceiver";

	private UpdateProgressListener mUpdateProgressListener;
	/**
	 * Download type this receiver accepts; progress of another type gets through only for states 4
	 * and 6.
	 */
	private int mFilterDownloadType = 0;
	
	/**
	 * Listens only for the action that IntentUtil builds for this context. On API 33 and above the
	 * receiver is registered as not exported, so other apps cannot deliver to it. Any registration
	 * failure is swallowed silently.
	 */
	public static void registerMe(Context ctx, DownloadProgressStdReceiver receiver) {
		IntentFilter filter = new IntentFilter(IntentUtil.getDOWNLOAD_PROGRESS_ACTION(ctx));
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				ctx.registerReceiver(receiver, filter );
			}
		}catch (Exception e) {
		}
	}

	public static void unregisterMe(Context ctx, DownloadProgressStdReceiver receiver) {
		try {
			// Throws if the receiver is not registered; the catch turns a repeated or unmatched
			// unregister into a no-op.
			ctx.unregisterReceiver(receiver);
		}catch (Exception e) {
			;
		}
	}
	
	/** 更新进度
	 */
	public interface UpdateProgressListener {
		void updateProgress(DownloadProgressData downloadProgress);
	}
	
	/**
	 * 进度匹配 
	 */
	public interface DownloadProgressMatcher {
		boolean handleMyDownloadProgress(DownloadProgressData downloadProgress);
	}
	
	public DownloadProgressStdReceiver(UpdateProgressListener updateProgresslisten) {
		// Uses download type 0 as the filter.
		this(updateProgresslisten, 0);
	}
	public DownloadProgressStdReceiver(UpdateProgressListener updateProgresslisten, int filter_downloadtype) {
		mUpdateProgressListener = updateProgresslisten;
		mFilterDownloadType = filter_downloadtype;
	}

	private void notifyProgress(Context context, final DownloadProgressData downloadProgress) {
		if(downloadProgress == null) {
			return;
		}
		// 下载类型不匹配时，仅放行状态4和6
		if(downloadProgress.mDownType != mFilterDownloadType
			&& downloadProgress.mItemState != 4
			&& downloadProgress.mItemState != 6) {
			return;
		}
		// Posting to the main looper makes updateProgress run on the UI thread, not on the
		// broadcast thread. Example: filter type 0, item type 2, state 1 is dropped, but state 4
		// is posted.
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if(AspLog.isPrintLog){
					AspLog.i(TAG, "DownloadProgress= "+downloadProgress);
				}
				mUpdateProgressListener.updateProgress(downloadProgress);
			}
		});
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = IntentUtil.getDOWNLOAD_PROGRESS_ACTION(context);
		
		// The action is checked again because the receiver can be registered by code other than
		// registerMe. With no listener the intent is ignored.
		if (intent == null || !action.equals(intent.getAction()) || mUpdateProgressListener == null){
			return;
		}

		DownloadProgressData downloadProgress = new DownloadProgressData();
		downloadProgress.updateFromIntent(intent);
		notifyProgress(context, downloadProgress);
	}

}
