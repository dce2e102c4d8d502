/*
 * Tests the photo picker activity under Robolectric, first through its camera path and then by
 * picking from the grid. Gallery answers every image query with the paths in its static list,
 * which the test fills before registering it under the MediaStore authority. picker() builds the
 * activity with the extras a gathering row passes, and tap() clicks a grid cell. Results are read
 * from the activity's shadow as the picker_result path list plus the photo kind echoed back.
 */
package com.zentezo.helppoor.gather.photo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.gather.GatherScreens;
import com.zentezo.helppoor.gather.common.GatherUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {

	/** The phone's pictures, newest first, as the media provider lists them. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so the provider instance Robolectric creates sees what the test put in; list
		 * order becomes grid order.
		 */
		static final ArrayList<String> PATHS = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the DATA column is offered. Whatever projection, selection or sort order is
			// asked for, rows come back in list order.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			for (String path : PATHS) {
				cursor.addRow(new Object[] {path});
			}
			return cursor;
		}

		/**
		 * Read-only: getType, insert, delete and update change nothing.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		// the application's start sends its config request; this keeps it off the fixed address
		TestServer.get();
	}

	/** The picker as a gathering row starts it, for photos of the given kind. */
	private static Activity picker(String kind, Integer mode) throws Exception {
		// photo_name is the file name the camera shot is saved under; the first test finds the
		// shot by that name.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class);
		intent.putExtra("photo_name", "4418230101_20240301100000");
		intent.putExtra("key_intent_gather_pic_type", kind);
		// Without select_mode the picker marks several pictures; mode 0 returns on the first tap.
		if (mode != null) {
			intent.putExtra("select_mode", mode);
		}
		Activity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
		// Gives the picker's loading time to finish before its grid is read.
		TestServer.settle(300);
		return picker;
	}

	private static void tap(Activity picker, int position) {
		GridView cells = (GridView) picker.findViewById(R.id.photo_gridview);
		// The position also serves as the row id; getChildAt needs the cell to be laid out.
		cells.performItemClick(cells.getChildAt(position), position, position);
	}

	@Test
	public void theCameraShotIsReturnedWithTheKindOfPhotoItWasTakenFor() throws Exception {
		GatherScreens.forgetFileProviderRoots();
		Activity picker = picker("A01001", null);
		// the camera gives up: the picker stays
		assertNull(GatherScreens.camera(picker, false));
		assertFalse(picker.isFinishing());

		Intent result = GatherScreens.camera(picker, true);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The shot is written to the gathering file named by photo_name.
		File shot = GatherUtils.getGahterFileByName("4418230101_20240301100000");
		assertEquals(Arrays.asList(shot.getAbsolutePath()), result.getStringArrayListExtra("picker_result"));
		assertTrue(shot.length() > 0);
		assertEquals("A01001", result.getStringExtra("key_intent_gather_pic_type"));
	}

	@Test
	public void picturesOfThePhoneArePickedOneOrSeveral() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		String newest = new File(dir, "c.jpg").getPath();
		String older = new File(dir, "b.jpg").getPath();
		String oldest = new File(dir, "a.jpg").getPath();
		for (String path : new String[] {newest, older, oldest}) {
			GatherScreens.writePicture(new File(path));
		}
		Gallery.PATHS.clear();
		Gallery.PATHS.addAll(Arrays.asList(newest, older, oldest));
		// Registered under the MediaStore authority so the picker's image query reaches Gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

		// several: each tap marks or unmarks a picture, 完成 returns the marked ones
		Activity several = picker("B03001", null);
		// Three pictures plus one extra cell at position 0 make four, so pictures sit at 1 to 3,
		// newest first.
		assertEquals(4, ((GridView) several.findViewById(R.id.photo_gridview)).getAdapter().getCount());
		// Taps mark the oldest (3) and the newest (1), then the older one (2) twice, which marks
		// and unmarks it. That leaves two marked, returned in tap order.
		tap(several, 3);
		tap(several, 1);
		tap(several, 2);
		tap(several, 2);
		Button commit = (Button) several.findViewById(R.id.commit);
		assertEquals("完成(2)", commit.getText().toString());
		commit.performClick();
		Intent result = shadowOf(several).getResultIntent();
		assertEquals(Arrays.asList(oldest, newest), result.getStringArrayListExtra("picker_result"));
		assertEquals("B03001", result.getStringExtra("key_intent_gather_pic_type"));

		// one, as feedback asks: the tap returns it
		Activity one = picker(null, 0);
		// Position 2 is the older picture; in single mode the tap alone finishes the picker.
		tap(one, 2);
		assertTrue(one.isFinishing());
		assertEquals(Arrays.asList(older), shadowOf(one).getResultIntent().getStringArrayListExtra("picker_result"));

		// 完成 with nothing marked returns nothing
		Activity none = picker("B03001", null);
		none.findViewById(R.id.commit).performClick();
		assertTrue(none.isFinishing());
		// With nothing marked, the result is RESULT_CANCELED rather than an empty list.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
	}
}
