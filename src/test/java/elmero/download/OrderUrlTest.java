/*
 * Checks the order-URL rules on plain strings, without network traffic from the tests themselves.
 * OrderUrl recognises the requestid=queryorder_v1 form over http and decides whether two orders
 * are the same by content id and, for some types, by program or chapter.
 * AbstractOrderUrl.parseFrom picks a subclass from the requestid, and each subclass compares on
 * its own key.
 */
package elmero.download;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the download service knows an order URL, of which kind, and when two name the same order. */
@RunWith(RobolectricTestRunner.class)
public class OrderUrlTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the app starts with each test and asks its server for its settings
	}

	/**
	 * The shared prefix; only the query after it changes between cases.
	 */
	private static final String U = "http://127.0.0.1/os/order.action?";

	@Test
	public void theServicesOwnOrderForm() {
		// An app_order query belongs to AbstractOrderUrl rather than OrderUrl, and a non-http
		// scheme is rejected even with the right requestid.
		assertTrue(OrderUrl.isOrderUrl(U + "requestid=queryorder_v1&contentid=a"));
		assertFalse(OrderUrl.isOrderUrl(U + "requestid=app_order&goodsid=1"));
		assertFalse(OrderUrl.isOrderUrl("ftp://h/o?requestid=queryorder_v1"));
		// a game (type 1) by its ids alone, a video by its program, a book by its chapter
		assertTrue(OrderUrl.compareEqual(U + "requestid=queryorder_v1&contentid=a&type=1&x=1",
				U + "requestid=queryorder_v1&contentid=a&type=1&x=2"));
		// For type 1 a different contentid alone makes two orders different, while the extra x
		// parameter above did not.
		assertFalse(OrderUrl.compareEqual(U + "requestid=queryorder_v1&contentid=a&type=1",
				U + "requestid=queryorder_v1&contentid=b&type=1"));
		// For type 4 the programid decides. For type 3 the charpterid decides, matched by the key
		// as the URL spells it, and extra parameters are ignored.
		assertFalse(OrderUrl.compareEqual(U + "requestid=queryorder_v1&contentid=a&type=4&programid=1",
				U + "requestid=queryorder_v1&contentid=a&type=4&programid=2"));
		assertTrue(OrderUrl.compareEqual(U + "requestid=queryorder_v1&contentid=a&type=3&charpterid=7",
				U + "requestid=queryorder_v1&contentid=a&type=3&charpterid=7&y=0"));
	}

	@Test
	public void theKindsOfAbstractOrderUrl() {
		// Any requestid that is not listed maps to GenericOrderUrl.
		assertEquals(ApkOrderUrl.class, AbstractOrderUrl.parseFrom(U + "requestid=app_order&goodsid=1").getClass());
		assertEquals(ComicOrderUrl.class, AbstractOrderUrl.parseFrom(U + "requestid=comic_download").getClass());
		assertEquals(VideoOrderUrl.class, AbstractOrderUrl.parseFrom(U + "requestid=video_download").getClass());
		assertEquals(MusicOrderUrl.class, AbstractOrderUrl.parseFrom(U + "requestid=music_download").getClass());
		assertEquals(BookOrderUrl.class, AbstractOrderUrl.parseFrom(U + "requestid=bread_download").getClass());
		assertEquals(GenericOrderUrl.class, AbstractOrderUrl.parseFrom(U + "requestid=other").getClass());
		assertTrue(AbstractOrderUrl.isOrderUrl(U + "requestid=music_download"));
		// queryorder_v1 is OrderUrl's form, so AbstractOrderUrl does not claim it.
		assertFalse(AbstractOrderUrl.isOrderUrl(U + "requestid=queryorder_v1"));
		// A difffileid parameter marks an app order as a patch.
		assertTrue(AbstractOrderUrl.isOrderPatchUrl(U + "requestid=app_order&goodsid=1&difffileid=9"));
		assertFalse(AbstractOrderUrl.isOrderPatchUrl(U + "requestid=app_order&goodsid=1"));

		// an APK by the last 12 characters of its goods id
		assertTrue(AbstractOrderUrl.compareEqual(U + "requestid=app_order&goodsid=XX300000000001",
				U + "requestid=app_order&goodsid=YY300000000001&ver=2"));
		// XX300000000001 and YY300000000001 share their last twelve characters, 300000000001. Here
		// the last digit differs, so the orders differ.
		assertFalse(AbstractOrderUrl.compareEqual(U + "requestid=app_order&goodsid=300000000001",
				U + "requestid=app_order&goodsid=300000000002"));
		// a book by its content whatever the chapter, a video by its content, music by its id
		assertTrue(AbstractOrderUrl.compareEqual(U + "requestid=bread_download&contentId=b&chapterId=1",
				U + "requestid=bread_download&contentId=b&chapterId=2"));
		assertFalse(AbstractOrderUrl.compareEqual(U + "requestid=video_download&contentId=v1",
				U + "requestid=video_download&contentId=v2"));
		assertTrue(AbstractOrderUrl.compareEqual(U + "requestid=music_download&musicId=m&x=1",
				U + "requestid=music_download&musicId=m&x=2"));
		// a comic by its chapter, and its type where both have one
		assertTrue(AbstractOrderUrl.compareEqual(U + "requestid=comic_download&chapterId=c&comicType=1",
				U + "requestid=comic_download&chapterId=c"));
		assertFalse(AbstractOrderUrl.compareEqual(U + "requestid=comic_download&chapterId=c&comicType=1",
				U + "requestid=comic_download&chapterId=c&comicType=2"));
		// anything else only by the same URL; kinds never match each other
		assertTrue(AbstractOrderUrl.compareEqual(U + "requestid=other&a=1", U + "requestid=other&a=1"));
		assertFalse(AbstractOrderUrl.compareEqual(U + "requestid=other&a=1", U + "requestid=other&a=2"));
		// Orders of different kinds never compare equal.
		assertFalse(AbstractOrderUrl.compareEqual(U + "requestid=app_order&goodsid=1",
				U + "requestid=bread_download&contentId=1"));
	}
}
