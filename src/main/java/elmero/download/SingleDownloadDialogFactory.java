/*
 * Runs, inside a DialogDelegateActivity started by showDialog, a dialog asking whether to go on
 * downloading over a mobile network. The answer is broadcast with the calling id through
 * sendChoiceBroadIntent: 1 to continue, 0 for the cancel button, -1 when the dialog is cancelled.
 * A seek bar edits the stored mobile download limit in megabytes, from 0 to 500. The limit is
 * saved when a drag ends. The dialog is dismissed on pause and shown again on resume.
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import elmero.download.util.Utils;
import elmero.uiframe.activity.DialogDelegateActivity;
import elmero.uiframe.datafactory.AbstractDialogFactory;
import elmero.uiframe.util.IntentUtil;

public class SingleDownloadDialogFactory extends AbstractDialogFactory implements SeekBar.OnSeekBarChangeListener{
    private Button mBtnOK;
    private Button mBtnCancel;
    private TextView mDownloadMessage;
    private TextView mDownloadLimit;
    /**
     * Becomes true on the first touch of the seek bar and stays true, so from then on the shown
     * and saved limit are rounded up to a multiple of 5.
     */
    private boolean mNeedFix = false;
    private AlertDialog mDialog = null;
    private SeekBar mSeekBar = null;
    
    private String mCallingId;
    
    private static final String KEY_DOWNLOADSIZE = "downloadsize";
    private static final String DLG_REQ_ONLY4_WIFI_THRESHOLD = "setting.only4wifi.threadhold";
	
    protected SingleDownloadDialogFactory(DialogDelegateActivity activity) {
        super(activity, elmero.uiframe.R.style.ChannelGuidePage);
        
        mCallingId = IntentUtil.getCalling(activity.getIntent());
    }
    
    /**
     * userData becomes the calling id sent back with every choice, and downloadsize decides in
     * onActivityCreate whether the dialog appears at all.
     */
    public static void showDialog(Context context, String userData, float downloadsize) {
        Intent intent = DialogDelegateActivity.getLaunchMeIntent(context, SingleDownloadDialogFactory.class.getName());
        IntentUtil.setCalling(intent, userData);
        intent.putExtra(KEY_DOWNLOADSIZE, downloadsize);
        context.startActivity(intent);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        mNeedFix = false;
        float downloadsize = mCallerActivity.getIntent().getFloatExtra(KEY_DOWNLOADSIZE, 0);
        // Sizes under 0.01, including a missing extra, which reads as 0, skip the dialog and
        // report choice 1 (continue) at once.
        if (downloadsize < 0.01){// too small to ask, continue the download directly
            DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity, mCallingId, 1);
            mCallerActivity.finish();
            
        }else{
            LayoutInflater layoutInflater = (LayoutInflater) mCallerActivity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            LinearLayout downloadprogress_dialogview = (LinearLayout) layoutInflater.inflate(R.layout.dl_downloadconfirm_dialogview, null);
            
            mDownloadMessage = (TextView)downloadprogress_dialogview.findViewById(R.id.downloadmessage);
            String message = String.format("您正在使用2G/3G/4G网络，请选择继续下载还是进入WIFI时自动为您下载？");
            mDownloadMessage.setText(message);
            
            mDownloadLimit = (TextView)downloadprogress_dialogview.findViewById(R.id.downloadlimitmessage);
            // The stored limit is in bytes and is turned into whole megabytes by truncation:
            // 52,428,800 bytes gives 50.
            int downloadFlowLimit = (int) (Utils.getRealDownloadLimitedSize(mCallerActivity) / (1024 * 1024));
            setDownloadMessage(downloadFlowLimit);
            
            
            mSeekBar = (SeekBar) downloadprogress_dialogview.findViewById(R.id.downloadseekbar);
            mSeekBar.setOnSeekBarChangeListener(this);
            mSeekBar.setProgress(downloadFlowLimit);
            mSeekBar.setMax(500);
            
            mBtnOK = (Button)downloadprogress_dialogview.findViewById(R.id.btn_ok);
            mBtnOK.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Choice 1 continues the download. Clearing mDialog stops onActivityDestroy
                    // from calling cancel(), whose listener would send a second choice, -1.
                    DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity, mCallingId, 1);
                    mCallerActivity.finish();
                    mDialog = null;
                }
            });

            mBtnCancel = (Button)downloadprogress_dialogview.findViewById(R.id.btn_cancel);
            mBtnCancel.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Choice 0 comes from the explicit cancel button, distinct from the -1 sent
                    // when the dialog itself is cancelled.
                    DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity, mCallingId, 0);
                    mCallerActivity.finish();
                    mDialog = null;
                }
            });
            
            mAlertDialogBuilder.setCancelable(true);
            
            mDialog = mAlertDialogBuilder.create();
            mDialog.show();
            DisplayMetrics dm = new DisplayMetrics();
            mCallerActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The content is set after show() and sized to the screen width less 25 pixels, with
            // the height following the content.
            mDialog.setContentView(downloadprogress_dialogview,new 
                    ViewGroup.LayoutParams(dm.widthPixels-25, ViewGroup.LayoutParams.WRAP_CONTENT));
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    // Reached through the back key, or through onActivityDestroy while mDialog is
                    // still set, and reports -1.
                    DialogDelegateActivity.sendChoiceBroadIntent(mCallerActivity, mCallingId, -1);
                    mCallerActivity.finish();
                }
            });
        }
    }


    @Override
    public void onActivityResume() {
        // The label is refreshed from the stored limit before the dialog, dismissed in
        // onActivityPause, is shown again.
        if (mDialog != null){
            int downloadFlowLimit = (int) (Utils.getRealDownloadLimitedSize(mCallerActivity) / (1024 * 1024));
            setDownloadMessage(downloadFlowLimit);
            mDialog.show();
        }
    }

    @Override
    public void onActivityPause() {
        if (mDialog != null){
            // dismiss() does not fire the cancel listener, so pausing sends no choice.
            mDialog.dismiss();
        }
    }
    
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mDialog != null){
            mDialog.cancel();
        }
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Takes megabytes. 500 is shown as never remind ("当前设定：永不提醒"), and any other value as, for
     * example, "当前设定：50M". The span from 0 to 5 covers exactly the five-character prefix "当前设定：".
     */
    private void setDownloadMessage(int limit){
        String message = null;
        if (500 == limit) {
            message = ("当前设定：永不提醒");
        } else {
            message = ("当前设定：" + String.valueOf(limit) + "M");
        }
        SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(message.toString());
        int color = mCallerActivity.getResources().getColor(elmero.uiframe.R.color.traffic_black_gray6);
        ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(color);
        mSpannableStringBuilder.setSpan(mForegroundColorSpan, 0, 
                5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDownloadLimit.setText(mSpannableStringBuilder);
    }
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		try {
		    int value = seekBar.getProgress();
		    if (mNeedFix) {
		        // Rounds up to a multiple of 5: 47 gives (47+4)/5*5 = 50, while 45 and 500 stay as
		        // they are.
		        setDownloadMessage((value+4)/5*5);
		    } else {
		        setDownloadMessage(value);
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	    mNeedFix = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			int progress = seekBar.getProgress();
			
            if (mNeedFix) {
                setDownloadMessage((progress+4)/5*5);
                // Uses the same rounding as the label, so the saved and shown limits agree.
                Utils.setDownloadLimitedSize(mCallerActivity, (progress+4)/5*5);
            } else {
                setDownloadMessage(progress);
                Utils.setDownloadLimitedSize(mCallerActivity, progress);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
