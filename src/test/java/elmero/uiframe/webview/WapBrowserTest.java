/*
 * Drives WapBrowserActivity under Robolectric through each way a page reaches and leaves the
 * in-app browser: loading with title and progress, links in new windows and back, retries on
 * error, full-screen video, the jump page and page script objects, file inputs behind the camera
 * permission, downloads, other URL schemes and the system-browser fallback. Robolectric's WebView
 * loads nothing, so engineLoads replays the client callbacks for whatever URL the view was last
 * told to load, reading the page from TestServer's base URL. Each test builds its own activity
 * through openNews or getLaunchMeIntent. The server is obtained once, in server(), before any test
 * runs.
 */
package elmero.uiframe.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import elmero.download.DownloadManager;
import elmero.download.DownloadParams;
import elmero.download.DownloadService;
import elmero.download.IDownloadListener;
import elmero.download.IDownloadService;
import elmero.uiframe.activity.AppPermissionsFunctionDescript;
import elmero.uiframe.activity.PermissionsGrantActivity;
import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.util.JSHtmlSource;
import elmero.uiframe.util.JSUtil;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WapBrowserTest {

	/**
	 * Obtains the shared server once before any test, so the base URL that openNews builds
	 * addresses from is ready.
	 */
	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** A news page as the main page's news row opens it (MainPageNewsItemData). */
	private static WapBrowserActivity openNews(int id) throws Exception {
		// Builds the page address from the base URL: id 1 gives base + "news/page.html?id=1".
		String url = TestServer.get().getBaseUrl() + "news/page.html?id=" + id;
		// MainTabFactory.OpenWithNewWindow is passed as the decorator class, which makes links
		// open in new WebViews, as the first test checks.
		Intent intent = WapBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), url,
				MainTabFactory.OpenWithNewWindow.class, null);
		// setup() takes the activity through create, start and resume, so its WebView has already
		// been told the URL when this returns.
		return Robolectric.buildActivity(WapBrowserActivity.class, intent).setup().get();
	}

	/**
	 * The tests rely on this lookup returning the WebView currently on show, which is how they
	 * tell the first window from the second.
	 */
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
		// The \A delimiter matches only at the start of the input, so next() returns the whole
		// body as one token; an empty body makes next() throw.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// Cuts between the tags, skipping the 7 characters of "<title>". A page without both tags
		// makes indexOf return -1 and substring throw, so every served page needs a title.
		String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));

		// The page is put into the shadow's history first, so back navigation in the activity
		// finds an entry for it.
		sw.pushEntryToHistory(url);
		sw.getWebViewClient().onPageStarted(web, url, null);
		// Progress 50 is a load midway, the point where the progress bar must show in place of the
		// loadingdroid view; the checks below run only when checkProgress is set.
		sw.getWebChromeClient().onProgressChanged(web, 50);
		if (checkProgress) {
			assertEquals(View.VISIBLE, visibility(wap, R.id.loadingprogress));
			assertEquals(View.GONE, visibility(wap, R.id.loadingdroid));
		}
		sw.getWebChromeClient().onReceivedTitle(web, title);
		// The callbacks follow the engine's order of title, progress 100, then finish; the first
		// test expects the title bar set and the progress bar gone once they are done.
		sw.getWebChromeClient().onProgressChanged(web, 100);
		sw.getWebViewClient().onPageFinished(web, url);
		// onPageFinished may itself load a URL. If that URL is the source-logging script, its
		// effect is played by hand below.
		String js = sw.getLastLoadedUrl();
		if (js.startsWith("javascript:window.jslog.showSource(")) {
			((JSHtmlSource) sw.getJavascriptInterface("jslog")).showSource(html);
			// Loading the javascript: URL overwrote the shadow's original URL; putting the page's
			// URL back keeps the view as if it never navigated.
			ReflectionHelpers.setField(sw, "originalUrl", url);
		}
		// Waits before returning, because the tests read the title bar right after this call.
		TestServer.settle(100);
		return title;
	}

	@Test
	public void opensANewsPageWithTitleAndProgressAndGoesBackThroughItsPages() throws Exception {
		WapBrowserActivity wap = openNews(1);
		WebView first = shownWebView(wap);
		ShadowWebView sw = shadowOf(first);
		// The URL from the launch intent reaches the WebView unchanged, and loadingdroid is
		// visible before any engine callback.
		assertEquals(TestServer.get().getBaseUrl() + "news/page.html?id=1", sw.getLastLoadedUrl());
		assertEquals(View.VISIBLE, visibility(wap, R.id.loadingdroid));

		String title1 = engineLoads(first, wap, true);
		assertFalse(title1.isEmpty());
		assertEquals(title1, titleBar(wap));
		assertEquals(View.GONE, visibility(wap, R.id.loadingprogress));

		// a link on the page opens in a new WebView, which is shown once its page has come
		String url2 = TestServer.get().getBaseUrl() + "news/page.html?id=2";
		// A return of true means the activity took the link instead of letting this view navigate.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(first, url2));
		// The new WebView is inserted at index 0 of the same parent, under the page still on show,
		// so getChildAt(0) finds it.
		WebView second = (WebView) ((ViewGroup) first.getParent()).getChildAt(0);
		assertNotSame(first, second);
		assertEquals(url2, shadowOf(second).getLastLoadedUrl());
		String title2 = engineLoads(second, wap, true);
		// The second view takes over only after engineLoads, that is, once its page has finished.
		assertSame(second, shownWebView(wap));
		assertEquals(title2, titleBar(wap));

		// back shows the first page again, with its title
		assertTrue(wap.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The back key was consumed by dropping the second window, and the first window's title
		// was put back in the title bar.
		assertSame(first, shownWebView(wap));
		assertEquals(title1, titleBar(wap));
	}

	@Test
	public void aPageThatCannotBeReachedIsRetriedTwiceThenShowsTheError() throws Exception {
		WapBrowserActivity wap = openNews(1);
		WebView web = shownWebView(wap);
		String url = shadowOf(web).getLastLoadedUrl();
		// Each of the first two failures reloads the same view once, so the reload count follows
		// the attempt number (1, then 2), and R.id.errmsg does not exist yet.
		for (int attempt = 1; attempt <= 2; attempt++) {
			shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "连接失败", url);
			assertEquals(attempt, shadowOf(web).getReloadInvocations());
			assertNull(wap.findViewById(R.id.errmsg));
		}
		// The third failure does not reload: the count stays at 2, and the error view appears with
		// the description passed to onReceivedError.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "连接失败", url);
		assertEquals(2, shadowOf(web).getReloadInvocations());
		assertTrue(((TextView) wap.findViewById(R.id.errmsg)).getText().toString().contains("连接失败"));
	}

	/** What the engine hands over for a video going full screen, and hears back when it closes. */
	private static class VideoCallback implements WebChromeClient.CustomViewCallback {
		/**
		 * Counts exits from full screen, so the test can check that each exit told the callback
		 * exactly once.
		 */
		int hidden;

		@Override
		public void onCustomViewHidden() {
			hidden++;
		}
	}

	@Test
	public void aVideoPlaysFullScreenUntilItEndsOrBackIsPressed() throws Exception {
		WapBrowserActivity wap = openNews(1);
		// the screen is declared portrait; Robolectric does not apply a declared orientation
		wap.setRequestedOrientation(wap.getPackageManager().getActivityInfo(wap.getComponentName(), 0).screenOrientation);
		WebView web = shownWebView(wap);
		engineLoads(web, wap, false);
		// The activity installs its own WapWebChromeClient, and isVideoFullscreen on it is the
		// state this test follows.
		WapWebChromeClient chrome = (WapWebChromeClient) shadowOf(web).getWebChromeClient();
		FrameLayout video = new FrameLayout(wap); // what the engine shows a playing video in
		SurfaceView surface = new SurfaceView(wap);
		surface.setFocusableInTouchMode(true);
		video.addView(surface);
		surface.requestFocus();
		VideoCallback callback = new VideoCallback();

		// Entering full screen also loads a javascript: URL into the page, which is why the last
		// loaded URL is checked next.
		chrome.onShowCustomView(video, callback);
		assertTrue(chrome.isVideoFullscreen());
		// the page is given a script that tells the app when the video ends, through an object
		// whose method page scripts may call
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("_VideoEnabledWebView.notifyVideoEnd()"));
		// The object registered under that name is a WapWebView, so the injected script's call
		// lands in its notifyVideoEnd.
		WapWebView videoObject = (WapWebView) shadowOf(web).getJavascriptInterface("_VideoEnabledWebView");
		assertTrue(WapWebView.class.getMethod("notifyVideoEnd").isAnnotationPresent(JavascriptInterface.class));
		// Calling notifyVideoEnd directly plays the script's call. Full screen ends only after the
		// wait, and by then the callback has been told once.
		videoObject.notifyVideoEnd();
		TestServer.settle(50);
		assertFalse(chrome.isVideoFullscreen());
		assertEquals(1, callback.hidden);

		// The same frame and callback are shown again to test the other way out.
		chrome.onShowCustomView(video, callback);
		assertTrue(chrome.isVideoFullscreen());
		// Back is consumed while a video is full screen: it ends full screen instead of leaving
		// the page, and the same WebView stays on show.
		assertTrue(wap.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(chrome.isVideoFullscreen());
		assertEquals(2, callback.hidden);
		assertSame(web, shownWebView(wap));
	}

	/** Opens its pages through the local jump page (a page whose onload calls jsjump.autoJump()). */
	public static class AutoJumpDecorator extends WapBrowserActivity.DefaultBrowserDecorator {
		public AutoJumpDecorator(WapBrowserActivity activity) {
			super(activity);
		}

		/**
		 * Returning true makes the activity load the local jump page first, instead of the
		 * requested URL.
		 */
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
		// All three page objects are already registered on the WebView at creation, before any
		// page has loaded.
		assertTrue(sw.getJavascriptInterface("jsutil") instanceof JSUtil);
		assertTrue(sw.getJavascriptInterface("jslog") instanceof JSHtmlSource);
		JSAutoJump jump = (JSAutoJump) sw.getJavascriptInterface("jsjump");
		// page scripts can only call methods marked for them
		assertTrue(JSUtil.class.getMethod("showExtraMenu", String[].class, String[].class, String[].class)
				.isAnnotationPresent(JavascriptInterface.class));
		assertTrue(JSHtmlSource.class.getMethod("showSource", String.class).isAnnotationPresent(JavascriptInterface.class));
		assertTrue(JSAutoJump.class.getMethod("autoJump").isAnnotationPresent(JavascriptInterface.class));

		// The first load is the jump page rather than url, and isAutoJumpUrl recognizes it for
		// this activity.
		String jumpPage = sw.getLastLoadedUrl();
		assertTrue(jumpPage, JSAutoJump.isAutoJumpUrl(wap, jumpPage));
		// The jump page goes into history the way a real load would put it there, so it is an
		// entry that back could return to.
		sw.pushEntryToHistory(jumpPage);
		// Plays the page's onload call; after the wait, the view has loaded the requested URL.
		jump.autoJump();
		TestServer.settle(100);
		assertEquals(url, sw.getLastLoadedUrl());
		assertEquals(engineLoads(web, wap, false), titleBar(wap));

		// back does not return to the jump page: the pages leave the key to the screen
		assertFalse(wap.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// goBack was never called, even though the jump page sits in history.
		assertEquals(0, sw.getGoBackInvocations());
	}

	/** What the page passes when a file input is tapped. */
	private static WebChromeClient.FileChooserParams accepting(final String type) {
		// MODE_OPEN asks for one existing file. The tests check only the accept type, and the
		// other getters return null or false.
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
		/**
		 * called separates a delivered null, which is a cancel, from no delivery at all; value
		 * keeps the last array handed over.
		 */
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
		// A return of true tells the engine the app has taken the request and will answer through
		// page later.
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, accepting("image/*")));

		// The picker does not open at once: the activity first starts PermissionsGrantActivity to
		// ask for the camera.
		Intent ask = shadowOf(wap).getNextStartedActivity();
		assertEquals(PermissionsGrantActivity.class.getName(), ask.getComponent().getClassName());
		PermissionsGrantActivity grant = Robolectric.buildActivity(PermissionsGrantActivity.class, ask).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(grant).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(grant).getNextStartedActivityForResult(); // the system's permission request
		// The grant is recorded in the shadow as well as reported in the result, so any later
		// permission check also sees it.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		grant.onRequestPermissionsResult(shadowOf(grant).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		// Once it has its answer, the grant screen finishes and the browser activity goes on to
		// the picker.
		assertTrue(grant.isFinishing());

		ShadowActivity.IntentForResult chooser = shadowOf(wap).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", pick.getType());
		// Nothing reaches the page before a result comes back.
		assertFalse(page.called);

		Uri picture = Uri.parse("content://media/external/images/media/7");
		// receiveResult hands the result to the activity under the chooser's request, and the
		// picked data URI goes on to the page as a one-element array.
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
		shadowOf(grant).getNextStartedActivityForResult(); // the system's permission request
		// refused with "don't ask again": the system no longer offers a rationale
		grant.onRequestPermissionsResult(shadowOf(grant).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		// A refusal still answers the page, with null; a file callback left unanswered keeps the
		// page's input from opening again. The loop below also checks that no chooser was started.
		assertTrue(page.called);
		assertNull(page.value);
		for (Intent started; (started = shadowOf(wap).getNextStartedActivity()) != null;) {
			assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
		}

		// The hint names the camera by the label that AppPermissionsFunctionDescript gives it, and
		// its positive button leads to system settings.
		AlertDialog hint = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertTrue(shadowOf(hint).getMessage().toString().contains(
				AppPermissionsFunctionDescript.getPermissionLabel(wap, Manifest.permission.CAMERA)));
		hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.settle(50);
		Intent settings = shadowOf(wap).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The data is this app's package: URI, so settings opens the app's own details page.
		assertEquals("package:" + wap.getPackageName(), settings.getDataString());
	}

	/** Stands in for the download service's binder: records the downloads it is asked for. */
	private static class RecordingDownloadService extends IDownloadService.Stub {
		final List<DownloadParams> started = new ArrayList<DownloadParams>();

		/**
		 * Records the task and returns its URL. startDownloadExtV2 routes here, so either entry
		 * point records the task once.
		 */
		@Override
		public String startDownloadExt(DownloadParams task) {
			started.add(task);
			return task.downloadUrl;
		}

		@Override
		public String startDownloadExtV2(DownloadParams task, boolean show) {
			return startDownloadExt(task);
		}

		@Override public void init() {}
		/**
		 * getCount reports the recorded downloads. The other calls do nothing, and startDownload
		 * returns null.
		 */
		@Override public int getCount() { return started.size(); }
		@Override public String startDownload(String url, String savedUri, long size, boolean dynamic, String extra,
				int restype, int ressubtype, byte[] extend, byte tasktype) { return null; }
		@Override public void startBatchDownload(List<DownloadParams> tasks) {}
		@Override public void cancelDownload(String savedUri, String url, String extra) {}
		@Override public void cancelBatchDownload(List<DownloadParams> tasks) {}
		@Override public void cancelAllDownload(int type, boolean deletefile) {}
		@Override public void pauseDownload(String savedUri, String url, String extra) {}
		@Override public void pauseBatchDownload(List<DownloadParams> tasks) {}
		@Override public void pauseAllDownload(int type) {}
		@Override public void deleteDownloadFile(String savedUri, String url, String extra, boolean del) {}
		@Override public void showToastMessage(int type, String message) {}
		@Override public void addListener(IDownloadListener listener) {}
		@Override public void removeListener(IDownloadListener listener) {}
		@Override public void exit(int pid) {}
		@Override public void setDownloadMaxCount(int count) {}
	}

	@Test
	public void aDownloadLinkGoesToTheDownloadManagerTheManifestNames() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RecordingDownloadService service = new RecordingDownloadService();
		// Any bind to DownloadService now connects to the recording binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service);
		DownloadManager.destroy(); // a manager of this application, which binds to the service above
		// DownloadManager's static tryCount is set to 0, whatever earlier tests left in it.
		ReflectionHelpers.setStaticField(DownloadManager.class, "tryCount", 0);

		try {
			WapBrowserActivity wap = openNews(1);
			String apk = TestServer.get().getBaseUrl() + "apk/helppoor.apk";
			// The WebView's download listener receives the link's headers, and the file name sits
			// in the Content-Disposition value.
			shadowOf(shownWebView(wap)).getDownloadListener().onDownloadStart(apk, "Mozilla/5.0",
					"attachment; filename=helppoor.apk", "application/vnd.android.package-archive", 1024);
			// Polls at most 40 times with a 100 ms wait each, about 4 s in all, because the
			// download reaches the service asynchronously. The loop stops as soon as one download
			// is recorded.
			for (int i = 0; i < 40 && service.started.isEmpty(); i++) {
				TestServer.settle(100);
			}
			assertEquals(1, service.started.size());
			assertEquals(apk, service.started.get(0).downloadUrl);
			// downloadTag is the filename taken from "attachment; filename=helppoor.apk".
			assertEquals("helppoor.apk", service.started.get(0).downloadTag);
		} finally {
			DownloadManager.destroy(); // later users bind to the real service again
		}
	}

	@Test
	public void aLinkOfAnotherSchemeGoesToTheAppThatTakesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
		// A link's VIEW intent carries the DEFAULT and BROWSABLE categories, so this filter lets
		// the registered activity resolve geo: URIs.
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addCategory(Intent.CATEGORY_BROWSABLE);
		geo.addDataScheme("geo");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);

		WapBrowserActivity wap = openNews(1);
		WebView web = shownWebView(wap);
		String page = shadowOf(web).getLastLoadedUrl();
		// handed on (Robolectric's activity manager takes it without recording it): the page stays
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "geo:39.9,116.4"));
		// The page URL is unchanged: the link went to the other app and was not loaded.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		// a scheme no app takes is left to the page
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchapp:open"));
	}

	@Test
	public void opensAPageInTheSystemBrowserOrElseInTheAppsOwn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String url = TestServer.get().getBaseUrl() + "news/page.html?id=4";
		// No activity resolves http yet, so launchWithSystemBrowser falls back to
		// WapBrowserActivity and carries the URL as its content URL.
		new LaunchUtil(app).launchWithSystemBrowser(url, null);
		Intent inApp = shadowOf(app).getNextStartedActivity();
		assertEquals(WapBrowserActivity.class.getName(), inApp.getComponent().getClassName());
		assertEquals(url, IntentUtil.getContentUrl(inApp));

		// Once an activity takes http links, the next launch goes explicitly to it, with the URL
		// as its data.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addCategory(Intent.CATEGORY_BROWSABLE);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		new LaunchUtil(app).launchWithSystemBrowser(url, null);
		Intent system = shadowOf(app).getNextStartedActivity();
		assertEquals(browser, system.getComponent());
		assertEquals(url, system.getDataString());
	}
}
