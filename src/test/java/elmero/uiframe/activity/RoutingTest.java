/*
 * Checks LaunchUtil's routing by link scheme. It reads what was started from the application's
 * shadow and, for the list case, opens that intent to check the screen's title and rows.
 * getLaunchIntent returns the intent that launchBrowser would start, or null when nothing can open
 * the link. launchBrowser shows a toast naming the link only for a scheme that no installed
 * activity takes.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LaunchUtil as the screens use it: helpPoor:// links go through the manifest's
 * browser.launcher.class (HPSchemeBrowserLauncher) to HPPathBrowserLauncher and the path's
 * launcher; http links open the in-app web browser; other schemes are handed to another app.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

	/**
	 * A fixed http address: the tests check only the routing and the URL passed on, not the page
	 * itself.
	 */
	private static final String NEWS_PAGE = "http://127.0.0.1/gdhelp/news/page.html?id=1";

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void aHelpPoorLinkOpensItsScreenWithTheNameAsTitle() throws Exception {
		TestSession.logIn();
		Application app = RuntimeEnvironment.getApplication();
		Activity from = Robolectric.buildActivity(LoginActivity.class).setup().get();

		new LaunchUtil(from).launchBrowser("石桥村", "helpPoor://poor_list", null, false);

		// launchBrowser started the activity instead of returning an intent, and the shadow
		// records it for this check.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ListBrowserActivity.class.getName(), started.getComponent().getClassName());
		// The flag is set even though the launch came from an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Building the screen from the started intent shows that the link's title and path reach
		// it through the intent.
		Activity list = Robolectric.buildActivity(ListBrowserActivity.class, started).setup().get();
		TestServer.settle(1500);
		assertEquals("石桥村", ((TextView) list.findViewById(R.id.title)).getText().toString());
		String screen = ScreenText.describe(list);
		assertTrue(screen, screen.contains("张大山") && screen.contains("李秀英"));
	}

	@Test
	public void httpLinksOpenTheInAppWebBrowser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LaunchUtil launch = new LaunchUtil(app);

		// getLaunchIntent only builds the intent; nothing starts until launchBrowser below.
		Intent web = launch.getLaunchIntent("新闻", NEWS_PAGE, null, false);
		assertEquals(WapBrowserActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(NEWS_PAGE, IntentUtil.getContentUrl(web));
		assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		launch.launchBrowser("新闻", NEWS_PAGE, null, false);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WapBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(NEWS_PAGE, IntentUtil.getContentUrl(started));
	}

	@Test
	public void otherLinksGoToAnotherAppOrNowhere() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity from = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LaunchUtil launch = new LaunchUtil(from);

		// no app for the scheme: the user is told so
		assertNull(launch.getLaunchIntent("", "geo://23.1,113.2", null, false));
		launch.launchBrowser("", "geo://23.1,113.2", null, false);
		assertEquals("No app can open the uri:geo://23.1,113.2", ShadowToast.getTextOfLatestToast());

		// an app that takes such links: it gets the link, the user sees no complaint
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
		// The shadow package manager gets an activity with a VIEW filter for the geo scheme and
		// any host, so the same link now resolves.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("geo");
		filter.addDataAuthority("*", null);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
		// The toast count is taken before the launch, so the check below proves no new toast
		// appeared, not merely that the latest text is unchanged.
		int toasts = ShadowToast.shownToastCount();
		launch.launchBrowser("", "geo://23.1,113.2", null, false);
		assertEquals(toasts, ShadowToast.shownToastCount());

		// a helpPoor path no launcher is registered for opens nothing
		assertNull(launch.getLaunchIntent("", "helpPoor://no_such_screen", null, false));
		launch.launchBrowser("", "helpPoor://no_such_screen", null, false);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Unlike the unresolved geo case, an unknown helpPoor path adds no toast.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
