/*
 * Checks whether a file is a bsdiff patch and applies one. isPatchFile reads the leading magic
 * bytes. bspatch loads the old file and the patch into memory, has jbsdiff write the new file, and
 * deletes that file if any step fails.
 */
package elmero.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import elmero.internal.util.IoUtils;
import io.sigpipe.jbsdiff.Patch;

/**
 * Incremental update with bsdiff patches (format BSDIFF40), applied by jbsdiff.
 */
public class BSDiffUtils {
	private static final String TAG = "BSDiffUtils";

	/**
	 * The first eight bytes of a BSDIFF40 patch; the header is 32 bytes in all.
	 */
	private static final String MAGIC = "BSDIFF40";
	private static final int HEADER_SIZE = 32;

	/** True when the file starts with a bsdiff header. */
	public static boolean isPatchFile(String path) {
		if (path == null)
			return false;
		File f = new File(path);
		// A file shorter than the full header cannot be a patch, so it is rejected before it is
		// opened.
		if (!f.isFile() || f.length() < HEADER_SIZE)
			return false;
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			byte[] magic = new byte[MAGIC.length()];
			int off = 0;
			// read may return fewer bytes than asked, so it loops until the magic is filled or the
			// stream ends.
			while (off < magic.length) {
				int n = is.read(magic, off, magic.length - off);
				if (n <= 0)
					return false;
				off += n;
			}
			// Compared as ASCII, so the result does not depend on the platform charset.
			return MAGIC.equals(new String(magic, "US-ASCII"));
		} catch (IOException e) {
			AspLog.e(TAG, "isPatchFile fail, path=" + path + ",reason=" + e);
		} finally {
			IoUtils.closeQuietly(is);
		}
		return false;
	}

	/**
	 * Writes newFile from oldFile and the patch. On failure newFile is removed and false is
	 * returned.
	 */
	public static boolean bspatch(String oldFile, String patchFile, String newFile) {
		OutputStream out = null;
		boolean ok = false;
		try {
			// Both files are read fully into memory before the output is opened.
			byte[] oldData = readFile(oldFile);
			byte[] patchData = readFile(patchFile);
			// FileOutputStream truncates an existing newFile.
			out = new FileOutputStream(newFile);
			Patch.patch(oldData, patchData, out);
			out.flush();
			ok = true;
		} catch (Exception e) {
			AspLog.e(TAG, "bspatch fail, old=" + oldFile + ",patch=" + patchFile + ",reason=" + e);
		} finally {
			IoUtils.closeQuietly(out);
			// A partly written output is removed, so a caller never finds a broken file after a
			// false return.
			if (!ok && newFile != null)
				new File(newFile).delete();
		}
		return ok;
	}

	private static byte[] readFile(String path) throws IOException {
		File f = new File(path);
		// The array is sized from the length at the time of the call.
		byte[] data = new byte[(int) f.length()];
		InputStream is = new FileInputStream(f);
		try {
			int off = 0;
			// A file that ends early throws instead of leaving zeros in the tail of the array.
			while (off < data.length) {
				int n = is.read(data, off, data.length - off);
				if (n <= 0)
					throw new IOException("unexpected end of " + path);
				off += n;
			}
		} finally {
			is.close();
		}
		return data;
	}
}
