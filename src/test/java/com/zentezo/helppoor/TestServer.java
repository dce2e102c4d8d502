/*
 * Holds one HelpPoorServer per class loader. The first get creates it and later calls share it,
 * and get writes its base URL to the helppoor.base.url system property for the app to read. settle
 * drives Robolectric's main looper so callbacks posted by background loads run on the test thread.
 */
package com.zentezo.helppoor;

import android.os.Looper;

import java.net.BindException;

import com.zentezo.helppoor.server.HelpPoorServer;

import static org.robolectric.Shadows.shadowOf;

/** The server stand-in, started once for the test run on 127.0.0.1, and the app pointed at it. */
public final class TestServer {

	private static HelpPoorServer server;

	private TestServer() {
	}

	/**
	 * Call from @BeforeClass. The build sets helppoor.port and helppoor.base.url for the whole test
	 * run, so the app never reaches the code's own address; the stand-in starts on that port.
	 */
	public static synchronized HelpPoorServer get() throws Exception {
		if (server == null) {
			server = new HelpPoorServer();
			try {
				// With helppoor.port unset the port is 0, which lets the system pick any free
				// port.
				server.start(Integer.getInteger("helppoor.port", 0));
			} catch (BindException e) {
				// A test class with its own Robolectric sandbox: the run's stand-in holds the port,
				// so this sandbox gets its own, which its URLConfig reads when it first loads.
				server.start(0);
			}
			System.setProperty("helppoor.base.url", server.getBaseUrl());
		}
		return server;
	}

	/** Runs the main looper until the background loads have answered, or the time is up. */
	public static void settle(long millis) throws InterruptedException {
		// The loop runs at least once even for millis 0, and the main looper is idled once more
		// after the deadline so work posted during the last sleep still runs.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
