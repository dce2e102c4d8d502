/*
 * Wraps SQLiteOpenHelper so the caller supplies the schema as an array of CREATE statements and
 * the migration steps through a listener. The framework calls onCreate the first time the file is
 * opened, which runs those statements. When the version differs, it calls onUpgrade or
 * onDowngrade, which log and hand off to the listener.
 */
package elmero.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import elmero.util.AspLog;

public class SimpleDbHelper extends SQLiteOpenHelper {
	private static final String TAG = "SimpleDbHelper";
	
	private Context mContext;
	private String mDbName;

	private String[] mCreateTableSQLs;
	private UpdateListener mUpdateListener;
	
	public interface UpdateListener {
		/**
		 * Called from {@link SimpleDbHelper#onUpgrade(SQLiteDatabase, int, int)} to update
		 * the database from oldVersion to newVersion.
		 */
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);
		/**
		 * Called from {@link SimpleDbHelper#onDowngrade(SQLiteDatabase, int, int)} to update
		 * the database from oldVersion to newVersion.
		 */
		public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);
	}
	
	public SimpleDbHelper(final Context context, final String db_name, final int version, 
			final String[] createTableSQLs, final UpdateListener listener) {
		// A null cursor factory selects the default cursors; nothing is opened until a database is
		// first requested.
		super(context, db_name, null, version);
		mContext = context;
		mDbName = db_name;
		mCreateTableSQLs = createTableSQLs;
		mUpdateListener = listener;
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		createTables(db);
	}
	
	private void createTables(final SQLiteDatabase db) {
		if (mCreateTableSQLs != null) {
			// Statements run in array order, so a table that a later statement refers to must come
			// earlier; a null array creates nothing.
			for (String sql: mCreateTableSQLs) {
				db.execSQL(sql);
			}
		}
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		AspLog.i(TAG, "onUpgrade update from oldVersion=" + oldVersion + " to newVersion=" + newVersion);
		// Without a listener the schema is left as it is, yet the framework still records
		// newVersion.
		if (mUpdateListener != null) {
			mUpdateListener.onUpgrade(db, oldVersion, newVersion);
		}
	}
	
	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		AspLog.i(TAG, "onDowngrade downgrade from oldVersion=" + oldVersion + " to newVersion=" + newVersion);
		if (mUpdateListener != null) {
			mUpdateListener.onDowngrade(db, oldVersion, newVersion);
		}
	}

	public boolean deleteDatabase() {
		// Removes the file named at construction; returns false if it could not be deleted.
		return mContext.deleteDatabase(mDbName);
	}

}
