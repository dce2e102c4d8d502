/*
 * Opens tab screens for four tab factories defined here and checks their labels, starting tab,
 * switching and styling. Each factory supplies TabCreateSpec entries through createTabCreateSpec.
 * The JSON factory first fetches the names from the URL in its launch intent, and a local
 * HttpServer, started once for the class, answers that request. Tab index 0 is a placeholder, so
 * labels() reads from index 1, and a requested start index n shows up as current tab n + 1.
 */
package elmero.uiframe.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.sun.net.httpserver.HttpServer;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import elmero.uiframe.datafactory.AbstractJsonTabCreateFactory;
import elmero.uiframe.datafactory.PrimaryTabCreateFactory;
import elmero.uiframe.datafactory.SecondaryTabCreateFactory;
import elmero.uiframe.datafactory.TabCreateSpec;
import elmero.uiframe.datafactory.TextTabCreateFactory;

import static org.junit.Assert.assertEquals;

/** The tab factories no app screen uses, each on a tab screen opened from its launch intent. */
@RunWith(RobolectricTestRunner.class)
public class TabFactoriesTest {

	private static HttpServer jsonServer;

	@BeforeClass
	public static void servers() throws Exception {
		TestServer.get();
		// Port 0 lets the system pick a free port; the test reads it back from getAddress() to
		// build the URL.
		jsonServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jsonServer.createContext("/tabs", exchange -> {
			byte[] body = "{\"tabs\":[\"甲\",\"乙\",\"丙\"]}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			// The length counts the UTF-8 bytes, not the string's characters, because each name
			// takes more than one byte.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		jsonServer.start();
	}

	@AfterClass
	public static void stop() {
		// Stops the server at once, without waiting for exchanges still in progress.
		jsonServer.stop(0);
	}

	private static TabCreateSpec[] specs(String... names) {
		TabCreateSpec[] specs = new TabCreateSpec[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each spec gets only its label; 0 and null are passed for the other two arguments.
			specs[i] = new TabCreateSpec(names[i], 0, null);
		}
		return specs;
	}

	public static class Primary extends PrimaryTabCreateFactory {
		protected Primary(TabBrowserActivity activity) {
			super(activity);
		}

		@Override
		protected TabCreateSpec[] createTabCreateSpec() {
			return specs("一", "二", "三");
		}
	}

	public static class Secondary extends SecondaryTabCreateFactory {
		protected Secondary(TabBrowserActivity activity) {
			super(activity);
		}

		@Override
		protected TabCreateSpec[] createTabCreateSpec() {
			return specs("一", "二", "三");
		}
	}

	public static class Text extends TextTabCreateFactory {
		public Text(TabBrowserActivity activity) {
			super(activity);
		}

		@Override
		protected TabCreateSpec[] createTabCreateSpec() {
			return specs("一", "二");
		}
	}

	/** Tabs named by {"tabs":[...]} at the screen's URL. */
	public static class JsonTabs extends AbstractJsonTabCreateFactory {
		static class Names {
			String[] tabs;
		}

		private String[] names;

		protected JsonTabs(TabBrowserActivity activity) {
			super(activity);
		}

		@Override
		protected boolean readTabs(JsonObjectReader jsonreader) throws Exception {
			Names read = new Names();
			jsonreader.readObject(read);
			// The names are kept for createTabCreateSpec, which therefore relies on readTabs
			// having run first.
			names = read.tabs;
			// A missing or empty tabs array is reported as failure by returning false.
			return names != null && names.length > 0;
		}

		@Override
		protected TabCreateSpec[] createTabCreateSpec() {
			return specs(names);
		}
	}

	private static TabBrowserActivity open(Intent intent) throws Exception {
		TabBrowserActivity tabs = Robolectric.buildActivity(TabBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		return tabs;
	}

	private static TextView label(TabHost host, int index) {
		return (TextView) host.getTabWidget().getChildTabViewAt(index).findViewById(R.id.toptab_text);
	}

	private static String labels(TabHost host) {
		StringBuilder b = new StringBuilder();
		// Starts at 1 to skip the placeholder. Labels are joined with single spaces and the
		// trailing space is trimmed, for example "一 二 三".
		for (int i = 1; i < host.getTabWidget().getTabCount(); i++) {
			b.append(label(host, i).getText()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void primaryAndSecondaryTabsOpenOnTheAskedTabAndSwitch() throws Exception {
		TabHost host = open(TabBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
				Primary.class.getName(), new int[]{1})).getTabHost();
		assertEquals("一 二 三", labels(host));
		assertEquals(2, host.getCurrentTab()); // tab 1 behind the placeholder tab
		host.getTabWidget().getChildTabViewAt(3).performClick();
		assertEquals(3, host.getCurrentTab());

		host = open(TabBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
				Secondary.class.getName(), null)).getTabHost();
		assertEquals("一 二 三", labels(host));
		// With no start index given, the first real tab, index 1, is current.
		assertEquals(1, host.getCurrentTab());
		TabWidget bar = host.getTabWidget();
		// The divider shows on every tab view except the last.
		assertEquals(View.VISIBLE, bar.getChildTabViewAt(1).findViewById(R.id.divider).getVisibility());
		assertEquals(View.VISIBLE, bar.getChildTabViewAt(2).findViewById(R.id.divider).getVisibility());
		assertEquals(View.GONE, bar.getChildTabViewAt(3).findViewById(R.id.divider).getVisibility());
		// The current tab's label is opaque white, ARGB 0xffffffff.
		assertEquals(0xffffffff, label(host, 1).getCurrentTextColor());
	}

	@Test
	public void textTabsEnlargeTheSelectedLabel() throws Exception {
		TabHost host = open(TabBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
				Text.class.getName(), null)).getTabHost();
		assertEquals("一 二", labels(host));
		float dip = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// Text size is in pixels, so 16 dip is 16 times the display density. The selected label is
		// 16 dip and unselected labels are 14 dip.
		assertEquals(16 * dip, label(host, 1).getTextSize(), 0.01);

		host.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(2, host.getCurrentTab());
		assertEquals(16 * dip, label(host, 2).getTextSize(), 0.01);
		assertEquals(14 * dip, label(host, 1).getTextSize(), 0.01);
	}

	@Test
	public void jsonTabsComeFromTheScreensUrl() throws Exception {
		String base = "http://127.0.0.1:" + jsonServer.getAddress().getPort();
		TabBrowserActivity tabs = open(TabBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
				base + "/tabs", JsonTabs.class.getName(), new int[]{2}));
		TabHost host = tabs.getTabHost();
		// The screen's text is the failure message, so a mismatch shows what the screen displayed.
		assertEquals(ScreenText.describe(tabs), "甲 乙 丙", labels(host));
		assertEquals(3, host.getCurrentTab());
		host.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals(1, host.getCurrentTab());
	}
}
