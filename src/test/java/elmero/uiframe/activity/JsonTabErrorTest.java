/*
 * Starts a throwaway HttpServer on a free local port that answers /tabs with an empty JSON object.
 * It then opens TabBrowserActivity on that URL with NoTabs as the tab factory. Because NoTabs
 * reads no tabs from any answer, the screen must show its error text. The test also checks that
 * the tab host is hidden and that no loading indicator is left in the view tree.
 */
package elmero.uiframe.activity;

import android.view.View;

import com.android.json.stream.JsonObjectReader;
import com.sun.net.httpserver.HttpServer;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import elmero.uiframe.datafactory.AbstractJsonTabCreateFactory;
import elmero.uiframe.datafactory.TabCreateSpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A JSON tab screen whose URL answers without tabs shows the error page instead of crashing. */
@RunWith(RobolectricTestRunner.class)
public class JsonTabErrorTest {

	/** Finds no tabs in any answer. */
	public static class NoTabs extends AbstractJsonTabCreateFactory {
		protected NoTabs(TabBrowserActivity activity) {
			super(activity);
		}

		@Override
		protected boolean readTabs(JsonObjectReader jsonreader) {
			return false;
		}

		@Override
		protected TabCreateSpec[] createTabCreateSpec() {
			return new TabCreateSpec[0];
		}
	}

	@Test
	public void answerWithoutTabsShowsTheErrorPage() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort() when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tabs", exchange -> {
			byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
			// The declared length matches the body exactly, so the response is sent with a fixed
			// length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			TabBrowserActivity tabs = Robolectric.buildActivity(TabBrowserActivity.class,
					TabBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
							"http://127.0.0.1:" + server.getAddress().getPort() + "/tabs",
							NoTabs.class.getName(), null)).setup().get();
			TestServer.settle(1500);
			String shown = ScreenText.describe(tabs);
			// The whole screen description is the assertion message, so a failure shows what was
			// on screen instead of just false.
			assertTrue(shown, shown.contains("\"\u7f3aTAB\u9875\u6570\u636e\""));
			assertEquals(View.GONE, tabs.getTabHost().getVisibility());
			assertEquals(null, tabs.findViewById(R.id.loadingindicatorview));
		} finally {
			// The finally block stops the server even when an assertion fails; 0 means it stops
			// without waiting.
			server.stop(0);
		}
	}
}
