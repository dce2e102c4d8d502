/*
 * Lets the user pick pictures for gathering. Picture paths are read from MediaStore on a worker
 * thread and shown in a GridView whose first cell opens the camera; the choice goes back to the
 * caller through setResult. The worker hands a finished list to the UI thread through
 * runOnUiThread, so mPhotoPaths is touched only on the UI thread. mSelectedPaths drives both the
 * checkmarks and the commit count, so every change to it is followed by updateCommitText and
 * notifyDataSetChanged. A camera shot always ends the picker with just that one file, in either
 * mode.
 */
package com.zentezo.helppoor.gather.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.gather.common.GatherUtils;
import com.zentezo.helppoor.utils.LocalImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * 选择照片
 * Shows the device's pictures in a grid, newest first, behind a camera cell. Started for a result
 * with "photo_name" (the name of the picture the camera takes), optionally
 * "key_intent_gather_pic_type" and "select_mode" (0: one picture, returned on tap; otherwise
 * several, returned by the commit button). The result carries the chosen paths in
 * "picker_result" and the picture type the caller sent, unchanged.
 */
public class PhotoPickerActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Extra key of the returned path list; the caller reads an ArrayList of strings under it.
	 */
	private static final String KEY_RESULT = "picker_result";
	private static final String KEY_SELECT_MODE = "select_mode";
	/**
	 * Only MODE_SINGLE is ever tested, so any other select_mode value behaves as multi; a missing
	 * extra defaults to MODE_MULTI.
	 */
	private static final int MODE_SINGLE = 0;
	private static final int MODE_MULTI = 1;

	/**
	 * Request code matched in onActivityResult; results for any other code are ignored.
	 */
	private static final int REQUEST_CAMERA = 1;

	/**
	 * Read once in onCreate; openCamera passes it to GatherUtils to get the camera's output file.
	 */
	private String mPhotoName;
	/**
	 * Echoed into the result exactly as received, null included.
	 */
	private String mPicType;
	private int mSelectMode;
	/** The file the camera writes to, under the gathering folder. */
	private File mCameraFile;

	/**
	 * All picture paths, replaced only on the UI thread; grid position p maps to index p - 1
	 * because cell 0 is the camera.
	 */
	private final ArrayList<String> mPhotoPaths = new ArrayList<String>();
	/**
	 * Paths picked in multi mode, in tap order; a path appears at most once because a second tap
	 * removes it.
	 */
	private final ArrayList<String> mSelectedPaths = new ArrayList<String>();
	private PhotoAdapter mAdapter;
	private Button mCommitBtn;
	/**
	 * Thumbnail edge in pixels, used for both width and height; for example, a 1080-pixel-wide
	 * screen gives 360.
	 */
	private int mThumbSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window's features can no longer change once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gather_photo_picker);

		Intent intent = getIntent();
		mPhotoName = intent.getStringExtra("photo_name");
		mPicType = intent.getStringExtra("key_intent_gather_pic_type");
		mSelectMode = intent.getIntExtra(KEY_SELECT_MODE, MODE_MULTI);

		// Thumbnails are decoded at about a third of the screen width.
		mThumbSize = getResources().getDisplayMetrics().widthPixels / 3;

		findViewById(R.id.btn_back).setOnClickListener(this);
		mCommitBtn = (Button) findViewById(R.id.commit);
		mCommitBtn.setOnClickListener(this);
		// In single mode a tap returns at once, so the button is hidden; multi mode needs it to
		// finish with the selection.
		mCommitBtn.setVisibility(mSelectMode == MODE_SINGLE ? View.GONE : View.VISIBLE);
		// Sets the initial label, which has no count because nothing is selected yet.
		updateCommitText();

		GridView gridView = (GridView) findViewById(R.id.photo_gridview);
		mAdapter = new PhotoAdapter();
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);

		// Runs last so that mAdapter is already assigned when the loader's UI callback calls
		// notifyDataSetChanged on it.
		loadPhotos();
	}

	/**
	 * Reads the paths of the device's pictures off the main thread, newest first.
	 */
	private void loadPhotos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Filled only by the worker and handed over whole, so the UI thread never sees a
				// half-filled list.
				final ArrayList<String> paths = new ArrayList<String>();
				// Only the DATA column is requested, sorted by DATE_MODIFIED descending, so the
				// newest picture sits right after the camera cell.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, null, null,
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				// The resolver gives null when no media provider answers.
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							// Column 0 is DATA; a row whose DATA is empty may yield a null path.
							paths.add(cursor.getString(0));
						}
					} finally {
						// Closing in finally frees the cursor even when reading throws.
						cursor.close();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Replaces the list rather than appending to it, so a repeated load would
						// not duplicate entries.
						mPhotoPaths.clear();
						mPhotoPaths.addAll(paths);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Finishing without setResult leaves RESULT_CANCELED and no data for the caller.
		case R.id.btn_back:
			finish();
			break;
		case R.id.commit:
			// With nothing picked, commit just closes, which the caller also sees as
			// RESULT_CANCELED.
			if (mSelectedPaths.isEmpty()) {
				finish();
			} else {
				returnResult(mSelectedPaths);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Cell 0 is the camera in both modes.
		if (position == 0) {
			openCamera();
			return;
		}
		// Shifts by one for the camera cell: position 1 is mPhotoPaths index 0.
		String path = mPhotoPaths.get(position - 1);
		// Single mode returns the tapped picture at once, so nothing is ever added to
		// mSelectedPaths.
		if (mSelectMode == MODE_SINGLE) {
			ArrayList<String> result = new ArrayList<String>();
			result.add(path);
			returnResult(result);
			return;
		}
		// Tapping a picked path unpicks it; remove(Object) drops the first equal string, and
		// contains has just shown that one exists.
		if (mSelectedPaths.contains(path)) {
			mSelectedPaths.remove(path);
		} else {
			mSelectedPaths.add(path);
		}
		// Both refreshes are needed, because the button shows the count and the grid draws
		// checkmarks from mSelectedPaths.
		updateCommitText();
		mAdapter.notifyDataSetChanged();
	}

	private void updateCommitText() {
		// For example, with three picks the label is the commit string followed by (3); with none,
		// it is the plain string.
		String text = getString(R.string.commit);
		if (!mSelectedPaths.isEmpty()) {
			text += "(" + mSelectedPaths.size() + ")";
		}
		mCommitBtn.setText(text);
	}

	/**
	 * Starts the camera app writing to the gathering folder's file for photo_name.
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Kept in a field because, when EXTRA_OUTPUT is set, the camera's result carries no path;
		// onActivityResult returns this file instead.
		mCameraFile = GatherUtils.getGahterFileByName(mPhotoName);
		// Creates the gathering folder so the camera has somewhere to write; mkdirs just returns
		// false when the folder already exists.
		mCameraFile.getParentFile().mkdirs();
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			// From Android 7 a file: Uri may not leave the app, so the app's FileProvider hands
			// the camera a content: Uri it may write to.
			uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mCameraFile);
			// The authority, the package name plus .fileprovider, must name a FileProvider in the
			// manifest whose paths cover the gathering folder; the flags let the camera write
			// through the Uri.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			// Before API 24, a plain file Uri is handed to the camera directly.
			uri = Uri.fromFile(mCameraFile);
		}
		// With EXTRA_OUTPUT, the camera saves the full-size photo to this file instead of putting
		// a thumbnail in the result data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			// With no camera app, only a toast is shown and the picker stays open.
			Toast.makeText(this, R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled shot leaves the picker open; a successful one ends it, in either mode.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && mCameraFile != null) {
			ArrayList<String> result = new ArrayList<String>();
			// Only the path is returned; this code does not check that the file exists or has
			// content.
			result.add(mCameraFile.getAbsolutePath());
			returnResult(result);
		}
	}

	private void returnResult(ArrayList<String> paths) {
		Intent data = new Intent();
		// Copied into a new list so that later changes to mSelectedPaths cannot reach the result.
		data.putStringArrayListExtra(KEY_RESULT, new ArrayList<String>(paths));
		// Echoes the caller's type, which is null when none was sent.
		data.putExtra("key_intent_gather_pic_type", mPicType);
		// RESULT_OK is set only here; every other exit leaves the default RESULT_CANCELED.
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The camera cell first, then one cell per picture.
	 */
	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra cell for the camera, so an empty gallery still shows one cell.
			return mPhotoPaths.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Position 0 gives null because the camera cell has no path.
			return position == 0 ? null : mPhotoPaths.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types stop the camera layout from being recycled into a picture cell and
			// the reverse; type 0 is the camera.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(PhotoPickerActivity.this);
			if (position == 0) {
				if (convertView == null) {
					// Inflated once and then reused, since the camera cell needs no binding.
					convertView = inflater.inflate(R.layout.item_camera_layout, parent, false);
				}
				return convertView;
			}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_photo_layout, parent, false);
			}
			String path = mPhotoPaths.get(position - 1);
			ImageView photo = (ImageView) convertView.findViewById(R.id.imageview_photo);
			// Bound on every call, because a recycled cell may still show another picture.
			LocalImageLoader.getInstance().display(path, photo, mThumbSize, mThumbSize);
			// The checkmark and the mask share one visibility, so a cell is either fully marked or
			// not marked at all.
			int selected = mSelectedPaths.contains(path) ? View.VISIBLE : View.GONE;
			convertView.findViewById(R.id.checkmark).setVisibility(selected);
			convertView.findViewById(R.id.mask).setVisibility(selected);
			return convertView;
		}
	}
}
