/*
 * Tests a set of small helpers, each in its own test: URL coding, WML parsing and stream reading,
 * bitmaps and screen metrics, URI building and paths, notification ids, preferences and quiet
 * closing. All run under Robolectric against the shared test application. The tests share no state
 * except the application and its preferences.
 */
package elmero.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zentezo.helppoor.TestServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import elmero.internal.util.IoUtils;
import elmero.loader.dataloader.WMLOnEnterForwardHandler;
import elmero.util.cypher.CryptSharedPreferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The small helpers of elmero.util (and IoUtils, CryptSharedPreferences) the library calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** URLs are encoded for sending and decoded for comparing without changing what they mean. */
	@Test
	public void urlCoding() throws Exception {
		// The typed URL mixes raw Chinese characters, spaces, escapes already present (%2F, %41)
		// and a fragment.
		String typed = "http://wap.example.cn/搜 索?q=a b&path=a%2Fb&n=%41#top";
		String sent = MMURLEncoder.encode(typed, "UTF-8");
		// Only characters that cannot appear raw get encoded, and the escapes already present stay
		// as they are, so encoding does not double-escape them.
		assertEquals("http://wap.example.cn/%E6%90%9C%20%E7%B4%A2?q=a%20b&path=a%2Fb&n=%41#top", sent);
		// Decoding turns %41 back into A but leaves %2F alone, because a decoded slash would split
		// the path segment differently.
		assertEquals("http://wap.example.cn/搜 索?q=a b&path=a%2Fb&n=A#top", MMURLDecoder.decode(sent));
		// A % that starts no valid escape is itself encoded: "100%" becomes "100%25".
		assertEquals("100%25", MMURLEncoder.encode("100%", "UTF-8"));
		assertEquals("/%E6%90%9C%20x", MMURI.create("http://h/搜 x").getRawPath());
	}

	/** WML decks: the entry forward is found without fetching the DTD; streams read to the end. */
	@Test
	public void wmlAndStreams() throws Exception {
		String deck = "<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
				+ "\"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml><card id=\"c\"><onevent type=\"onenterforward\">"
				+ "<go href=\"http://wap.example.cn/next?a=1&amp;b=2\"/></onevent><p>hi</p></card></wml>";
		WMLOnEnterForwardHandler handler = new WMLOnEnterForwardHandler();
		ProtoUtil.parserXML(deck, handler);
		assertEquals("http://wap.example.cn/next?a=1&b=2", handler.getGoHref());

		// The nonzero final byte of 20000 shows that the tail of a multi-read stream was not
		// dropped.
		byte[] bytes = new byte[20000];
		bytes[19999] = 7;
		assertArrayEquals(bytes, StreamUtil.getInputStreamBytes(new ByteArrayInputStream(bytes)));
		assertEquals("扶贫", StreamUtil.getInputStreamText(new ByteArrayInputStream("扶贫".getBytes("UTF-8")), "UTF-8"));
		InputStream in = new ByteArrayInputStream(bytes);
		StreamUtil.drainInputStream(in);
		assertEquals(-1, in.read());
		// A null stream gives null text, not an exception.
		assertNull(StreamUtil.getInputStreamText(null, "UTF-8"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void imagesAndScreen() {
		Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		BitmapDrawable drawable = new BitmapDrawable(app().getResources(), photo);
		assertSame(photo, ImageUtil.getBitmapFrom(drawable));
		assertNull(ImageUtil.getBitmapFrom(new ColorDrawable(0)));
		assertTrue(CompareUtil.compareDrawable(drawable, new BitmapDrawable(app().getResources(), photo)));
		assertFalse(CompareUtil.compareDrawable(drawable, new ColorDrawable(0)));

		// The 30×20 bitmap comes back at the requested 60×40; a size of 0×0 keeps the source width
		// of 30.
		Bitmap rounded = ImageUtil.getRoundedCornerBitmap(photo, 60, 40);
		assertEquals(60, rounded.getWidth());
		assertEquals(40, rounded.getHeight());
		assertEquals(30, ImageUtil.getRoundedCornerBitmap(photo, 0, 0).getWidth());
		// The round crop takes the shorter side, so 30×20 becomes 20×20.
		Bitmap round = ImageUtil.getCroppedCloudBitmap(photo);
		assertEquals(20, round.getWidth());
		assertEquals(20, round.getHeight());

		assertEquals(20, UIUtil.dip2px(app(), 10));
		assertEquals(2f, UIUtil.getDisplayMetric(app()).density, 0);
	}

	/** A content provider that knows where its files are. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void urisAndIds() {
		// A null value turns into an empty parameter, and the space and the Chinese characters
		// survive the trip through the query string.
		Uri built = UriBuilder.buildUri("http://h/list.action?type=1", new BasicNameValuePair("name", "小 明"),
				new BasicNameValuePair("page", null));
		assertEquals("1", built.getQueryParameter("type"));
		assertEquals("小 明", built.getQueryParameter("name"));
		assertEquals("", built.getQueryParameter("page"));

		Robolectric.setupContentProvider(MediaProvider.class, "h11.media");
		// A content URI is resolved through the provider's _data column, a file URI gives its
		// decoded path with the space, and an http URI gives null.
		assertEquals("/sdcard/DCIM/42.jpg", UriUtil.getPath(app(), Uri.parse("content://h11.media/images/42")));
		assertEquals("/sdcard/a b.jpg", UriUtil.getPath(app(), Uri.fromFile(new java.io.File("/sdcard/a b.jpg"))));
		assertNull(UriUtil.getPath(app(), Uri.parse("http://h/a.jpg")));

		// The same class and number always give the same id, and the two classes give different
		// ids for the same number 5.
		int download = NotificationIDCreator.generateNotificationID(NotificationIDCreator.NTCLS_DOWNLOAD, 5);
		int service = NotificationIDCreator.generateNotificationID(NotificationIDCreator.NTCLS_SERVICE, 5);
		assertNotEquals(download, service);
		assertEquals(download, NotificationIDCreator.generateNotificationID(NotificationIDCreator.NTCLS_DOWNLOAD, 5));
	}

	@Test
	public void preferencesAndQuietClosing() throws Exception {
		// A value written through CryptSharedPreferences reads back unchanged through the
		// platform's plain preferences of the same name, for both named and default preferences.
		SharedPreferences prefs = CryptSharedPreferences.getSharedPreferences(app(), "download.setting", Context.MODE_PRIVATE);
		prefs.edit().putInt("limit", 20).commit();
		assertEquals(20, app().getSharedPreferences("download.setting", Context.MODE_PRIVATE).getInt("limit", 0));
		CryptSharedPreferences.getDefaultSharedPreferences(app()).edit().putBoolean("onlywifi", true).commit();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("onlywifi", false));

		final AtomicBoolean closed = new AtomicBoolean();
		// The close is called and its IOException is swallowed; if closeQuietly rethrew it, the
		// test would fail here.
		IoUtils.closeQuietly(new Closeable() {
			@Override
			public void close() throws IOException {
				closed.set(true);
				throw new IOException("already gone");
			}
		});
		assertTrue(closed.get());
		IoUtils.closeQuietly(null);
		InputStream in = new ByteArrayInputStream(new byte[] { 1, 2 });
		// The mark is at the start; one read moves past byte 1, and resetQuietly returns there, so
		// the next read gives 1 again.
		in.mark(2);
		in.read();
		IoUtils.resetQuietly(in);
		assertEquals(1, in.read());
	}
}
