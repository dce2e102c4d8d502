package elmero.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.server.HelpPoorServer;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.ICachedUrlManager;
import elmero.loader.util.Utils;
import elmero.uiframe.loader.ViewImageLoader;
import elmero.uiframe.widget.RecycledImageView;
import elmero.util.StreamUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image helpers around the loaders: the ready-made listeners that shrink or round a picture,
 * BitmapLoader's own calls (blocking load, cache-only load, cancelling, decoding), showing a
 * network picture with a default, and the views that hold the pictures they show.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest {

	private static HelpPoorServer server;

	@BeforeClass
	public static void server() throws Exception {
		server = TestServer.get();
	}

	private static Bitmap bitmapOf(ImageView view) {
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** The stand-in's household picture (64x48) under a name of this test's own. */
	private static String picture(String name) {
		return server.getBaseUrl() + "pic/household.png?for=" + name;
	}

	@Test
	public void theReadyMadeListenersShrinkOrRoundThePictureToTheirSize() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ImageView small = new ImageView(activity);
		ImageView rounded = new ImageView(activity);
		ImageView smallImage = new ImageView(activity);
		ImageView roundImage = new ImageView(activity);
		String url = picture("listeners");
		new ViewDrawableLoader(activity, new ListViewDrawableListener(32, 24)).startImageLoader(small, url, null, true);
		new ViewDrawableLoader(activity, new RoundDrawableListener(20, 20)).startImageLoader(rounded, url, null, true);
		new ViewImageLoader(activity, new ListViewImageListener(32, 24)).startImageLoader(smallImage, url, null, true);
		new ViewImageLoader(activity, new RoundImageListener(40, 40)).startImageLoader(roundImage, url, null, true);
		waitForPictures(small, rounded, smallImage, roundImage);

		assertEquals("32x24", size(bitmapOf(small)));
		assertEquals("20x20", size(bitmapOf(rounded)));
		assertEquals("32x24", size(bitmapOf(smallImage)));
		assertEquals("40x40", size(bitmapOf(roundImage))); // a circle of the 48 high middle, shrunk
		// a picture small enough is shown as loaded
		ImageView whole = new ImageView(activity);
		new ViewDrawableLoader(activity, new ListViewDrawableListener(60, 60)).startImageLoader(whole, url, null, true);
		waitForPictures(whole);
		assertEquals("64x48", size(bitmapOf(whole)));
	}

	/** Runs the main looper until each view shows a loaded picture, for three seconds at most. */
	private static void waitForPictures(ImageView... views) throws Exception {
		for (int i = 0; i < 60; i++) {
			boolean all = true;
			for (ImageView v : views) {
				all &= bitmapOf(v) != null;
			}
			if (all) {
				return;
			}
			TestServer.settle(50);
		}
	}

	private static String size(Bitmap bitmap) {
		return bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/** Notes what a load reports. */
	private static class Events implements BitmapLoader.BitmapEventListener {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		volatile Bitmap bitmap;

		@Override
		public void onBitmapLoadSuccess(String url, Bitmap bmp, Drawable dw) {
			bitmap = bmp;
			events.add("success");
		}

		@Override
		public void onBitmapLoadFail(String url, String reason) {
			events.add("fail: " + reason);
		}

		@Override
		public void onBitmapLoadBegin(String url) {
			events.add("begin");
		}

		String last() {
			return events.isEmpty() ? null : events.get(events.size() - 1);
		}
	}

	/** Runs the main looper until the load has answered. */
	private static void waitFor(Events load) throws Exception {
		for (int i = 0; i < 60 && !(load.last() != null && !load.last().equals("begin")); i++) {
			TestServer.settle(50);
		}
	}

	@Test
	public void aPictureLoadedOnceBlockingComesFromTheCacheAlone() throws Exception {
		BitmapLoader loader = BitmapLoader.getInstance(RuntimeEnvironment.getApplication());
		final String url = picture("cache");
		Events notCached = new Events();
		assertNull(loader.startLoaderFromCache(url, notCached, null));
		assertEquals("fail: Cache not found", notCached.last());

		// a blocking load, shrunk to the size asked for and kept in the cache
		Bitmap loaded = loader.syncLoadBitmap(null, url, new BitmapLoader.Size(32, 24), true);
		assertEquals("32x24", size(loaded));
		ICachedUrlManager cache = DataLoader.getCachedUrlManager(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 40 && cache.findUrl(url) == null; i++) {
			Thread.sleep(50); // the file is written after the load has answered
		}

		int port = URI.create(server.getBaseUrl()).getPort();
		server.stop();
		try {
			Events cached = new Events();
			loader.startLoaderFromCache(url, cached, null);
			waitFor(cached);
			assertEquals("success", cached.last());
			assertEquals("64x48", size(cached.bitmap));
		} finally {
			server.start(port);
		}

		// the cache file holds the picture behind a prefix that only decoding with decrypt skips
		File file = new File(cache.findUrl(url).mFileName);
		InputStream in = new FileInputStream(file);
		byte[] cachedBytes = StreamUtil.getInputStreamBytes(in);
		in.close();
		in = new URL(url).openStream();
		byte[] picture = StreamUtil.getInputStreamBytes(in);
		in.close();
		assertEquals(picture.length + DisturbCodeOutputStream.getDisturbCodeLength(), cachedBytes.length);
		BitmapLoader.Size original = new BitmapLoader.Size(0, 0);
		assertEquals("16x12", size(BitmapLoader.decodeBitmap(cachedBytes, new BitmapLoader.Size(16, 12), original, true)));
		assertEquals("64x48", original.width + "x" + original.height);
		in = new FileInputStream(file);
		assertEquals("64x48", size(BitmapLoader.decodeBitmap(in, true)));
		in.close();
	}

	/** Takes connections and holds them unanswered, or, once released, ends them at once. */
	private static class SilentServer extends Thread {
		final ServerSocket socket;
		final List<Socket> held = new ArrayList<Socket>();
		boolean released;

		SilentServer() throws Exception {
			socket = new ServerSocket(0);
			setDaemon(true);
			start();
		}

		String base() {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/pic/";
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket s = socket.accept();
					synchronized (this) {
						if (released) {
							s.close();
						} else {
							held.add(s);
						}
					}
				}
			} catch (Exception e) {
				// closed
			}
		}

		/** Waits until this many loads are connected and waiting for an answer. */
		void waitForConnections(int count) throws Exception {
			for (int i = 0; i < 40 && connections() < count; i++) {
				TestServer.settle(50);
			}
			assertEquals(count, connections());
		}

		synchronized int connections() {
			return held.size();
		}

		synchronized void hold() {
			released = false;
		}

		synchronized void release() throws Exception {
			released = true;
			for (Socket s : held) {
				s.close();
			}
			held.clear();
		}
	}

	@Test
	public void cancelledLoadsReportNothingOthersGoOn() throws Exception {
		BitmapLoader loader = BitmapLoader.getInstance(RuntimeEnvironment.getApplication());
		SilentServer silent = new SilentServer();
		try {
			String base = silent.base();
			Events byTask = new Events(), byUrl = new Events(), kept = new Events();
			Object task = loader.startLoaderFromCacheOrServer(null, base + "a.png", byTask, null);
			loader.startLoaderFromCacheOrServer(null, base + "b.png", byUrl, null);
			loader.startLoaderFromCacheOrServer(null, base + "c.png", kept, null);
			silent.waitForConnections(3);
			assertEquals(Arrays.asList("begin"), byTask.events);

			loader.cancelLoader(task);
			loader.cancelLoader(base + "b.png");
			silent.release(); // the connections end without an answer
			waitFor(kept);
			assertTrue(kept.last(), kept.last().startsWith("fail"));
			TestServer.settle(300);
			assertEquals(Arrays.asList("begin"), byTask.events);
			assertEquals(Arrays.asList("begin"), byUrl.events);

			// and all at once
			silent.hold();
			Events all = new Events();
			loader.startLoaderFromCacheOrServer(null, base + "d.png", all, null);
			silent.waitForConnections(1);
			loader.cancelLoader();
			silent.release();
			TestServer.settle(500);
			assertEquals(Arrays.asList("begin"), all.events);
		} finally {
			silent.socket.close();
		}
	}

	@Test
	public void aViewShowsANetworkPictureOverItsDefaultAndHoldsItWhileShown() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ViewDrawableLoader loader = new ViewDrawableLoader(activity);
		RecycledImageView view = new RecycledImageView(activity);
		String base = server.getBaseUrl().substring(0, server.getBaseUrl().length() - 1);
		// a path without scheme is taken from the base address; the default shows meanwhile
		Utils.displayNetworkImage(view, loader, R.drawable.no_data, "pic/household.png?for=display", base);
		assertEquals(R.drawable.no_data, shadowOf(view.getDrawable()).getCreatedFromResId());
		waitForPictures(view);
		Bitmap shown = bitmapOf(view);
		assertEquals("64x48", size(shown));
		assertEquals(base + "/pic/household.png?for=display", view.getTag());
		int references = BitmapReference.getReference(shown); // the view's and the memory cache's
		assertTrue(references > 0);
		// the same picture again is left as it is
		Utils.displayNetworkImage(view, loader, R.drawable.no_data, "/pic/household.png?for=display", base);
		assertTrue(bitmapOf(view) == shown);

		// no address: the default, and the picture is let go
		Utils.displayNetworkImage(view, loader, R.drawable.no_data, "", base);
		assertEquals(R.drawable.no_data, shadowOf(view.getDrawable()).getCreatedFromResId());
		assertNull(view.getTag());
		assertEquals(references - 1, BitmapReference.getReference(shown));

		// a plain drawable comes back after the default stood in for it
		Drawable plain = new ColorDrawable(Color.RED);
		view.setImageDrawable(plain);
		view.setImageResource(R.drawable.no_data);
		view.setImageDrawable(plain);
		assertTrue(view.getDrawable() == plain);
	}
}
