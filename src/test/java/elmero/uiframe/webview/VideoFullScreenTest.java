/*
 * Checks that a web page's video, when handed to WapWebChromeClient.onShowCustomView, is shown
 * alone over the page in landscape and is removed when the VideoView completes. The test opens
 * WapBrowserActivity on a TestServer page and takes the chrome client from the WebView's shadow.
 * It then passes in a FrameLayout holding a focused VideoView and fires the video's completion
 * listener. Finally it checks that the orientation, the decor's children and their visibility are
 * back to what they were.
 */
package elmero.uiframe.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.datafactory.MainTabFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.WapBrowserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web page's video the engine plays in a VideoView goes full screen in landscape over the page
 * (WapWebChromeClient.onShowCustomView with FullScreenToggle) and comes back when it ends. (A
 * video in a SurfaceView, which learns its end from the page, is WapBrowserTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFullScreenTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/**
	 * Counts only children that are VISIBLE, so INVISIBLE and GONE children are both left out.
	 */
	private static int visibleChildren(ViewGroup group) {
		int n = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			n += group.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aVideoPlaysInLandscapeOverThePageUntilItEnds() throws Exception {
		String url = TestServer.get().getBaseUrl() + "news/page.html?id=2";
		Intent intent = WapBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), url,
				MainTabFactory.OpenWithNewWindow.class, null);
		WapBrowserActivity wap = Robolectric.buildActivity(WapBrowserActivity.class, intent).setup().get();
		// Set explicitly so the restore can be checked against a known orientation.
		wap.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // as the manifest declares
		WebView web = (WebView) wap.findViewById(R.id.webview);
		WapWebChromeClient chrome = (WapWebChromeClient) shadowOf(web).getWebChromeClient();
		ViewGroup decor = (ViewGroup) wap.getWindow().getDecorView();
		// Read before the player is added, so the player's addition and removal can be counted.
		int pageViews = decor.getChildCount();

		FrameLayout player = new FrameLayout(wap); // what the engine hands over, the video focused in it
		VideoView video = new VideoView(wap);
		video.setFocusableInTouchMode(true);
		player.addView(video);
		// The completion listener fired later is the one the client attached to this focused
		// video.
		video.requestFocus();
		// A one-element array so the anonymous callback can count its calls.
		final int[] hidden = { 0 };
		chrome.onShowCustomView(player, new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				hidden[0]++;
			}
		});
		assertTrue(chrome.isVideoFullscreen());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wap.getRequestedOrientation());
		// The player is added to the decor, and the page's own children are hidden behind it.
		assertEquals(pageViews + 1, decor.getChildCount());
		assertEquals(1, visibleChildren(decor)); // the player alone
		assertTrue(player.isShown());

		// Completion must call the callback once, restore portrait, remove the player and show the
		// page again.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertFalse(chrome.isVideoFullscreen());
		assertEquals(1, hidden[0]);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, wap.getRequestedOrientation());
		assertEquals(pageViews, decor.getChildCount());
		assertEquals(pageViews, visibleChildren(decor));
		assertTrue(web.isShown());
	}
}
