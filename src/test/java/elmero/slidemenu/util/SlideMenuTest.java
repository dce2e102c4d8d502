/*
 * Checks the slide menu that SlideMenuHelper builds around a WapBrowserActivity screen. The helper
 * wraps the screen so that the menu becomes the first child of the content view, and it loads a
 * second news page into the menu's WebView. The test toggles the menu open and checks visibility
 * and offset. It then calls dispatchOnStartActivity and checks that the menu closes and only then
 * calls its OnClosedListener. Robolectric does not run scroll animations on its own, so frames
 * drives them step by step.
 */
package elmero.slidemenu.util;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zentezo.helppoor.R;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.datafactory.MainTabFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.util.IntentUtil;
import elmero.widget.SlideMenu;
import elmero.widget.slidingmenu.SlidingMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/**
	 * The same builder makes both the host screen (id 1) and the page shown inside the menu (id
	 * 2), each from the shared test server's news/page.html.
	 */
	private static Intent newsPage(int id) throws Exception {
		return WapBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
				TestServer.get().getBaseUrl() + "news/page.html?id=" + id, MainTabFactory.OpenWithNewWindow.class, null);
	}

	/** Plays the frames of an animation for ms: Robolectric does not draw, which runs computeScroll. */
	private static void frames(View view, int ms) {
		// Each 16 ms step advances the main looper and then runs one scroll step, so 100 ms gives
		// 7 steps (t = 0 to 96) and 700 ms gives 44 steps (t = 0 to 688).
		for (int t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			view.computeScroll();
		}
	}

	@Test
	public void slidesTheScreenAsideToShowAMenuScreenAndClosesItBeforeTheNextScreen() throws Exception {
		WapBrowserActivity host = Robolectric.buildActivity(WapBrowserActivity.class, newsPage(1)).setup().get();
		ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
		View screen = content.getChildAt(0);
		SlideMenuHelper helper = SlideMenuHelper.createHelper(host);
		helper.setDefaultMenuStyle();
		helper.createDefaultMenu(newsPage(2));
		SlideMenu menu = SlideMenuHelper.getSlideMenu(helper);
		// After createDefaultMenu the original screen is no longer the direct child of the content
		// view; the menu has taken its place.
		assertSame(menu, content.getChildAt(0));
		ViewGroup behind = (ViewGroup) menu.getChildAt(0);
		WebView menuPage = (WebView) behind.getChildAt(0).findViewById(R.id.webview);
		assertEquals(IntentUtil.getContentUrl(newsPage(2)), shadowOf(menuPage).getLastLoadedUrl());
		// Lets any opening animation settle before the closed state is checked.
		frames(menu, 100);

		assertFalse(menu.isMenuShowing());
		assertEquals(View.INVISIBLE, behind.getVisibility());
		menu.toggle();
		frames(menu, 700);
		assertTrue(menu.isMenuShowing());
		assertEquals(View.VISIBLE, behind.getVisibility());
		// the menu takes three quarters of the width; the screen moves aside by as much
		assertEquals(menu.getWidth() * 3 / 4, ((View) screen.getParent()).getTranslationX(), 1f);

		// A one-element array lets the anonymous listener record the call, because a captured
		// local must be effectively final.
		final boolean[] closed = { false };
		SlideMenuHelper.dispatchOnStartActivity(helper, host, new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				closed[0] = true;
			}
		});
		// Closing is animated, so the listener has not run yet; it fires only once the frames
		// below finish the scroll.
		assertFalse(closed[0]);
		frames(menu, 700);
		assertTrue(closed[0]);
		assertFalse(menu.isMenuShowing());
		assertEquals(0f, ((View) screen.getParent()).getTranslationX(), 0f);
	}
}
