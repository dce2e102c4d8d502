/*
 * Keeps a table of cached URL records, each linking a URL to a local file name and an expiry time
 * stored as text, and sends every read and write either through a content provider or straight to
 * a SQLite database. The route is chosen once, when the single shared instance is built, by
 * checking whether the app's own package declares the expected provider with URI permission
 * grants. Each public method reads that flag and calls the matching provider or database variant.
 * The database variants are synchronized on the instance and open and close the database on every
 * call. The delete methods that return a Vector hand back the file names of removed records, and
 * addCache uses this to delete replaced files under the cache directory.
 */
package elmero.loader.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Vector;

import elmero.util.AspLog;
import elmero.util.FileUtil;

public class CachedUrlDao {

    private static final String TAG = "CachedUrlDao";

    public static final Uri URLCACHE_URI = Uri.parse("content://" + DbParams.AUTHORITY + "/urlcache"); 

    /**
     * Created lazily by getInstance. Once it exists, the context and cache path passed to later
     * getInstance calls are ignored.
     */
    private static CachedUrlDao gInstance;

    /**
     * The synchronized modifier makes sure only one instance is built across threads, and the
     * first caller's values stay in effect. For example, calling with cache path "/a" and then
     * "/b" keeps "/a".
     */
    public static synchronized CachedUrlDao getInstance(Context context,	String cachepath){
        if(gInstance == null) {
            gInstance = new CachedUrlDao(context,cachepath);
        }
        return gInstance;
    }

    /**
     * Stores the application context, so the long-lived singleton does not hold on to a
     * shorter-lived Context. The provider check runs only here, so the chosen route never changes
     * for this instance.
     */
    private CachedUrlDao(Context context,String cachepath){
        mContext = context.getApplicationContext();
        mCachePath = cachepath;
        mCacheProviderDefined = checkCacheProviderDefined();
    }

    /**
     * 查询client中是否实现了CachedUrlProvider
     * @return - true如果实现了CachedUrlProvider，否则false
     */
    private boolean checkCacheProviderDefined(){
        boolean result = false;
        final PackageManager pmgr = mContext.getPackageManager();
        PackageInfo pkgInfo;
        try {
            // GET_PROVIDERS is what fills pkgInfo.providers. Without this flag the array would be
            // null, and the check would always fall back to the database route.
            pkgInfo = pmgr.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_PROVIDERS);
            // providers is null when the package declares no providers; result then stays false.
            final ProviderInfo[] providers = (pkgInfo != null) ? pkgInfo.providers : null;
            if (providers != null) {
                final String provider_name = CachedUrlProvider.class.getName();
                for (ProviderInfo p : providers) {
                    // All three conditions must hold: the class name, the authority, and
                    // grantUriPermissions. A provider declared without grantUriPermissions still
                    // sends every call to the direct database route.
                    if (provider_name.equals(p.name)
                            && DbParams.AUTHORITY.equals(p.authority)
                            && p.grantUriPermissions) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 包名查不到时视为未定义provider
        }
        return result;
    }

    /**
     * The return value depends on the route. The provider route gives 1 on success and 0
     * otherwise. The database route gives the new row ID, -1 when SQLiteDatabase.insert reports an
     * error such as a duplicate URL, or 0 on an exception or a null item.
     */
    public long insert(final CachedUrlItem item){
        return mCacheProviderDefined ? 
                insertWithProvider(item) : insertWithDB(item);
    }

    private long insertWithProvider(final CachedUrlItem item){
        long result = 0;
        if(item != null){
            ContentValues values = item.toContentValues();
            ContentResolver resolver = mContext.getContentResolver();
            // ContentResolver.insert returns the new row's Uri, and any non-null Uri counts as
            // success.
            Uri uri = resolver.insert(DbParams.URLCACHE_URI,values);
            if(uri != null){
                result = 1;
            }
        }
        return result;
    }

    /**
     * Every database variant is synchronized on the same instance, so only one runs at a time, and
     * each one closes the database it opened before the next one begins.
     */
    private synchronized long insertWithDB(final CachedUrlItem item){
        long result = 0;
        if(item != null){
            ContentValues values = item.toContentValues();
            SQLiteDatabase db = null;
            try{
                SQLiteOpenHelper dbHelper = CachedUrlDbHelper.getInstance(mContext);
                db = dbHelper.getWritableDatabase();
                // _Url is the primary key, so inserting a URL that already exists fails, and this
                // call returns -1 instead of throwing. For this reason addCache removes the old
                // record first.
                result = db.insert("urlcache",null,values);
                // The database is closed and nulled inside the try, so the finally block only
                // closes it when an exception skipped these lines.
                db.close();
                db = null;
            }catch(Exception e){
                if(AspLog.isPrintLog){
                    AspLog.e(TAG,"insertWithDB fail"+",reason="+e);
                }
            }finally{
                if(db != null){
                    db.close();
                    db = null;
                }
            }
        }
        return result;
    }

    /**
     * Matches the record by URL and reports no result. If no row has that URL, nothing is changed
     * and nothing is inserted.
     */
    public void update(final CachedUrlItem item){
        if(mCacheProviderDefined){
            updateWithProvider(item);
        }else{
            updateWithDB(item);
        }
    }

    private void updateWithProvider(final CachedUrlItem item){
        if(item != null){
            ContentValues values = item.toContentValues();
            ContentResolver resolver = mContext.getContentResolver();
            // The URL is passed as a bound argument, so its characters are never parsed as SQL.
            String where = "_Url=?";
            String args[] = new String[] { item.mUrl };
            resolver.update(DbParams.URLCACHE_URI,values,where,args);
        }
    }

    private synchronized void updateWithDB(final CachedUrlItem item){
        if(item != null){
            ContentValues values = item.toContentValues();
            SQLiteDatabase db = null;
            try{
                SQLiteOpenHelper dbHelper = CachedUrlDbHelper.getInstance(mContext);
                db = dbHelper.getWritableDatabase();
                String where = "_Url=?";
                String args[] = new String[] { item.mUrl };
                db.update("urlcache",values,where,args);
                db.close();
                db = null;
            }catch(Exception e){
                if(AspLog.isPrintLog){
                    AspLog.e(TAG,"updateWithDB fail"+",reason="+e);
                }
            }finally{
                if(db != null){
                    db.close();
                    db = null;
                }
            }
        }
    }

    /**
     * Replaces any existing record for url with a new one. The delete must come before insert
     * because _Url is the primary key. Holding the instance lock keeps the whole
     * delete-then-insert sequence from overlapping with the database variants.
     */
    public synchronized void addCache(String url, long time, String filename) {

        // 当缓存数据库中已有相同URL的项时，删除已存在的项
        Vector<String> names = delCache(url);
        if (names != null) {
            for (final String string : names) {
                // The old file is kept when it has the same name as the new one, so the file being
                // cached is not removed. For example, old "a.dat" with new "a.dat" keeps the file,
                // but old "a.dat" with new "b.dat" deletes a.dat under mCachePath.
                if (!string.equals(filename)) {
                    AspLog.i("cdb", "addCache-->deleteFile file=" + string);
                    FileUtil.deleteFile(string, mCachePath);
                }
            }
        }

        CachedUrlItem item = new CachedUrlItem();

        item.mUrl = url;
        item.mExpiredTime = time;
        item.mFileName = filename;

        // The insert result is ignored, so a failed insert goes unnoticed here.
        insert(item);
    }

    /**
     * Returns a one-element list holding the removed record's file name, or null when url is null,
     * no record matches, or the query fails.
     */
    public Vector<String> delCache(String url){
        return mCacheProviderDefined ? 
                delCacheWithProvider(url) : delCacheWithDB(url);
    }

    private Vector<String> delCacheWithProvider(String url){
        Vector<String> result = null;
        ContentResolver resolver = mContext.getContentResolver();
        if (null != url) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(DbParams.URLCACHE_URI,null,"_Url=?", new String[] { url }, null);
                // Only the first matching row's file name is collected.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = new Vector<String>();
                    result.add(cursor.getString(cursor.getColumnIndex("_FileName")));
                    cursor.close();
                    cursor = null;
                }
                // A delete is sent only when a record was found, so an unknown URL causes just the
                // query.
                if(result != null){
                    resolver.delete(DbParams.URLCACHE_URI, "_Url=?", new String[] { url });
                }
            } catch (Exception e) {
                if(AspLog.isPrintLog){
                    AspLog.e(TAG,"delCacheWithProvider fail"+",reason="+e);
                }
            }finally{
                if(cursor != null){
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return result;
    }

    private synchronized Vector<String> delCacheWithDB(String url){
        Vector<String> result = null;
        if (null != url) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try{
                SQLiteOpenHelper dbHelper = CachedUrlDbHelper.getInstance(mContext);
                db = dbHelper.getWritableDatabase();
                // Passing null for the columns selects all columns, which the getColumnIndex
                // lookups rely on.
                cursor = db.query("urlcache",null,"_Url=?", new String[] { url }, null,null,null,null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = new Vector<String>();
                    result.add(cursor.getString(cursor.getColumnIndex("_FileName")));
                    cursor.close();
                    cursor = null;
                }
                if(result != null){
                    db.delete("urlcache", "_Url=?", new String[] { url });
                }
            } catch (Exception e) {
                if(AspLog.isPrintLog){
                    AspLog.e(TAG,"delCacheWithDB fail"+",reason="+e);
                }
            }finally{
                if(cursor != null){
                    cursor.close();
                    cursor = null;
                }
                if(db != null){
                    db.close();
                    db = null;
                }
            }
        }
        return result;
    }

    /**
     * Removes the URL's record only when its expiry time has already passed. Returns a list with
     * its file name in that case, and null otherwise.
     */
    public Vector<String> delExpiredCache(String url){
        return mCacheProviderDefined ? 
                delExpiredCacheWithProvider(url) : delExpiredCacheWithDB(url);
    }

    private Vector<String> delExpiredCacheWithProvider(String url){
        Vector<String> result = null;
        ContentResolver resolver = mContext.getContentResolver();
        if (null != url) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(DbParams.URLCACHE_URI, null, "_Url=?", new String[] { url }, null);
                String exptime = null;
                String filename = null;
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The expiry time is read as text and parsed to a long below. A value that is
                    // not a number throws NumberFormatException, the catch logs it, and the method
                    // returns null.
                    exptime = cursor.getString(cursor.getColumnIndex("_ExpiredTime"));
                    filename = cursor.getString(cursor.getColumnIndex("_FileName"));
                    cursor.close();
                    cursor = null;
                }
                if (exptime != null) {
                    long exptimel = Long.parseLong(exptime);
                    long current = System.currentTimeMillis();
                    // The comparison is strict. With exptime 1000, a current time of 1001 removes
                    // the record, but 1000 keeps it.
                    if (current > exptimel) {
                        result = new Vector<String>();
                        result.add(filename);
                        resolver.delete(DbParams.URLCACHE_URI, "_Url=?", new String[] { url });
                    }
                }
            } catch (Exception e) {
                if(AspLog.isPrintLog){
                    AspLog.e(TAG,"delExpiredCacheWithProvider fail"+",reason="+e);
                }
            }finally{
                if(cursor != null){
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return result;
    }

    private synchronized Vector<String> delExpiredCacheWithDB(String url){
        Vector<String> result = null;
        if (null != url) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try{
                SQLiteOpenHelper dbHelper = CachedUrlDbHelper.getInstance(mContext);
                db = dbHelper.getWritableDatabase();
                cursor = db.query("urlcache",null,"_Url=?", new String[] { url }, null,null,null,null);
                String exptime = null;
                String filename = null;
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    exptime = cursor.getString(cursor.getColumnIndex("_ExpiredTime"));
                    filename = cursor.getString(cursor.getColumnIndex("_FileName"));
                    cursor.close();
                    cursor = null;
                }
                if (exptime != null) {
                    // If the _ExpiredTime column is null, exptime stays null and the record is
                    // kept, the same as a missing URL.
                    long exptimel = Long.parseLong(exptime);
                    long current = System.currentTimeMillis();
                    if (current > exptimel) {
                        result = new Vector<String>();
                        result.add(filename);
                        db.delete("urlcache", "_Url=?", new String[] { url });
                    }
                }
            } catch (Exception e) {
                if(AspLog.isPrintLog){
                    AspLog.e(TAG,"delExpiredCacheWithDB fail"+",reason="+e);
                }
            }finally{
                if(cursor != null){
                    cursor.close();
                    cursor = null;
                }
                if(db != null){
                    db.close();
                    db = null;
                }
            }
        }
        return result;
    }

    /**
     * Removes every record whose expiry is earlier than time and returns their file names. It
     * returns an empty Vector, never null, when nothing matches or the query fails.
     */
    public Vector<String> resetCache(long time) {
        return mCacheProviderDefined ? 
                resetCacheWithProvider(time) : resetCacheWithDB(time);
    }

    private Vector<String> resetCacheWithProvider(long time) {
        // The list starts empty, so callers get an empty list instead of null, even after an
        // exception.
        Vector<String> result = new Vector<String>();
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        try {
            cursor = resolver.query(DbParams.URLCACHE_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int cnt = cursor.getCount();
                for(int i = 0;i<cnt;i++){
                    cursor.moveToPosition(i);
                    // Each row has its own try block, so a row whose expiry cannot be parsed is
                    // logged and skipped, and the remaining rows are still checked.
                    try{
                        String tmp = cursor.getString(cursor.getColumnIndex("_ExpiredTime"));
                        long exptime = Long.parseLong(tmp);
                        // The comparison is strict. With time 5000, a row expiring at 4999 is
                        // removed, but one expiring at 5000 is kept.
                        if (time > exptime) {
                            String path = cursor.getString(cursor.getColumnIndex("_FileName"));
                            result.add(path);
                        }
                    }catch(Exception e){
                        if(AspLog.isPrintLog){
                            AspLog.e(TAG,"resetCacheWithProvider fail"+",reason1="+e);
                        }
                    }
                }
            }
            // Deletion matches on _FileName rather than _Url, so every record pointing to that
            // file is removed, whatever its own expiry.
            for (final String filename : result) {
                resolver.delete(DbParams.URLCACHE_URI, "_FileName=?", new String[]{filename});
            }
        } catch (Exception e) {
            if(AspLog.isPrintLog){
                AspLog.e(TAG,"resetCacheWithProvider fail"+",reason2="+e);
            }
        }finally{
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    private synchronized Vector<String> resetCacheWithDB(long time) {
        Vector<String> result = new Vector<String>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            SQLiteOpenHelper dbHelper = CachedUrlDbHelper.getInstance(mContext);
            db = dbHelper.getWritableDatabase();
            // Reads the whole table; the rows are filtered one by one in the loop.
            cursor = db.query("urlcache", null, null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int cnt = cursor.getCount();
                for(int i = 0;i<cnt;i++){
                    cursor.moveToPosition(i);
                    try{
                        String tmp = cursor.getString(cursor.getColumnIndex("_ExpiredTime"));
                        long exptime = Long.parseLong(tmp);
                        if (time > exptime) {
                            String path = cursor.getString(cursor.getColumnIndex("_FileName"));
                            result.add(path);
                        }
                    }catch(Exception e){
                        if(AspLog.isPrintLog){
                            AspLog.e(TAG,"resetCacheWithDB fail"+",reason1="+e);
                        }
                    }
                }
            }
            for (final String filename : result) {
                // The deletes run on the same open database while the cursor is still open; both
                // are closed together in the finally block.
                db.delete("urlcache", "_FileName=?", new String[]{filename});
            }
        } catch (Exception e) {
            if(AspLog.isPrintLog){
                AspLog.e(TAG,"resetCacheWithDB fail"+",reason2="+e);
            }
        }finally{
            if(cursor != null){
                cursor.close();
                cursor = null;
            }
            if(db != null){
                db.close();
                db = null;
            }
        }
        return result;
    }

    /**
     * 删除所有缓存记录.
     * 
     */
    public void resetCache() {
        // Removes the records only. Cached files are left on disk, and nothing is returned for the
        // caller to delete.
        if(mCacheProviderDefined){
            resetCacheWithProvider();
        }else{
            resetCacheWithDB();
        }
    }

    private void resetCacheWithProvider() {
        ContentResolver resolver = mContext.getContentResolver();
        try {
            // A null selection with null arguments deletes every row the provider exposes at this
            // URI.
            resolver.delete(DbParams.URLCACHE_URI, null, null);
        } catch (Exception e) {
            if(AspLog.isPrintLog){
                AspLog.e(TAG,"resetCacheWithProvider fail"+",reason="+e);
            }
        }
    }

    private synchronized void resetCacheWithDB(){
        SQLiteDatabase db = null;
        try{
            SQLiteOpenHelper dbHelper = CachedUrlDbHelper.getInstance(mContext);
            db = dbHelper.getWritableDatabase();
            // A null where clause makes SQLiteDatabase.delete remove every row of the table.
            db.delete("urlcache", null, null);
        }catch(Exception e){
            if(AspLog.isPrintLog){
                AspLog.e(TAG,"resetCacheWithDB fail"+",reason="+e);
            }
        }finally{
            if(db != null){
                db.close();
                db = null;
            }
        }
    }

    /**
     * 获取制定url的缓存信息.
     * 
     * @param url
     */
    public String[] getCache(String url) {
        // Returns {url, expiry time text, file name} in that fixed order, or null when no record
        // matches or the lookup fails. Callers must parse index 1 themselves.
        return mCacheProviderDefined ? 
                getCacheWithProvider(url) : getCacheWithDB(url);
    }

    private String[] getCacheWithProvider(String url) {
        String[] result = null;
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(DbParams.URLCACHE_URI, null, "_Url=?", new String[] { url }, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Filled from the first matching row only.
                result = new String[3];
                cursor.moveToFirst();
                result[0] = cursor.getString(cursor.getColumnIndex("_Url"));
                result[1] = cursor.getString(cursor.getColumnIndex("_ExpiredTime"));
                result[2] = cursor.getString(cursor.getColumnIndex("_FileName"));
            }
        } catch (Exception e) {
            if(AspLog.isPrintLog){
                AspLog.e(TAG,"getCacheWithProvider fail"+",reason="+e);
            }
        }finally{
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    private synchronized String[] getCacheWithDB(String url) {
        String[] result = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            SQLiteOpenHelper dbHelper = CachedUrlDbHelper.getInstance(mContext);
            // Only a readable database is needed for the lookup, and it is still closed in the
            // finally block like the writable ones.
            db = dbHelper.getReadableDatabase();
            cursor = db.query("urlcache", null, "_Url=?", new String[] { url }, null,null,null,null);
            if (cursor != null && cursor.getCount() > 0) {
                result = new String[3];
                cursor.moveToFirst();
                result[0] = cursor.getString(cursor.getColumnIndex("_Url"));
                result[1] = cursor.getString(cursor.getColumnIndex("_ExpiredTime"));
                result[2] = cursor.getString(cursor.getColumnIndex("_FileName"));
            }
        }catch(Exception e){
            if(AspLog.isPrintLog){
                AspLog.e(TAG,"getCacheWithDB fail"+",reason="+e);
            }
        }finally{
            if(cursor != null){
                cursor.close();
                cursor = null;
            }
            if(db != null){
                db.close();
                db = null;
            }
        }
        return result;
    }

    private Context mContext;
    /**
     * Set once in the constructor; decides the route of every public call.
     */
    private boolean mCacheProviderDefined;
    /**
     * The directory passed to FileUtil.deleteFile when addCache removes a replaced file.
     */
    private String mCachePath;
}
