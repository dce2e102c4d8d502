/*
 * Fills outgoing Apache HTTP requests with headers and picks their proxy from JVM system
 * properties, so the result follows whatever the platform has set at call time. Both methods read
 * the properties again on every call and keep no state apart from the context.
 */
package elmero.loader.dataloader;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Header maker used when nothing more specific is configured: it sends the platform's user agent,
 * asks for gzip when allowed, and routes plain http through the system's http proxy, if one is
 * set.
 */
public class DefaultHttpHeaderMaker implements IHttpHeaderMaker {

	protected Context mContext;

	public DefaultHttpHeaderMaker(Context context) {
		mContext = context;
	}

	/**
	 * The User-Agent is the platform's own ("http.agent"), and is left out when the platform has
	 * none. A null request is ignored.
	 */
	@Override
	public void makeHeader(HttpRequestBase request, boolean isgzip) {
		if (request == null)
			return;
		String ua = System.getProperty("http.agent");
		if (!TextUtils.isEmpty(ua)) {
			// setHeader replaces any User-Agent already on the request rather than adding a second
			// one.
			request.setHeader("User-Agent", ua);
		}
		if (isgzip) {
			request.setHeader("Accept-Encoding", "gzip");
		}
	}

	/**
	 * Returns the proxy from the system properties "http.proxyHost" and "http.proxyPort" (port 80
	 * when missing or invalid) for http URLs, and null for https or when no proxy host is set.
	 */
	@Override
	public HttpHost getProxy(String url) {
		if (url == null || url.startsWith("https://"))
			return null;
		String host = System.getProperty("http.proxyHost");
		if (TextUtils.isEmpty(host))
			return null;
		int port = 80;
		try {
			// parseInt throws on a missing property (null) or on text such as "abc", and both are
			// caught here; "8080" gives 8080.
			port = Integer.parseInt(System.getProperty("http.proxyPort"));
		} catch (Exception e) {
			port = 80;
		}
		return new HttpHost(host, port);
	}
}
