/*
 * Checks the download service's mobile-network rules and its notification under Robolectric. The
 * tests cover the size-setting dialog, the confirmation asked before a download over the set size
 * resumes or starts, waiting for Wi-Fi after DownloadSDK.init, and the ongoing notification while
 * a download runs. Dialogs arrive through DialogDelegateActivity: dialogActivity builds it from
 * the intent the service starts, and ShadowAlertDialog then finds the AlertDialog it shows. Setup
 * and teardown share DownloadTestHost with the other download tests.
 */
package elmero.download;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentezo.helppoor.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import elmero.download.util.Utils;
import elmero.uiframe.activity.DialogDelegateActivity;
import elmero.uiframe.activity.SchemeBrowserLauncher;

import static elmero.download.DownloadTestHost.task;
import static elmero.download.DownloadTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** When the download service asks first, waits for Wi-Fi, and shows its notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPolicyTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Before
	public void host() throws Exception {
		DownloadTestHost.start();
	}

	@After
	public void exit() {
		DownloadTestHost.stop();
	}

	/** Opens the dialog activity the service asked for (passing over installs), as the system would. */
	private DialogDelegateActivity dialogActivity() throws Exception {
		// A one-element array, because the lambda cannot assign a local. getNextStartedActivity
		// takes each intent off the list, so intents for other components are passed over on the
		// way.
		Intent[] started = new Intent[1];
		assertTrue(waitFor(10, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				&& started[0].getComponent() != null
				&& DialogDelegateActivity.class.getName().equals(started[0].getComponent().getClassName())));
		// setup takes the activity to the resumed state, so it shows its dialog.
		return Robolectric.buildActivity(DialogDelegateActivity.class, started[0]).setup().get();
	}

	@Test
	public void asksBeforeDownloadsAboveTheSetSizeOnAMobileNetwork() throws Exception {
		DownloadTestHost.network(ConnectivityManager.TYPE_WIFI);
		// The big download is first left paused part way on Wi-Fi, then the network switches to
		// mobile, so the resume falls under the size rule.
		DownloadTestHost.HoldingRelay relay = new DownloadTestHost.HoldingRelay(128 * 1024);
		final String big = relay.url("apk/helppoor.apk");
		DownloadManager.startDownload(app, DownloadParams.buildAppParams(null, big, null, "helppoor"));
		assertTrue(waitFor(20, () -> relay.held.availablePermits() == 3));
		DownloadManager.pauseDownload(null, big, null);
		assertTrue(waitFor(10, () -> "3".equals(task(big, "state"))));
		relay.open();
		DownloadTestHost.network(ConnectivityManager.TYPE_MOBILE);

		// the size setting: unset it reads "never remind" (500M); set to 0M, every download asks
		Only4WifiThresholdDialogFactory.showDialog(app, "setting");
		dialogActivity();
		// The latest dialog is the one the activity has just shown.
		AlertDialog setting = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = (TextView) setting.findViewById(R.id.downloadmessage);
		assertEquals("当前设定：永不提醒", message.getText().toString());
		((SeekBar) setting.findViewById(R.id.downloadseekbar)).setProgress(0);
		assertEquals("当前设定：0M", message.getText().toString());
		// Confirming stores the seekbar's value. After a short settle the stored limit reads 0, so
		// every later download on mobile asks first.
		setting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.settle(100);
		assertEquals(0, Utils.getRealDownloadLimitedSize(app));

		// a paused download asks before going on
		DownloadManager.startDownload(app, DownloadParams.buildAppParams(null, big, null, "helppoor"));
		// Resuming the paused download on mobile starts the dialog activity instead of downloading
		// at once.
		dialogActivity();
		AlertDialog goOn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载确认", shadowOf(goOn).getTitle().toString());
		assertTrue(shadowOf(goOn).getMessage().toString(),
				shadowOf(goOn).getMessage().toString().matches("您正在使用2G/3G/4G网络，文件总大小\\d+\\.\\dM，.*"));
		// The message must carry the total size with one decimal, such as 1.5M. Confirming lets
		// the download run to state 4.
		goOn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(30, () -> "4".equals(task(big, "state"))));

		// so does a new one
		final String small = TestServer.get().getBaseUrl() + "apk/helppoor-1.0.apk";
		DownloadParams params = DownloadParams.buildAppParams(null, small, null, "old");
		// The size is given with the params. The dialog below appears before any task row exists.
		params.length = DownloadTestHost.standIn("apk/helppoor-1.0.apk").length;
		DownloadManager.startDownload(app, params);
		DialogDelegateActivity ask = dialogActivity();
		AlertDialog single = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前设定：0M", ((TextView) single.findViewById(R.id.downloadlimitmessage)).getText().toString());
		// There is no task row until the user confirms.
		assertNull(task(small, "state"));
		single.findViewById(R.id.btn_ok).performClick();
		// Pressing ok finishes the dialog activity, and the download then runs to completion.
		assertTrue(ask.isFinishing());
		assertTrue(waitFor(20, () -> "4".equals(task(small, "state"))));
	}

	@Test
	public void afterSdkInitABigDownloadOnAMobileNetworkWaitsForWifi() throws Exception {
		// After DownloadSDK.init(app, true) and a limit of 1, a big download on mobile must reach
		// state 11 without starting any activity, so no dialog is shown.
		DownloadSDK.init(app, true);
		Utils.setDownloadLimitedSize(app, 1);
		DownloadTestHost.network(ConnectivityManager.TYPE_MOBILE);
		final String url = TestServer.get().getBaseUrl() + "apk/helppoor.apk";
		DownloadParams params = DownloadParams.buildAppParams(null, url, null, "helppoor");
		params.length = DownloadTestHost.standIn("apk/helppoor.apk").length;

		DownloadManager.startDownload(app, params);
		assertTrue(waitFor(10, () -> "11".equals(task(url, "state"))));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A host app whose launcher opens a downloads screen from the download notification. */
	public static class DownloadsScreenLauncher extends SchemeBrowserLauncher {
		public DownloadsScreenLauncher(Context context) {
			super(context);
		}

		@Override
		public Intent getDownloadNotificationIntent() {
			// The action the notification test looks for inside the target.intent extra.
			return new Intent("downloads");
		}
	}

	@Test
	public void notifiesWhileDownloadsRun() throws Exception {
		// Points the app's metadata at DownloadsScreenLauncher, so the notification's tap intent
		// comes from it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("browser.launcher.class", DownloadsScreenLauncher.class.getName());
		DownloadTestHost.network(ConnectivityManager.TYPE_WIFI);
		DownloadTestHost.HoldingRelay relay = new DownloadTestHost.HoldingRelay(128 * 1024);
		final String url = relay.url("apk/helppoor.apk");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		DownloadManager.startDownload(app, DownloadParams.buildAppParams(null, url, null, "helppoor"));
		assertTrue(waitFor(20, () -> relay.held.availablePermits() == 3));
		// While the connections are held, the ongoing notification is posted under NF_ID, with the
		// texts checked below.
		Notification running = shadowOf(nm).getNotification(DownLoadsNotification.NF_ID);
		assertNotNull(running);
		assertEquals("当前有1个下载任务...", shadowOf(running).getContentTitle().toString());
		assertEquals("1个任务正在进行", shadowOf(running).getContentText().toString());
		assertEquals("开始下载helppoor", running.tickerText.toString());
		assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The tap opens a wrapping intent, and its target.intent extra is the launcher's own
		// downloads intent.
		Intent tap = shadowOf(running.contentIntent).getSavedIntent();
		assertEquals("downloads", ((Intent) tap.getParcelableExtra("target.intent")).getAction());

		// Once the task is paused nothing runs, and the notification must disappear within five
		// seconds.
		DownloadManager.pauseDownload(null, url, null);
		assertTrue(waitFor(10, () -> "3".equals(task(url, "state"))));
		assertTrue(waitFor(5, () -> shadowOf(nm).getNotification(DownLoadsNotification.NF_ID) == null));
	}
}
