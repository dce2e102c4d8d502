package elmero.loader.dataloader;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Supplies the request headers and the proxy for the requests DataLoader sends.
 */
public interface IHttpHeaderMaker {
	/**
	 * Adds this maker's headers to a request before it is sent.
	 * 
	 * @param request
	 *            the request to fill
	 * @param isgzip
	 *            true when a gzip-compressed response is accepted
	 */
	void makeHeader(HttpRequestBase request, boolean isgzip);

	/**
	 * Returns the proxy to use for url, or null to connect directly.
	 */
	HttpHost getProxy(String url);
}
