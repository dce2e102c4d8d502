/*
 * Checks the Range header `DownloadHeaderMaker` writes for whole files, for blocks and for the
 * CMWAP gateway. `range` plants a dummy Range first, so a null result shows the maker removed it,
 * and a suffix shows it added a second header. Over CMWAP whole-file requests are capped per
 * request, while block ranges are not.
 */
package elmero.download;

import com.zentezo.helppoor.TestServer;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Range each download request asks for. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHeaderMakerTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the app starts with each test and asks its server for its settings
	}

	/**
	 * Runs before the class's own tests, so the static `server()` has already started the server
	 * this application asks.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static String range(DownloadHeaderMaker maker) {
		HttpGet get = new HttpGet("http://127.0.0.1/f.apk");
		get.addHeader("Range", "bytes=1-2");
		maker.makeHeader(get, false);
		Header[] ranges = get.getHeaders("Range");
		// Reports the last Range header, adding " (twice)" if more than one remains, so a stale
		// header left beside a new one fails the comparison.
		return ranges.length == 0 ? null : ranges[ranges.length - 1].getValue() + (ranges.length > 1 ? " (twice)" : "");
	}

	private static DownloadBlock block(long start, long current, long end) {
		// Start, current and end offsets; the range starts at current, and an end of 0 leaves it
		// open.
		DownloadBlock b = new DownloadBlock();
		b.setStartOffset(start);
		b.setCurrentOffset(current);
		b.setEndOffset(end);
		return b;
	}

	@Test
	public void rangesByOffsetBlockAndNetwork() {
		DownloadTestHost.network(ConnectivityManager.TYPE_WIFI);
		// a whole file: from the offset on, none from the start
		assertEquals(null, range(new DownloadHeaderMaker(app, 0, 5000, 7, 0)));
		assertEquals(null, range(new DownloadHeaderMaker(app, -1, 5000, 7, 0)));
		assertEquals("bytes=300-", range(new DownloadHeaderMaker(app, 300, 5000, 7, 0)));
		// a block: from its current offset to its (exclusive) end, or on to the file's end
		assertEquals("bytes=500-999", range(new DownloadHeaderMaker(app, block(0, 500, 1000), 7, 0, null)));
		assertEquals("bytes=200-", range(new DownloadHeaderMaker(app, block(0, 200, 0), 7, 0, null)));

		// over the CMWAP gateway at most 1000K a request, 100K for the first
		NetworkInfo cmwap = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cmwap).setExtraInfo("cmwap");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(cmwap);
		// The first request over CMWAP asks 100K: 0 + 102400 - 1 gives bytes=0-102399.
		assertEquals("bytes=0-102399", range(new DownloadHeaderMaker(app, 0, 5000000, 7, 0)));
		// Later requests ask 1000K: 2048000 + 1024000 - 1 gives 3071999.
		assertEquals("bytes=2048000-3071999", range(new DownloadHeaderMaker(app, 2048000, 5000000, 7, 0)));
		// The cap stops at the file's last byte: length 2500000 ends the range at 2499999.
		assertEquals("bytes=2048000-2499999", range(new DownloadHeaderMaker(app, 2048000, 2500000, 7, 0)));
		// A block keeps its own range over CMWAP as well.
		assertEquals("bytes=500-999", range(new DownloadHeaderMaker(app, block(0, 500, 1000), 7, 0, null)));
	}
}
