/*
 * Parses order requests for downloads and decides what happens after each one. A successful order
 * either streams data through the base parser, or builds a fresh DownloadParams from the order
 * result and submits it as a new request. Before that new request is submitted, the current task
 * is stored in state 3. Failures, errors and no-response cases store state 255 in the task row,
 * report progress and flag the error control. Silent tasks (type 1) get no toast. The
 * mDownloadingData flag set in handleSuccessResponse decides whether afterExecute hands off to the
 * base class or runs the order-specific cleanup.
 */
package elmero.download;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

import elmero.download.db.DownloadDBTool;
import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.util.IntentUtil;
import elmero.util.AspLog;
import elmero.util.Utils;

public class OrderParser extends DownloadParser {
	/**
	 * True only after handleSuccessResponse passed the response to the base parser as file data;
	 * it is reset in beforeExecute for each run.
	 */
	private boolean mDownloadingData = false;
	public OrderParser(DownloadDelegate downloadDelegate, Uri task,
			DownloadParams params) {
		super(downloadDelegate, task, params);
	}
	
	@Override
	protected DownloadParser cloneWith(RetryControl retryControl) {
		// The clone starts with mDownloadingData false and differs only in the retry control it is
		// given.
		DownloadParser parser = new OrderParser(mDownloadDelegate, mTaskUri, mDownloadParams);
		parser.setRetryControl(retryControl);
		return parser;
	}

	@Override
	protected void beforeExecute(String downloadurl, Object param) {
		mDownloadingData = false;
		Thread curthread = Thread.currentThread();
		// Names the worker thread after the task, e.g. "order_silent@42" for type 1 and id 42,
		// which makes it identifiable in logs and thread dumps.
		String threadname = String.format("order_%s@%d", mDownloadParams.type==1 ? "silent":"normal", mDownloadId);
		curthread.setName(threadname);
		// The base setup runs only when a download URL is already known; a pure order request
		// skips it.
		if(!TextUtils.isEmpty(mDownloadParams.downloadUrl)) {
			super.beforeExecute(downloadurl, param);
		}
	}

	@Override
	protected void afterExecute(String downloadurl, Object param) {
		// Any exception from the order-specific cleanup is swallowed, so the finally block always
		// gets to correct the stored state.
		try {
			afterExecute_1(downloadurl, param);
		}
		catch(Exception e) {
			// the task state is corrected below
		}
		finally {
			if(cancelled()) {
				ContentValues contentValues = DownloadDBTool.getContentValues(
						mDownloadService, mTaskUri);
				if (contentValues != null) {
					int state = contentValues.getAsInteger("state");
					// A cancelled task still in state 0 or 11 would otherwise stay in that state
					// in the database; it is moved to state 3, logged as pause.
					if (state == 0
							|| state == 11) {
						AspLog.w(TAG, "##### afterExecute change state to PAUSE, uri=" + mTaskUri);
						contentValues.put("state", 3);
						syncTaskDataToDB(contentValues);
					}
				}				
			}
		}
	}
	private void afterExecute_1(String downloadurl, Object param) {
		// When file data was being written, the base class finishes the download as usual.
		if(mDownloadingData) {
			super.afterExecute(downloadurl, param);			
		}
		else {
			boolean patchorder = OrderUrl.isOrderPatchUrl(downloadurl);
			if(patchorder && mDownloadParams.getType() == 1) {
				if(cancelled()) {
					
				}
				else {
					final ContentValues contentValues = DownloadDBTool.getContentValues(
							mDownloadService, mTaskUri);
					int state = contentValues.getAsInteger("state");
					int failcount = contentValues.getAsInteger("failcount");
					// Retries a failed silent order at most three times: the failcount saved in
					// the row grows by one per attempt, e.g. 2 becomes 3 and a retry is posted,
					// while a row already at 3 gets none.
					if(state==255 && failcount<3) {
						++ failcount;
						contentValues.put("failcount", failcount);
						syncTaskDataToDB(contentValues);
						final Handler handler = new Handler(mDownloadService.getMainLooper());
						// The request is resubmitted on the main looper after 3000 ms, and only if
						// the task was not cancelled in the meantime.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(!cancelled()) {
									mDownloadDelegate.handleDownloadRequest(mDownloadParams, false);
								}
							}
							
						}, 3000);
					}
				}
			}
			else {
				if (cancelled()) {
					ContentValues contentValues = DownloadDBTool.getContentValues(
							mDownloadService, mTaskUri);
					if (contentValues != null) {
						int state = contentValues.getAsInteger("state");
						// A cancel while still in state 0 is recorded as a failure (255) with a
						// cancel reason string.
						if (state == 0) {
							contentValues.put("state",
									255);
							contentValues.put("failreason", 6);
							contentValues.put("failreason",
									"取消下载");
							syncTaskDataToDB(contentValues);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void handleOrderSuccess(String orderurl, String downloadurl, String reporturl, String filename, int app_type) {
		int rested = mDownloadParams.resSubtype;
		int rtype = mDownloadParams.resType;
		// Order results for patch URLs are retyped to resource type 7, subtype 3; otherwise the
		// original types are kept.
		if(OrderUrl.isOrderPatchUrl(orderurl)) {
			rtype = 7;
			rested = 3;
		}
		// The new request carries the order's download URL, report URL and file name, while size,
		// notification, extend data and task type come from the current task.
		DownloadParams params = new DownloadParams(
				orderurl,
				downloadurl,
				filename,
				null,
				mDownloadParams.length,
				mDownloadParams.notification,
				reporturl,
				rtype,
				rested,
				mDownloadParams.extendData,
				mDownloadParams.taskType);
		String downloadTag = params.downloadTag;
		// Keeps the current task's tag when the new parameters have none, so the follow-up
		// download stays linked to the same tag.
		if(TextUtils.isEmpty(downloadTag) && !TextUtils.isEmpty(mDownloadParams.downloadTag)) {
			params.downloadTag = mDownloadParams.downloadTag;
		}
		params.setReferer(mDownloadParams.getReferer());
		params.setRealLength(mDownloadParams.getRealLength());
		params.setOnlyWifi(mDownloadParams.isOnlyWifi());
		params.setPackageName(mDownloadParams.getPackageName());
		params.setOnlyWifi(mDownloadParams.isOnlyWifi());
		params.setType(mDownloadParams.getType());
		params.setCallingUid(mDownloadParams.getCallingUid());
		params.setBatchDownload(mDownloadParams.getBatchDownload());
		if(cancelled()) {
			
		}
		else {
			final ContentValues contentValues = DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
			// The order task is stored in state 3 before the real download is handed to the
			// delegate as a separate request.
			contentValues.put("state", 3);
			syncTaskDataToDB(contentValues);
			mDownloadDelegate.handleDownloadRequest(params, false);
		}
	}
	
	@Override
	protected void handleOrderFail(String orderurl, String errorurl, String reason) {
		AspLog.e(TAG, "handleOrderFail orderurl=" + orderurl + ",errorurl=" + errorurl + ",reason="
				+ reason);
		final ContentValues contentValues = DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
		if(cancelled()) {
			
		}
		else if(contentValues==null) {
			
		}
		else if (contentValues != null) {
			int states = 255;
			contentValues.put("state", states);
			contentValues.put("failreason", 6);
			contentValues.put("failreason", "订购失败");// 添加失败原因
			syncTaskDataToDB(contentValues);
			// Marks the error control before the progress update, so listeners see the task as
			// failed.
			getErrorControl().setError(false, true);
			updateProgress(mDownloadId, mDownloadParams, 0, mFileLength, states);
			boolean urlvalid = Utils.isUrlString(errorurl);
			// Only a non-silent task (type 0) with a valid error URL opens the browser page
			// explaining the failure.
			if(urlvalid) {
				if(mDownloadParams.getType() == 0) {
					Intent returnurl = WapBrowserActivity.getLaunchMeIntent(mContext,
							errorurl, null);
					String name = mContext.getString(elmero.uiframe.R.string.remind);
					IntentUtil.setTitleText(returnurl, name);
					mContext.startActivity(returnurl);
				}
			}
		}
	}

	@Override
	protected void handleSuccessResponse(String url, HttpResponse httpresp,
			InputStream entity, String requestbody) {
		final ContentValues contentValues = DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
		AspLog.e(TAG, "handleSuccessResponse orderurl=" + url);
		if(cancelled()) {
			
		}
		else if(contentValues==null) {
			
		}
		else if(Utils.isHttpUrl(mDownloadParams.orderUrl) && Utils.isHttpUrl(mDownloadParams.downloadUrl)) {
			mDownloadingData = true;
			super.handleSuccessResponse(url, httpresp, entity, requestbody);
		} else {
			int rested = mDownloadParams.resSubtype;
			int rtype = mDownloadParams.resType;
			if(OrderUrl.isOrderPatchUrl(url)) {
				rtype = 7;
				rested = 3;
			}
			// The response URL serves as both order and download URL, and the local file path
			// becomes the file name; no report URL is passed.
			DownloadParams params = new DownloadParams(
					url,
					url,
					mLocalFile,
					null,
					mDownloadParams.length,
					mDownloadParams.notification,
					null,
					rtype,
					rested,
					mDownloadParams.extendData,
					mDownloadParams.taskType);
			String tag = mDownloadParams.downloadTag;
			if(!TextUtils.isEmpty(tag)) {
				params.downloadTag = mDownloadParams.downloadTag;
			}
			params.setReferer(mDownloadParams.getReferer());
			params.setRealLength(mDownloadParams.getRealLength());
			params.setOnlyWifi(mDownloadParams.isOnlyWifi());
			params.setPackageName(mDownloadParams.getPackageName());
			params.setOnlyWifi(mDownloadParams.isOnlyWifi());
			params.setType(mDownloadParams.getType());
			params.setCallingUid(mDownloadParams.getCallingUid());
			params.setBatchDownload(mDownloadParams.getBatchDownload());
			if (cancelled()) {
				
			} else {
				contentValues.put("state", 3);
				syncTaskDataToDB(contentValues);
				mDownloadDelegate.handleDownloadRequest(params, false);
			}
		}
		
	}

	@Override
	protected void handleErrorResponse(final String downloadurl, final HttpResponse httpresp,
			final String requestbody) {
		ContentValues contentValues = DownloadDBTool.getContentValues(
				mDownloadService, mTaskUri);
		RetryControl retryControl = getRetryControl();
		AspLog.w(TAG, "handleErrorResponse values=" + contentValues + ", cancel=" + cancelled() + " retry=" + retryControl);
		
		if (null != contentValues && !cancelled()) {
			StatusLine sline = httpresp.getStatusLine();
			// A response without a status line is reported as 500 in the toast.
			final int errorcode = sline == null ? HttpStatus.SC_INTERNAL_SERVER_ERROR : sline.getStatusCode();
			StringBuilder builder = new StringBuilder();
			builder.append(mDownloadService
					.getString(R.string.download_errorreponsecode));
			builder.append(errorcode);
			String msg = builder.toString();
			// Silent tasks (type 1) fail without a toast; all others show the message with id 99.
			if (mDownloadParams.getType() != 1) {
				mDownloadDelegate.showToastMessage(99, msg);
			}

			int states = 255;
			contentValues.put("state", states);
			syncTaskDataToDB(contentValues);
			updateProgress(mDownloadId, mDownloadParams, 0, mFileLength, states);
			AspLog.e(TAG, "write ERROR in doParser tag2");
			getErrorControl().setError(false, true);
		}
	}

	@Override
	protected void handleNoResponse(final String downloadurl, final HttpResponse httpresp,
			final String requestbody) {
		ContentValues contentValues = DownloadDBTool.getContentValues(
				mDownloadService, mTaskUri);
		RetryControl retryControl = getRetryControl();
		AspLog.w(TAG, "handleNoResponse values=" + contentValues + ", cancel=" + cancelled() + " retry=" + retryControl);
		// Same failure handling as handleErrorResponse, but with the no-response message and no
		// status code.
		if (null != contentValues && !cancelled()) {
			final String msg = mDownloadService.getString(R.string.download_noresponse);
			if (mDownloadParams.getType() != 1) {
				mDownloadDelegate.showToastMessage(99, msg);
			}

			int states = 255;
			contentValues.put("state", states);
			syncTaskDataToDB(contentValues);
			updateProgress(mDownloadId, mDownloadParams, 0, mFileLength, states);
			AspLog.e(TAG, "write ERROR in doParser tag1");
			getErrorControl().setError(false, true);
		}
	}
}
