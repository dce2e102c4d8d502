/*
 * Base for request handlers served by the port monitor: handle logs the request, marks the
 * response 200 and delegates the body to doParse, turning any exception into a 500 that carries
 * the exception message. While doParse runs, the request sits in the HttpContext under
 * PortMonMgr.HTTPREQUEST_KEY, where a worker thread's interrupt can look it up; it is removed in
 * every outcome.
 */
package elmero.portmonitor;

import android.content.Context;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import elmero.util.AspLog;

public abstract class HttpProxyHandler implements HttpRequestHandler 
{
	private static final String TAG = "HttpProxyHandler";
	protected Context mContext;
	
	public HttpProxyHandler(Context context)
	{
		mContext = context;
	}
	
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) 
	{
		
		String uri = request.getRequestLine().getUri();
		String method = request.getRequestLine().getMethod()
				.toUpperCase(Locale.ENGLISH);
		
		Header[] reqHeaders = request.getAllHeaders();
		if (AspLog.isPrintLog) {
			// One handler instance serves every worker thread, so locking on it keeps each
			// request's log lines together.
			synchronized(this) {
				AspLog.h(TAG, "req header", reqHeaders);
			}
		}
		
		try {
			// Locks the same context object that the TcpListener worker locks when it reads this
			// attribute on interrupt.
			synchronized (context) {
				context.setAttribute(
						PortMonMgr.HTTPREQUEST_KEY,request);
			}
			
			// What is logged here is the response as it stands before the status is set below.
			StatusLine statusLine = response.getStatusLine();
			Header[] respHeaders = response.getAllHeaders();
			synchronized(this) {
				AspLog.v(TAG, "resp " + method + " status=" + statusLine
						+ " uri=" + uri);
				AspLog.h(TAG, "resp header", respHeaders);
			}
			
			// Set before doParse so that a normal return leaves 200; subclasses may overwrite it.
			response.setStatusLine(request.getProtocolVersion(), 200,"ok");
			doParse(request,response);	
		} catch (ClientProtocolException e) {
			synchronized(this) {
				AspLog.e(TAG, "resp " + method + "except="
						+ e.getMessage() + " uri=" + uri);
			}
			e.printStackTrace();
			response.setStatusLine(request.getProtocolVersion(), 500, e
					.getMessage());
		} catch (IOException e) {
			synchronized(this) {
				AspLog.e(TAG, "resp " + method + "except="
						+ e.getMessage() + " uri=" + uri);
			}
			e.printStackTrace();
			response.setStatusLine(request.getProtocolVersion(), 500, e
					.getMessage());
		} catch (Exception e) {
			synchronized(this) {
				AspLog.e(TAG, "resp " + method + "except="
						+ e.getMessage() + " uri=" + uri);
			}
			e.printStackTrace();
			response.setStatusLine(request.getProtocolVersion(), 500, e
					.getMessage());
		} finally {
			synchronized (context) {
				context.removeAttribute(PortMonMgr.HTTPREQUEST_KEY);
			}
		}
	}

	
	/**
	 * Fills the response from the request; any exception it throws becomes a 500 in handle.
	 */
	protected abstract void doParse(HttpRequest request,HttpResponse response) 
            throws ClientProtocolException, IOException, IllegalArgumentException, IllegalAccessException;

}
