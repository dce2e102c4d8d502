/*
 * Serves web file-upload requests for an Activity by launching a picker, camera, camcorder or
 * sound recorder with request code 1000, then handing the result to whichever of three callback
 * kinds was registered. The openFileChooserInner overloads store their callback and all funnel
 * into the ValueCallback<Uri> variant. That variant chooses an intent from the first accept type
 * and the capture hint, and asks for the camera or record-audio permission first. onResult takes
 * the result code and intent of that activity result, falls back to the camera output file when no
 * data came back, and marks the handler as handled. Callback fields are set only while null and
 * are never reset to null here.
 */
package elmero.uiframe.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import java.io.File;

import elmero.uiframe.R;
import elmero.uiframe.activity.DefaultDeniedPermissionHandler;
import elmero.uiframe.activity.PermissionsGrantActivity;
import elmero.uiframe.util.ToastUtil;
import elmero.util.AspLog;
import elmero.util.UriUtil;

public class UploadHandler {

	private static final String TAG = "UploadHandler";

	private Activity mActivity;

	/**
	 * Set by the single-Uri overload; onResult checks it before the other two callbacks, so it
	 * wins when several are set.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFileUriCallback;
	/**
	 * Receives a one-element array holding the file-system path resolved from the result Uri, or
	 * null when there is no result or no path.
	 */
	private ValueCallback<String[]> mFilePathCallback;

	/**
	 * Output file passed to the camera through EXTRA_OUTPUT. Every createCameraIntent call
	 * overwrites it, so when a chooser is built it holds the path of the last camera intent
	 * created.
	 */
	private String mCameraFilePath;

	/**
	 * Becomes true after the first onResult that is not skipped; nothing in this class sets it
	 * back to false.
	 */
	private boolean mHandled;
	/**
	 * Set just before the fallback chooser is launched after the first launch found no activity,
	 * so that one RESULT_CANCELED can be dropped.
	 */
	private boolean mCaughtActivityNotFoundException;

	public UploadHandler(Activity activity) {
		mHandled = false;
		mCaughtActivityNotFoundException = false;
		mActivity = activity;
	}

	public boolean handled() {
		return mHandled;
	}

	public String getFilePath() {
		return mCameraFilePath;
	}

	public void onResult(int resultCode, Intent intent) {

		if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
			// Couldn't resolve an activity, we are going to try again so skip
			// this result.
			mCaughtActivityNotFoundException = false;
			return;
		}

		Uri result = null;
		String filepath = null;

		if (intent != null && resultCode == Activity.RESULT_OK) {
			result = intent.getData();
		}
		// As we ask the camera to save the result of the user taking
		// a picture, the camera returns no URI here if it is taken.
		if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
			File cameraFile = new File(mCameraFilePath);
			// The file exists only if the camera actually wrote the photo; the media scanner
			// broadcast registers the new image with the media store.
			if (cameraFile.exists()) {
				result = Uri.fromFile(cameraFile);
				mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
			}
		}

		try {
			// Only one callback receives the result, in this order. A request through the String[]
			// overload leaves mUploadMessage null, so the path branch runs for it.
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(result);
			} else if (mFilePathCallback != null) {
				if (result != null) {
					// A Uri that UriUtil cannot map to a file path gives the path callback null
					// instead of an array.
					filepath = UriUtil.getPath(mActivity, result);
					AspLog.i(TAG, "UploadHandler onResult path=" + filepath);
					if (filepath != null) {
						mFilePathCallback.onReceiveValue(new String[] { filepath });
					} else {
						mFilePathCallback.onReceiveValue(null);
					}
				} else {
					mFilePathCallback.onReceiveValue(null);
				}
			} else if (mFileUriCallback != null) {
				if (result != null) {
					mFileUriCallback.onReceiveValue(new Uri[] { result });
				} else {
					mFileUriCallback.onReceiveValue(null);
				}
			}
		} catch (Exception e) {
			AspLog.e(TAG, "onResult->call onReceiver errof,reason=" + e);
		}

		// Reached even when delivery threw, because the exception is only logged.
		mHandled = true;
		mCaughtActivityNotFoundException = false;
	}

	/**
	 * The capture flag is not used. Passing a null uploadMsg keeps mUploadMessage null, so
	 * onResult delivers through mFilePathCallback.
	 */
	public void openFileChooserInner(ValueCallback<String[]> uploadFilePaths, String acceptType, boolean capture) {
		if (mFilePathCallback == null) {
			mFilePathCallback = uploadFilePaths;
			openFileChooserInner(null, acceptType, "");
		}
	}

	public void openFileChooserInner(ValueCallback<Uri[]> filePathCallback, Object paramobj, String[] acceptTypes) {
		if (mFileUriCallback == null) {
			mFileUriCallback = filePathCallback;
			String acceptType = null;
			if ((acceptTypes != null) && (acceptTypes.length > 0)) {
				acceptType = acceptTypes[0];
			}
			openFileChooserInner(null, acceptType, "");
		}
	}

	public void openFileChooserInner(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		if (mUploadMessage == null) {
			if (acceptType == null) {
				acceptType = "";
			}
			if (capture == null) {
				capture = "";
			}

			String fileSystem = "filesystem";
			if (mUploadMessage == null) {
				mUploadMessage = uploadMsg;

				String type[] = acceptType.split(";");
				String mimeType = type[0];

				if (capture.length() > 0) {
					fileSystem = capture;
				}

				if (capture.equals("filesystem")) {
					for (String tmp : type) {
						String[] s = tmp.split("=");
						if (s.length == 2 && "capture".equals(s[0])) {
							fileSystem = s[1];
						}
					}
				}

				// Cleared so that only a camera intent built below sets it for this request.
				mCameraFilePath = null;

				// A matching capture value launches the recorder directly. Any other value opens a
				// chooser that lists the recorder beside a GET_CONTENT picker for the same type.
				// Both paths request the recorder's permission, even when the user may just pick a
				// file.
				if (mimeType.equals("image/*")) {
					if (fileSystem.equals("camera")) {
						// create the camera intent
						Intent cameraIntent = createCameraIntent();
						startActivityWithPermission(cameraIntent, Manifest.permission.CAMERA);
					} else {
						// choose the chooser
						Intent chooser = createChooserIntent(createCameraIntent());
						chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
						startActivityWithPermission(chooser, Manifest.permission.CAMERA);
					}
				} else if (mimeType.equals("video/*")) {
					if (fileSystem.equals("camcorder")) {
						Intent camcorderIntent = createCamcorderIntent();
						startActivityWithPermission(camcorderIntent, Manifest.permission.CAMERA);
					} else {
						// choose the chooser
						Intent chooser = createChooserIntent(createCamcorderIntent());
						chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
						startActivityWithPermission(chooser, Manifest.permission.CAMERA);
					}
				} else if (mimeType.equals("audio/*")) {
					if (fileSystem.equals("microphone")) {
						Intent soundRecorderIntent = createSoundRecorderIntent();
						startActivityWithPermission(soundRecorderIntent, Manifest.permission.RECORD_AUDIO);
					} else {
						// choose the chooser
						Intent chooser = createChooserIntent(createSoundRecorderIntent());
						chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
						startActivityWithPermission(chooser, Manifest.permission.RECORD_AUDIO);
					}
				} else {
					// Unrecognised types get the combined chooser without a permission request.
					Intent i = createDefaultOpenableIntent();
					startActivity(i);
				}
			}
		}
	}

	/**
	 * On grant, the intent is launched. On denial, a cancelled null result is reported so the web
	 * callback is released. When PermissionsGrantActivity reports the permissions as auto-denied,
	 * a settings/quit hint is also shown, and its positive button calls showMyApplicationInfo.
	 */
	private void startActivityWithPermission(final Intent intent, final String permission) {
		final String[] REQ_PERMISSIONS = { permission };
		PermissionsGrantActivity.grantPermissions(mActivity, REQ_PERMISSIONS, new DefaultDeniedPermissionHandler(mActivity) {
			@Override
			public void onPermissionsResult(String[] grantedpermissions, String[] denied_permissions) {
				if (PermissionsGrantActivity.containPermission(grantedpermissions, permission)) {
					UploadHandler.this.startActivity(intent);
				} else {
					// 如果失败，给后续流程处理(唤醒PermissionsGrantActivity)
					if (PermissionsGrantActivity.shouldAllPermissionAutoDenied(getContext(), REQ_PERMISSIONS)) {
						UploadHandler.this.onResult(Activity.RESULT_CANCELED, null);
						showRequestedPermissionsHint(REQ_PERMISSIONS, R.string.perm_go_setting, R.string.perm_quit);
					} else {
						UploadHandler.this.onResult(Activity.RESULT_CANCELED, null);
					}
				}
			}

			@Override
			protected void onDialogChoice(int which) {
				super.onDialogChoice(which);
				if (which == DialogInterface.BUTTON_POSITIVE) {
					showMyApplicationInfo();
				}
			}
		});
	}

	/**
	 * If nothing handles the intent, the flag is set before retrying with the default chooser. If
	 * that launch also fails, only a toast is shown and the flag stays true.
	 */
	private void startActivity(Intent intent) {
		try {
			mActivity.startActivityForResult(intent, 1000);
		} catch (ActivityNotFoundException e) {
			try {
				mCaughtActivityNotFoundException = true;
				mActivity.startActivityForResult(createDefaultOpenableIntent(), 1000);
			} catch (ActivityNotFoundException e1) {
				// Nothing can return us a file, so file upload is dead.
				ToastUtil.showToast(mActivity, "文件上传功能已停用。");
			}
		}
	}

	private Intent createDefaultOpenableIntent() {
		// Create and return a chooser with the default OPENABLE
		// actions including the camera, camcorder and sound
		// recorder where available.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		// Building the camera intent here also overwrites mCameraFilePath.
		Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
		chooser.putExtra(Intent.EXTRA_INTENT, i);
		return chooser;
	}

	private Intent createChooserIntent(Intent... intents) {
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		// EXTRA_INITIAL_INTENTS are listed alongside the EXTRA_INTENT that each caller adds
		// afterwards.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooser.putExtra(Intent.EXTRA_TITLE, "选择要上传的文件");
		return chooser;
	}

	private Intent createOpenableIntent(String type) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(type);
		return i;
	}

	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		// The file name is the current time in milliseconds, for example
		// <DCIM>/browser-photos/<millis>.jpg, so each call produces a new path.
		mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
		return cameraIntent;
	}

	private Intent createCamcorderIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	private Intent createSoundRecorderIntent() {
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}
}
