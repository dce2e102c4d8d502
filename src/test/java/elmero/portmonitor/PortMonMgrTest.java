/*
 * Runs PortMonMgr's HTTP server on the loopback interface with an OrderHandler that sends each
 * request to the SocketOrderLauncher named by its "action" query parameter. The order of calls is:
 * register the ports and handler, register the launchers, then startMonitor. The test holds the
 * first registered port itself so the server must bind the second, calls a known and an unknown
 * action through HttpURLConnection, then stops the server and waits until connections are refused.
 */
package elmero.portmonitor;

import android.content.Context;
import android.net.Uri;

import com.zentezo.helppoor.TestServer;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The local HTTP server: started on the first free registered port of the loopback interface. */
@RunWith(RobolectricTestRunner.class)
public class PortMonMgrTest {

	/** Hands each request to the order launcher its "action" names, with the query as its data. */
	static class OrderHandler extends HttpProxyHandler {
		OrderHandler(Context context) {
			super(context);
		}

		@Override
		protected void doParse(HttpRequest request, HttpResponse response)
				throws IOException, IllegalArgumentException, IllegalAccessException {
			Uri uri = Uri.parse(request.getRequestLine().getUri());
			ConcurrentHashMap<String, String> data = new ConcurrentHashMap<String, String>();
			// Each query parameter becomes one entry; getQueryParameter returns only the first
			// value of a repeated name.
			for (String name : uri.getQueryParameterNames()) {
				data.put(name, uri.getQueryParameter(name));
			}
			// A request without an action, or one naming no registered launcher, gets status 404.
			SocketOrderLauncher launcher = PortMonMgr.getOrderLauncher(data.get("action"));
			if (launcher == null) {
				response.setStatusCode(404);
			} else {
				launcher.doOrder(mContext, response, data);
			}
		}
	}

	static class GreetLauncher extends SocketOrderLauncher {
		@Override
		public void doOrder(Context context, HttpResponse response, ConcurrentHashMap<String, String> postData)
				throws IOException {
			// The expected reply ends in CRLF, added by sendResponse after this text.
			sendResponse(response, "hello " + postData.get("name") + " from " + context.getPackageName());
		}
	}

	private static String get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		// No kept-alive socket, so a request after stopMonitor needs a new connection.
		c.setRequestProperty("Connection", "close");
		try {
			// A status other than 200 comes back as text, because getInputStream would throw for
			// an error status.
			if (c.getResponseCode() != 200) {
				return "status " + c.getResponseCode();
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads until read returns -1 at the end of the body.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}

	@Test
	public void answersOrdersOnLoopbackUntilStopped() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
		Context app = RuntimeEnvironment.getApplication();
		// A null host name gives the loopback address, which may be IPv4 or IPv6.
		InetAddress loopback = InetAddress.getByName(null);
		// Holding this port makes the server's first choice fail, so it must move on to the next
		// registered port.
		ServerSocket busy = new ServerSocket(0, 0, loopback);
		// The probe finds a port free at this moment, then closes it so the server can bind it.
		ServerSocket probe = new ServerSocket(0, 0, loopback);
		int free = probe.getLocalPort();
		probe.close();
		// An IPv6 literal must be bracketed in a URL.
		String host = loopback.getHostAddress().contains(":") ? "[" + loopback.getHostAddress() + "]"
				: loopback.getHostAddress();
		try {
			PortMonMgr.registerPortNumber(new int[] { busy.getLocalPort(), free }, new OrderHandler(app));
			PortMonMgr.registerOrderLauncher("greet", new GreetLauncher());
			PortMonMgr.startMonitor(app);

			String base = "http://" + host + ":" + free + "/";
			assertEquals("hello 小明 from com.zentezo.helppoor\r\n", get(base + "order?action=greet&name=%E5%B0%8F%E6%98%8E"));
			assertEquals("status 404", get(base + "order?action=none"));

			PortMonMgr.stopMonitor();
			String late = null;
			// Allows about 2 seconds, 20 tries 100 ms apart, for the listener to close; the test
			// passes at the first refused connection.
			for (int i = 0; i < 20; i++) {
				try {
					late = get(base + "order?action=greet&name=late");
					Thread.sleep(100);
				} catch (ConnectException expected) {
					return; // closed
				}
			}
			fail("still answering after stopMonitor: " + late);
		} finally {
			busy.close();
		}
	}
}
