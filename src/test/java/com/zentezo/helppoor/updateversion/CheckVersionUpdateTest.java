/*
 * Checks the app-update flow against the test server's app data, read once into `current`. Each
 * test fakes the installed version through the package manager, opens a screen and inspects the
 * dialog that screen shows. A newer version offers a dismissible download whose APK goes to an
 * installer through the FileProvider. The same version yields a hint, and a version under the
 * minimum forces the download. `DownloadTestHost` is started before and stopped after every test,
 * so each test begins with its own download state.
 */
package com.zentezo.helppoor.updateversion;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.common.view.UpdateDialog;
import com.zentezo.helppoor.login.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

import elmero.download.DownloadTestHost;
import elmero.uiframe.util.LaunchUtil;

import static elmero.download.DownloadTestHost.read;
import static elmero.download.DownloadTestHost.standIn;
import static elmero.download.DownloadTestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionUpdateTest {

	/**
	 * MIME type an installer must accept for the install intent to resolve; the test also expects
	 * this exact type on that intent.
	 */
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	/** The stand-in's current app: versionName, minVersion, text, apk. */
	private static JSONObject current;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
		// The "app" object of the data file, decoded as UTF-8 so the Chinese text compares equal
		// to what the dialog renders.
		current = new JSONObject(new String(read(CheckVersionUpdateTest.class
				.getResourceAsStream("/com/zentezo/helppoor/server/data.json")), "UTF-8")).getJSONObject("app");
	}

	@Before
	public void host() throws Exception {
		DownloadTestHost.start();
	}

	@After
	public void exit() {
		DownloadTestHost.stop();
	}

	/** The version the installed app reports, as if another build were installed. */
	private void installedVersion(String versionName) throws Exception {
		// Overwrites the versionName in the package info the shadow package manager keeps, which
		// the update check reads as the installed version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
	}

	private static String text(Dialog dialog, int id) {
		// Casts without a check, so the id must name a TextView inside the dialog's layout.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void loginScreenOffersTheNewerVersionAndHandsItsApkToTheInstaller() throws Exception {
		// a package installer that takes APKs by content URI, as a device has
		ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
		// The installer activity must exist and carry a matching filter, or the install intent
		// resolves to nothing and no start is recorded.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
		filter.addDataScheme("content");
		filter.addDataType(APK_TYPE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
		// Bytes expected at the apk's server path; the download must reproduce them exactly and
		// the button label is sized from them.
		byte[] apk = standIn("apk/" + current.getString("apk"));

		Robolectric.buildActivity(LoginActivity.class).setup();
		assertTrue(waitFor(10, () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("广东扶贫 " + current.getString("versionName") + " 版本升级", text(dialog, R.id.title));
		assertEquals(Html.fromHtml(current.getString("text")).toString(), text(dialog, R.id.content));
		// Size in MB is bytes / 1048576 with pattern "#.00", which prints no leading zero: 524288
		// bytes gives "下载升级 (.50MB)", 3145728 gives "(3.00MB)".
		assertEquals("下载升级 (" + new DecimalFormat("#.00").format(apk.length / 1048576d) + "MB)",
				text(dialog, R.id.download));
		// A visible cancel button is what marks this update as optional; the forced case below
		// expects GONE.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancle).getVisibility());

		dialog.findViewById(R.id.download).performClick();
		assertTrue(waitFor(30, () -> "下载完成".equals(text(dialog, R.id.download))));
		Intent[] started = new Intent[1];
		// The one-element array carries the started intent out of the lambda, which can only
		// capture effectively final locals.
		assertTrue(waitFor(30, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
		Intent install = started[0];
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals(APK_TYPE, install.getType());
		assertEquals("com.zentezo.helppoor.fileprovider", install.getData().getAuthority());
		// Without the read-grant flag the installer could not open the content URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The downloaded file's path comes from the download host's task record for that URL,
		// under the key "localfile".
		File file = new File(DownloadTestHost.task(TestServer.get().getBaseUrl() + "apk/" + current.getString("apk"),
				"localfile"));
		assertArrayEquals(apk, read(new FileInputStream(file)));
		// the installer reaches that file through the app's FileProvider
		Cursor shared = app.getContentResolver().query(install.getData(), null, null, null, null);
		assertTrue(shared.moveToFirst());
		// The provider must expose the same file: its display name and size match the file on disk
		// and the expected bytes.
		assertEquals(file.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(apk.length, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
		shared.close();
	}

	@Test
	public void personCenterSaysSoWhenTheVersionIsCurrent() throws Exception {
		// Reporting exactly the server's versionName means no update is offered.
		installedVersion(current.getString("versionName"));
		TestSession.logIn();
		Intent intent = new LaunchUtil(app).getLaunchIntent(app.getString(R.string.tab_person_center),
				"helpPoor://person_center", null, false);
		// The screen class is taken from the intent LaunchUtil resolves for the route, so the test
		// follows whatever activity that route maps to.
		Activity center = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		TestServer.settle(300);

		center.findViewById(R.id.rl_update).performClick();
		assertTrue(waitFor(10, () -> ShadowDialog.getLatestDialog() instanceof HintsDialog));
		assertEquals("你当前使用的是最新版本", text(ShadowDialog.getLatestDialog(), R.id.hints));
	}

	@Test
	public void anUpdateBelowTheMinimumVersionIsForcedAndCannotBeDismissed() throws Exception {
		installedVersion("0.1"); // below the stand-in's minVersion
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(waitFor(10, () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.cancle).getVisibility());
		// Back must neither close a forced dialog nor leave the login screen open; the activity
		// finishes instead.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertTrue(login.isFinishing());
		// the download starts without a click
		String url = TestServer.get().getBaseUrl() + "apk/" + current.getString("apk");
		// A non-null "state" for the APK's URL shows a download task exists although nothing was
		// clicked.
		assertTrue(waitFor(10, () -> DownloadTestHost.task(url, "state") != null));
	}
}
