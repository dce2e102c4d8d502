package elmero.uiframe.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.server.HelpPoorServer;
import com.zentezo.helppoor.uiitem.NoMoreDataItemData;
import com.zentezo.helppoor.uiitem.PoorFamilyListItemData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.time.Duration;

import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * List screens opened from their helpPoor:// paths: the village's households (poor_list, a paged
 * list loaded from the server) and the person center (rows from an item creator and a memory
 * factory).
 */
@RunWith(RobolectricTestRunner.class)
public class ListBrowserActivityTest {

	/**
	 * The server and its original port are kept, so serverUp can restart it on the same port the
	 * app's URLs already point to.
	 */
	private static HelpPoorServer server;
	private static int port;

	@BeforeClass
	public static void server() throws Exception {
		server = TestServer.get();
		port = URI.create(server.getBaseUrl()).getPort();
	}

	private static ListBrowserActivity open(String path, String title) throws Exception {
		Intent intent = new LaunchUtil(RuntimeEnvironment.getApplication()).getLaunchIntent(title, path, null, false);
		ListBrowserActivity list = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		return list;
	}

	/** Lets the list's delayed check for a next page run, then its load answer. */
	private static void checkNextPage() throws Exception {
		// Advancing the main looper by 500 ms lets the list's delayed next-page check fire; settle
		// then gives the resulting load time to answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TestServer.settle(1500);
	}

	private static String items(ListBrowserActivity list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getItemCount(); i++) {
			// A null item is written as "footer", so the output reads like "PoorFamilyListItemData
			// ... NoMoreDataItemData ListDownToBottomHintItem".
			b.append(list.getItem(i) == null ? "footer" : list.getItem(i).getClass().getSimpleName()).append(' ');
		}
		return b.toString().trim();
	}

	private static String households(ListBrowserActivity list) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getItemCount(); i++) {
			if (list.getItem(i) instanceof PoorFamilyListItemData) {
				// Each household row is rendered through the adapter's getView to read its name
				// view; items of other types are skipped.
				View row = lv.getAdapter().getView(i, null, lv);
				b.append(((TextView) row.findViewById(R.id.tv_poor_name)).getText()).append(' ');
			}
		}
		return b.toString().trim();
	}

	private static void serverDown() {
		server.stop();
	}

	private static void serverUp() throws Exception {
		server.start(port);
	}

	@Test
	public void aUrlListLoadsItsFirstPageThenFindsNoMoreData() throws Exception {
		TestSession.logIn();
		ListBrowserActivity list = open("helpPoor://poor_list", "石桥村");
		assertEquals("张大山 李秀英 王有福 陈阿婆", households(list));

		checkNextPage();
		// After the second page check, the list must end with the no-more-data item followed by
		// the bottom hint.
		assertTrue(items(list), items(list).endsWith(NoMoreDataItemData.class.getSimpleName() + " ListDownToBottomHintItem"));
	}

	@Test
	public void aFirstPageThatFailsShowsTheErrorViewAndATapLoadsAgain() throws Exception {
		TestSession.logIn();
		ListBrowserActivity list;
		// The first load fails because the server is down while the screen opens.
		serverDown();
		try {
			list = open("helpPoor://poor_list", "石桥村");
		} finally {
			serverUp();
		}
		TextView message = (TextView) list.findViewById(R.id.errmsg);
		assertNotNull(ScreenText.describe(list), message);
		assertTrue(message.isShown());
		assertEquals(0, list.getItemCount());
		// On a failed first load the error view replaces the list: no items are shown and the list
		// itself is hidden.
		assertFalse(list.findViewById(android.R.id.list).isShown());

		((View) message.getParent()).performClick();
		TestServer.settle(1500);
		assertEquals("张大山 李秀英 王有福 陈阿婆", households(list));
		assertTrue(list.findViewById(android.R.id.list).isShown());
		assertEquals(null, list.findViewById(R.id.errmsg));
	}

	@Test
	public void aNextPageThatFailsShowsTheRetryRowWhichLoadsItAgain() throws Exception {
		TestSession.logIn();
		ListBrowserActivity list = open("helpPoor://poor_list", "石桥村");
		serverDown();
		try {
			checkNextPage();
		} finally {
			serverUp();
		}
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The last item is the footer. It is rendered directly to check that the error layout is
		// visible and the loading layout is gone after the failed page.
		View footer = lv.getAdapter().getView(list.getItemCount() - 1, null, lv);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.linearLayout_loaderroritem).getVisibility());
		assertEquals(View.GONE, footer.findViewById(R.id.linearLayout_loadingitem).getVisibility());

		// The retry button reloads the failed page, after which the list reaches its no-more-data
		// end with the same four households.
		footer.findViewById(R.id.imageButton_retry).performClick();
		TestServer.settle(1500);
		assertTrue(items(list), items(list).contains(NoMoreDataItemData.class.getSimpleName()));
		assertEquals("张大山 李秀英 王有福 陈阿婆", households(list));
	}

	@Test
	public void aListFromAnItemCreatorShowsItsMemoryFactoryWithoutTheServer() throws Exception {
		TestSession.logIn();
		// The server stays down for the whole open, so the person center must be built from its
		// memory factory and the session alone; the logged-in name shown is "admin".
		serverDown();
		ListBrowserActivity center;
		try {
			center = open("helpPoor://person_center", "个人中心");
		} finally {
			serverUp();
		}
		assertEquals("admin", ((TextView) center.findViewById(R.id.username)).getText().toString());
		assertFalse(center.loadingIndicatorIsShown());
		assertEquals(null, center.findViewById(R.id.errmsg));
	}
}
