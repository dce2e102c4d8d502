/*
 * Saves the four JVM proxy properties, points the proxy fix at a host and then at null, and checks
 * what a DefaultHttpHeaderMaker made beforehand returns for http and https addresses. The
 * properties are restored afterwards.
 */
package elmero.util;

import android.content.Context;

import org.apache.http.HttpHost;
import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.loader.dataloader.DefaultHttpHeaderMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The WebView proxy fix, as the browser screens call it, sets the proxy the loaders use. */
@RunWith(RobolectricTestRunner.class)
public class BugfixUtilTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	/**
	 * These are JVM-wide system properties that the fix writes; they are saved and restored
	 * because they outlive the test.
	 */
	private static final String[] KEYS = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };

	@Test
	public void proxyConfigReachesTheHeaderMaker() {
		Context app = RuntimeEnvironment.getApplication();
		String[] old = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			old[i] = System.getProperty(KEYS[i]);
		}
		try {
			DefaultHttpHeaderMaker maker = new DefaultHttpHeaderMaker(app);
			Utils.ensureProxyConfig(app, new HttpHost("10.0.0.172", 8080), null);
			// The maker was built before the fix ran yet returns the new proxy, so it reads the
			// setting on each call.
			assertEquals(new HttpHost("10.0.0.172", 8080), maker.getProxy("http://wap.example.cn/"));
			// The https port property is set too, yet the next line shows the maker sends https
			// direct.
			assertEquals("8080", System.getProperty("https.proxyPort"));
			assertNull("https goes direct", maker.getProxy("https://wap.example.cn/"));

			Utils.ensureProxyConfig(app, null, null);
			assertNull(maker.getProxy("http://wap.example.cn/"));
		} finally {
			for (int i = 0; i < KEYS.length; i++) {
				if (old[i] == null) {
					// A property that was absent before is cleared, because System.setProperty
					// rejects a null value.
					System.clearProperty(KEYS[i]);
				} else {
					System.setProperty(KEYS[i], old[i]);
				}
			}
		}
	}
}
