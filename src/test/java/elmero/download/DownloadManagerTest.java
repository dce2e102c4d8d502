/*
 * Runs DownloadManager end to end under Robolectric against the shared TestServer: a
 * multi-connection ranged download with pause and resume, counting and removing tasks while a
 * listener is attached, building an APK from a patch and the installed APK, and an order URL that
 * resolves to a file and a report. Before each test, DownloadTestHost.start empties the task table
 * and binds a fresh DownloadService, and after it DownloadTestHost.stop exits and closes any
 * relays. Task state is read straight from the task table through task(url, column), and waitFor
 * drives the main looper so the service's posted work runs while the test polls.
 */
package elmero.download;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.zentezo.helppoor.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static elmero.download.DownloadTestHost.read;
import static elmero.download.DownloadTestHost.standIn;
import static elmero.download.DownloadTestHost.task;
import static elmero.download.DownloadTestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() throws Exception {
		// Obtained once per class so that every test shares one server and its base URL.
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

	/** What DownloadProgressStdReceiver hands on: each progress broadcast's state and offset. */
	private final List<String> progress = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Registers a receiver that adds one "state:offset/length" line to progress for each progress
	 * broadcast. Lines build up for the whole test, and the assertions read either the last line
	 * or search the whole list.
	 */
	private void followProgress() {
		DownloadProgressStdReceiver.registerMe(app, new DownloadProgressStdReceiver(
				new DownloadProgressStdReceiver.UpdateProgressListener() {
					@Override
					public void updateProgress(DownloadProgressData data) {
						progress.add(data.mItemState + ":" + data.mDownloadOffset + "/" + data.mDownloadLength);
					}
				}));
	}

	@Test
	public void downloadsInThreeRangedConnectionsAndResumesAfterAPause() throws Exception {
		DownloadTestHost.network(ConnectivityManager.TYPE_WIFI);
		// Each answer through this relay stops after 131072 bytes (128 * 1024) until relay.open is
		// called, so the download stays part done.
		DownloadTestHost.HoldingRelay relay = new DownloadTestHost.HoldingRelay(128 * 1024);
		final String url = relay.url("apk/helppoor.apk");
		byte[] apk = standIn("apk/helppoor.apk");
		followProgress();

		DownloadManager.startDownload(app, DownloadParams.buildAppParams(null, url, null, "helppoor"));
		// Three permits mean three connections have each delivered their first 131072 bytes and
		// are now blocked in the relay.
		assertTrue(waitFor(20, () -> relay.held.availablePermits() == 3));
		// Gives the service time to record that progress before the range and state checks.
		TestServer.settle(500);
		// on Wi-Fi three ranged connections at once, each held part way
		assertEquals(3, relay.ranges.size());
		for (String range : relay.ranges) {
			assertTrue(range, range.startsWith("bytes="));
		}
		// State 2 is what the task row shows while its connections are running.
		assertEquals("2", task(url, "state"));

		// Pausing makes the service drop the three held connections. State 3 is what the row shows
		// once the task is paused.
		DownloadManager.pauseDownload(null, url, null);
		assertTrue(waitFor(10, () -> "3".equals(task(url, "state"))));
		// Releases the relay threads still waiting in open.await so they end against the dropped
		// connections. The last progress line must then stand at 3 * 131072 = 393216 bytes out of
		// apk.length.
		relay.open();
		TestServer.settle(500);
		// paused at what the three connections wrote
		assertEquals("3:" + 3 * 128 * 1024 + "/" + apk.length, progress.get(progress.size() - 1));

		// Cleared so that the loop below sees only the requests made by the resumed download.
		relay.ranges.clear();
		DownloadManager.startDownload(app, DownloadParams.buildAppParams(null, url, null, "helppoor"));
		assertTrue(waitFor(30, () -> "4".equals(task(url, "state"))));
		// localfile is the path the service wrote to. Matching its bytes against the server's file
		// shows that the resumed parts joined up correctly.
		File file = new File(task(url, "localfile"));
		assertArrayEquals(apk, read(new FileInputStream(file)));
		// resumed where each connection stopped: less than the whole file fetched again
		long fetched = 0;
		// Each resumed request must carry a closed range "bytes=start-end": a start of 0 would
		// mean a part began again, and the split needs both ends. For "bytes=131072-262143" the
		// part adds 262143 - 131072 + 1 = 131072 bytes to fetched.
		for (String range : relay.ranges) {
			String[] se = range.substring("bytes=".length()).split("-");
			assertFalse(range, se[0].equals("0"));
			fetched += Long.parseLong(se[1]) - Long.parseLong(se[0]) + 1;
		}
		// If resuming had fetched everything again, fetched would reach apk.length.
		assertTrue(fetched + " of " + apk.length, fetched < apk.length);
		TestServer.settle(300);
		// A final broadcast must report state 4, with the offset equal to the length.
		assertTrue(progress.toString(), progress.contains("4:" + apk.length + "/" + apk.length));
	}

	/** The service bound, as the app's first download call leaves it. */
	private static void bound() throws Exception {
		DownloadManager.startService(RuntimeEnvironment.getApplication());
		// Polls up to ten seconds of looper time until the bind, answered with the binder
		// DownloadTestHost.start registered, shows up in DownloadManager.
		assertTrue(waitFor(10, () -> DownloadManager.getDownloadService() != null));
	}

	@Test
	public void countsPausesDeletesAndCancelsTasksAndTellsListenersUntilRemoved() throws Exception {
		DownloadTestHost.network(ConnectivityManager.TYPE_WIFI);
		DownloadTestHost.HoldingRelay relay = new DownloadTestHost.HoldingRelay(128 * 1024);
		final String big = relay.url("apk/helppoor.apk");
		// small is served straight from TestServer, without the relay, so it finishes. offline is
		// a URL that is only ever started while there is no network.
		final String small = TestServer.get().getBaseUrl() + "apk/helppoor-1.0.apk";
		final String offline = TestServer.get().getBaseUrl() + "apk/helppoor.apk";
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		// Records "state url" for every action callback, so the test can check which states
		// reached the listener and that none arrive after it is removed.
		IDownloadListener listener = new IDownloadListener.Stub() {
			@Override
			public void onDownloadAction(String url, String name, String file, long offset, long length, int state,
					long time, int resType, int resSubtype, int type, float speed) {
				heard.add(state + " " + url);
			}

			@Override
			public void onDownloadEvent(String event, String tag) {
			}
		};
		bound();
		DownloadManager.addListener(listener);
		DownloadManager.startDownload(app, DownloadParams.buildAppParams(null, small, null, "old"));
		assertTrue(waitFor(10, () -> "4".equals(task(small, "state"))));
		// started without a network, a download fails at once
		DownloadTestHost.network(-1);
		// network(-1) leaves no active network, and the task is expected to reach state 255
		// without delay.
		DownloadManager.startDownload(app, DownloadParams.buildAppParams(null, offline, null, "none"));
		assertTrue(waitFor(10, () -> "255".equals(task(offline, "state"))));
		DownloadTestHost.network(ConnectivityManager.TYPE_WIFI);
		DownloadManager.startDownload(app, DownloadParams.buildAppParams(null, big, null, "new"));
		// Waits only for the first held answer, so big has begun but cannot finish.
		assertTrue(waitFor(20, () -> relay.held.availablePermits() > 0));
		assertTrue(heard.toString(), heard.contains("4 " + small) && heard.contains("2 " + big));
		// Three rows exist at this point: small done, offline failed and big running. The counts
		// expected are one running, two not downloaded and one in error.
		assertEquals(1, DownloadManager.getCount());
		assertEquals(2, DownloadManager.queryUnDownloadedCount(app));
		assertEquals(1, DownloadManager.queryErrorCount(app));

		// Pauses every task, which brings the running count down to 0.
		DownloadManager.pauseAllDownload(app, 0);
		assertTrue(waitFor(10, () -> "3".equals(task(big, "state"))));
		assertEquals(0, DownloadManager.getCount());
		DownloadManager.removeListener(listener);
		// The listener's size after removal. The delete and cancels below must add nothing to it.
		int told = heard.size();

		// The path is read before deleting, because the row and its localfile column go away.
		File smallFile = new File(task(small, "localfile"));
		// With true as the last argument, both the row and the downloaded file are expected to go.
		DownloadManager.deleteDownload(app, null, small, null, true);
		assertTrue(waitFor(10, () -> task(small, "state") == null));
		assertFalse(smallFile.exists());
		File bigFile = new File(task(big, "localfile"));
		// Cancelling the paused big download removes its row and its partial file.
		DownloadManager.cancelDownload(null, big, null);
		assertTrue(waitFor(10, () -> task(big, "state") == null));
		assertFalse(bigFile.exists());
		// Only the failed offline row is left, and this clears it.
		DownloadManager.cancelAllDownload(app, 0, true);
		assertTrue(waitFor(10, () -> DownloadTestHost.tasks() == 0));
		assertEquals(told, heard.size());
	}

	@Test
	public void assemblesTheNewApkFromAPatchAndTheInstalledApk() throws Exception {
		DownloadTestHost.network(ConnectivityManager.TYPE_WIFI);
		// the installed app is the stand-in's version 1.0 package
		File installed = new File(app.getFilesDir(), "installed.apk");
		// Writes the old version's bytes as the installed APK. The next lines point Robolectric's
		// package info for this app at that file, so the patch step finds it as the base.
		FileOutputStream out = new FileOutputStream(installed);
		out.write(standIn("apk/helppoor-1.0.apk"));
		out.close();
		PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		self.applicationInfo.sourceDir = installed.getPath();
		self.applicationInfo.publicSourceDir = installed.getPath();

		final String url = TestServer.get().getBaseUrl() + "patch/helppoor.apk?from=helppoor-1.0.apk";
		DownloadParams params = DownloadParams.buildAppParams(null, url, null, "helppoor");
		// resSubtype 3 together with the app's own package name is what this test sets for the
		// patch path. The result must equal the full new APK byte for byte.
		params.resSubtype = 3;
		params.setPackageName(app.getPackageName());
		DownloadManager.startDownload(app, params);
		assertTrue(waitFor(30, () -> "4".equals(task(url, "state"))));
		assertArrayEquals(standIn("apk/helppoor.apk"), read(new FileInputStream(task(url, "localfile"))));
	}

	@Test
	public void downloadsWhatAnOrderNamesAndReportsTheDownload() throws Exception {
		String base = TestServer.get().getBaseUrl();
		// An order URL that the server resolves to the old APK.
		final String order = base + "os/order.action?requestid=queryorder_v1&contentid=helppoor-1.0.apk&type=1";
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		bound();
		DownloadManager.addListener(new IDownloadListener.Stub() {
			@Override
			public void onDownloadAction(String url, String name, String file, long offset, long length, int state,
					long time, int resType, int resSubtype, int type, float speed) {
			}

			@Override
			public void onDownloadEvent(String event, String tag) {
				events.add(event + " " + tag);
			}
		});
		// The order URL goes straight into the DownloadParams constructor, and the other arguments
		// are used as they stand.
		DownloadManager.startDownload(app, new DownloadParams(order, null, null, null, -1L, true, null, 7, 0, null,
				(byte) 1));
		assertTrue(waitFor(20, () -> "4".equals(task(order, "state"))));
		// After completion the row's url column holds the resolved APK address, while task still
		// finds the row by its order_url.
		assertEquals(base + "apk/helppoor-1.0.apk", task(order, "url"));
		assertArrayEquals(standIn("apk/helppoor-1.0.apk"), read(new FileInputStream(task(order, "localfile"))));
		// The report address comes back with the order. The service is expected to call it and
		// announce the success as an event tagged with that address.
		assertEquals(base + "os/report.action?contentid=helppoor-1.0.apk", task(order, "report_url"));
		assertTrue(events.toString(), waitFor(10, () -> events.contains("event_downloadreport_successed "
				+ base + "os/report.action?contentid=helppoor-1.0.apk")));
	}
}
