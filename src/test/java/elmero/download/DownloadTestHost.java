/*
 * Plays the system's part around DownloadService for the download tests. start wipes the task
 * table and FileProvider's cached roots, builds the service and registers its binder so that
 * bindService reaches it; stop exits through DownloadManager and shuts down every relay created
 * since. network sets the active connection, waitFor moves the main looper and real time on
 * together while polling, and task and tasks read the service's content provider. HoldingRelay
 * sits between the downloader and TestServer: it records Range headers and freezes each answer
 * after a fixed number of bytes until it is opened.
 */
package elmero.download;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.zentezo.helppoor.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import elmero.download.db.DbParams;

import static org.robolectric.Shadows.shadowOf;

/** The system's part in hosting the download service under Robolectric, for the download tests. */
public final class DownloadTestHost {

	private DownloadTestHost() {
	}

	/**
	 * Robolectric records startService and bindService but creates no service: this creates the
	 * DownloadService that DownloadManager's bind reaches, as the system would. The task table's
	 * helper lives as long as the process (as on a device), so earlier tests' rows go first; so do
	 * FileProvider's roots, kept per authority for the process while each test has its own data dir.
	 */
	public static DownloadService start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Rows from earlier tests would otherwise match task lookups on the same URL.
		app.getContentResolver().delete(DbParams.CONTENT_URI, null, null);
		// Reads FileProvider's private static sCache by reflection. Clearing it makes the next
		// lookup build its roots again under this test's data directory.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Robolectric returns this binder to any bindService call for DownloadService's component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		return service;
	}

	/**
	 * Unbinds and stops the service, as the app's exit does, so the next test binds its own, and
	 * stops the test's relays so that no download thread stays held.
	 */
	public static void stop() {
		// Exit comes first. relay.stop then opens each relay before shutting it, so no handler
		// thread stays in await.
		DownloadManager.exit(android.os.Process.myPid());
		synchronized (RELAYS) {
			for (HoldingRelay relay : RELAYS) {
				relay.stop();
			}
			RELAYS.clear();
		}
	}

	/**
	 * Every relay built during a test. It is locked on itself because relays add themselves from
	 * their constructor and stop clears the list.
	 */
	private static final List<HoldingRelay> RELAYS = new ArrayList<HoldingRelay>();

	/** Makes the active network a connected one of this type (ConnectivityManager.TYPE_*), or none for -1. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected network of the given type. null makes getActiveNetworkInfo report no
		// network.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Runs the main looper, its clock going on with the time (the service posts work with a
	 * delay), until the condition holds or the seconds are up; returns the condition.
	 */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		// Ten rounds a second: waitFor(10, c) polls up to 100 times. Each round moves the looper
		// clock 100 ms and sleeps 100 ms of real time so background threads progress, and the
		// condition is checked once more after the last round.
		for (int i = 0; i < seconds * 10; i++) {
			if (condition.call()) {
				return true;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return condition.call();
	}

	/** A column of the task row of this download (or order) URL, or null without such a row. */
	public static String task(String url, String column) {
		// Matches either column, so a task started from an order URL is still found by that URL
		// after its url column holds the resolved address. Only the first row is read.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DbParams.CONTENT_URI,
				new String[] {column}, "url=? OR order_url=?", new String[] {url, url}, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The number of task rows. */
	public static int tasks() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DbParams.CONTENT_URI, null, null,
				null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** The bytes the server stand-in serves at this path under its base URL. */
	public static byte[] standIn(String path) throws Exception {
		return read(new URL(TestServer.get().getBaseUrl() + path).openStream());
	}

	public static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end, which ends the loop. The finally closes the stream in
			// every case.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * A relay on 127.0.0.1 to the server stand-in that records each request's Range header and,
	 * until opened, holds every answer after its first bytes: a download through it stays part
	 * done for as long as a test needs.
	 */
	public static final class HoldingRelay {
		public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
		/** A permit for each answer being held. */
		public final Semaphore held = new Semaphore(0);
		private final CountDownLatch open = new CountDownLatch(1);
		private final HttpServer http;

		public HoldingRelay(final int holdAfter) throws Exception {
			final String base = TestServer.get().getBaseUrl();
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.setExecutor(Executors.newCachedThreadPool());
			http.createContext("/", ex -> {
				// String.valueOf stores the text "null" when a request has no Range header.
				String range = ex.getRequestHeaders().getFirst("Range");
				ranges.add(String.valueOf(range));
				// The relay path after "/gdhelp/", query included, is appended to the server's
				// base URL, so url("apk/x") forwards to base + "apk/x".
				HttpURLConnection c = (HttpURLConnection) new URL(base + ex.getRequestURI().toString()
						.substring("/gdhelp/".length())).openConnection();
				if (range != null) {
					c.setRequestProperty("Range", range);
				}
				// Only these two headers are copied, which keeps Content-Range on ranged answers.
				for (String h : new String[] {"Content-Type", "Content-Range"}) {
					if (c.getHeaderField(h) != null) {
						ex.getResponseHeaders().set(h, c.getHeaderField(h));
					}
				}
				ex.sendResponseHeaders(c.getResponseCode(), c.getContentLengthLong());
				try (InputStream in = c.getInputStream(); OutputStream out = ex.getResponseBody()) {
					byte[] buf = new byte[8192];
					long sent = 0;
					// Reads are capped so that sent lands exactly on holdAfter even after a short
					// read. With holdAfter 131072 and sent 126976 the cap is 4096, and after that
					// reads use the whole 8192-byte buffer.
					for (int n; (n = in.read(buf, 0, (int) Math.min(buf.length,
							sent < holdAfter ? holdAfter - sent : buf.length))) > 0; sent += n) {
						out.write(buf, 0, n);
						out.flush();
						// An answer is held only where it reaches holdAfter, and only while open
						// has not been called. Each held answer adds one permit to held.
						if (sent + n == holdAfter && open.getCount() > 0) {
							held.release();
							open.await();
						}
					}
				} catch (IOException | InterruptedException e) {
					// the download service dropped the connection (a pause)
				}
			});
			http.start();
			synchronized (RELAYS) {
				RELAYS.add(this);
			}
		}

		/** The stand-in's path (under its base URL) through this relay. */
		public String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + "/gdhelp/" + path;
		}

		/** Lets every answer through from now on. */
		public void open() {
			open.countDown();
		}

		/**
		 * open comes first, so handler threads blocked in await can finish before the server
		 * stops.
		 */
		public void stop() {
			open();
			http.stop(0);
		}
	}
}
