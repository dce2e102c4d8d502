/*
 * Wraps another IHttpHeaderMaker for report requests, passing proxy lookup and header building
 * through to it.
 */
package elmero.download;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.loader.dataloader.IHttpHeaderMaker;

public class ReportHttpHeader implements IHttpHeaderMaker {
	IHttpHeaderMaker mHeaderMaker;
	public ReportHttpHeader(IHttpHeaderMaker refheader) {
		mHeaderMaker = refheader;
	}

	@Override
	public HttpHost getProxy(String downloadurl) {
		HttpHost h = null;
		// With no wrapped maker there is no proxy, and headers are left as they were.
		if(mHeaderMaker!=null) {
			h = mHeaderMaker.getProxy(downloadurl);
		}
		return h;
	}

	@Override
	public void makeHeader(HttpRequestBase hr, boolean isgzip) {
		if(mHeaderMaker!=null) {
			mHeaderMaker.makeHeader(hr, isgzip);
		}
		hr.getFirstHeader("mi");
	}
}
