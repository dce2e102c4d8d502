/*
 * Base class for consumers of a DataLoader load, holding the state for each load that the loader
 * fills in and the hooks it calls. The loader stores the task Future, request, entity and response
 * through the setters, records failures with setError, and calls doParse with the result.
 * Subclasses override the hooks for work before and after the load, redirects, WML retries and
 * cancellation. onPrepare clears the error and response state, so an instance can be reused for
 * another load.
 */
package elmero.loader.dataloader;

import java.io.InputStream;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.message.MessageHandler;

/**
 * Receives the data of one DataLoader load. DataLoader calls onPrepare in loadUrl, beforeExecute
 * and afterExecute around the load on the pool thread, and doParse once with the response (null
 * for raw, asset, file and cache sources) and its stream (null on failure, with the reason in
 * getErrorString()).
 */
public abstract class AbstractDataParser {

	/**
	 * Volatile, so cancelRunTask on another thread sees the Future that setRunTask stored.
	 */
	private volatile Future<?> mRunTask;
	private MessageHandler mHandler;
	private HttpRequestBase mHttpRequest;
	private HttpEntity mHttpEntity;
	private HttpResponse mHttpResponse;
	private IHttpHeaderMaker mLastHttpHeaderMaker;
	private String mOrginalUrl;
	private int mErrorCode;
	private String mErrorString;
	private String mErrorStack;

	/**
	 * Handles the loaded data.
	 * 
	 * @param url
	 *            the URL as loaded (after redirects)
	 * @param httpresp
	 *            the response, or null when the data did not come from the network
	 * @param is
	 *            the data, or null when loading failed
	 * @param postData
	 *            the form post data of the request, or null
	 */
	public abstract void doParse(String url, HttpResponse httpresp, InputStream is, String postData);

	/**
	 * Called by loadUrl before the load is queued; clears the error and response left by an
	 * earlier load.
	 */
	public void onPrepare() {
		mErrorCode = 0;
		mErrorString = null;
		mErrorStack = null;
		mHttpResponse = null;
	}

	/**
	 * Called on the pool thread before the load starts. reqData is the post data or the entity.
	 */
	protected void beforeExecute(String url, Object reqData) {
	}

	/**
	 * Called after the load has finished, on the pool thread or, when afterExecuteInUI() is true,
	 * on the main thread.
	 */
	protected void afterExecute(String url, Object reqData) {
	}

	/**
	 * False by default: afterExecute runs on the pool thread.
	 */
	public boolean afterExecuteInUI() {
		return false;
	}

	/**
	 * Called when the load is cancelled (DataLoader.cancel calls it after aborting the request
	 * and the task). Does nothing here; subclasses record the cancel and stop delivering results.
	 */
	public void cancel() {
	}

	/**
	 * Cancels (and interrupts) the loader task this parser runs in.
	 */
	public void cancelRunTask() {
		// Copied to a local, so a concurrent setRunTask cannot null it between the check and the
		// call.
		Future<?> task = mRunTask;
		if (task != null) {
			// true interrupts the pool thread if the load is already running; a task that has not
			// started is never run.
			task.cancel(true);
		}
	}

	public Future<?> getRunTask() {
		return mRunTask;
	}

	public void setRunTask(Future<?> task) {
		// Replacing the task drops the reference to the earlier one without cancelling it.
		mRunTask = task;
	}

	public void setHandler(MessageHandler handler) {
		mHandler = handler;
	}

	/**
	 * The request being parsed; set only while doParse runs.
	 */
	public HttpRequestBase getHttpRequest() {
		return mHttpRequest;
	}

	public void setHttpRequest(HttpRequestBase request) {
		mHttpRequest = request;
	}

	/**
	 * The entity the request posted, or null; set only while doParse runs.
	 */
	public HttpEntity getHttpEntity() {
		return mHttpEntity;
	}

	public void setHttpEntity(HttpEntity entity) {
		mHttpEntity = entity;
	}

	public void setHttpResponse(HttpResponse response) {
		mHttpResponse = response;
	}

	/**
	 * Records why the load failed: an HTTP status or a DataLoader.ERR_* code, a message and a
	 * stack trace. Code 0 with an empty message clears the error.
	 */
	public void setError(int code, String reason, String stack) {
		mErrorCode = code;
		mErrorString = reason;
		mErrorStack = stack;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorString() {
		return mErrorString;
	}

	/**
	 * False by default: a WML or WMLC response is handed to the parser as it is. True makes
	 * DataLoader follow the deck's onenterforward link; a deck without one is handed to the
	 * parser as WML text.
	 */
	public boolean wmlNeedRetry() {
		return false;
	}

	/**
	 * Asked before a redirect (301, 302, 303, 307) to location is followed; true by default.
	 */
	public boolean onRedirectRequested(int status, String url, String location, HttpResponse response) {
		return true;
	}

	public void setLastMakeHttpHead(IHttpHeaderMaker headerMaker) {
		mLastHttpHeaderMaker = headerMaker;
	}

	/**
	 * The header maker of the last loadUrl with this parser, so a retry can reuse it.
	 */
	public IHttpHeaderMaker getLastHttpHeaderMaker() {
		return mLastHttpHeaderMaker;
	}

	/**
	 * The URL loadUrl was called with, before redirects.
	 */
	public void setOrginalUrl(String url) {
		mOrginalUrl = url;
	}
}
