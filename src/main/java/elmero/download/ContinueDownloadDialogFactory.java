/*
 * Runs inside a DialogDelegateActivity started by showDialog and reads the size and batch flag
 * from the launch intent. It reports the user's pick to the caller by sendChoiceBroadIntent, keyed
 * on the calling id: 1 to go on, 0 to wait for WiFi, -1 when cancelled. The activity finishes
 * after each reply.
 */
package elmero.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import elmero.uiframe.activity.DialogDelegateActivity;
import elmero.uiframe.datafactory.AbstractDialogFactory;
import elmero.uiframe.util.IntentUtil;

// Asks whether to download now over the mobile network or wait for WiFi.
public class ContinueDownloadDialogFactory extends AbstractDialogFactory {

	private static final String KEY_DOWNLOADSIZE = "downloadsize";
	private static final String KEY_BATCH_DOWNLOAD = "batchdownload";
	private AlertDialog mDialog = null;
	/**
	 * Calling id taken from the launch intent; every choice broadcast carries it, so the caller
	 * can match the reply.
	 */
	private String mCallingId;

	protected ContinueDownloadDialogFactory(DialogDelegateActivity activity) {
		super(activity);
		mCallingId = IntentUtil.getCalling(activity.getIntent());
	}
	
	/**
	 * downloadsize is in bytes, going by the division by 1048576 when the message is built.
	 */
	public static void showDialog(Context context, String callingId, float downloadsize, boolean batchdownload){
		Intent intent = DialogDelegateActivity.getLaunchMeIntent(context, ContinueDownloadDialogFactory.class.getName());
		IntentUtil.setCalling(intent, callingId);
		intent.putExtra(KEY_DOWNLOADSIZE, downloadsize);
		intent.putExtra(KEY_BATCH_DOWNLOAD, batchdownload);
		context.startActivity(intent);
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {

		Intent intent = mCallerActivity.getIntent();
		float downloadsize = intent.getFloatExtra(KEY_DOWNLOADSIZE, 0);

		// Sizes under 0.01, including a missing extra read as 0, skip the dialog and answer 1 at
		// once.
		if (downloadsize < 0.01) {
			DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity, mCallingId, 1);
			mCallerActivity.finish();
		} else {
			boolean isBatch = intent.getBooleanExtra(KEY_BATCH_DOWNLOAD, false);
			if(isBatch){
				mAlertDialogBuilder.setTitle("批量下载确认");
			}
			else{
				mAlertDialogBuilder.setTitle("下载确认");
			}	
			// Example: 5242880 bytes is 5242880/1048576 = 5.0, shown as "5.0M".
			String message = String.format("您正在使用2G/3G/4G网络，文件总大小%.1fM，请选择继续下载还是进入WIFI时自动为您下载？", (float)downloadsize/1048576);
			mAlertDialogBuilder.setMessage(message);
			mAlertDialogBuilder.setMessageIcon(R.drawable.dl_def_dlgicon_download);
			mAlertDialogBuilder.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cleared so that onActivityResume and onActivityDestroy no longer touch a
					// dialog that was answered.
					mDialog = null;
					DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity, mCallingId, 1);
					mCallerActivity.finish();
				}
			});
			mAlertDialogBuilder.setNegativeButton("待WiFi下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mDialog = null;
					DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity, mCallingId, 0);
					mCallerActivity.finish();
				}
			});
			
			mAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity, mCallingId, -1);
					mCallerActivity.finish();
					
				}
			});
			
			mAlertDialogBuilder.setCancelable(true);
			mDialog = mAlertDialogBuilder.create();
			mDialog.show();
		}
	}

	@Override
	public void onActivityResume() {

		if (mDialog != null) {
			mDialog.show();
		}
	}

	@Override
	public void onActivityPause() {

		// Dismissing on pause and showing again on resume keeps the same dialog across the pause
		// while its reference is kept.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	@Override
	public void onActivityDestroy() {
	    super.onActivityDestroy();
	    
	    if (mDialog != null) {
            // Cancelling runs the cancel listener, so a dialog still unanswered at destroy reports
            // -1.
            mDialog.cancel();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
