/*
 * A settings dialog, hosted by a DialogDelegateActivity, that lets the user pick the size
 * threshold used by the download confirmation. Its seek bar ranges from 0 to 500 and starts at the
 * stored limit converted from bytes to whole megabytes; each move rewrites the label. Confirming
 * stores the value rounded up to a multiple of 5, broadcasts choice 1 to the caller named in the
 * launch intent and finishes the activity. Cancelling by button, back key or activity destruction
 * broadcasts choice 0 instead. The dialog is dismissed on pause and shown again on resume.
 */
package elmero.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import elmero.download.util.IntentUtil;
import elmero.download.util.Utils;
import elmero.uiframe.activity.DialogDelegateActivity;
import elmero.uiframe.datafactory.AbstractDialogFactory;

public class Only4WifiThresholdDialogFactory extends AbstractDialogFactory
		implements SeekBar.OnSeekBarChangeListener {
	private TextView mDownloadMessage;
	/**
	 * Becomes true once the user starts dragging, and stays true; from then on the label shows the
	 * value rounded up to a multiple of 5.
	 */
	private boolean mNeedFix = false;
	/**
	 * Set to null after the user chooses, so the cancel listener, which runs again when
	 * onActivityDestroy cancels the dialog, does not send a second broadcast.
	 */
	private AlertDialog mDialog = null;
	private SeekBar mSeekBar = null;
	/**
	 * Id of the requester, read from the launch intent; it is sent back with every choice
	 * broadcast.
	 */
	private String mCallingId;

	protected Only4WifiThresholdDialogFactory(DialogDelegateActivity caller) {
		super(caller);
		mCallingId = IntentUtil.getCalling(caller.getIntent());
	}

	/**
	 * Launch entry point: starts the delegate activity naming this factory class and stores
	 * callingId in the intent so the result can be routed back.
	 */
	public static void showDialog(Context context, String callingId) {
		Intent i = DialogDelegateActivity.getLaunchMeIntent(context,
				Only4WifiThresholdDialogFactory.class.getName());
		IntentUtil.setCalling(i, callingId);
		context.startActivity(i);
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		mNeedFix = false;
		mAlertDialogBuilder.setTitle("下载确认提示设定");
		LayoutInflater layoutInflater = (LayoutInflater) mCallerActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout customview = (LinearLayout) layoutInflater.inflate(
				R.layout.dl_downloadprogress_dialogview, null);
		mDownloadMessage = (TextView) customview
				.findViewById(R.id.downloadmessage);
		mSeekBar = (SeekBar) customview.findViewById(R.id.downloadseekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		// 初始化SEEK BAR
		int rld_download_wifi = (int) (Utils
				.getRealDownloadLimitedSize(mCallerActivity) / (1024 * 1024));
		mSeekBar.setProgress(rld_download_wifi);
		mSeekBar.setMax(500);
		setDownloadMessage(rld_download_wifi);
		mAlertDialogBuilder.setView(customview);
		mAlertDialogBuilder
				.setMessageIcon(R.drawable.dl_def_dlgicon_download);
		mAlertDialogBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						int res = 0;
						try {
							res = mSeekBar.getProgress();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Rounds up to the next multiple of 5 whether or not the user dragged,
						// e.g. 12 becomes (12+4)/5*5 = 15, 15 stays 15 and 500 stays 500.
						Utils.setDownloadLimitedSize(mCallerActivity,
								(res + 4) / 5 * 5);
						DialogDelegateActivity.sendChoiceBroadIntent(
								mCallerActivity, mCallingId, 1);
						mCallerActivity.finish();
						mDialog = null;
					}
				});
		mAlertDialogBuilder.setNegativeButton(elmero.uiframe.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						performCancel(dialog);
						mDialog = null;
					}
				});
		mAlertDialogBuilder.setCancelable(true);
		mDialog = mAlertDialogBuilder.create();
		// Handles back-key and outside cancels as well as the cancel() call in onActivityDestroy;
		// the null check skips a dialog whose choice was already reported.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mDialog != null) {
					performCancel(dialog);
					mDialog = null;
				}
			}
		});
		mDialog.show();
	}

	/**
	 * Shared cancel path: reports choice 0 to the caller and closes the host activity.
	 */
	private void performCancel(DialogInterface dialog) {
		dialog.dismiss();
		DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity,
				mCallingId, 0);
		mCallerActivity.finish();
	}

	@Override
	public void onActivityResume() {
		if (mDialog != null) {
			mDialog.show();
		}
	}

	@Override
	public void onActivityPause() {
		if (mDialog != null) {
			// Only dismissed, not cleared, so onActivityResume can show the same dialog again.
			mDialog.dismiss();
		}
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		if (mDialog != null) {
			mDialog.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		try {
			int res = seekBar.getProgress();
			// While the user drags, the label shows the rounded value that confirming will store.
			if (mNeedFix) {
				res = (res + 4) / 5 * 5;
				setDownloadMessage(res);
			} else {
				setDownloadMessage(res);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void setDownloadMessage(int value) {
		StringBuilder msg = new StringBuilder();
		// The maximum, 500, is shown as a special text label instead of a megabyte figure.
		if (500 == value) {
			msg.append("当前设定：");
			msg.append("永不提醒");
		} else {
			msg.append("当前设定：");
			msg.append(value);
			msg.append("M");
		}
		SpannableStringBuilder buffer = new SpannableStringBuilder(msg.toString());
		int color = mCallerActivity.getResources().getColor(
				elmero.uiframe.R.color.traffic_black_gray6);
		ForegroundColorSpan blacksPan = new ForegroundColorSpan(color);
		// Colours the first five characters, which are exactly the fixed prefix label appended in
		// both branches above.
		buffer.setSpan(blacksPan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mDownloadMessage.setText(buffer);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mNeedFix = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			int res = seekBar.getProgress();
			if (mNeedFix) {
				res = (res + 4) / 5 * 5;
				setDownloadMessage(res);
			} else {
				setDownloadMessage(res);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
