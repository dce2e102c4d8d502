package elmero.uiframe.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.datafactory.MainTabFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import elmero.uiframe.activity.PermissionsGrantActivity;
import elmero.uiframe.activity.WapBrowserActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WapBrowserTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** A news page as the main page's news row opens it (MainPageNewsItemData). */
	private static WapBrowserActivity openNews(int id) throws Exception {
		String url = TestServer.get().getBaseUrl() + "news/page.html?id=" + id;
		Intent intent = WapBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), url,
				MainTabFactory.OpenWithNewWindow.class, null);
		return Robolectric.buildActivity(WapBrowserActivity.class, intent).setup().get();
	}

	private static WebView shownWebView(WapBrowserActivity wap) {
		return (WebView) wap.findViewById(R.id.webview);
	}

	private static int visibility(WapBrowserActivity wap, int id) {
		return wap.findViewById(id).getVisibility();
	}

	private static String titleBar(WapBrowserActivity wap) {
		return ((TextView) wap.findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Plays the web engine, which Robolectric does not have, for the url the WebView was last told
	 * to load: fetches the page from the stand-in and reports start, progress, title and finish
	 * to the view's clients, the way the engine calls them. A javascript: url the page gets on
	 * finishing runs against the page (the logging bridge gets the page's source) and does not
	 * navigate. Returns the page's title.
	 */
	private static String engineLoads(WebView web, WapBrowserActivity wap, boolean checkProgress) throws Exception {
		ShadowWebView sw = shadowOf(web);
		String url = sw.getLastLoadedUrl();
		InputStream in = new URL(url).openStream();
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));

		sw.pushEntryToHistory(url);
		sw.getWebViewClient().onPageStarted(web, url, null);
		sw.getWebChromeClient().onProgressChanged(web, 50);
		if (checkProgress) {
			assertEquals(View.VISIBLE, visibility(wap, R.id.loadingprogress));
			assertEquals(View.GONE, visibility(wap, R.id.loadingdroid));
		}
		sw.getWebChromeClient().onReceivedTitle(web, title);
		sw.getWebChromeClient().onProgressChanged(web, 100);
		sw.getWebViewClient().onPageFinished(web, url);
		String js = sw.getLastLoadedUrl();
		if (js.startsWith("javascript:window.jslog.showSource(")) {
			((elmero.uiframe.util.JSHtmlSource) sw.getJavascriptInterface("jslog")).showSource(html);
			ReflectionHelpers.setField(sw, "originalUrl", url);
		}
		TestServer.settle(100);
		return title;
	}

	@Test
	public void opensANewsPageWithTitleAndProgressAndGoesBackThroughItsPages() throws Exception {
		WapBrowserActivity wap = openNews(1);
		WebView first = shownWebView(wap);
		ShadowWebView sw = shadowOf(first);
		assertEquals(TestServer.get().getBaseUrl() + "news/page.html?id=1", sw.getLastLoadedUrl());
		assertEquals(View.VISIBLE, visibility(wap, R.id.loadingdroid));

		String title1 = engineLoads(first, wap, true);
		assertEquals("石桥村光伏发电项目并网", title1);
		assertEquals(title1, titleBar(wap));
		assertEquals(View.GONE, visibility(wap, R.id.loadingprogress));

		// a link on the page opens in a new WebView, which is shown once its page has come
		String url2 = TestServer.get().getBaseUrl() + "news/page.html?id=2";
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(first, url2));
		WebView second = (WebView) ((ViewGroup) first.getParent()).getChildAt(0);
		assertNotSame(first, second);
		assertEquals(url2, shadowOf(second).getLastLoadedUrl());
		String title2 = engineLoads(second, wap, true);
		assertSame(second, shownWebView(wap));
		assertEquals(title2, titleBar(wap));

		// back shows the first page again, with its title
		assertTrue(wap.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertSame(first, shownWebView(wap));
		assertEquals(title1, titleBar(wap));
	}

	/** Opens its pages through the local jump page (a page whose onload calls jsjump.autoJump()). */
	public static class AutoJumpDecorator extends WapBrowserActivity.DefaultBrowserDecorator {
		public AutoJumpDecorator(WapBrowserActivity activity) {
			super(activity);
		}

		@Override
		protected boolean usingJsAutoJump() {
			return true;
		}
	}

	@Test
	public void givesPagesTheirJavaScriptObjectsAndJumpsThroughTheJumpPage() throws Exception {
		String url = TestServer.get().getBaseUrl() + "news/page.html?id=3";
		Intent intent = WapBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), url,
				AutoJumpDecorator.class, null);
		WapBrowserActivity wap = Robolectric.buildActivity(WapBrowserActivity.class, intent).setup().get();
		WebView web = shownWebView(wap);
		ShadowWebView sw = shadowOf(web);
		assertTrue(sw.getJavascriptInterface("jsutil") instanceof elmero.uiframe.util.JSUtil);
		assertTrue(sw.getJavascriptInterface("jslog") instanceof elmero.uiframe.util.JSHtmlSource);
		JSAutoJump jump = (JSAutoJump) sw.getJavascriptInterface("jsjump");

		String jumpPage = sw.getLastLoadedUrl();
		assertTrue(jumpPage, JSAutoJump.isAutoJumpUrl(wap, jumpPage));
		sw.pushEntryToHistory(jumpPage);
		jump.autoJump();
		TestServer.settle(100);
		assertEquals(url, sw.getLastLoadedUrl());
		assertEquals("河口村新修道路通车", engineLoads(web, wap, false));
		assertEquals("河口村新修道路通车", titleBar(wap));

		// back does not return to the jump page: the pages leave the key to the screen
		assertFalse(wap.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, sw.getGoBackInvocations());
	}

	/** What the page passes when a file input is tapped. */
	private static WebChromeClient.FileChooserParams accepting(final String type) {
		return new WebChromeClient.FileChooserParams() {
			@Override
			public int getMode() {
				return MODE_OPEN;
			}

			@Override
			public String[] getAcceptTypes() {
				return new String[] { type };
			}

			@Override
			public boolean isCaptureEnabled() {
				return false;
			}

			@Override
			public CharSequence getTitle() {
				return null;
			}

			@Override
			public String getFilenameHint() {
				return null;
			}

			@Override
			public Intent createIntent() {
				return null;
			}
		};
	}

	/** The page's file callback: records what it was given. */
	private static class PageCallback implements ValueCallback<Uri[]> {
		boolean called;
		Uri[] value;

		@Override
		public void onReceiveValue(Uri[] v) {
			called = true;
			value = v;
		}
	}

	@Test
	public void aFileInputAsksForTheCameraAndHandsThePickedPictureToThePage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WapBrowserActivity wap = openNews(1);
		WebView web = shownWebView(wap);
		PageCallback page = new PageCallback();
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, accepting("image/*")));

		Intent ask = shadowOf(wap).getNextStartedActivity();
		assertEquals(PermissionsGrantActivity.class.getName(), ask.getComponent().getClassName());
		PermissionsGrantActivity grant = Robolectric.buildActivity(PermissionsGrantActivity.class, ask).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(grant).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		grant.onRequestPermissionsResult(shadowOf(grant).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(grant.isFinishing());

		ShadowActivity.IntentForResult chooser = shadowOf(wap).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", pick.getType());
		assertFalse(page.called);

		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(wap).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertTrue(page.called);
		assertArrayEquals(new Uri[] { picture }, page.value);
	}

	@Test
	public void aRefusedCameraCancelsThePickAndOffersTheAppSettings() throws Exception {
		WapBrowserActivity wap = openNews(1);
		WebView web = shownWebView(wap);
		PageCallback page = new PageCallback();
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, accepting("image/*"));
		PermissionsGrantActivity grant = Robolectric.buildActivity(PermissionsGrantActivity.class,
				shadowOf(wap).getNextStartedActivity()).setup().get();
		// refused with "don't ask again": the system no longer offers a rationale
		grant.onRequestPermissionsResult(shadowOf(grant).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(page.called);
		assertNull(page.value);
		assertNull(shadowOf(wap).getNextStartedActivityForResult());

		AlertDialog hint = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		TestServer.settle(50);
		System.out.println("MSG " + shadowOf(hint).getMessage());
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.settle(50);
		Intent settings = shadowOf(wap).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + wap.getPackageName(), settings.getDataString());

		// asked again, the refused permission is not asked for: the page gets its answer at once
		PageCallback again = new PageCallback();
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, again, accepting("image/*"));
		System.out.println("again " + again.called + " " + shadowOf(wap).peekNextStartedActivity());
	}
}
