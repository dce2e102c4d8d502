/*
 * Exposes one SQLite table through a ContentProvider and forwards query, insert, delete and update
 * straight to the database of a CachedUrlDbHelper. Every operation first passes checkUri, so only
 * the table URI is accepted and the caller's selection chooses the rows. The helper is fetched
 * once in onCreate and used by all later calls.
 */
package elmero.loader.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Serves the urlcache table of CachedUrlDbHelper at DbParams.URLCACHE_URI. CachedUrlDao uses it
 * instead of its own database only when the host app declares this class under
 * DbParams.AUTHORITY with grantUriPermissions="true".
 */
public class CachedUrlProvider extends ContentProvider {

    private static final String TABLE = "urlcache";

    private CachedUrlDbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = CachedUrlDbHelper.getInstance(getContext());
        return true;
    }

    /**
     * Only the table uri itself is served; rows are picked with selections (the key is _Url).
     */
    private static void checkUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 1 || !TABLE.equals(segments.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        return mDbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns the table uri, or null when SQLite rejects the row (for example a duplicate _Url).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // SQLiteDatabase.insert reports a failure by returning -1 instead of throwing.
        long id = mDbHelper.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // A null selection deletes every row, as in SQLiteDatabase.delete, and the number of
        // removed rows is returned.
        return mDbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        return mDbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
