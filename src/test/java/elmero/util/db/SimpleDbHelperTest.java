/*
 * Tests SimpleDbHelper across three opens of the same file at versions 1, 2 and then 1 again. The
 * first open creates both tables from TABLES. The second open must hand the upgrade to the
 * listener, which adds the poor column. The third open must hand the downgrade to the listener and
 * leave the file at version 1. The changes list records the order of these calls, and the file is
 * deleted at the end.
 */
package elmero.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A database made from CREATE statements, with upgrades and downgrades handed to a listener. */
@RunWith(RobolectricTestRunner.class)
public class SimpleDbHelperTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	/**
	 * Run when the file is first created; household refers to village through its village column.
	 */
	private static final String[] TABLES = { "CREATE TABLE village (_id INTEGER PRIMARY KEY, name TEXT)",
			"CREATE TABLE household (_id INTEGER PRIMARY KEY, village INTEGER REFERENCES village(_id), head TEXT)" };

	@Test
	public void tablesAreCreatedAndVersionsHandedOn() {
		Context app = RuntimeEnvironment.getApplication();
		final List<String> changes = new ArrayList<String>();
		SimpleDbHelper.UpdateListener listener = new SimpleDbHelper.UpdateListener() {
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				changes.add("up " + oldVersion + "->" + newVersion);
				// The version-2 query below selects poor, so it fails unless this upgrade ran
				// before the database was returned.
				db.execSQL("ALTER TABLE household ADD COLUMN poor INTEGER");
			}

			@Override
			public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				changes.add("down " + oldVersion + "->" + newVersion);
			}
		};

		SimpleDbHelper v1 = new SimpleDbHelper(app, "simple.db", 1, TABLES, listener);
		ContentValues row = new ContentValues();
		row.put("village", 1);
		row.put("head", "王五");
		assertTrue(v1.getWritableDatabase().insert("household", null, row) > 0);
		v1.close();

		SimpleDbHelper v2 = new SimpleDbHelper(app, "simple.db", 2, TABLES, listener);
		Cursor c = v2.getReadableDatabase().rawQuery("SELECT head, poor FROM household", null);
		assertTrue(c.moveToFirst());
		assertEquals("王五", c.getString(0));
		c.close();
		v2.close();

		// The plain SQLiteOpenHelper throws on a downgrade, so reading version 1 back shows that
		// the helper passes the downgrade to the listener instead.
		SimpleDbHelper back = new SimpleDbHelper(app, "simple.db", 1, TABLES, listener);
		assertEquals(1, back.getReadableDatabase().getVersion());
		back.close();
		assertEquals("[up 1->2, down 2->1]", changes.toString());

		// Expected to remove the file itself, not just close the helper.
		assertTrue(back.deleteDatabase());
		assertFalse(app.getDatabasePath("simple.db").exists());
	}
}
