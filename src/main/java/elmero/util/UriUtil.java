/*
 * Turns a Uri chosen through a picker or the document UI into a local file path. Documents are
 * first sorted by provider authority. Downloads and media documents are then rebuilt as MediaStore
 * or downloads Uris, and the "_data" column is read through the ContentResolver. getDataColumn is
 * the one place that queries a provider, and it always closes the cursor.
 */
package elmero.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Uri helpers.
 */
public class UriUtil {
	private static final String TAG = "UriUtil";

	/**
	 * The file-system path behind a Uri picked by the user: a file: Uri, a document of the
	 * external-storage or media providers, or any content: Uri whose provider reports a _data
	 * column. null when there is no such path.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		// A file: Uri already holds the path.
		if ("file".equalsIgnoreCase(scheme))
			return uri.getPath();
		// Schemes other than file and content have no local path.
		if (!"content".equalsIgnoreCase(scheme))
			return null;
		// Storage Access Framework documents carry a provider-specific id that must be mapped
		// before a query can find the file.
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// "primary:DCIM/a.jpg"
				String[] split = docId.split(":", 2);
				// Only the primary volume maps to a known root; documents on other volumes give
				// null.
				if (split.length == 2 && "primary".equalsIgnoreCase(split[0]))
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				return null;
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// Some download ids carry the path directly after "raw:".
				if (docId.startsWith("raw:"))
					return docId.substring(4);
				try {
					// A numeric id is appended to the public downloads Uri, for example 17 gives
					// ".../public_downloads/17"; a non-numeric id fails to parse and gives null.
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// "image:42"
				String[] split = docId.split(":", 2);
				Uri contentUri = null;
				if ("image".equals(split[0]))
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(split[0]))
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(split[0]))
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				// Media of another type, or an id with no ":" part, has no table to look in.
				if (contentUri == null || split.length < 2)
					return null;
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
			return null;
		}
		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		Cursor cursor = null;
		try {
			// Only the "_data" column is requested, with any selection passed through, for example
			// "_id=?" with "42".
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection,
					selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("_data");
				// A provider that lacks the column gives index -1 and falls through to null.
				if (index >= 0)
					return cursor.getString(index);
			}
		} catch (Exception e) {
			AspLog.w(TAG, "getDataColumn fail, uri=" + uri + ",reason=" + e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
