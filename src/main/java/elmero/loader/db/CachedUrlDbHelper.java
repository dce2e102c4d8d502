package elmero.loader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import elmero.util.AspLog;

/**
 * Opens urlcache.db at schema version 1 and creates the urlcache table.
 */
public class CachedUrlDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "CachedUrlDbHelper";

    public CachedUrlDbHelper(Context context){
        super(context, "urlcache.db", null, 1);
        mContext = context;
    }

    private static CachedUrlDbHelper gInstance = null;

    public static synchronized CachedUrlDbHelper getInstance(Context context){
        if(gInstance == null) {
            gInstance = new CachedUrlDbHelper(context);
        }
        return gInstance;
    }

    // Called when the database is created for the first time. This is where the
    // creation of tables and the initial population of the tables should happen.
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * _Url as primary key gives one row per URL. _ExpiredTime is TEXT, so readers parse it with
     * Long.parseLong.
     */
    private void createTables(SQLiteDatabase db){
        //create urlcache table
        String command = "CREATE TABLE  IF NOT EXISTS urlcache (" +
                "_Url TEXT primary key," +
                "_FileName TEXT," +
                "_ExpiredTime TEXT"+
                ");";
        db.execSQL(command);
    }

    // Called when the database needs to be upgraded. The implementation
    // should use this method to drop tables, add tables, or do anything else it
    // needs to upgrade to the new schema version.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all cached rows instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS urlcache");
        onCreate(db);
    }

    // Called when the database needs to be downgraded; the schema is left as it is
    // and the versions are only logged.
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        AspLog.i(TAG,"onDowngrade downgrade from oldVersion="+oldVersion+" to newVersion="+newVersion);
    }

    public boolean deleteDatabase(){
        return mContext.deleteDatabase("urlcache.db");
    }

    private Context mContext;
}
