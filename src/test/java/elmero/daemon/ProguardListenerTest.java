/*
 * Checks `ProguardListener` with a watch map naming this app's package and `DownloadService`. Of
 * an uninstall notice followed by a process exit, exactly one service start results, and it
 * targets the watched class.
 */
package elmero.daemon;

import android.app.Application;
import android.content.Intent;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import elmero.download.DownloadService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProguardListenerTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void restartsTheWatchedServiceWhenItsProcessExits() {
		Application app = RuntimeEnvironment.getApplication();
		Map<String, String> watch = new HashMap<String, String>();
		watch.put(ProguardListener.KEY_BROWSE_PKG, app.getPackageName());
		watch.put(ProguardListener.KEY_BROWSE_CLS, DownloadService.class.getName());
		// Called through the ServiceDaemon.IProguardListener interface, as the daemon itself
		// would.
		ServiceDaemon.IProguardListener listener = new ProguardListener();

		listener.onPackageUninstall(watch);
		listener.onProcessExit(watch);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// A second start would show here, so a null proves the two calls started the service only
		// once.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
