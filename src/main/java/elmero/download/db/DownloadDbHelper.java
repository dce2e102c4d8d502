/*
 * Opens the SQLite file download.db at schema version 1 and defines its single table dwn_task,
 * whose column names come from DownloadField. Callers share one helper through getInstance. The
 * platform calls onCreate the first time the file is opened, and onUpgrade or onDowngrade when the
 * stored version differs from 1.
 */
package elmero.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import elmero.util.AspLog;

public class DownloadDbHelper extends SQLiteOpenHelper
{
	private static final String TAG = "DownloadDbHelper";
	/**
	 * Kept so that deleteDatabase can remove the database file later.
	 */
	private Context mContext;
	private static DownloadDbHelper gInstance = null;

	public DownloadDbHelper(Context context)
	{
		super(context,"download.db",null,1);
		this.mContext = context;
	}

	/**
	 * Synchronized so that concurrent first calls still build only one helper. Later calls return
	 * that same object and ignore the context they pass.
	 */
	public synchronized static DownloadDbHelper getInstance(Context context)
	{
		if(gInstance == null)
		{
			gInstance = new DownloadDbHelper(context);
		}

		return gInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createTables(db);
	}

	private void createTables(SQLiteDatabase db)
	{
		// IF NOT EXISTS makes the statement harmless when the table is already there. The
		// reasoncode default comes from DownloadField.FAIL_REASON_OK, so a new row reads as
		// successful until a reason is written.
		db.execSQL("CREATE TABLE  IF NOT EXISTS dwn_task("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ DownloadField.field_order_url + " TEXT," 
				+ DownloadField.field_url + " TEXT," 
				+ DownloadField.field_fileName + " TEXT,"  
				+ DownloadField.field_localfile + " TEXT,"
				+ DownloadField.field_filelength + " LONG," 
				+ DownloadField.field_realfilelength + " LONG," 
				+ DownloadField.field_startoffset + " LONG," 
				+ DownloadField.field_state + " INTEGER," 
				+ DownloadField.field_time + " LONG," 
				+ DownloadField.field_type + " INTEGER DEFAULT 0,"
				+ DownloadField.field_report_url + " TEXT,"
				+ DownloadField.field_authentic + " INTEGER,"
				+ DownloadField.field_res_type + " INTEGER DEFAULT 0,"         
				+ DownloadField.field_res_subtype + " INTEGER DEFAULT 0," 
				
				+ DownloadField.field_notification + " BOOLEAN DEFAULT false," 
				+ DownloadField.field_tasktype + " INTEGER," 
				+ DownloadField.field_failcount + " INTEGER," 
				+ DownloadField.field_failreason + " TEXT," 
				+ DownloadField.field_referer + " TEXT," 
				+ DownloadField.field_reasoncode + " INTEGER DEFAULT " + DownloadField.FAIL_REASON_OK + " ,"
				+ DownloadField.field_packagename + " TEXT," 
				+ DownloadField.field_versioncode + " INTEGER DEFAULT 0," 
				+ DownloadField.field_callinguid + " INTEGER DEFAULT 0,"
				+ DownloadField.field_extends + " BLOB," 
				+ DownloadField.field_iconurl + " TEXT"
				+ ");");
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{      
		// Every stored task is lost on upgrade, because the table is dropped and rebuilt empty
		// from createTables.
		db.execSQL("DROP TABLE IF EXISTS dwn_task");
        onCreate(db);
	}
	
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AspLog.i(TAG, "onDowngrade downgrade from oldVersion=" + oldVersion + " to newVersion=" + newVersion);
    }

	public boolean deleteDatabase(){
		// Returns the result of Context.deleteDatabase, which is true only when the file was
		// actually removed.
		return mContext.deleteDatabase("download.db");
	}
}
