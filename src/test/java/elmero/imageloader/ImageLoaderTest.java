/*
 * Opens the app's main page under Robolectric and checks the carousel picture that
 * ViewDrawableLoader loaded from the test server. The class setup keeps the server's port, so a
 * test that stops the server can start it again behind the same base URL. openMainPage logs in,
 * launches the page and waits for its requests before any view is read, and bitmapOf reads back
 * what a view shows. The cache test needs the carousel to have loaded the picture once, then stops
 * the server so only the disk and memory caches can answer.
 */
package elmero.imageloader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.server.HelpPoorServer;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.widget.RecycledImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Pictures of the server stand-in loaded into views by the app's ViewDrawableLoader (over
 * elmero.imageloader's BaseViewDrawableLoader and BitmapLoader), as the main page's carousel
 * loads them, and again from the disk cache and the memory cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private static HelpPoorServer server;
	private static int port;

	@BeforeClass
	public static void server() throws Exception {
		server = TestServer.get();
		// The port is kept because starting the server again on it keeps every URL built from
		// getBaseUrl pointing at a live server.
		port = URI.create(server.getBaseUrl()).getPort();
	}

	/** Opens the main page, whose carousel shows the first news pictures. */
	private static ListBrowserActivity openMainPage() throws Exception {
		TestSession.logIn();
		Intent intent = new LaunchUtil(RuntimeEnvironment.getApplication())
				.getLaunchIntent("首页", "helpPoor://path_main_page", null, false);
		ListBrowserActivity page = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		// Gives the page's data and picture requests 2000 ms to finish, so the views already hold
		// their results when the caller checks them.
		TestServer.settle(2000);
		return page;
	}

	private static Bitmap bitmapOf(ImageView view) {
		Drawable d = view.getDrawable();
		// A missing drawable also gives null, since instanceof is false for null, so a view that
		// never loaded fails the size checks.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void theMainPageCarouselShowsTheServersPicture() throws Exception {
		ListBrowserActivity page = openMainPage();

		ImageView picture = (ImageView) page.findViewById(R.id.iv_pageview_ad);
		// The loader tags the view with the URL it loads, which shows which picture the carousel
		// asked for.
		assertEquals(server.getBaseUrl() + "pic/village.png", picture.getTag());
		Bitmap bitmap = bitmapOf(picture);
		assertEquals(64, bitmap.getWidth());
		assertEquals(48, bitmap.getHeight());
	}

	@Test
	public void aPictureLoadedOnceComesFromTheCachesWhenTheServerIsDown() throws Exception {
		ListBrowserActivity page = openMainPage();
		String url = server.getBaseUrl() + "pic/village.png";
		ImageView carousel = (ImageView) page.findViewById(R.id.iv_pageview_ad);
		assertEquals(url, carousel.getTag());

		server.stop();
		try {
			// disk: the carousel's picture is read back from the cache file, after the call
			RecycledImageView fromDisk = new RecycledImageView(page);
			new ViewDrawableLoader(page).startImageLoader(fromDisk, url, null, true);
			// The call returns before the disk read ends, so the view is still empty at this
			// point.
			assertNull(fromDisk.getDrawable());
			ImageView neverLoaded = new ImageView(page);
			// A different query string is a URL that was never fetched, so with the server down
			// this view must stay empty; the first view's picture can then only have come from the
			// cache.
			new ViewDrawableLoader(page).startImageLoader(neverLoaded, url + "?v=2", null, true);
			TestServer.settle(1500);
			assertEquals(64, bitmapOf(fromDisk).getWidth());
			assertNull(neverLoaded.getDrawable());

			// memory: a recycled view's bitmap is kept, so the next view gets it within the call
			RecycledImageView fromMemory = new RecycledImageView(page);
			new ViewDrawableLoader(page).startImageLoader(fromMemory, url, null, true);
			// The very same Bitmap instance, handed over without a wait, shows that the memory
			// cache answered rather than a second disk read.
			assertSame(bitmapOf(fromDisk), bitmapOf(fromMemory));
		} finally {
			// Restarting on the saved port keeps the server's base URL unchanged for the tests
			// that follow.
			server.start(port);
		}
	}
}
