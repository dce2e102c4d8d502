/*
 * Handles the reply to a download report request: status 200 or 206 posts a success event through
 * the DownloadParser. A missing response or any other status re-sends the same request, up to
 * three times, and then posts a failure event. Every final outcome, and cancel, calls open() on
 * the RetryControl when one was given.
 */
package elmero.download;

import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.util.AspLog;

public class ReportParser extends AbstractDataParser {
	String TAG = getClass().getSimpleName();
	
	DownloadService mService = null;
	RetryControl mRetryControl;
	DownloadParser mParser;
	
	static final int MAX_RETRY_COUNT = 3;
	/**
	 * Counts re-sent requests for this instance. It is set only in the constructor and never
	 * reset, so at most three retries happen over the parser's lifetime.
	 */
	int mRetryCount;
	boolean mBeCancel;
	
	public ReportParser(DownloadService service, DownloadParser parser, RetryControl retryControl) {
		mService = service;
		mParser = parser;
		mRetryControl = retryControl;
		mRetryCount = 0;
	}
	
	@Override
	public void cancel() {
		mBeCancel = true;
		if (mRetryControl != null) {
			mRetryControl.open();
		}
		super.cancel();
	}

	@Override
	public void onPrepare() {
		mBeCancel = false;
		super.onPrepare();
	}

	@Override
	public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {
		if (is == null || httpresp == null || httpresp.getStatusLine() == null) {
			AspLog.i(TAG, "report fail, is="+is+",httpresp="+httpresp);
			if (!retry(url, postData, "HttpResponse is null")) {
				AspLog.e("DownloadService", 
						Log.getStackTraceString(new NullPointerException("ReportParser error InputStream or HttpResponse is null")));
				mParser.setUpdateEvent("event_downloadreport_failed", url);

				if (mRetryControl != null) {
					mRetryControl.open();
				}
			}
			return;
		}
		
		int responseCode =  httpresp.getStatusLine().getStatusCode();
		AspLog.i(TAG, "ReportParser responseCode = "+responseCode);
		
		if (responseCode == HttpStatus.SC_OK
				|| responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
			mParser.setUpdateEvent("event_downloadreport_successed", url);
			
			if (mRetryControl != null) {
				mRetryControl.open();
			}
		} else if (!retry(url, postData, "responseCode = " + responseCode)) {
			mParser.setUpdateEvent("event_downloadreport_failed", url);
			
			if (mRetryControl != null) {
				mRetryControl.open();
			}
		}
		
	}

	/**
	 * Each call below the limit re-sends the same URL and body through DataLoader, passing this
	 * parser as callback, so the new response re-enters doParse. A true result means the outcome
	 * is still pending, so the caller must not post a failure yet. When the thread is found
	 * interrupted, nothing is sent and false is returned.
	 */
	private boolean retry(String url, String postdata, String reason) {
		boolean result = false;
		if (mRetryCount < MAX_RETRY_COUNT) {
			if (mRetryCount > 0) {
				try {
					// The delay grows with the attempts already made: the first retry goes at
					// once, the second after 1000 ms and the third after 2000 ms.
					Thread.sleep(1000L * mRetryCount);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mRetryCount++;
			if (!Thread.interrupted()) {
				AspLog.w("DownloadService", "Report error, " + reason + ", retry " + mRetryCount);
				IHttpHeaderMaker mkhead = getLastHttpHeaderMaker();
				if (mkhead == null) {
					mkhead = mService.getHeaderMaker(-1L, 0L, 1, 0);
				}
				DataLoader.getDefault(mService).loadUrl(url, postdata, mkhead, this);
				result = true;
			}
		}
		return result;
	}
	
}
