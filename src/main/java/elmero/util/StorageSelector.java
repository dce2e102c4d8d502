/*
 * Picks and creates the directories where the library keeps cached network data and downloads,
 * preferring the app's directories on external storage. init must run once before getInstance
 * returns anything. Each getter re-checks the storage state on every call, so a card that is
 * unmounted later sends new callers to internal storage.
 */
package elmero.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Chooses where the library keeps cached data and downloads: the app's directories on
 * external storage while it is mounted, else the app's own cache and files directories. The
 * directories are created when asked for.
 */
public class StorageSelector {
	private static final String TAG = "StorageSelector";

	/**
	 * The single instance that init creates; it stays null until init runs.
	 */
	private static StorageSelector sInstance;

	private final Context mContext;

	private StorageSelector(Context context) {
		// Keeps the application context so that an activity passed in is not held for the life of
		// the process; the given context is used when it has none.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Called once at start (SDKLib.init); appName is only logged. */
	public static synchronized void init(Context context, String appName) {
		// Only the first call builds the instance, so later calls with another context change
		// nothing but the log line.
		if (sInstance == null)
			sInstance = new StorageSelector(context);
		AspLog.i(TAG, "init app=" + appName);
	}

	/** The selector set up by init, or null before it. */
	public static synchronized StorageSelector getInstance() {
		return sInstance;
	}

	/** Directory for cached network data (pages, images). */
	public String getCacheDirectory() {
		File dir = null;
		// getExternalCacheDir can return null even while storage is mounted, so the null check
		// below covers that case as well as unmounted storage.
		if (FileUtil.isExternalStorageMounted())
			dir = mContext.getExternalCacheDir();
		if (dir == null)
			dir = mContext.getCacheDir();
		return ensure(dir);
	}

	/** Directory for downloaded files. */
	public String getDownloadDirectory() {
		File dir = null;
		if (FileUtil.isExternalStorageMounted())
			dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null)
			dir = new File(mContext.getFilesDir(), "download");
		return ensure(dir);
	}

	private static String ensure(File dir) {
		// A failed mkdirs is only logged, and the path is still returned, so callers may get a
		// directory that does not exist.
		if (!dir.exists() && !dir.mkdirs())
			AspLog.w(TAG, "cannot create " + dir);
		return dir.getAbsolutePath();
	}
}
