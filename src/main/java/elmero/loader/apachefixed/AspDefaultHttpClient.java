/*
 * Extends the Apache DefaultHttpClient so that each redirect decision goes to whatever
 * RedirectHandler a supplied gettor returns at that moment, and so that a factory object placed in
 * the params builds the connection manager. The constructor installs one GettorRedirectHandler for
 * the client's lifetime. That handler looks up the current handler on every call, so a caller can
 * switch handlers between requests without touching the client.
 */
package elmero.loader.apachefixed;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * DefaultHttpClient with two fixes for DataLoader's use:
 * <ul>
 * <li>redirect decisions are taken, for each redirect, by the RedirectHandler the gettor returns
 * at that moment (DataLoader keeps one per executing thread); when it returns null, the standard
 * redirect rules apply;</li>
 * <li>a ClientConnectionManagerFactory object set in the params under
 * ClientPNames.CONNECTION_MANAGER_FACTORY before the connection manager is first used makes the
 * manager (DefaultHttpClient itself only honours a factory class name).</li>
 * </ul>
 */
@SuppressWarnings("deprecation")
public class AspDefaultHttpClient extends DefaultHttpClient {

	public static interface IRedirectHandlerGettor {
		RedirectHandler getRedirectHandler();
	}

	public AspDefaultHttpClient(IRedirectHandlerGettor gettor) {
		super();
		// Installed once; the choice for each request is made inside it.
		setRedirectHandler(new GettorRedirectHandler(gettor));
	}

	/**
	 * The factory object gets the client's params and the default schemes (http on 80, https on
	 * 443); without one, DefaultHttpClient's own choice applies.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		// Read only when the manager is first needed, so the factory must be in the params before
		// the first request.
		Object factory = getParams().getParameter(ClientPNames.CONNECTION_MANAGER_FACTORY);
		if (factory instanceof ClientConnectionManagerFactory) {
			// Only these two schemes are registered for managers built by the factory.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			return ((ClientConnectionManagerFactory) factory).newInstance(getParams(), registry);
		}
		return super.createClientConnectionManager();
	}

	private static class GettorRedirectHandler implements RedirectHandler {
		private final IRedirectHandlerGettor mGettor;
		private final RedirectHandler mDefault = new DefaultRedirectHandler();

		GettorRedirectHandler(IRedirectHandlerGettor gettor) {
			mGettor = gettor;
		}

		/**
		 * Looked up anew on every call; a null gettor or a null result falls back to mDefault.
		 */
		private RedirectHandler current() {
			RedirectHandler handler = mGettor != null ? mGettor.getRedirectHandler() : null;
			return handler != null ? handler : mDefault;
		}

		@Override
		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			return current().isRedirectRequested(response, context);
		}

		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException {
			return current().getLocationURI(response, context);
		}
	}
}
