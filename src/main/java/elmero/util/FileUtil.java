/*
 * Groups file-system helpers: mount state, permission bits, URL file names, cleaning names,
 * copying streams to files, free space and deleting. Each helper stands alone with no shared
 * state, and most return a value on failure rather than throwing.
 */
package elmero.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * File and file-name helpers.
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/** Characters a file name may not hold, control characters included. */
	private static final Pattern ILLEGAL_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]");
	/** Names made only of these characters are safe to create anywhere. */
	private static final Pattern SAFE_FILENAME = Pattern.compile("[\\w%+,./=_-]+");

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sets the permission bits of path as far as java.io.File can: the owner bits as given, and
	 * the "others" bits for group and others alike. uid and gid are not changed (pass -1).
	 * Returns 0 on success, -1 otherwise.
	 */
	public static int setPermissions(String path, int mode, int uid, int gid) {
		// A missing path returns -1 before any bit is set.
		File f = new File(path);
		if (!f.exists())
			return -1;
		// The all-users calls come first and set the owner too. The owner-only calls after them
		// then put the owner bits back, so group and owner get their final values in that order.
		boolean ok = f.setReadable((mode & 0004) != 0, false);
		ok &= f.setWritable((mode & 0002) != 0, false);
		ok &= f.setExecutable((mode & 0001) != 0, false);
		// For example, mode 0644 makes the file readable by all and writable only by the owner;
		// the group follows the others bits.
		ok &= f.setReadable((mode & 0400) != 0, true);
		ok &= f.setWritable((mode & 0200) != 0, true);
		ok &= f.setExecutable((mode & 0100) != 0, true);
		if (!ok)
			AspLog.w(TAG, "setPermissions incomplete, path=" + path + ",mode=" + Integer.toOctalString(mode));
		// A single failed call makes the whole result -1, though the other bits may already be
		// set.
		return ok ? 0 : -1;
	}

	/** The last path segment of a URL, without query and anchor and %-decoded, or null. */
	public static String getFileNameFromUrl(String url) {
		if (url == null)
			return null;
		int end = url.length();
		// The anchor is cut first, and the query only if it comes before the anchor.
		int index = url.indexOf('#');
		if (index >= 0)
			end = index;
		index = url.indexOf('?');
		if (index >= 0 && index < end)
			end = index;
		String path = url.substring(0, end);
		int start = path.indexOf("://");
		if (start >= 0) {
			// skip the host: "http://host" names no file
			start = path.indexOf('/', start + 3);
			if (start < 0)
				return null;
		}
		// A trailing slash leaves an empty name, which returns null.
		int slash = path.lastIndexOf('/');
		String name = Uri.decode(path.substring(slash + 1));
		return name.length() > 0 ? name : null;
	}

	/** The name with the characters a file name may not hold removed. */
	public static String clearIllegalChar(String name) {
		if (name == null)
			return null;
		return ILLEGAL_CHARS.matcher(name).replaceAll("");
	}

	/** The name cleared of illegal characters and surrounding blanks; null for null. */
	public static String getLegalFileName(String name) {
		if (name == null)
			return null;
		return clearIllegalChar(name).trim();
	}

	/** True when the path holds only letters, digits and %+,./=_- . */
	public static boolean isFilenameSafe(File file) {
		// The whole path is checked, so separators and dots are allowed; a space or any non-ASCII
		// character fails.
		return SAFE_FILENAME.matcher(file.getPath()).matches();
	}

	/**
	 * Copies the rest of the stream into file, replacing it. The stream is not closed.
	 */
	public static void saveInputStreamToFile(InputStream is, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			// The loop also stops when read returns 0.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Copies the rest of the stream into file, replacing it, and syncs it to disk. Returns false
	 * on failure.
	 */
	public static boolean copyToFile(InputStream is, File file) {
		FileOutputStream out = null;
		try {
			// The old file is removed before writing starts.
			if (file.exists())
				file.delete();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.flush();
			// sync forces the bytes to disk before true is returned.
			out.getFD().sync();
			return true;
		} catch (IOException e) {
			AspLog.e(TAG, "copyToFile fail, file=" + file + ",reason=" + e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Free bytes usable on the file system holding path (the nearest existing directory above
	 * it, when path does not exist yet).
	 */
	public static long getStatFsAvailableSize(String path) {
		File f = new File(path);
		// Walks up to the nearest existing directory; a relative path with no existing parent ends
		// at null.
		while (f != null && !f.exists()) {
			f = f.getParentFile();
		}
		// No existing directory gives 0.
		return f != null ? f.getUsableSpace() : 0;
	}

	/** Deletes name, taken relative to dir unless it is absolute. */
	public static boolean deleteFile(String name, String dir) {
		if (name == null)
			return false;
		File f = new File(name);
		// A relative name with a null dir is resolved against the working directory.
		if (!f.isAbsolute() && dir != null)
			f = new File(dir, name);
		return f.delete();
	}
}
