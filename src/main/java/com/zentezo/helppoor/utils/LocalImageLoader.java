/*
 * Loads local picture files into views, compresses picked pictures to JPEG, and turns pictures or
 * saved rows into PhotoVO lists. display and compress hand their work to a three-thread pool and
 * return at once. display posts its result back through a main-thread Handler, and compress
 * reports through the caller's handler. Both use decodeSampled, which picks a power-of-two sample
 * size from the file's bounds before decoding. Thumbnails go into one LRU cache held by the single
 * instance, and mViewKeys ties each view to its latest request so that stale decodes are dropped.
 */
package com.zentezo.helppoor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;
import android.widget.ImageView;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.common.takephoto.compress.CompressImage;
import com.zentezo.helppoor.common.takephoto.model.TImage;
import com.zentezo.helppoor.common.takephoto.model.TResult;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.gather.vo.UploadpicVO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载
 * Shows local picture files in ImageViews, compresses picked pictures into the gathering folder
 * and reads saved gathering photos back from the database. Decoding and file work run on a small
 * thread pool.
 */
public class LocalImageLoader {

	/** Request code under which the screens start PhotoPickerActivity. */
	public static final int PICK_PHOTO = 1001;

	/** Longest side, in pixels, of a compressed picture. */
	private static final int COMPRESS_MAX_SIDE = 1280;
	/**
	 * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
	 */
	private static final int COMPRESS_QUALITY = 80;

	/**
	 * Created on the first getInstance call and never reset in this class, so the pool and cache
	 * are shared by all callers.
	 */
	private static LocalImageLoader sInstance;

	/**
	 * At most three decodes or compress runs go at once; later ones wait in the pool's queue.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Carries display results to the UI thread, the only thread where an ImageView may be touched.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** Decoded thumbnails by path and size, bounded to an eighth of the heap. */
	private final LruCache<String, Bitmap> mCache;
	/**
	 * The picture each view should show last, so a late decode for another picture is dropped.
	 * Touched on the main thread only.
	 */
	private final Map<ImageView, String> mViewKeys = new WeakHashMap<ImageView, String>();

	private LocalImageLoader() {
		// Cache budget in kilobytes, the same unit sizeOf returns: a 256 MB heap gives 32768 KB.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mCache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Measures each bitmap in whole kilobytes so that it is counted in the same unit
				// as maxKb.
				return value.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Synchronized so that two threads calling at once still get one instance.
	 */
	public static synchronized LocalImageLoader getInstance() {
		if (sInstance == null) {
			sInstance = new LocalImageLoader();
		}
		return sInstance;
	}

	/**
	 * Shows the picture file at path in imageView, decoded down to about width x height. The
	 * loading image shows until the decode is done.
	 */
	public void display(final String path, final ImageView imageView, final int width, final int height) {
		// The size is part of the key, so one file shown at two sizes is decoded and cached twice.
		final String key = path + "_" + width + "x" + height;
		// Recorded before the cache check, so even a cache hit makes an older pending decode for
		// this view stale.
		mViewKeys.put(imageView, key);
		Bitmap cached = mCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// The placeholder stays if decoding fails, because a null bitmap posts nothing.
		imageView.setImageResource(R.drawable.gather_ic_photo_loading);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decodeSampled(path, width, height);
				if (bitmap == null) {
					return;
				}
				// Cached even when the view has moved on, so a later request for the same key is a
				// hit.
				mCache.put(key, bitmap);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only the view's latest key gets the bitmap; a view that was asked
						// meanwhile for another picture keeps that one.
						if (key.equals(mViewKeys.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Compresses every picture of result to a JPEG in the gathering folder and sets its compress
	 * path. A picture already in that folder (a camera shot) is replaced; any other gets a new
	 * file, so the original is kept. The listener is called through handler, with failure at the
	 * first picture that cannot be read or written.
	 */
	public void compress(final TResult result, final Handler handler,
			final CompressImage.CompressListener listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The same TImage objects are changed in place and handed back to the listener.
				final ArrayList<TImage> images = result.getImages();
				String error = null;
				// Stops at the first failure; the pictures after it are left untouched.
				for (int i = 0; i < images.size() && error == null; i++) {
					TImage image = images.get(i);
					File out = getCompressFile(image.getOriginalPath(), i);
					if (compressFile(image.getOriginalPath(), out)) {
						image.setCompressPath(out.getAbsolutePath());
					} else {
						error = "压缩失败: " + image.getOriginalPath();
					}
				}
				// Copied into a final local because the posted Runnable can only read effectively
				// final values.
				final String msg = error;
				// The listener runs on the handler's thread, once per call; an empty result
				// reports success with an empty list.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (msg == null) {
							listener.onCompressSuccess(images);
						} else {
							listener.onCompressFailed(images, msg);
						}
					}
				});
			}
		});
	}

	/**
	 * One PhotoVO per picture, for the compressed file (the original when not compressed), with a
	 * new unique picId and the given picture type.
	 */
	public static ArrayList<PhotoVO> createPhotoList(ArrayList<TImage> images, String picType) {
		ArrayList<PhotoVO> list = new ArrayList<PhotoVO>();
		for (TImage image : images) {
			// A picture that was never compressed still gets a PhotoVO, pointing at its original
			// file.
			String path = image.getCompressPath() != null ? image.getCompressPath() : image.getOriginalPath();
			PhotoVO photo = new PhotoVO(path);
			// A random UUID, so two calls for the same picture give different ids.
			photo.setPicId(UUID.randomUUID().toString());
			photo.setType(picType);
			list.add(photo);
		}
		return list;
	}

	/**
	 * Reads the UploadpicVO rows the selector picks and sends them to handler as message 1, an
	 * ArrayList of PhotoVO (file, picId and picture type) in obj. Call it off the main thread. A
	 * database error is printed and nothing is sent.
	 */
	public static void loadImageData(Selector selector, Handler handler) {
		try {
			DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());
			List<UploadpicVO> rows = db.findAll(selector);
			ArrayList<PhotoVO> list = new ArrayList<PhotoVO>();
			// A null result from findAll counts as no rows, and an empty list is still sent.
			if (rows != null) {
				for (UploadpicVO row : rows) {
					PhotoVO photo = new PhotoVO(row.getFile());
					photo.setPicId(row.getPicId());
					photo.setType(row.getPictureType());
					list.add(photo);
				}
			}
			// what is 1 and obj is the list, which the receiving handler casts back.
			Message msg = handler.obtainMessage(1, list);
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File getCompressFile(String originalPath, int index) {
		File original = new File(originalPath);
		// GatherUtils gives whole file names only; the folder is the parent of any of them.
		File folder = GatherUtils.getGahterFileByName("x").getParentFile();
		// For a file already in the gathering folder the output is the source itself; compressFile
		// copes with this by decoding fully first.
		if (folder.equals(original.getParentFile())) {
			return original;
		}
		// The time plus the index keeps names apart for pictures compressed in the same
		// millisecond.
		return GatherUtils.getGahterFileByName("compress_" + System.currentTimeMillis() + "_" + index);
	}

	private static boolean compressFile(String originalPath, File out) {
		// The whole picture is decoded before the stream opens, because opening truncates out,
		// which may be the source file itself.
		Bitmap bitmap = decodeSampled(originalPath, COMPRESS_MAX_SIDE, COMPRESS_MAX_SIDE);
		if (bitmap == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			// Creates the gathering folder when it is absent; its result is not checked, and a
			// failure surfaces when the stream opens.
			out.getParentFile().mkdirs();
			fos = new FileOutputStream(out);
			// Returns the encoder's own result, so a false from compress also counts as failure.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fos);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Recycled in finally so that the bitmap's pixel memory is released on success and on
			// error alike.
			bitmap.recycle();
		}
	}

	/**
	 * Decodes the file halving its size while both sides stay at least the requested ones; null
	 * when the file is not a readable picture.
	 */
	private static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only pass that fills outWidth and outHeight without allocating pixels; for an
		// unreadable file the check below catches it.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Example: a 4000x3000 file asked at 1280x1280 halves once to 2000x1500, since halving
		// again gives 1000, under 1280. A zero or negative request keeps full size.
		while (reqWidth > 0 && reqHeight > 0
				&& options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
