/*
 * Carries one cache row between Java code and the database. The public fields are filled directly,
 * and toContentValues maps them to the _Url, _FileName and _ExpiredTime columns.
 */
package elmero.loader.db;

import android.content.ContentValues;

/**
 * One row of the urlcache table: a URL (or "url#key"), the file holding its data, and the
 * absolute time in milliseconds after which the row is expired.
 */
public class CachedUrlItem {

    public String mUrl;
    public String mFileName;
    public long mExpiredTime;

    /**
     * The expiry goes into the TEXT column as decimal text, which readers parse back with
     * Long.parseLong.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("_Url", mUrl);
        values.put("_FileName", mFileName);
        // For example, an expiry of 5000 is stored as "5000".
        values.put("_ExpiredTime", String.valueOf(mExpiredTime));
        return values;
    }
}
