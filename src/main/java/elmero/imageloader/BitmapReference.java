/*
 * Counts how many holders use each Bitmap or RecycledAnimationDrawable and recycles an object when
 * its count falls to zero. It also keeps a URL-keyed bitmap cache whose byte total is capped.
 * Adding to the cache takes one reference, and eviction releases that reference, so a bitmap still
 * counted by other holders survives eviction. All state is static and shared by every caller, and
 * mBitmapUrls keeps cache keys in insertion order beside mBitmapCache.
 */
package elmero.imageloader;

import android.graphics.Bitmap;
import android.os.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import elmero.util.AspLog;
import elmero.util.drawable.RecycledAnimationDrawable;

public class BitmapReference {
	private static final String TAG = "BitmapReference";

	/**
	 * 12,582,912 bytes by default; setMaxCacheSize replaces the cap for later additions.
	 */
	private static int MAX_CACHE_SIZE = 4 * 1024 * 1024 * 3;
	private static Map<Bitmap, AtomicInteger> mBitmapReference = new HashMap<Bitmap, AtomicInteger>();
	private static Map<RecycledAnimationDrawable, AtomicInteger> mDrawableReference = new HashMap<RecycledAnimationDrawable, AtomicInteger>();
	private static Map<String, Bitmap> mBitmapCache = new HashMap<String, Bitmap>();
	private static List<String> mBitmapUrls = new ArrayList<String>();
	/**
	 * Running sum of rowBytes × height for every cached bitmap.
	 */
	private static int mCacheSize = 0;

	public static void setMaxCacheSize(int max){
		MAX_CACHE_SIZE = max;
	}
	
	public static void addCache(String url, Bitmap bitmap) {
		// A URL already in the cache keeps its first bitmap; the new one is neither stored nor
		// referenced.
		if (bitmap != null && !bitmap.isRecycled()) {
			Bitmap oldBitmap = mBitmapCache.get(url);
			if (oldBitmap == null) {
				int rowSize = bitmap.getRowBytes();
				int height = bitmap.getHeight();
				// For example, a 100×100 ARGB_8888 bitmap has 400 row bytes and counts as 40,000
				// bytes.
				int bmpSize = rowSize * height;

				mCacheSize += bmpSize;
				// Reaching the cap evicts every other entry held only by the cache before the new
				// bitmap is inserted; the new bitmap itself is excluded.
				if (mCacheSize >= MAX_CACHE_SIZE) {
					reduceCache(bitmap);
				}
				mBitmapCache.put(url, bitmap);
				mBitmapUrls.add(url);

				// This is the cache's own reference, the one removeCache later releases.
				addReference(bitmap);
			}
		}

	}

	public static Bitmap getCache(String url) {
		Bitmap bmp = mBitmapCache.get(url);
		// A bitmap recycled elsewhere is dropped from the cache and reported as a miss.
		if (bmp != null && bmp.isRecycled()) {
			removeCache(url);
			bmp = null;
		}

		return bmp;
	}

	public static void recycleCaches() {
		reduceCache(null);
		AspLog.i(TAG, "recycleCaches BitmapCacheSize=" + mCacheSize + ",CacheItems=" + mBitmapUrls.size()
				+ ",NativeHeapSize=" + Debug.getNativeHeapSize() + ",NativeHeapFreeSize="
				+ Debug.getNativeHeapFreeSize());
	}

	private static void removeCache(String url) {
		Bitmap bmp = mBitmapCache.remove(url);
		mBitmapUrls.remove(url);
		if (bmp != null) {
			int rowSize = bmp.getRowBytes();
			int height = bmp.getHeight();
			int bmpSize = rowSize * height;

			mCacheSize -= bmpSize;
			if (mCacheSize < 0) {
				mCacheSize = 0;
			}
			// Releases the cache's reference without calling reduceNoReferences, which would
			// re-enter the sweep that is calling removeCache.
			releaseRefenece(bmp, false);
		}
	}

	private static void reduceCache(Bitmap excludeBitmap) {
		int count = 0;
		// URLs are collected first and removed afterwards, because removeCache edits mBitmapUrls
		// and removing inside the for-each loop would throw ConcurrentModificationException.
		List<String> recyclelist = new ArrayList<String>();
		for (String url : mBitmapUrls) {
			Bitmap bmp = mBitmapCache.get(url);
			if (bmp == excludeBitmap && excludeBitmap != null) {
				continue;
			}
			if (bmp != null && !bmp.isRecycled()) {
				AtomicInteger refcount = mBitmapReference.get(bmp);
				// A count of 1 is only the cache's own reference, so the entry is evicted and its
				// bitmap recycled on release; a higher count means another holder still uses it.
				if (refcount == null || refcount.get() <= 1) {
					recyclelist.add(url);
				}
			} else {
				recyclelist.add(url);
			}
		}

		for (String url : recyclelist) {
			removeCache(url);
			count++;
		}
		AspLog.i(TAG, "reduceCache reducecount=" + count + ",spacesize=" + (MAX_CACHE_SIZE - mCacheSize));

	}

	private static void reduceNoReferences() {
		int count = 0;
		List<String> recyclelist = new ArrayList<String>();
		for (String url : mBitmapUrls) {

			Bitmap bmp = mBitmapCache.get(url);
			if (bmp != null && !bmp.isRecycled()) {
				AtomicInteger refcount = mBitmapReference.get(bmp);
				// Unlike reduceCache, this removes only entries with no counted reference left,
				// such as bitmaps already recycled by releaseRefenece.
				if (refcount == null || refcount.get() <= 0) {
					recyclelist.add(url);
				}
			} else {
				recyclelist.add(url);
			}
		}

		for (String url : recyclelist) {
			removeCache(url);
			count++;
		}
		AspLog.i(TAG, "reduceNoReferences reducecount=" + count + ",spacesize=" + (MAX_CACHE_SIZE - mCacheSize));
	}

	@SuppressWarnings("unused")
	private static void printCaches() {
		for (String url : mBitmapUrls) {

			Bitmap bmp = mBitmapCache.get(url);
			int width = 0;
			int height = 0;
			int size = 0;
			AtomicInteger refcount = null;
			if (bmp != null) {
				width = bmp.getWidth();
				height = bmp.getHeight();
				size = bmp.getRowBytes() * bmp.getHeight();
				refcount = mBitmapReference.get(bmp);
			}
			AspLog.i(TAG, "printCaches total=" + mBitmapUrls.size() + ",bmp=" + bmp + ",width=" + width + ",height="
					+ height + ",size=" + size + ",refcount=" + refcount + ",url=" + url);
		}
	}

	/**
	 * Starts a count at 0 the first time a bitmap is seen and then increments it, so the first
	 * call leaves the count at 1.
	 */
	public static void addReference(Bitmap bitmap) {
		if (bitmap != null) {
			AtomicInteger refcount = mBitmapReference.get(bitmap);
			if (refcount == null) {
				refcount = new AtomicInteger(0);
				mBitmapReference.put(bitmap, refcount);
			}
			refcount.addAndGet(1);
		}
	}

	/**
	 * After recycling, also sweeps the cache for entries left without references. For example, a
	 * cached bitmap shown by a view reaches 2 (addCache, then addReference). A release returns 1
	 * and recycles nothing; a later reduceCache evicts it, its count reaches 0 and it is recycled.
	 */
	public static int releaseRefenece(Bitmap bitmap) {
		return releaseRefenece(bitmap, true);
	}

	public static int getReference(Bitmap bmp) {
		int refcount = 0;
		if (bmp != null) {
			AtomicInteger ref = mBitmapReference.get(bmp);
			if (ref != null) {
				refcount = ref.get();
			}
		}
		return refcount;
	}

	private static int releaseRefenece(Bitmap bitmap, boolean reduceCache) {
		int refcount = 0;
		if (bitmap != null) {
			AtomicInteger ref = mBitmapReference.get(bitmap);
			if (ref != null) {
				refcount = ref.decrementAndGet();
			}
			// recycle only when no references remain
			if (ref == null || refcount <= 0) {
				// A bitmap never counted here (ref null) is recycled too, and 0 is returned.
				mBitmapReference.remove(bitmap);
				if (!bitmap.isRecycled())
					bitmap.recycle();
				if (reduceCache) {
					reduceNoReferences();
				}
			}

			AspLog.i(TAG, "releaseRefenece recycle bitmap=" + bitmap + ",refcount=" + refcount);

		}
		return refcount;
	}

	public static void addReference(RecycledAnimationDrawable drawable) {
		if (drawable != null) {
			AtomicInteger refcount = mDrawableReference.get(drawable);
			if (refcount == null) {
				refcount = new AtomicInteger(0);
				mDrawableReference.put(drawable, refcount);
			}
			refcount.addAndGet(1);

		}
	}

	/**
	 * Works like the bitmap release: a positive remaining count returns early. Otherwise the
	 * drawable is forgotten and recycled, including one that was never counted, which returns 0.
	 */
	public static int releaseRefenece(RecycledAnimationDrawable drawable) {
		int refcount = 0;
		if (drawable != null) {
			AtomicInteger ref = mDrawableReference.get(drawable);
			if (ref != null) {
				refcount = ref.decrementAndGet();
				if (refcount > 0) {
					return refcount;
				}
			}
			mDrawableReference.remove(drawable);
			drawable.recycle();

			AspLog.i(TAG, "releaseRefenece recycle drawable=" + drawable);
		}
		return refcount;
	}
}
