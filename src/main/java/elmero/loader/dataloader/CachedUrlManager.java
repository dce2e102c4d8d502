/*
 * Process-wide cache index that maps a URL to a cached file and an absolute expiry time, stored
 * through CachedUrlDao, with the files kept in the StorageSelector cache directory. A lookup first
 * purges that URL's expired row and deletes the files the DAO returns, then builds a CachedUrlItem
 * from the row; findUrl also drops rows whose file is gone. Writes either register an existing
 * file or save a string to a new temp file and register that. Every delete path hands the returned
 * names to FileUtil.deleteFile along with the cache path.
 */
package elmero.loader.dataloader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import elmero.loader.db.CachedUrlDao;
import elmero.loader.db.CachedUrlItem;
import elmero.util.AspLog;
import elmero.util.FileUtil;
import elmero.util.StorageSelector;

/**
 * Default URL cache, kept in the urlcache table through CachedUrlDao. Expiry times are stored as
 * absolute times in milliseconds; cached files are stored by absolute path.
 */
public class CachedUrlManager implements ICachedUrlManager {

	private static final String TAG = "CachedUrlManager";

	private static CachedUrlManager gInstance = null;

	private CachedUrlDao mDao;
	private String mCachePath;

	/**
	 * The first context passed in is kept (as its application context); later ones are ignored.
	 */
	public static synchronized ICachedUrlManager getDefault(Context context) {
		if (gInstance == null) {
			gInstance = new CachedUrlManager(context);
		}
		return gInstance;
	}

	private CachedUrlManager(Context context) {
		mCachePath = String.valueOf(StorageSelector.getInstance().getCacheDirectory());
		mDao = CachedUrlDao.getInstance(context.getApplicationContext(), mCachePath);
	}

	@Override
	public CachedUrlItem findUrl(String url) {
		CachedUrlItem item = findUrlNotCheckExist(url);
		if (item != null) {
			if (item.mFileName == null || !new File(item.mFileName).exists()) {
				if (AspLog.isPrintLog)
					AspLog.w(TAG, "findUrl cache file lost, url=" + url + ",file=" + item.mFileName);
				// Only the row is deleted, since the file is already gone.
				mDao.delCache(url);
				item = null;
			}
		}
		return item;
	}

	@Override
	public CachedUrlItem findUrlNotCheckExist(String url) {
		if (url == null)
			return null;
		// An expired row is removed first, so getCache only finds a valid one.
		deleteFiles(mDao.delExpiredCache(url));
		String[] row = mDao.getCache(url);
		if (row == null)
			return null;
		CachedUrlItem item = new CachedUrlItem();
		// Row columns as used here: 0 the URL, 1 the expiry time as text, 2 the file path.
		item.mUrl = row[0];
		item.mFileName = row[2];
		try {
			item.mExpiredTime = Long.parseLong(row[1]);
		} catch (Exception e) {
			// An unreadable expiry cannot be trusted, so the entry is dropped.
			deleteFiles(mDao.delCache(url));
			return null;
		}
		return item;
	}

	@Override
	public void updateCache(String url, String filename, long cachetime) {
		if (url == null || filename == null)
			return;
		mDao.addCache(url, getExpiredTime(cachetime), filename);
	}

	@Override
	public void updateCache(String url, long cachetime, String data) {
		if (url == null || data == null)
			return;
		File file = null;
		FileOutputStream fos = null;
		try {
			File dir = new File(String.valueOf(StorageSelector.getInstance().getCacheDirectory()));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Same naming as the parsers' cache files: "rbx" plus the hex thread id.
			synchronized (CachedUrlManager.class) {
				String prefix = "rbx" + Long.toHexString(Thread.currentThread().getId());
				file = File.createTempFile(prefix, ".dat", dir);
			}
			fos = new FileOutputStream(file);
			fos.write(data.getBytes("UTF-8"));
			// Closed before the row is added, so a failed close counts as a failed write and no
			// row points at an incomplete file.
			fos.close();
			// Cleared so the catch block does not close it a second time.
			fos = null;
			mDao.addCache(url, getExpiredTime(cachetime), file.getAbsolutePath());
		} catch (IOException e) {
			AspLog.e(TAG, "updateCache fail, url=" + url + ",reason=" + e);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
			// Removes the file of a failed write so it does not linger in the cache directory.
			if (file != null)
				file.delete();
		}
	}

	@Override
	public void delCache(String url) {
		if (url == null)
			return;
		deleteFiles(mDao.delCache(url));
	}

	@Override
	public void clearExpiredCache() {
		// The names resetCache returns for the current time are deleted as files.
		deleteFiles(mDao.resetCache(System.currentTimeMillis()));
	}

	/**
	 * now + cachetime, capped at Long.MAX_VALUE, so Long.MAX_VALUE means "never expires".
	 */
	private static long getExpiredTime(long cachetime) {
		long now = System.currentTimeMillis();
		// Checked before adding so the sum cannot overflow: a cachetime of Long.MAX_VALUE gives
		// Long.MAX_VALUE instead of a negative time.
		if (cachetime > Long.MAX_VALUE - now)
			return Long.MAX_VALUE;
		return now + cachetime;
	}

	private void deleteFiles(Vector<String> names) {
		if (names != null) {
			for (String name : names) {
				if (name != null)
					FileUtil.deleteFile(name, mCachePath);
			}
		}
	}
}
