/*
 * Checks that on a kernel without /proc/uid_stat, TrafficStats reports no support, and that the
 * totals since first use and a per-UID count all come back as 0 instead of throwing.
 */
package elmero.net;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The counters come from the kernel's /proc/uid_stat, which only Android kernels had: where it is
 * missing, the traffic since first use reads as none rather than failing.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatsTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	@Test
	public void withoutUidStatNothingIsCounted() {
		assertFalse(TrafficStats.trafficStatsSupport());
		TrafficStats stats = TrafficStats.getInstance();
		assertEquals(0, stats.getMyUsedTxBytes());
		assertEquals(0, stats.getMyUsedRxBytes());
		// The lookup by UID, here the test process's own, reads the same missing source and also
		// gives 0.
		assertEquals(0, stats.getMyTxBytes(android.os.Process.myUid()));
	}
}
