/*
 * Covers ListBrowserActivity modes driven only by test factories. A local HttpServer serves /rows
 * as two XML pages of three rows, each row prefixed with the current edition. XmlRowsFactory
 * parses those pages into Row items and a PageInfo, so the screen can page on to the end and
 * reload through pull to refresh. RowsLoader either reports three rows at once or never reports,
 * which exercises the loader timeout that shows the network error text.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import elmero.uiframe.datafactory.AbstractXMLListDataFactory;
import elmero.uiframe.datafactory.AsyncListDataLoader;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.item.ListDownToBottomHintItem;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.widget.PullRefreshLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screen's modes that no app screen takes: rows read from XML pages on a server, with
 * pull to refresh, and rows from an asynchronous loader, with its timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ListVariantsTest {

	/** Rows served per page; {@link #edition} changes what a reload reads. */
	private static final String[][] PAGES = {{"a", "b", "c"}, {"d", "e", "f"}};
	/**
	 * The field is volatile because the server's handler thread reads it while the test thread
	 * changes it before a reload.
	 */
	private static volatile String edition = "";
	private static HttpServer xmlServer;

	@BeforeClass
	public static void servers() throws Exception {
		TestServer.get();
		xmlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		xmlServer.createContext("/rows", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// Only a query containing "currentPage=2" gets page 2; any other query, including one
			// with no page, gets page 1.
			int page = query.contains("currentPage=2") ? 2 : 1;
			// Every page declares two pages and six rows in total, for example cur="2" pages="2"
			// total="6" for the second.
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rows cur=\"" + page
					+ "\" pages=\"2\" total=\"6\">");
			for (String row : PAGES[page - 1]) {
				// With edition "new-", page 1 serves rows new-a, new-b and new-c.
				xml.append("<row>").append(edition).append(row).append("</row>");
			}
			byte[] body = xml.append("</rows>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		xmlServer.start();
	}

	@AfterClass
	public static void stop() {
		xmlServer.stop(0);
	}

	/** A row showing one text. */
	public static class Row extends AbstractListItemData {
		final Activity activity;
		final String text;

		Row(Activity activity, String text) {
			this.activity = activity;
			this.text = text;
		}

		@Override
		public View getView(int position, ViewGroup parent) {
			TextView view = new TextView(activity);
			updateView(view, position, parent);
			return view;
		}

		@Override
		public void updateView(View convertView, int position, ViewGroup parent) {
			((TextView) convertView).setText(text);
		}
	}

	/** Reads &lt;rows cur pages total&gt;&lt;row&gt;text&lt;/row&gt;...&lt;/rows&gt;. */
	public static class XmlRowsFactory extends AbstractXMLListDataFactory {
		/**
		 * Set when a rows element is parsed, so getPageInfo reports the last page read and stays
		 * null until the first read.
		 */
		private PageInfo page;

		public XmlRowsFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		public List<AbstractListItemData> readItems(String xml) throws Exception {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			List<AbstractListItemData> rows = new ArrayList<AbstractListItemData>();
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && "rows".equals(parser.getName())) {
					page = new PageInfo();
					// A missing attribute makes parseInt throw NumberFormatException, which fails
					// the whole read.
					page.curPage = Integer.parseInt(parser.getAttributeValue(null, "cur"));
					page.totalPage = Integer.parseInt(parser.getAttributeValue(null, "pages"));
					page.totalRows = Integer.parseInt(parser.getAttributeValue(null, "total"));
				} else if (e == XmlPullParser.START_TAG && "row".equals(parser.getName())) {
					rows.add(new Row(mCallerActivity, parser.nextText()));
				}
			}
			return rows;
		}

		@Override
		public List<AbstractListItemData> readItems() {
			return null;
		}

		@Override
		public PageInfo getPageInfo() {
			return page;
		}

		@Override
		public ListDownToBottomHintItem createBottomHint() {
			return new ListDownToBottomHintItem(mCallerActivity);
		}
	}

	/** Answers at once with three rows, or never. */
	public static class RowsLoader extends AsyncListDataLoader {
		/**
		 * The flag is static because the screen creates the loader by class name; the test sets it
		 * before building each activity.
		 */
		static boolean answers;

		public RowsLoader(Activity activity, ListItemListener listener) {
			super(activity, listener);
		}

		@Override
		public void startLoader() {
			// When answering, the rows are reported synchronously inside startLoader. Otherwise
			// the listener is never called, leaving the screen to its timeout.
			if (answers) {
				mListener.onListItemReady(Arrays.<AbstractListItemData>asList(new Row(mCallerActivity, "x"),
						new Row(mCallerActivity, "y"), new Row(mCallerActivity, "z")), null);
			}
		}

		@Override
		public void cancel() {
		}

		@Override
		public PageInfo getPageInfo() {
			return null;
		}
	}

	private static String rows(ListBrowserActivity list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getItemCount(); i++) {
			Object item = list.getItem(i);
			// Rows show their text, null items show as "footer", and any other item shows its
			// class name.
			b.append(item instanceof Row ? ((Row) item).text : item == null ? "footer" : item.getClass().getSimpleName()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void anXmlListPagesOnToItsEndAndAPullReloadsIt() throws Exception {
		edition = "";
		String url = "http://127.0.0.1:" + xmlServer.getAddress().getPort() + "/rows?list=1";
		Intent intent = ListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null, url,
				XmlRowsFactory.class.getName(), null);
		// This layout id selects the pull-to-refresh layout, so getPullRefreshLayout returns a
		// layout instead of null.
		IntentUtil.setLayoutID(intent, R.layout.uif_pullrefresh_listview_layout);
		ListBrowserActivity list = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		assertTrue(rows(list), rows(list).startsWith("a b c"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the check for a next page
		TestServer.settle(1500);
		// Footer entries are dropped before comparing, leaving both pages' rows and then the
		// bottom hint that marks the end.
		assertEquals("a b c d e f ListDownToBottomHintItem", rows(list).replace(" footer", ""));

		PullRefreshLayout pull = list.getPullRefreshLayout();
		assertNotNull(pull);
		// The edition changes before the refresh, so the reload's rows prove they came from a
		// fresh request.
		edition = "new-";
		// The pull layout is given a size before refresh is called on it.
		pull.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pull.refresh();
		TestServer.settle(1500);
		assertTrue(rows(list), rows(list).startsWith("new-a new-b new-c"));
		// The progress icon is gone once the reload has answered.
		assertEquals(View.GONE, pull.findViewById(R.id.progress_icon).getVisibility());
	}

	@Test
	public void aLoaderListShowsWhatItsLoaderReportsOrTimesOut() throws Exception {
		RowsLoader.answers = true;
		Intent intent = ListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), RowsLoader.class.getName());
		ListBrowserActivity list = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(500);
		assertEquals("x y z", rows(list).replace(" footer", ""));
		// Sixty seconds of looper time pass after a load that has already answered, and still no
		// error view appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // an answered load has no timeout left
		assertNull(list.findViewById(R.id.errmsg));

		RowsLoader.answers = false;
		// The same intent builds a new screen whose loader now never answers.
		list = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(500);
		assertNull(list.findViewById(R.id.errmsg));
		// Only after the timeout has passed in looper time does the error view appear with the
		// network error text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		TextView message = (TextView) list.findViewById(R.id.errmsg);
		assertNotNull(ScreenText.describe(list), message);
		assertEquals(list.getString(R.string.text_networkerror1), message.getText().toString());
	}
}
