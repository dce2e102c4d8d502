/*
 * Connection manager factory for AspDefaultHttpClient, taken from its params. Every call builds a
 * new ThreadSafeClientConnManager over the params and scheme registry it is given, and nothing is
 * shared between calls.
 */
package elmero.loader.apachefixed;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Gives the client a pooled, thread-safe connection manager, so one client can run many requests
 * at once. The pool limits come from the client's params (ConnManagerParams).
 */
@SuppressWarnings("deprecation")
public class AspConnectionManagerFactory implements ClientConnectionManagerFactory {

	public AspConnectionManagerFactory() {
	}

	@Override
	public ClientConnectionManager newInstance(HttpParams params, SchemeRegistry schemeRegistry) {
		return new ThreadSafeClientConnManager(params, schemeRegistry);
	}
}
