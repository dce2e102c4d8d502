/*
 * ContentProvider over one SQLite table, obtained from DownloadDbHelper. Every operation first
 * passes its uri through getSelection. That call rejects any other path and turns a row uri into
 * an _id condition. The matching SQLiteDatabase call then runs on the table.
 */
package elmero.download.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Serves the dwn_task table of DownloadDbHelper at DbParams.CONTENT_URI ("content://<host
 * package>.download/dwn_task"), and single rows at CONTENT_URI/<_id>.
 */
public class DownloadProvider extends ContentProvider {
	private static final String TABLE = "dwn_task";
	private DownloadDbHelper mDbHelper;

	@Override
	public boolean onCreate() {
		mDbHelper = DownloadDbHelper.getInstance(getContext());
		return true;
	}

	/**
	 * A row uri limits the selection to its _id, on top of any selection given.
	 */
	private static String getSelection(Uri uri, String selection) {
		// For example, .../dwn_task/7 with selection state=1 gives _id=7 AND (state=1). A plain
		// .../dwn_task keeps the selection unchanged, and .../other throws.
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 1 || segments.size() > 2 || !TABLE.equals(segments.get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (segments.size() == 1) {
			return selection;
		}
		// parseId reads the last segment as a number and throws NumberFormatException when it is
		// not one.
		String where = "_id=" + ContentUris.parseId(uri);
		// The caller's selection is parenthesized so an OR inside it cannot widen the _id limit.
		return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		return db.query(TABLE, projection, getSelection(uri, selection), selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Returns the new row's uri, or null when SQLite rejects the row.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		getSelection(uri, null); // rejects a uri outside the table
		long id = mDbHelper.getWritableDatabase().insert(TABLE, null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDbHelper.getWritableDatabase().delete(TABLE, getSelection(uri, selection),
				selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDbHelper.getWritableDatabase().update(TABLE, values, getSelection(uri, selection),
				selectionArgs);
	}
}
