/*
 * Loads images for callers, either as a Bitmap or, for animated images, as a Drawable, through a
 * single shared instance. A cache lookup runs first on a worker thread. On a usable cache hit the
 * request is issued at once. Otherwise it joins a FIFO waiting list, and at most MAX_LOAD_TASK_NUM
 * of those are moved into the loading list and handed to the shared BitmapUrlLoader. Each request
 * carries a MyBitmapParser, which reports to the listener, frees the slot and pulls the next
 * waiting task, writes network bytes to a cache file when asked, and recycles bitmaps that callers
 * flagged. Static helpers decode image data with optional downsampling, after skipping any prefix
 * that DisturbCodeOutputStream recognizes.
 */
package elmero.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.ConditionVariable;
import android.os.Debug;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.internal.util.IoUtils;
import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.ICachedUrlManager;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.loader.db.CachedUrlItem;
import elmero.loader.stream.RandomFileInputStream;
import elmero.util.AspLog;
import elmero.util.FileUtil;
import elmero.util.ImageUtil;
import elmero.util.MMURLDecoder;
import elmero.util.StorageSelector;
import elmero.util.StreamUtil;
import elmero.util.ThreadUtil;
import elmero.util.Utils;
import elmero.util.drawable.RecycledAnimationDrawable;

/**
 * Implements the loader's event listener so that onLoadCompleted can pump the waiting queue
 * whenever the shared BitmapUrlLoader finishes a load.
 */
public class BitmapLoader implements BitmapUrlLoader.LoadEventListener {
	private static final String TAG = "ImageLoader";

	/**
	 * Created lazily inside getInstance while gGlobalLock is held.
	 */
	private static BitmapLoader mInstance = null;
	private static Object gGlobalLock = new Object();
	/**
	 * The cache_limit_time passed to updateCache by every start overload that takes no explicit
	 * limit.
	 */
	public static final int DEFAULT_CACHE_TIME = 1728000;
	public static final int MAX_CACHE_BITMAP_SIZE = 10;
	/**
	 * Caps the size of mLoadingTask in startLoaderCheckLoading and startNextLoadTaskUnlock, and is
	 * also passed to the shared loader as its simultaneous count.
	 */
	private static final int MAX_LOAD_TASK_NUM = 6;
	private Context mAppContext;
	private String mBitmapCachePath;// 图片的cache文件路径
	/**
	 * Holds tasks already handed to the DataLoader, both network loads and cache-file loads. Each
	 * single call is synchronized, and the cancel methods iterate over a CopyOnWriteArrayList copy
	 * rather than over this list.
	 */
	private List<LoadTaskItem> mLoadingTask = Collections.synchronizedList(new ArrayList<LoadTaskItem>()); // 正在加载的任务
	/**
	 * FIFO queue of tasks waiting for a slot: tasks are appended by tryLoad and taken from index
	 * 0.
	 */
	private List<LoadTaskItem> mWaitingTask = Collections.synchronizedList(new ArrayList<LoadTaskItem>());
	/**
	 * Bitmaps that callers want recycled once their load result has been delivered; onBitmapLoad
	 * checks membership by equality and posts the recycling.
	 */
	private List<Bitmap> mNeedRecycledBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
	/**
	 * Compared against the parsing thread in doParse so that the main thread's priority is never
	 * lowered.
	 */
	private Thread mUiThread;
	/**
	 * Bound to the main looper; every recycle action that does not run inline is posted here.
	 */
	private Handler mHandler;
	
	public interface BitmapEventListener {
		/**
		 * BitmapLoad成功时被调用
		 * 
		 * @param url
		 *            url
		 * @param bmp
		 *            Bitmap, 如果不是Animation GIF那么此值不为null
		 * @param dw
		 *            Drawable, 如果是Animation GIF那么此值不为null
		 */
		void onBitmapLoadSuccess(String url, Bitmap bmp, Drawable dw);

		/**
		 * BitmapLoad失败时被调用
		 * 
		 * @param url
		 *            url
		 * @param reason
		 *            失败原因
		 */
		void onBitmapLoadFail(String url, String reason);

		void onBitmapLoadBegin(String url);
	};

	
	
	/**
	 * 构造函数
	 * 
	 * @param appContext
	 *            ,android application 上下文 ,请 必须 提供。
	 * @see BitmapLoader#getInstance(Context)
	 */
	private BitmapLoader(Context appContext) {
		// The main thread is read from the context that was passed in, before the field is
		// switched to the application context.
		mUiThread = appContext.getMainLooper().getThread();
		mAppContext = appContext.getApplicationContext();
		// The cache directory path always ends with File.separator; doCacheIt creates its
		// temporary files inside it.
		mBitmapCachePath = new StringBuilder(String.valueOf(StorageSelector.getInstance().getCacheDirectory()))
				.append(File.separator).toString();
		mHandler = new Handler(mAppContext.getMainLooper());
		if (AspLog.isPrintLog)
			AspLog.i(TAG, "Bitmap cache path =" + mBitmapCachePath);
	}

	/**
	 * 获取BitmapLoader单例对象
	 */
	public static BitmapLoader getInstance(Context ctx) {
		// The lock ensures one instance, and the shared BitmapUrlLoader is configured only on the
		// first call; the ctx passed to later calls is ignored.
		synchronized (gGlobalLock) {
			if (mInstance == null) {
				mInstance = new BitmapLoader(ctx);
				BitmapUrlLoader ldr = BitmapUrlLoader.getDefault_2(ctx);
				ldr.setLoadEventListener(mInstance);
				ldr.setSimultaneousCount(MAX_LOAD_TASK_NUM);
			}
		}
		return mInstance;
	}

	/**
	 * 判断filename是不是一个有效的图片文件, GIF文件也视为有效
	 * 
	 * @param fullfilename
	 *            文件的全路径
	 */
	public static boolean isValidImageFile(String fullfilename) {
		// Performs a bounds-only decode. GIF data is accepted without decoding; any other data is
		// valid only if the decoder reports a positive height. Any exception yields false.
		BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
		bmpOpts.inJustDecodeBounds = true;
		InputStream fis = null;
		RandomAccessFile f = null;
		RandomFileInputStream rfis = null;
		BitmapLoader.Size bmpSize = new BitmapLoader.Size(0, 0);

		try {
			f = new RandomAccessFile(fullfilename, "r");
			fis = rfis = new RandomFileInputStream(f);
			// Skips the recognized prefix so that the GIF test and the decoder both start at the
			// image bytes.
			if (DisturbCodeOutputStream.isDisturbCodeMatched(fis)) {
				fis.skip(DisturbCodeOutputStream.getDisturbCodeLength());
			}
			if (GifDecoder.isGif(fis, 0)) {
				return true;
			} else {
				BitmapFactory.decodeStream(fis, null, bmpOpts);
				bmpSize.width = bmpOpts.outWidth;
				bmpSize.height = bmpOpts.outHeight;
				if (bmpSize.height > 0)
					return true;
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			// Both the stream wrapper and the underlying RandomAccessFile are closed, whichever
			// branch returned.
			if (fis != null)
				IoUtils.closeQuietly(fis);
			if (f != null)
				IoUtils.closeQuietly(f);
		}
	}

	/**
	 * 解码图片成为Bitmap对象，不缩放原始图片大小
	 * 
	 * @param is
	 *            InputStream
	 * @return Bitmap 如果出错的话，那么返回null.
	 */
	public static Bitmap decodeBitmap(InputStream is, boolean decrytp) {
		// Reads the whole stream into memory and decodes it at full size. A recognized prefix is
		// skipped by adjusting the offset instead of copying the data.
		if (is == null)
			return null;
		byte[] d = StreamUtil.getInputStreamBytes(is);
		if (d == null)
			return null;
		int datalength = d.length;
		int dataoffset = 0;
		// With a prefix of length k and 1000 bytes of data, this decodes 1000-k bytes starting at
		// offset k; when decrypt is false the whole array is decoded.
		if (decrytp && DisturbCodeOutputStream.isDisturbCodeMatched(d)) {
			dataoffset += DisturbCodeOutputStream.getDisturbCodeLength();
			datalength -= DisturbCodeOutputStream.getDisturbCodeLength();
		}
			
		return BitmapFactory.decodeByteArray(d, dataoffset, datalength);
	}

	/**
	 * 解码图片成为Bitmap对象，为了节省手机内存，可以按需缩放图片大小
	 * 
	 * @param bmpdata
	 *            图片数据
	 * @param destSize
	 *            缩放到的目标图片大小(Input)
	 * @param origSize
	 *            图片原始大小(Output)
	 * @return Bitmap 如果出错的话，那么返回null.
	 */
	public static Bitmap decodeBitmap(byte bmpdata[], Size destSize, Size origSize, boolean decrypt) {
		// Works in two passes when destSize is positive in both dimensions: first a bounds-only
		// decode, then a real decode using a sample size. Otherwise it decodes once at full size.
		// origSize is an output; if the caller passes null, a local Size is filled and never
		// returned.
		if (bmpdata == null)
			return null;
		String info = "";
		Bitmap bmp = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try{
			int datalength = bmpdata.length;
			int dataoffset = 0;
			// The prefix is only looked for when decrypt is true, so data written by doCacheIt
			// must be decoded with decrypt set.
			if (decrypt && DisturbCodeOutputStream.isDisturbCodeMatched(bmpdata)) {
				dataoffset += DisturbCodeOutputStream.getDisturbCodeLength();
				datalength -= DisturbCodeOutputStream.getDisturbCodeLength();
			}
			if (destSize != null && destSize.width > 0 && destSize.height > 0) {
				BitmapFactory.decodeByteArray(bmpdata, dataoffset, datalength, opts);
				opts.inJustDecodeBounds = false;
				// The original dimensions reach the caller only through a non-null origSize
				// argument.
				if (origSize == null)
					origSize = new Size(opts.outWidth, opts.outHeight);
				else {
					origSize.height = opts.outHeight;
					origSize.width = opts.outWidth;
				}
				info = "Bitmap orig_size(" + opts.outWidth + "," + opts.outHeight + "), out_size(" + destSize.width + ","
						+ destSize.height + ")";
				opts.inInputShareable = true;
				opts.inSampleSize = 1;
				// The sample size is computed only when the target is smaller in both dimensions.
				// For example, an original of 1000x800 with a target of 200x200 gives (1000/200 +
				// 800/200)/2 = (5+4)/2 = 4. A target of 200x900 keeps the sample size at 1.
				if (destSize.width < origSize.width && destSize.height < origSize.height)
					opts.inSampleSize = computeSampleSize2(opts, destSize.width, destSize.height);
				info += ",inSampleSize=" + opts.inSampleSize;
				bmp = BitmapFactory.decodeByteArray(bmpdata, dataoffset, datalength, opts);
				if (bmp != null) {
					info += ",imgsize(" + bmp.getWidth() + "," + bmp.getHeight() + ")";
				} else
					info += ",decoded fail";
			} else {
				// With no usable target, the size is taken from the decoded bitmap instead of from
				// a bounds pass.
				bmp = BitmapFactory.decodeByteArray(bmpdata, dataoffset, datalength);
				if (origSize == null)
					origSize = new Size(0, 0);
				if (bmp != null) {
					origSize.width = bmp.getWidth();
					origSize.height = bmp.getHeight();
					info = "imgsize(" + origSize.width + "," + origSize.height + ")";
				} else
					info = "bitmap=null";
			}
			if (AspLog.isPrintLog)
				AspLog.i(TAG, info);
		}catch(Exception e){
			e.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	/**
	 * 解码图片成为Bitmap对象，为了节省手机内存，可以按需缩放图片大小
	 * 
	 * @param is
	 *            图片InputStream
	 * @param destSize
	 *            缩放到的目标图片大小(Input)
	 * @param origSize
	 *            图片原始大小(Output)
	 * @return Bitmap 如果出错的话，那么返回null.
	 */
	public static Bitmap decodeBitmap(InputStream is, Size destSize, Size origSize, boolean decrypt) {
		// Same two-pass scheme as the byte-array version, but the second decode has to re-read the
		// same stream, so the stream must be rewound between passes.
		if (is == null)
			return null;
		Bitmap bmp = null;
		String info = "";
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		try{
			// The prefix is skipped before mark, so the reset returns to the first image byte, not
			// to the start of the prefix.
			if (decrypt && DisturbCodeOutputStream.isDisturbCodeMatched(is)) {
				is.skip(DisturbCodeOutputStream.getDisturbCodeLength());
			}
			// The second decode depends on the stream returning to this mark through
			// IoUtils.resetQuietly, so it relies on the stream's own mark/reset support.
			is.mark(0);
			if (destSize != null && destSize.width > 0 && destSize.height > 0) {
				BitmapFactory.decodeStream(is, null, opts);
				opts.inJustDecodeBounds = false;
				if (origSize == null)
					origSize = new Size(opts.outWidth, opts.outHeight);
				else {
					origSize.height = opts.outHeight;
					origSize.width = opts.outWidth;
				}
				info = "Bitmap origSize(" + opts.outWidth + "," + opts.outHeight + ")," + "destSize(" + destSize.width
						+ "," + destSize.height + ")";
				opts.inInputShareable = true;
				opts.inSampleSize = 1;
				if (destSize.width < origSize.width && destSize.height < origSize.height)
					opts.inSampleSize = computeSampleSize2(opts, destSize.width, destSize.height);
				info += ",inSampleSize=" + opts.inSampleSize;
				IoUtils.resetQuietly(is);
				bmp = BitmapFactory.decodeStream(is, null, opts);
				if (bmp != null) {
					info += ",bmpSize(" + bmp.getWidth() + "," + bmp.getHeight() + ")";
				} else
					info += ",decoded fail";
			} else {
				// The unscaled path decodes directly and never uses the mark.
				bmp = BitmapFactory.decodeStream(is);
				if (origSize == null)
					origSize = new Size(0, 0);
				if (bmp != null) {
					origSize.width = bmp.getWidth();
					origSize.height = bmp.getHeight();
					info = "bmpSize(" + origSize.width + "," + origSize.height + ")";
				} else
					info = "bitmap=null";
			}
			if (AspLog.isPrintLog)
				AspLog.i(TAG, info);
		}catch(Exception e){
			e.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

	/**
	 * 计算位图缩小比例。
	 */
	static int computeSampleSize2(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int evelWidth = (reqWidth > 0 && reqHeight > 0) && (reqWidth < options.outWidth || reqHeight < options.outHeight) ? reqWidth
				: 0;
		int evelHeight = (reqWidth > 0 && reqHeight > 0) && (reqWidth < options.outWidth || reqHeight < options.outHeight) ? reqHeight
				: 0;
		return evelWidth > 0 && evelHeight > 0 ? (options.outWidth / evelWidth + options.outHeight / evelHeight) / 2 : 0;
	}

	/**
	 * 计算位图缩小比例。
	 */
	static int computeSampleSize(BitmapFactory.Options options, int width, int height) {
		// Rounds the initial estimate up to a power of two when it is 8 or less, and otherwise up
		// to a multiple of 8. For example, 3 becomes 4, 8 stays 8, and 9 becomes 16.
		int minSideLength = Math.min(width, height);
		int maxNumOfPixels = width * height;
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels, and
	 * upperBound the largest factor that keeps both sides at least minSideLength; -1 disables
	 * either bound. Example: for 1000x800 with minSide 100 and maxPixels 20000, lower =
	 * ceil(sqrt(40)) = 7 and upper = min(10, 8) = 8, so the result is 8.
	 */
	static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h
				/ minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * 从cache启动下载一个Bitmap,
	 * 
	 * @param url
	 *            url
	 * @param listener
	 *            事件监听 ,当(Bmp或Dw)加载成功时调用BitmapEventListener.onBitmapLoadSuccess();
	 *            当加载失败时调用BitmapEventListener.onBitmapLoadFail()
	 * @param 图片缩放到的目标大小
	 * @return 非http url时返回LoadTaskItem 对象, 否则返回null
	 */
	public Object startLoaderFromCache(String url, final BitmapEventListener listener,
			Size desiredSize) {
		if (listener == null)
			return null;
		String origUrl = url;
		listener.onBitmapLoadBegin(url);
		try {
			// If decoding fails, the raw string is used as is.
			url = MMURLDecoder.decode(url);
		} catch (Exception e) {
		}
		url = url.trim();
		ICachedUrlManager cm = DataLoader.getCachedUrlManager(mAppContext);
		if (cm == null) {
			listener.onBitmapLoadFail(url, "CacheManager not run");
		} else if (!Utils.isHttpUrl(url)) {
			// The undecoded URL is passed on because startLoaderUnlock decodes it again.
			return startLoaderFromCacheOrServer(null, origUrl, listener, desiredSize);
		} else {
			CachedUrlItem cui = cm.findUrl(url);
			if (cui != null) {
				// The task object is discarded here, so a load started this way can be cancelled
				// only through cancelLoader(String).
				startLoaderFromCacheOrServer(null, origUrl, listener, desiredSize);
				return null;
			}
			listener.onBitmapLoadFail(origUrl, "Cache not found");
		}
		return null;
	}

	/**
	 * 从cache或server启动下载一个Bitmap
	 * 
	 * @param header_maker
	 *            HttpHeader 生成器
	 * @param url
	 *            url
	 * @param listener
	 *            事件监听 ,当(Bmp或Dw)加载成功时调用BitmapEventListener.onBitmapLoadSuccess();
	 *            当加载失败时调用BitmapEventListener.onBitmapLoadFail()
	 * @param 图片缩放到的目标大小
	 * @return LoadTaskItem 对象
	 */
	public Object startLoaderFromCacheOrServer(IHttpHeaderMaker header_maker, String url, BitmapEventListener listener,
			Size desiredSize) {
		// Uses no caching and DEFAULT_CACHE_TIME.
		return startLoaderFromCacheOrServer(header_maker, url, listener, desiredSize, false, DEFAULT_CACHE_TIME);
	}

	/**
	 * 从cache或server启动下载一个Bitmap
	 * 
	 * @param header_maker
	 *            HttpHeader 生成器
	 * @param url
	 *            url
	 * @param listener
	 *            事件监听 ,当(Bmp或Dw)加载成功时调用BitmapEventListener.onBitmapLoadSuccess();
	 *            当加载失败时调用BitmapEventListener.onBitmapLoadFail()
	 * @param 图片缩放到的目标大小
	 * @param cache_it
	 *            是否cache此图片文件
	 * @return LoadTaskItem 对象
	 */
	public Object startLoaderFromCacheOrServer(IHttpHeaderMaker header_maker, String url, BitmapEventListener listener,
			Size desiredSize, boolean cache_it) {
		// Uses DEFAULT_CACHE_TIME as the cache limit.
		return startLoaderFromCacheOrServer(header_maker, url, listener, desiredSize, cache_it, DEFAULT_CACHE_TIME);
	}

	/**
	 * When you use this method, you need adjust the cache time by yourself
	 * 
	 * @param header_maker
	 *            HttpHeader生成器
	 * @param url
	 *            URL
	 * @param listener
	 *            事件监听 ,当(Bmp或Dw)加载成功时调用BitmapEventListener.onBitmapLoadSuccess();
	 *            当加载失败时调用BitmapEventListener.onBitmapLoadFail()
	 * @param 图片缩放到的目标大小
	 * @param cache_it
	 *            是否cache照片
	 * @param cache_limit_time
	 *            cache有效期
	 * @return LoadTaskItem
	 */
	public Object startLoaderFromCacheOrServer(IHttpHeaderMaker header_maker, String url, BitmapEventListener listener,
			Size desiredSize, boolean cache_it, long cache_limit_time) {
		return startLoaderUnlock(header_maker, url, listener, desiredSize, cache_it, cache_limit_time);
	}

	/**
	 * Blocks the calling thread on a ConditionVariable until either callback opens it, with no
	 * timeout. It returns the first bitmap delivered, or null on failure or when a success carried
	 * a null bitmap with a non-animated drawable.
	 */
	public Bitmap syncLoadBitmap(IHttpHeaderMaker header_maker, String url, Size desiredSize, boolean cache_it) {
		final ConditionVariable condVar = new ConditionVariable();
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		BitmapEventListener syncEventListener = new BitmapEventListener() {

			@Override
			public void onBitmapLoadSuccess(String url, Bitmap bmp, Drawable dw) {
				if (dw != null && (dw instanceof RecycledAnimationDrawable)) {
					// The copy is taken before the drawable is recycled, so the returned bitmap
					// stays usable. If copying fails, the original bitmap is kept.
					Bitmap nwbmp = bmp.copy(bmp.getConfig(), true);
					if (nwbmp == null) {
						nwbmp = bmp;
					}
					bitmaps.add(nwbmp);
					((RecycledAnimationDrawable) dw).recycle();
				} else
					bitmaps.add(bmp);
				synchronized (condVar) {
					condVar.open();
				}
			}

			@Override
			public void onBitmapLoadFail(String url, String reason) {
				synchronized (condVar) {
					condVar.open();
				}
			}

			@Override
			public void onBitmapLoadBegin(String url) {
			}
		};

		startLoaderFromCacheOrServer(header_maker, url, syncEventListener, desiredSize, cache_it);
		synchronized (condVar) {
			condVar.block();
		}
		return bitmaps.size() > 0 ? bitmaps.get(0) : null;
	}

    /**
     * Builds the task and its network parser, then defers everything else to a queued cache check.
     * The returned task is the handle that cancelLoader(Object) and isTaskWaiting accept.
     */
    private Object startLoaderUnlock(IHttpHeaderMaker header_maker, String url,final BitmapEventListener listener,
            							Size desiredSize, boolean cache_it, long cache_limit_time) {
        try {
            url = MMURLDecoder.decode(url);
        } catch (Exception e) {
        }
        url = url.trim();
        LoadTaskItem loadTaskItem = new LoadTaskItem(header_maker, url, listener, cache_it, cache_limit_time);
        loadTaskItem.mDesiredSize = desiredSize;
        // false marks a parser whose completion frees a slot in mLoadingTask and pulls the next
        // waiting task.
        MyBitmapParser parser = new MyBitmapParser(loadTaskItem, false);
        if (desiredSize != null)
            parser.setDesiredSize(desiredSize.width, desiredSize.height);
        loadTaskItem.mParser = parser;
        if (AspLog.isPrintLog)
            AspLog.i(TAG, "startLoader url=" + url + ",try to load from cache if it exists.");
        ThreadUtil.queueWork(new TryLoadCachedBitmapRunnable(this, loadTaskItem), true);
        return loadTaskItem;
    }

	/**
	 * If a slot is free, the task is registered as loading, begin fires, and the load is issued.
	 * Otherwise the cache check is queued again; it will either find a cached file or append the
	 * task to mWaitingTask.
	 */
	private Object startLoaderCheckLoading(LoadTaskItem loadTaskItem) {
		if (mLoadingTask.size() < MAX_LOAD_TASK_NUM) {
			final DataLoader ldr = BitmapUrlLoader.getDefault_2(mAppContext);
			mLoadingTask.add(loadTaskItem);
			loadTaskItem.mEventListener.onBitmapLoadBegin(loadTaskItem.mUrl);
			String _url = loadTaskItem.mUrl;
			if (loadTaskItem.mHttpHeaderMaker != null) {
				if (AspLog.isPrintLog)
					AspLog.i(TAG, "startLoader url=" + _url + " headermaker=" + loadTaskItem.mHttpHeaderMaker
							+ " cache_it=" + loadTaskItem.mCacheIt + " LoadingTaskNum=" + mLoadingTask.size());
				// The caller's header maker is wrapped so that only the header names in
				// RemoveTokenHeader's list are sent with image requests.
				ldr.loadUrl(_url, (String) null,
						(IHttpHeaderMaker) new RemoveTokenHeader(mAppContext, loadTaskItem.mHttpHeaderMaker),
						loadTaskItem.mParser);
			} else {
				if (AspLog.isPrintLog)
					AspLog.i(TAG, "startLoader url=" + _url + " loginstate=not logged cache_it=" + loadTaskItem.mCacheIt
							+ " LoadingTaskNum=" + mLoadingTask.size());
				ldr.loadUrl(_url, (String) null, (IHttpHeaderMaker) null, loadTaskItem.mParser);
			}
		} else {
			if (AspLog.isPrintLog)
				AspLog.i(TAG, "startLoader url=" + loadTaskItem.mUrl + ",try to load from cache if it exists.");
			ThreadUtil.queueWork(new TryLoadCachedBitmapRunnable(this, loadTaskItem), true);
		}
		return loadTaskItem;
	}

	/**
	 * The outer test is repeated inside the lock because another thread can empty the queue
	 * between the while check and the remove.
	 */
	private void startNextLoadTaskUnlock() {
		LoadTaskItem loadTaskItem = null;
		while (mLoadingTask.size() < MAX_LOAD_TASK_NUM && mWaitingTask.size() > 0) {
			synchronized (mWaitingTask) {
				if (mWaitingTask.size() > 0) {
					loadTaskItem = mWaitingTask.remove(0);
				}
			}
			if (loadTaskItem != null) {
				startLoaderCheckLoading(loadTaskItem);
				// Cleared so that a later pass whose lock finds the queue empty does not start the
				// same task again.
				loadTaskItem = null;
			}
		}

	}

	@Override
	public void onLoadStart(BitmapUrlLoader ldr) {

	}

	@Override
	public void onLoadCompleted(BitmapUrlLoader ldr) {
		// Each completion from the shared loader tries to fill freed slots from the waiting queue.
		startNextLoadTaskUnlock();

	}

	private void removeCompletedTask(LoadTaskItem loadTaskItem) {
		mLoadingTask.remove(loadTaskItem);
	}

	private void completeLoadTask() {
		if (AspLog.isPrintLog)
			AspLog.i(TAG, "completeLoadTask mLoadingTaskNum=" + mLoadingTask.size() + " WaitingNum="
					+ mWaitingTask.size());
		startNextLoadTaskUnlock();
	}

	/**
	 * 取消所有Loader
	 */
	public void cancelLoader() {
		// Cancels every loading task both in the loader and in its parser, then empties both
		// lists. Tasks whose cache check is still queued are in neither list and are not affected.
		DataLoader ldr = BitmapUrlLoader.getDefault_2(mAppContext);
		if (mLoadingTask.size() > 0) {

			CopyOnWriteArrayList<LoadTaskItem> loadingTaskItem = new CopyOnWriteArrayList<LoadTaskItem>(mLoadingTask);
			for (LoadTaskItem item : loadingTaskItem) {

				ldr.cancel(item.mUrl, (String) null);
				AbstractDataParser b = item.mParser;
				if (b != null) {
					b.cancel();
				}
			}
		}
		mLoadingTask.clear();
		mWaitingTask.clear();
	}

	/**
	 * True only while the task sits in mWaitingTask, not while it is loading or while its cache
	 * check is pending.
	 */
	public boolean isTaskWaiting(Object loaderItem) {
		return mWaitingTask.contains(loaderItem);
	}

	/**
	 * 取消Loader
	 * 
	 * @param url
	 *            要取消加载的图片url
	 */
	public void cancelLoader(final String url) {
		// Matches tasks by the decoded, trimmed URL, but cancels in the loader with the string as
		// passed. Every matching task is removed from both lists, so duplicate requests for one
		// URL are all cancelled.
		if (url == null) {
			return;
		}
		String origUrl = url;
		String url2 = url;
		try {
			url2 = MMURLDecoder.decode(url);
		} catch (Exception e) {
		}
		url2 = url2.trim();
		DataLoader ldr = BitmapUrlLoader.getDefault_2(mAppContext);
		int size = mLoadingTask.size();
		if (size > 0) {
			CopyOnWriteArrayList<LoadTaskItem> loadingTaskItem = new CopyOnWriteArrayList<LoadTaskItem>(mLoadingTask);
			for (LoadTaskItem item : loadingTaskItem) {
				if (url2.equals(item.mUrl)) {
					ldr.cancel(origUrl, (String) null);
					if (item.mParser != null)
						item.mParser.cancel();
					mLoadingTask.remove(item);
				}
			}
		}
		if (mWaitingTask.size() > 0) {
			CopyOnWriteArrayList<LoadTaskItem> waitTaskItem = new CopyOnWriteArrayList<LoadTaskItem>(mWaitingTask);
			for (LoadTaskItem item : waitTaskItem) {
				if (url2.equals(item.mUrl)) {
					mWaitingTask.remove(item);
				}
			}
		}
	}

	/**
	 * 取消Loader
	 * 
	 * @param taskid
	 *            startLoader返回的对象
	 */
	public void cancelLoader(Object taskid) {
		// A waiting task is simply removed. A loading task only has its parser cancelled, which
		// suppresses the listener callbacks in onBitmapLoad; the task stays in mLoadingTask until
		// removeCompletedTask or another cancel method takes it out.
		if (taskid == null || !(taskid instanceof LoadTaskItem))
			return;
		boolean succed = mWaitingTask.remove(taskid);
		LoadTaskItem t = (LoadTaskItem) taskid;
		if (succed && AspLog.isPrintLog)
			AspLog.w(TAG, "cancelLoader1 url=" + t.mUrl + " success");
		if (mLoadingTask.contains(taskid)) {
			AbstractDataParser b = t.mParser;
			if (b != null) {
				b.cancel();
			}
			if (AspLog.isPrintLog)
				AspLog.w(TAG, "cancelLoader2 url=" + t.mUrl + " success");
		}
	}

	/**
	 * Returns the last path segment with dots turned into dashes, then passed through
	 * FileUtil.clearIllegalChar. For example, a URL ending in /pic.jpg gives pic-jpg before that
	 * cleanup. It returns null when the URL has no slash.
	 */
	private String getFileName(String url) {
		String fullFname = null;
		if (url == null)
			return null;
		int pos = url.lastIndexOf('/');
		if (pos != -1) {
			fullFname = url.substring(pos + 1);
			if (fullFname != null)
				fullFname = fullFname.replace('.', '-');
			fullFname = FileUtil.clearIllegalChar(fullFname);
		}
		return fullFname;
	}

	/**
	 * Writes the bytes through DisturbCodeOutputStream into a new temporary file in the cache
	 * directory, then maps the URL to that file in the cache manager. On any exception the
	 * temporary file is deleted.
	 */
	public void doCacheIt(String url, byte[] data, long cache_limit_time) {
		File tmpFile = null;
		FileOutputStream fileOutputStream = null;
		DisturbCodeOutputStream distOutput = null;
		try {
			String tmpFileName = getFileName(url);
			if (TextUtils.isEmpty(tmpFileName)) {
				// Fallback prefix built from the thread id and the current time, used when the URL
				// yields no name.
				tmpFileName = "mgp-" + Thread.currentThread().getId() + "-" + System.currentTimeMillis();
			} else if (tmpFileName.length() < 3) {
				// File.createTempFile rejects prefixes shorter than three characters, so "ab"
				// becomes "ab---".
				tmpFileName = tmpFileName + "---";
			}
			tmpFile = File.createTempFile(tmpFileName, ".mgp", new File(mBitmapCachePath));
			String fn = tmpFile.getPath();
			fileOutputStream = new FileOutputStream(tmpFile);
			distOutput = new DisturbCodeOutputStream(fileOutputStream);
			distOutput.write(data);
			ICachedUrlManager cm = DataLoader.getCachedUrlManager(mAppContext);
			if (cm != null) {
				cm.updateCache(url, tmpFile.getAbsolutePath(), cache_limit_time);
				if (AspLog.isPrintLog) {
					AspLog.i(TAG, "doCacheIt to file=" + fn + " url=" + url + " time=" + cache_limit_time);
				}

			} else if (AspLog.isPrintLog) {
				AspLog.i(TAG, "doCacheIt to file=" + fn + " url=" + url + " but fail");
			}
		} catch (Exception e) {
			if (AspLog.isPrintLog) {
				AspLog.i(TAG, "doCacheIt fail,url=" + url + ",reason=" + e.getMessage());
			}
			if (tmpFile != null)
				tmpFile.delete();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (distOutput != null) {
				try {
					distOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将需要回收的Bitmap添加到需要回收Bitmap集合中
	 * @param bitmap 需要回收的Bitmap
	 */
	public void addNeedRecycledBitmap(Bitmap bitmap) {
		// Null bitmaps and bitmaps already in the list are ignored.
		if (!mNeedRecycledBitmaps.contains(bitmap) && bitmap != null)
			mNeedRecycledBitmaps.add(bitmap);
	}
	
	/**
	 * 回收指定Bitmap, 非UI线程调用时借用内部的Handler回收
	 * @param bitmap
	 * @param url
	 */
	public void tryRecycleBitmap(Bitmap bitmap, String url){
		// Recycling always happens on the main thread: it runs inline when already there and is
		// posted to mHandler otherwise.
		if(bitmap!=null){
			Runnable action = new RecycleImgAction(bitmap, null, url);
			if(Utils.isUIThread(mAppContext)){
				action.run();
			}else{
				mHandler.post(action);
			}
		}
	}
	
	/**
	 * 借用内部的Handler回收Drawable
	 * @param dw
	 * @param url
	 */
	public void tryRecycleDrawable(Drawable dw, String url){
		// Same threading rule as tryRecycleBitmap, applied to the drawable and the bitmap it
		// holds.
		if(dw!=null){
			Runnable action = new RecycleImgAction(null, dw, url);
			if(Utils.isUIThread(mAppContext)){
				action.run();
			}else{
				mHandler.post(action);
			}
		}
	}
	
	/**
	 * 讲需要回收的Bitmap从回收集合中移除.
	 * @param bitmap
	 */
	public void removeNeedRecycledBitmap(Bitmap bitmap) {
		mNeedRecycledBitmaps.remove(bitmap);
	}

	/**
	 * 判断指定Bitmap实例是需要回收的Bitmap
	 * @param bitmap 指定的Bitmap实例
	 * @return true--是需要回收的Bitmap/false--不需要回收
	 */
	private boolean bitmapNeedRecycled(Bitmap bitmap) {
		return mNeedRecycledBitmaps.contains(bitmap);
	}

	/**
	 * Parser tied to one task. Every instance created in this file passes false for
	 * fromcachedfile, so each completion frees the task's loading slot.
	 */
	private class MyBitmapParser extends BitmapBaseParser {
		private LoadTaskItem mLoadTaskItem;
		private boolean mFromCachedFile;

		public MyBitmapParser(LoadTaskItem loadTaskItem, boolean fromcachedfile) {
			super(BitmapLoader.this.mAppContext);
			mLoadTaskItem = loadTaskItem;
			mFromCachedFile = fromcachedfile;
		}

		@Override
		public void doParse(String url, HttpResponse resp, InputStream is, String text) {
			// Lowers only worker threads to slightly below background priority, so that decoding
			// does not compete with foreground work.
			if (Thread.currentThread() != BitmapLoader.this.mUiThread) {
				// 略低于后台线程的优先级
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE);
			}
			if(AspLog.isPrintLog)
				AspLog.d(TAG, "HeapAllocatedSize="+Debug.getNativeHeapAllocatedSize());
			super.doParse(url, resp, is, text);
		}

		@Override
		public void onBitmapLoad(Bitmap bmp, Drawable dw, String errorInfo, boolean fromcache) {
			BitmapEventListener listener = mLoadTaskItem.mEventListener;
			boolean needcacheit = false;
			if (AspLog.isPrintLog)
				AspLog.i(TAG, "onImageLoad fromcache=" + fromcache + " beCancel=" + mBeCancel + ",reason=" + errorInfo
						+ ",url=" + (mLoadTaskItem != null ? mLoadTaskItem.mUrl : ""));
			// A null bitmap from the cache means the cached file cannot be used, so its entry is
			// deleted and the next request goes to the server.
			if (bmp == null && mLoadTaskItem != null && fromcache) {
				ICachedUrlManager cmgr = DataLoader.getCachedUrlManager(BitmapLoader.this.mAppContext);
				cmgr.delCache(mLoadTaskItem.mUrl);
			}
			// Cancelled tasks get neither a success nor a fail callback, but their slot is still
			// freed below.
			if (!mBeCancel && listener != null) {
				if (bmp == null && dw == null) {
					if (AspLog.isPrintLog)
						AspLog.i(TAG, "onImageLoadFail reason=" + errorInfo + " url=" + mLoadTaskItem.mUrl);
					listener.onBitmapLoadFail(mLoadTaskItem.mUrl, errorInfo);
				} else {
					listener.onBitmapLoadSuccess(mLoadTaskItem.mUrl, bmp, dw);
					long pictureSize = 0;
					if (mBitmapData != null)
						pictureSize = mBitmapData.length;
					if (AspLog.isPrintLog)
						AspLog.i(TAG, "onImageLoadSuccess cacheit=" + mLoadTaskItem.mCacheIt + ",pictureSize="
								+ pictureSize + "b url=" + mLoadTaskItem.mUrl);
					// Only bytes that came from the network are written, so a cache hit is never
					// written back.
					if (!fromcache && mLoadTaskItem.mCacheIt)
						needcacheit = true;
				}

			}
			// The slot is freed before the file write, so the next download can start while this
			// thread writes the cache.
			if (!mFromCachedFile) {
				removeCompletedTask(mLoadTaskItem);
				completeLoadTask();
			}

			// Checked after the listener has seen the bitmap, so a caller can flag a bitmap that
			// is still loading.
			boolean needRecycled = bitmapNeedRecycled(bmp);
			if (AspLog.isPrintLog)
				AspLog.d(TAG, "bitmap = " + bmp + ", needRecycled = " + needRecycled 
						+ ", needcacheit = " + needcacheit);
			if (needcacheit && mBitmapData != null) {
				doCacheIt(mLoadTaskItem.mUrl, mBitmapData, mLoadTaskItem.mCacheLimitTime);
			}
			
			if (needRecycled) {
				removeNeedRecycledBitmap(bmp);
				if (AspLog.isPrintLog) {
					AspLog.i(TAG, "want to recycle bitmap url=" + mLoadTaskItem.mUrl);
				}
				// Posted to the main looper, and RecycleImgAction still skips any bitmap whose
				// BitmapReference count is above zero.
				BitmapLoader.this.mHandler.post(new RecycleImgAction(bmp, dw, mLoadTaskItem.mUrl));
			}
		}

	}

	/**
	 * Recycles the bitmap, and the bitmap taken from the drawable, only if it is not already
	 * recycled and has a reference count of zero or less. A RecycledAnimationDrawable is recycled
	 * without any count check.
	 */
	private static class RecycleImgAction implements Runnable {
		Bitmap mBitmap;
		Drawable mDrawable;
		String mUrl;

		private RecycleImgAction(Bitmap bmp, Drawable dw, String url) {
			mBitmap = bmp;
			mDrawable = dw;
			mUrl = url;
		}

		@Override
		public void run() {
			boolean recycled = false;
			if (mBitmap != null) {
				if (!mBitmap.isRecycled() && BitmapReference.getReference(mBitmap) <= 0) {
					mBitmap.recycle();
					recycled = true;
				}
			}
			Bitmap bmp = ImageUtil.getBitmapFrom(mDrawable);
			if (bmp != null && !bmp.isRecycled() && BitmapReference.getReference(bmp) <= 0) {
				bmp.recycle();
				recycled = true;
			}

			if (mDrawable instanceof RecycledAnimationDrawable) {
				((RecycledAnimationDrawable) mDrawable).recycle();
				recycled = true;
			}

			if (recycled)
				AspLog.i(TAG, "recycled bitmap url=" + mUrl);
		}
	}

	/**
	 * One load request. The same object is the handle returned to callers and the item stored in
	 * mWaitingTask and mLoadingTask.
	 */
	class LoadTaskItem {
		LoadTaskItem(IHttpHeaderMaker header_maker, String url, BitmapEventListener listener, boolean cache_it,
				long cache_limit_time) {
			mHttpHeaderMaker = header_maker;
			try {
				mUrl = MMURLDecoder.decode(url);
			} catch (Exception e) {
			}
			mUrl = url.trim();
			mEventListener = listener;
			mCacheIt = cache_it;
			mCacheLimitTime = cache_limit_time;
			mParser = null;
		}

		public IHttpHeaderMaker mHttpHeaderMaker;
		public String mUrl;
		public BitmapEventListener mEventListener;
		public boolean mCacheIt;
		/**
		 * Kept for reference only; the parser receives the size separately through setDesiredSize.
		 */
		public Size mDesiredSize;
		public long mCacheLimitTime;
		public AbstractDataParser mParser;
	}

	/**
	 * Mutable pair used both as a requested size and as an output for the decoded size.
	 */
	public static class Size {
		int width;
		int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}
	}

	/**
	 * Lets the wrapped maker fill in the headers, then removes every header whose name is not
	 * exactly, case-sensitively, one of the reserved names. Without a wrapped maker the request is
	 * left untouched. The Context argument is not stored.
	 */
	static class RemoveTokenHeader implements IHttpHeaderMaker {
		private final String[] reserved = { "ua", "User-Agent", "phone", "X-Up-Calling-Line-ID", "mt", "mr", "appname",
				"pid" };
		private IHttpHeaderMaker mHttpHeaderMaker;

		private RemoveTokenHeader(Context ctx, IHttpHeaderMaker header_maker) {
			mHttpHeaderMaker = header_maker;
		}

		@Override
		public void makeHeader(HttpRequestBase hr, boolean hasPostData) {
			if (mHttpHeaderMaker != null)
				mHttpHeaderMaker.makeHeader(hr, hasPostData);
			else
				return;
			// The loop runs over the array returned before any removal, so removing headers does
			// not disturb the iteration.
			Header[] hs = hr.getAllHeaders();
			if (hs != null) {
				for (Header h : hs) {
					boolean r = true;
					if (h != null) {
						String xn = h.getName();
						for (String ss : reserved) {
							if (ss.equals(xn)) {
								r = false;
								break;
							}
						}
					}
					if (r)
						hr.removeHeader(h);
				}
			}
		}

		@Override
		public HttpHost getProxy(String targetUrl) {
			// Proxy selection is delegated unchanged, and there is no proxy when nothing is
			// wrapped.
			return mHttpHeaderMaker == null ? null : mHttpHeaderMaker.getProxy(targetUrl);
		}
	}

	/**
	 * Queued through ThreadUtil so that the cache lookup and the file existence check run off the
	 * caller's thread.
	 */
	static class TryLoadCachedBitmapRunnable implements Runnable {
		BitmapLoader mBitmapLoader;
		LoadTaskItem mLoadItem;

		TryLoadCachedBitmapRunnable(BitmapLoader mmLoader, LoadTaskItem loadTaskItem) {
			mBitmapLoader = mmLoader;
			mLoadItem = loadTaskItem;
		}

		@Override
		public void run() {
			mBitmapLoader.tryLoad(mLoadItem);
		}

	}

	/**
	 * Uses the cached file only if its entry has a non-empty name and the file still exists;
	 * otherwise the stale entry is deleted. A cache miss, or a deleted entry, sends the task
	 * through the waiting queue.
	 */
	void tryLoad(LoadTaskItem item) {
		ICachedUrlManager cm = DataLoader.getCachedUrlManager(mAppContext);
		CachedUrlItem cui = cm.findUrlNotCheckExist(item.mUrl);
		if(AspLog.isPrintLog)
			AspLog.w(TAG, "tryLoad url="+item.mUrl+",findcache="+(cui == null?"not found":cui.mFileName));
		boolean loadingFromCache = false;
		if (cui != null) {
			if (!TextUtils.isEmpty(cui.mFileName)) {
				File f = new File(cui.mFileName);
				if (f.exists()) {
					DataLoader ldr = BitmapUrlLoader.getDefault_2(mAppContext);
					// Added without checking MAX_LOAD_TASK_NUM, so cache hits are never held back
					// by the limit, although they do count toward it for later network tasks.
					mLoadingTask.add(item);
					item.mEventListener.onBitmapLoadBegin(cui.mUrl);
					// The request uses the cache entry's URL, and its parser is the task's network
					// parser, so its completion frees this slot as well.
					String _url = cui.mUrl;
					loadingFromCache = true;
					if (item.mHttpHeaderMaker != null) {
						if (AspLog.isPrintLog)
							AspLog.i(TAG, "startLoader url=" + _url + " header_maker=" + item.mHttpHeaderMaker
									+ " cache_it=false LoadingTaskNum=" + mLoadingTask.size());
						ldr.loadUrl(_url, (String) null,
								(IHttpHeaderMaker) new RemoveTokenHeader(mAppContext, item.mHttpHeaderMaker),
								item.mParser);
					} else {
						if (AspLog.isPrintLog)
							AspLog.i(TAG, "startLoader url=" + _url + " loginstate=not logged cache_it=false LoadingTaskNum="
									+ mLoadingTask.size());
						ldr.loadUrl(_url, (String) null, (IHttpHeaderMaker) null, item.mParser);
					}
				} else {
					cm.delCache(item.mUrl);
				}
			} else {
				cm.delCache(item.mUrl);
			}
		}
		
		if(!loadingFromCache){
			// Network loads always pass through the waiting queue and are started only when
			// startNextLoadTaskUnlock finds a free slot.
			mWaitingTask.add(item);
			startNextLoadTaskUnlock();
		}
	}
}
