/*
 * Checks that a WapBrowserActivity host can run another activity inside its own window, and that
 * Back then destroys that child and detaches its window. newsPage builds each launch intent from
 * the test server's news page URL, so two calls with the same id give equal content URLs that can
 * be compared. shownIn walks a view's parents to find whether the child's decor view sits in the
 * host's window. The go-back-finish-child flag is set on the host intent before the host is built
 * from it.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.datafactory.MainTabFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.util.IntentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FrameActivityGroupTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	private static Intent newsPage(int id) throws Exception {
		// Each call returns a new Intent, so two pages with the same id match by content URL but
		// never by identity.
		return WapBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
				TestServer.get().getBaseUrl() + "news/page.html?id=" + id, MainTabFactory.OpenWithNewWindow.class, null);
	}

	/** Whether view lies inside the window of activity. */
	private static boolean shownIn(View view, Activity activity) {
		// Starts at the parent, not the view itself, and stops at the first parent that is not a
		// View, such as the root of a window's tree.
		for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
			if (p == activity.getWindow().getDecorView()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void showsAScreenInsideAnotherAndBackClosesIt() throws Exception {
		Intent hostIntent = newsPage(1);
		IntentUtil.setGoBackFinishChild(hostIntent, true);
		WapBrowserActivity host = Robolectric.buildActivity(WapBrowserActivity.class, hostIntent).setup().get();

		// launchActivityInUI runs the child inside the host, so getCurrentActivity and
		// getChildActivityCount both report it.
		host.launchActivityInUI(newsPage(2));
		Activity child = host.getCurrentActivity();
		assertEquals(1, host.getChildActivityCount());
		assertSame(host, child.getParent());
		assertEquals(IntentUtil.getContentUrl(newsPage(2)), IntentUtil.getContentUrl(child.getIntent()));
		View childWindow = child.getWindow().getDecorView();
		assertTrue(shownIn(childWindow, host));

		// onKeyDown returning true shows the host consumed Back by closing its child.
		assertTrue(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, host.getChildActivityCount());
		// A null parent shows the child's decor view was removed from the host's window, not just
		// hidden.
		assertNull(childWindow.getParent());
		assertTrue(child.isDestroyed());

		// the same screen again is a new one: the manager keeps no record of the closed one
		host.launchActivityInUI(newsPage(2));
		// Launching the same content again yields a different, live activity, because the closed
		// child was destroyed and dropped.
		assertNotSame(child, host.getCurrentActivity());
		assertFalse(host.getCurrentActivity().isDestroyed());
	}
}
