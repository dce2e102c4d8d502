package elmero.loader.dataloader;

import android.content.Context;
import android.database.Cursor;
import android.webkit.CookieManager;

import com.android.json.stream.JsonObjectReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.wap.WbxmlSerializer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import elmero.loader.db.DbParams;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.parser.XMLBaseParser;
import elmero.util.StreamUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DataLoader's jobs against a small HTTP server on 127.0.0.1: the URL cache (through the declared
 * CachedUrlProvider), cookies, local sources, the host-to-IP fallback, redirects and parallel
 * loads on the served HttpClient, cancel, and the WMLC branch.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

	private static HttpServer server;
	private static String base;
	/**
	 * Counts the answers given to /cached, so a test can tell a server answer from a cache answer.
	 */
	private static final AtomicInteger cachedHits = new AtomicInteger();
	/**
	 * Armed only by cancelAndCancelAll, the one test that requests /slow, before it does so.
	 */
	private static volatile CountDownLatch slowArrived;
	/**
	 * Starts at zero so a /slow request answers at once unless a test has armed this latch with a
	 * count of one.
	 */
	private static volatile CountDownLatch slowRelease = new CountDownLatch(0);
	/**
	 * Set by redirectsAndParallelLoads before it requests /pair; null until then.
	 */
	private static volatile CountDownLatch pairArrived;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
		// Port 0 lets the system choose a free port, which base records below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// A cached pool gives each blocked /slow or /pair handler its own thread, so one held
		// request never delays another; daemon threads do not keep the JVM alive.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "DataLoaderTest-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		// Frees any handler still blocked on /slow, so the server can stop.
		slowRelease.countDown();
		server.stop(0);
	}

	private static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/cached")) {
				// Two seconds of freshness, which pageComesFromCacheUntilItExpires outlasts with
				// its 2300 ms sleep.
				ex.getResponseHeaders().set("Cache-Control", "max-age=2");
				send(ex, 200, "application/json", "{\"name\":\"cached page\",\"hits\":" + cachedHits.incrementAndGet() + "}");
			} else if (path.equals("/echo")) {
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				// Reports the raw query, the Cookie header (empty when none is sent) and the Host
				// header, each ending in a semicolon that the tests match on.
				send(ex, 200, "text/plain", "query=" + ex.getRequestURI().getRawQuery() + ";cookie="
						+ (cookie == null ? "" : cookie) + ";host=" + ex.getRequestHeaders().getFirst("Host"));
			} else if (path.equals("/moved")) {
				// A relative Location, so following it needs the loader to resolve it against the
				// request URL.
				ex.getResponseHeaders().set("Location", "/echo?from=moved");
				send(ex, 302, "text/plain", "moved");
			} else if (path.equals("/slow")) {
				slowArrived.countDown();
				// Waits for the test's release for at most 20 seconds, so a test that never
				// releases cannot hold the thread for ever.
				slowRelease.await(20, TimeUnit.SECONDS);
				send(ex, 200, "text/plain", "late");
			} else if (path.equals("/pair")) {
				pairArrived.countDown();
				// Answers "both" only if a second /pair request arrives while this one waits,
				// which requires the client to have both connections open at once.
				boolean both = pairArrived.await(10, TimeUnit.SECONDS);
				send(ex, 200, "text/plain", both ? "both" : "alone");
			} else if (path.equals("/forward.wmlc")) {
				sendBytes(ex, 200, "application/vnd.wap.wmlc", wmlc(base + "echo?from=deck", null));
			} else if (path.equals("/page.wmlc")) {
				sendBytes(ex, 200, "application/vnd.wap.wmlc", wmlc(null, "Welcome"));
			} else {
				send(ex, 404, "text/plain", "no such path");
			}
		} catch (InterruptedException e) {
			// An interrupted wait still ends the exchange, with status 500.
			send(ex, 500, "text/plain", e.toString());
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		sendBytes(ex, code, type, body.getBytes("UTF-8"));
	}

	private static void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// Fixes the response length before the body is written; closing the stream below completes
		// the exchange.
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** A one-card WML deck compiled to WBXML, forwarding on entry to href and/or showing text. */
	static byte[] wmlc(String href, String text) throws IOException {
		// The serializer from kxml2's WML support writes tokenised WBXML, so tags must be opened
		// and closed in nested order.
		WbxmlSerializer s = org.kxml2.wap.wml.Wml.createSerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.setOutput(out, "UTF-8");
		s.startDocument("UTF-8", null);
		s.startTag(null, "wml");
		s.startTag(null, "card");
		s.attribute(null, "id", "main");
		// With an href the card carries an onenterforward event whose go element names the next
		// URL.
		if (href != null) {
			s.startTag(null, "onevent");
			s.attribute(null, "type", "onenterforward");
			s.startTag(null, "go");
			s.attribute(null, "href", href);
			s.endTag(null, "go");
			s.endTag(null, "onevent");
		}
		if (text != null) {
			s.startTag(null, "p");
			s.text(text);
			s.endTag(null, "p");
		}
		s.endTag(null, "card");
		s.endTag(null, "wml");
		s.endDocument();
		return out.toByteArray();
	}

	/** Keeps what DataLoader hands over. */
	static class BodyParser extends AbstractDataParser {
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written on the loader's thread and read by the test thread after await, hence volatile.
		 */
		volatile String url;
		volatile String body;
		volatile HttpResponse response;
		volatile boolean cancelled;
		boolean followRedirects = true;
		boolean retryWml;

		@Override
		public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {
			this.url = url;
			response = httpresp;
			// A null stream, as from a missing asset, leaves body null rather than failing.
			body = is == null ? null : StreamUtil.getInputStreamText(is, "UTF-8");
			// Counted down only here, so a cancelled load that never reaches doParse leaves the
			// count at 1, which cancelAndCancelAll checks.
			done.countDown();
		}

		@Override
		public void cancel() {
			cancelled = true;
		}

		@Override
		public boolean wmlNeedRetry() {
			return retryWml;
		}

		@Override
		public boolean onRedirectRequested(int status, String url, String location, HttpResponse response) {
			// Returning false keeps the loader from following the redirect and hands the 3xx
			// response itself to doParse.
			return followRedirects;
		}

		String await() throws InterruptedException {
			// Waits up to 30 seconds and fails the test with the URL when no answer came.
			assertTrue("no answer for " + url, done.await(30, TimeUnit.SECONDS));
			return body;
		}
	}

	/** The page model read by the JSON parser, as the list screens read theirs. */
	static class Page {
		/**
		 * Filled by readObject; the field names match the keys of the JSON that /cached sends.
		 */
		String name;
		int hits;
	}

	static class PageParser extends JsonBaseParser {
		final CountDownLatch done = new CountDownLatch(1);
		final Page page = new Page();
		volatile boolean fromCache;

		PageParser(Context context) {
			super(context);
		}

		@Override
		protected boolean parseJsonData(JsonObjectReader jsonReader, String errorInfo, boolean isCached) {
			// isCached tells a cached answer from a server answer, which the cache test asserts
			// on.
			fromCache = isCached;
			try {
				jsonReader.readObject(page);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {
			// The latch is counted down only after super.doParse, so by the time await returns the
			// cache entry has been written.
			super.doParse(url, httpresp, is, postData); // parses, then caches
			done.countDown();
		}

		PageParser await() throws InterruptedException {
			assertTrue(done.await(30, TimeUnit.SECONDS));
			return this;
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static DataLoader loader() {
		return DataLoader.getDefault(app());
	}

	private static BodyParser load(String url) throws InterruptedException {
		BodyParser p = new BodyParser();
		loader().loadUrl(url, (String) null, new DefaultHttpHeaderMaker(app()), p);
		p.await();
		return p;
	}

	private static PageParser loadPage(String url, boolean dontUseCache) throws InterruptedException {
		PageParser p = new PageParser(app());
		loader().loadUrl(url, (String) null, new DefaultHttpHeaderMaker(app()), p, dontUseCache);
		return p.await();
	}

	private static String[] cacheRow(String url) {
		// A null cursor means no provider answers URLCACHE_URI, which the assertion reports.
		Cursor c = app().getContentResolver().query(DbParams.URLCACHE_URI, null, "_Url=?", new String[] { url }, null);
		assertNotNull("the manifest declares CachedUrlProvider", c);
		try {
			// Gives the cached file's name and expiry time of the first matching row, or null when
			// the URL has no row.
			return c.moveToFirst() ? new String[] { c.getString(c.getColumnIndex("_FileName")),
					c.getString(c.getColumnIndex("_ExpiredTime")) } : null;
		} finally {
			c.close();
		}
	}

	/** A page loaded twice comes from the cache the second time, until it expires. */
	@Test
	public void pageComesFromCacheUntilItExpires() throws Exception {
		String url = base + "cached";
		PageParser first = loadPage(url, false);
		assertFalse(first.fromCache);
		assertEquals("cached page", first.page.name);
		// cachedHits is incremented only by /cached, which only this test requests, so the first
		// answer counts 1.
		assertEquals(1, first.page.hits);
		String[] row = cacheRow(url);
		assertNotNull("cached through the provider", row);
		assertTrue(new File(row[0]).isFile());

		PageParser second = loadPage(url, false);
		assertTrue(second.fromCache);
		// Still 1, and the server counter still 1, so this answer came from the cache file.
		assertEquals(1, second.page.hits);
		assertEquals(1, cachedHits.get());

		// a reload that skips the cache goes to the server and renews the entry
		PageParser reload = loadPage(url, true);
		assertFalse(reload.fromCache);
		assertEquals(2, reload.page.hits);
		// Each reload that skips the cache is a new server answer: 2, then 3.
		assertEquals(3, loadPage(url, true).page.hits);
		String renewedFile = cacheRow(url)[0];
		// Renewing the entry wrote a new file and deleted the one the first load created.
		assertFalse("the replaced file is deleted", new File(row[0]).exists());

		Thread.sleep(2300); // max-age=2
		// After expiry, clearExpiredCache removes both the row and its file; the load that follows
		// then gets the server's fourth answer.
		DataLoader.getCachedUrlManager(app()).clearExpiredCache();
		assertNull(cacheRow(url));
		assertFalse(new File(renewedFile).exists());
		PageParser afterExpiry = loadPage(url, false);
		assertFalse(afterExpiry.fromCache);
		assertEquals(4, afterExpiry.page.hits);
	}

	/** Cookies: parsed, taken from the WebView, sent with requests, and cleared. */
	@Test
	public void cookiesGoWithRequestsUntilCleared() throws Exception {
		String url = base + "echo";
		List<Cookie> parsed = DataLoader.parseCookies(url, "sid=abc; lang=zh");
		assertEquals(2, parsed.size());
		// Parsed cookies take the URL's host as their domain and its path as their path.
		assertEquals("127.0.0.1", parsed.get(0).getDomain());
		assertEquals("/echo", parsed.get(0).getPath());
		loader().updateCookies(parsed);
		// Both cookies are sent in one Cookie header, in the order they were given.
		assertTrue(load(url).body.contains("cookie=sid=abc; lang=zh;"));

		// a cookie the WebView holds replaces the client's cookie of the same name
		CookieManager.getInstance().setCookie(url, "sid=fromweb");
		List<Cookie> web = DataLoader.getWebViewCookies(url);
		// The cookie set in CookieManager is read back for the same URL with its new value.
		assertEquals("fromweb", web.get(0).getValue());
		loader().updateCookies(web);
		String body = load(url).body;
		assertTrue(body, body.contains("sid=fromweb"));
		assertTrue(body, body.contains("lang=zh"));
		// The WebView's sid replaced the client's sid, while lang, which the WebView does not
		// hold, was kept.
		assertFalse(body, body.contains("abc"));

		loader().clearCookies();
		assertTrue(load(url).body.contains("cookie=;"));
		// clearCookies empties the client's cookies and the WebView's, so neither sends nor holds
		// any.
		assertNull(CookieManager.getInstance().getCookie(url));
	}

	/** Raw resources, assets and files (query and anchor dropped); a missing one gives no data. */
	@Test
	public void localSources() throws Exception {
		BodyParser raw = new BodyParser();
		// No header maker is given; resources are read locally, not over HTTP.
		loader().loadUrl("android.resource://com.zentezo.helppoor/raw/" + R.drawable.dl_download_error, (String) null, null, raw);
		raw.await();
		// A local source produces no HttpResponse.
		assertNull(raw.response);
		// Bytes 1 to 3 of the PNG signature are the letters PNG; the first byte does not decode to
		// a letter, hence substring(1, 4).
		assertEquals("PNG", raw.body.substring(1, 4));

		File file = new File(app().getCacheDir(), "local.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("from a file".getBytes("UTF-8"));
		out.close();
		// The query and the anchor are dropped before the file path is opened.
		assertEquals("from a file", load("file://" + file.getAbsolutePath() + "?v=1#top").body);

		// the platform's own assets are the ones every app can open
		assertEquals("PNG", load("file:///android_asset/images/android-logo-mask.png?v=1#top").body.substring(1, 4));
		// A missing asset reaches the parser with a null stream, so body is null.
		assertNull(load("file:///android_asset/no-such-asset.txt").body);
	}

	/** URLs are kept decoded (escapes of URL syntax stay) and sent encoded. */
	@Test
	public void urlsAreDecodedAndSentEncoded() throws Exception {
		BodyParser typed = load(base + "echo?name=小 明&path=a%2Fb");
		// The parser sees the URL as typed: the space and the characters stay decoded, while %2F
		// stays escaped because a literal slash would change the path.
		assertEquals(base + "echo?name=小 明&path=a%2Fb", typed.url);
		// On the wire the query is sent percent-encoded in UTF-8, with the space as %20 and %2F
		// unchanged.
		assertTrue(typed.body, typed.body.startsWith("query=name=%E5%B0%8F%20%E6%98%8E&path=a%2Fb;"));
		// A URL typed already encoded is decoded to the same form, so both spellings give one URL.
		assertEquals(typed.url, load(base + "echo?name=%E5%B0%8F%20%E6%98%8E&path=a%2Fb").url);
	}

	/** A host that does not resolve is tried again at the IP mapped to it. */
	@Test
	public void unknownHostFallsBackToMappedIp() throws Exception {
		String port = String.valueOf(server.getAddress().getPort());
		Map<String, String> map = new HashMap<String, String>();
		// The .invalid top-level domain never resolves, so the first attempt always fails to find
		// the host.
		map.put("h11-loader.invalid", "127.0.0.1");
		loader().setReplaceHostIPMap(map);
		try {
			BodyParser p = load("http://h11-loader.invalid:" + port + "/echo?via=ip");
			assertTrue(p.body, p.body.startsWith("query=via=ip;"));
			// The loader adds a ReplaceHostWithIpUrl header naming the URL it actually fetched,
			// with the host replaced by the mapped IP.
			assertEquals("http://127.0.0.1:" + port + "/echo?via=ip",
					p.response.getFirstHeader("ReplaceHostWithIpUrl").getValue());
		} finally {
			// The map is emptied afterwards so loads in other tests are not rewritten.
			loader().setReplaceHostIPMap(new HashMap<String, String>());
		}
	}

	/**
	 * The served HttpClient: redirects are decided by the loading parser, and its pooled
	 * connection manager carries two requests at once.
	 */
	@Test
	public void redirectsAndParallelLoads() throws Exception {
		BodyParser followed = load(base + "moved");
		// The parser's url is the redirect target, so followed.url reflects where the body came
		// from.
		assertEquals(base + "echo?from=moved", followed.url);
		assertTrue(followed.body.startsWith("query=from=moved;"));

		BodyParser refused = new BodyParser();
		refused.followRedirects = false;
		loader().loadUrl(base + "moved", (String) null, null, refused);
		refused.await();
		// With following refused, the parser gets the 302 response itself.
		assertEquals(302, refused.response.getStatusLine().getStatusCode());

		pairArrived = new CountDownLatch(2);
		BodyParser a = new BodyParser();
		BodyParser b = new BodyParser();
		loader().loadUrl(base + "pair?n=1", (String) null, null, a);
		loader().loadUrl(base + "pair?n=2", (String) null, null, b);
		// Each handler waits for the other, so "both" proves the two loads were open on the server
		// at the same time.
		assertEquals("both", a.await());
		assertEquals("both", b.await());
	}

	/** cancel stops one load, cancelAll every load; their parsers get no data. */
	@Test
	public void cancelAndCancelAll() throws Exception {
		slowRelease = new CountDownLatch(1);
		try {
			slowArrived = new CountDownLatch(1);
			BodyParser one = new BodyParser();
			loader().loadUrl(base + "slow?n=1", (String) null, null, one);
			// Waiting until the request reaches the server makes cancel act on a load already in
			// flight.
			assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
			loader().cancel(base + "slow?n=1", (String) null);
			assertTrue(one.cancelled);

			slowArrived = new CountDownLatch(2);
			BodyParser two = new BodyParser();
			BodyParser three = new BodyParser();
			loader().loadUrl(base + "slow?n=2", (String) null, null, two);
			loader().loadUrl(base + "slow?n=3", (String) null, null, three);
			assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
			loader().cancelAll();
			assertTrue(two.cancelled && three.cancelled);
			// getCount is 0 once cancelAll has dropped every pending load.
			assertEquals(0, loader().getCount());

			slowRelease.countDown();
			// After the handlers are released, the cancelled parsers never get their bodies: the
			// first is given 2 seconds to show this.
			assertFalse(one.done.await(2, TimeUnit.SECONDS));
			assertEquals(1, two.done.getCount());
			assertEquals(1, three.done.getCount());
		} finally {
			// Released again in case an assertion failed first, so no handler stays blocked.
			slowRelease.countDown();
		}
	}

	/** A WMLC deck that forwards on entry is followed to where it forwards. */
	@Test
	public void wmlcDeckIsFollowedToItsForward() throws Exception {
		BodyParser p = new BodyParser();
		// With retryWml true, the loader follows the deck's onenterforward href instead of handing
		// the deck to the parser.
		p.retryWml = true;
		loader().loadUrl(base + "forward.wmlc", (String) null, null, p);
		// An empty cookie field is expected because cookiesGoWithRequestsUntilCleared clears the
		// client's cookies when it ends.
		assertEquals("query=from=deck;cookie=;host=127.0.0.1:" + server.getAddress().getPort(), p.await());
	}

	/** The XML parsers read a WMLC page as the WML text it encodes. */
	@Test
	public void xmlParserReadsWmlcAsWml() throws Exception {
		final String[] xml = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		XMLBaseParser parser = new XMLBaseParser(app()) {
			@Override
			protected boolean parseXMLData(String xmlData, String errorInfo, boolean isCached) {
				xml[0] = xmlData;
				done.countDown();
				return true;
			}
		};
		loader().loadUrl(base + "page.wmlc", (String) null, null, parser);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// Whitespace is stripped because only the tag structure and text are fixed, not the layout
		// of the decoded WML.
		assertTrue(xml[0], xml[0].replaceAll("\\s", "").equals("<wml><cardid=\"main\"><p>Welcome</p></card></wml>"));
	}
}
