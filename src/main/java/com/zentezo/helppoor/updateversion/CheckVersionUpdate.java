/*
 * Checks the server for a newer app version and, depending on the reply, shows either an
 * up-to-date hint or an update dialog that drives an APK download through DownloadManager.
 * checkUpdate posts the current version name and a request id, and the reply, parsed into an
 * UpdateModel, is routed through dealData. showUpdateDialog registers a progress receiver whose
 * callbacks merge into mDownloadStateData and repaint the dialog through updateProgress.
 * UpdateApp, doDownloadAction and updateProgress read the model, dialog and state data that
 * showUpdateDialog sets up, so it must run first. Forced updates start downloading at once and
 * attach no dismiss listener.
 */
package com.zentezo.helppoor.updateversion;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.common.http.DialogRequest;
import com.zentezo.helppoor.common.http.DialogResultCallback;
import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;
import com.zentezo.helppoor.common.view.UpdateDialog;
import com.zentezo.helppoor.entity.UpdateModel;
import com.zentezo.helppoor.utils.AppUtils;
import com.zentezo.helppoor.utils.DowLoadUtils;

import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import elmero.download.DownloadManager;
import elmero.download.DownloadParams;
import elmero.download.DownloadProgressData;
import elmero.download.DownloadProgressStdReceiver;
import elmero.download.db.DownloadDBTool;
import elmero.util.PackageUtil;

/**
 * Serves as the listener for both dialog buttons and for download progress broadcasts, so all
 * three act on the state held in this one instance.
 */
public class CheckVersionUpdate  implements
		UpdateDialog.onUpdateYesOnclickListener,
		UpdateDialog.onUpdateNoOnclickListener, DownloadProgressStdReceiver.UpdateProgressListener {

	private Activity mActivity;
	private UpdateModel updatemodel;
	private UpdateDialog dialog;
	private ProgressBar progressbar;
	private HintsDialog hintdialog;
	/**
	 * Set when a download is launched and cleared when state 4 arrives; while it is true,
	 * showUpdateDialog skips rebuilding and only reshows the existing dialog.
	 */
	private boolean isDownloading = false;
	private boolean isForceUdapte = false;
	/**
	 * When false, failures and the up-to-date case stay silent, and the plain callback is used
	 * instead of DialogResultCallback.
	 */
	private boolean isNeedHint = false;
	
	/**
	 * Local copy of the download's state, offset and length, built in showUpdateDialog and
	 * overwritten by each broadcast in updateProgress(DownloadProgressData).
	 */
	protected DownloadProgressData mDownloadStateData;
	private DownloadProgressStdReceiver mDownloadProgressReceiver;
	
	public CheckVersionUpdate(Activity mActivity,boolean isNeedHint) {
		super();
		this.mActivity = mActivity;
		this.isNeedHint = isNeedHint;
	}

	/**
	 * Sends a JSON body with the current version name and a fresh request id. The two branches
	 * differ only in the callback type, and both hand the parsed result to dealData. Throws if the
	 * JSON or the entity cannot be built.
	 */
	public void checkUpdate() throws Exception{
		final String url = URLConfig.URL_APP_UPDATE;
		String  versionName = AppUtils.getVersionName(mActivity);
		JSONObject param = new JSONObject();
		param.put("version", versionName);
		param.put("requestId", URLConfig.generateRequestID());
		StringEntity parameter = new StringEntity(param.toString());
		if(!isNeedHint){
			DialogRequest.getIntance().deliveryResult(mActivity, url, parameter, new UpdateModel(), new DialogRequest.ResultCallback() {
				@Override
				public void onResponse(Object reader2, String responseText2,
						boolean isSuccess2, String exception2) {
					dealData(reader2, responseText2, isSuccess2, exception2);
				}
				@Override
				public void onResponse(String url, HttpResponse httpresp,
						String responseBody, String postData) {
				}
			});
		}else{
			DialogRequest.getIntance().deliveryResult(mActivity, url, parameter, new UpdateModel(), new DialogResultCallback(mActivity) {
				
				@Override
				public void onResponse(String url, HttpResponse httpresp,
						String responseBody, String postData) {
					
				}
				@Override
				public void onResponse(Object reader2, String responseText2,
						boolean isSuccess2, String exception2) {
					dealData(reader2, responseText2, isSuccess2, exception2);
					
				}
			});	
		}	
	}

	/**
	 * A successful check needs result equal to 1; then update equal to 1 opens the update dialog,
	 * and any other value shows the up-to-date hint only when hints are wanted. A null reader, any
	 * other result or a failed cast all end in the same failure toast when hints are wanted.
	 */
	private void dealData(Object reader, String responseText, boolean isSuccess,
			String exception) {
		if (reader != null) {
			try {
				// The cast throws ClassCastException if the request produced another type, and
				// that is handled by the catch below.
				updatemodel = (UpdateModel) reader;
				if (updatemodel != null && updatemodel.getResult() == 1) {
					if (updatemodel.getUpdate() == 1) {
						showUpdateDialog();
					}else{
						if(isNeedHint)
							showHintDialog();
					}
				} else {
					if(isNeedHint)
						toastMessageString("版本更新检测失败");
					Log.d("updater", "版本升级检测失败1");
				}
			} catch (Exception e) {
				if(isNeedHint)
					toastMessageString("版本更新检测失败");
				e.printStackTrace();
			}
		} else {
			if(isNeedHint)
			toastMessageString("版本更新检测失败");
		}
	}
	
	/**
	 * The single button dismisses the dialog and drops the reference to it.
	 */
	public void showHintDialog() {
		hintdialog = new HintsDialog(mActivity, "升级提示", "你当前使用的是最新版本");
		hintdialog.setStyle(1);
		hintdialog.setButton(new BaseDialog.ButtonListener() {
			@Override
			public void OnPositiveButtonClickListener(String params) {
				hintdialog.dismiss();
				hintdialog = null;
			}
		});
		hintdialog.show();
	}

	public void showUpdateDialog() {
		/**广播接收者*/
		mDownloadProgressReceiver = new DownloadProgressStdReceiver(this);
		if (!isDownloading) {
			DownloadProgressStdReceiver.registerMe(mActivity,mDownloadProgressReceiver);
			mDownloadStateData = new DownloadProgressData(AppUtils.getPackageName(mActivity), 
					0, updatemodel.getUrl());
			dialog = new UpdateDialog(mActivity);
			dialog.setCanceledOnTouchOutside(false);
			
			// With force equal to 1 no No listener is attached, and the download is started before
			// the dialog is shown.
			if (updatemodel.getForce() == 1) {
				isForceUdapte = true;
				dialog.setIsForceUpdate(true);
				dialog.setYesOnclickListener(null, this);
				UpdateApp();
			} else {
				isForceUdapte = false;
				dialog.setIsForceUpdate(false);
				dialog.setYesOnclickListener(null, this);
				dialog.setNoOnclickListener(null, this);
			}
			if (!TextUtils.isEmpty(updatemodel.getText())) {
				dialog.setMessage(Html.fromHtml(updatemodel.getText())
						.toString());
			}
			// Converts the byte count to megabytes; 5242880 bytes gives 5.0, which is formatted as
			// "5.00".
			double appsize = updatemodel.getAppSize() / 1048576d;
			DecimalFormat decimalformat = new DecimalFormat("#.00");
			String filesize1 = decimalformat.format(appsize);
			dialog.setDownloadStr("下载升级 (" + filesize1 + "MB)");
			dialog.setTitle("广东扶贫 " + updatemodel.getVersion() + " 版本升级");

		}
		dialog.show();
	}

	@Override
	public void onNoClick() {
		// Unregisters the progress receiver so later broadcasts no longer reach this instance.
		DownloadProgressStdReceiver.unregisterMe(mActivity, mDownloadProgressReceiver);
		Log.d("updater", "onNoClick()");
		dialog.dismiss();
	}

	@Override
	public void onYesClick() {
		Log.d("updater", "onYesClick()");
		UpdateApp();
	}

	/**
	 * States -1 and 6 start a fresh download with resource type 7. Any other state goes to
	 * doDownloadAction, which pauses, resumes, installs or launches depending on that state.
	 */
	public void UpdateApp() {
		Log.d("updater", "UpdateApp()");
		isDownloading = true;
		if(mDownloadStateData.mItemState==-1 || mDownloadStateData.mItemState==6){
			DownloadParams downloadParams = DownloadParams.buildAppParams(null, updatemodel.getUrl(), null, "广东扶贫"
					+ updatemodel.getVersion());
			downloadParams.resType = 7;
			DownloadManager.startDownload(mActivity, downloadParams);
		}else{
			doDownloadAction(mActivity, mDownloadStateData, false);
		}
		
	}
	
	public void doDownloadAction(Context activity,
			DownloadProgressData downloadProgressData, boolean isPraise) {
		if (downloadProgressData == null) {
			return;
		}
		int curState = -1;
		if (downloadProgressData != null) {
			curState = downloadProgressData.mItemState;
		}
		String tag = downloadProgressData.mDownloadUrl;
		String mgrTag = downloadProgressData.mDownloadTag;
		// Falls back to the order URL as the tag for pausing when no download URL is recorded.
		if (TextUtils.isEmpty(tag)) {
			tag = downloadProgressData.mOrderUrl;
		}
		switch (curState) {
		case -1: 
		case 6:
			startDownload(activity,downloadProgressData);
			break;
		// States 0 and 2 pause the download identified by the tag and the manager tag.
		case 0:
		case 2: {
			Log.d("updater", "  DownloadField.START  ");
			/**暂停下载*/
			DownloadManager.pauseDownload(null,tag,mgrTag);
			break;
		}
		// States 3, 11 and 255 resume through continueDownload.
		case 3:
		case 11:
		case 255:{ 
			Log.d("updater", "  DownloadField.ERROR  ");
			continueDownload(activity,downloadProgressData);
			break;
		}	
		case 4: {
			Log.d("updater", "  DownloadField.END  ");
			// In state 4 the package status decides between launching the installed app and
			// installing the downloaded file from mLocalFile.
			String mgrStatus = DowLoadUtils.getMgrStatus(activity,
					String.valueOf(downloadProgressData.mVersionCode),downloadProgressData.mPkgName);
			if ("打开".equals(mgrStatus)) {
				DowLoadUtils.launchApk(activity, downloadProgressData.mPkgName);
			} else {
				PackageUtil.installPackageNormal(activity,
						downloadProgressData.mLocalFile);
			}
			break;
		}
		case 5: {
			Log.d("updater", " DownloadField.INSTALLED  ");
			DowLoadUtils.launchApk(activity, downloadProgressData.mPkgName);
			break;
		}
		}
		// Repaints the dialog with the state as it stood before the action; the new state arrives
		// later through the receiver.
		updateProgress();
	}

	public void startDownload(Context context,DownloadProgressData progressdata) {
		DownloadParams downloadParams = DownloadParams.buildAppParams(null, updatemodel.getUrl(), null, "广东扶贫"+ updatemodel.getVersion());
		downloadParams.resType = 7;
		DownloadManager.startDownload(context, downloadParams);
	}

	/**
	 * Looks up the resource types stored for the app URL and the download URL; if none are found,
	 * 7 and 0 are used. The download tag is also set as the package name.
	 */
	public void continueDownload(Context activity,DownloadProgressData downloadProgressData) {
		int[] res = null;
		String mrTag = downloadProgressData.mDownloadTag;
		String ds = downloadProgressData.mDownloadUrl;
		String appUrl = updatemodel.getUrl();
		res = DownloadDBTool.getDownloadResTypesByOrderDownloadUrl(activity, new String[] {
				appUrl,ds});
		if (res == null) {
			res = new int[] { 7, 0 };
		}
		DownloadParams param = new DownloadParams(appUrl, ds, mrTag,null,-1L,true,
				null, res[0], res[1], null, (byte) 1);
		param.setPackageName(mrTag);
		Log.d("updater", "continue: " + appUrl +"    "+ ds );
		DownloadManager.startDownload(activity, param);
	}

	
	/**升级状态*/
	public void updateProgress() {
				int curState = mDownloadStateData.mItemState;
				
				// 计算下载百分比
				int percent = 0;
				long offset = mDownloadStateData.mDownloadOffset;
				long length = mDownloadStateData.mDownloadLength;
				// Percent stays 0 unless both values are positive and the download is unfinished;
				// offset 512 of length 2048 gives 25. Multiplying by 100 before dividing keeps the
				// integer result exact.
				if (offset > 0 && length > 0 && offset < length) {
					percent = (int) ((100 * offset) / length);
				}
				Log.d("updater", offset +"    "+length+"   percent: " + percent);
				if(progressbar == null){
					progressbar = dialog.getProgressbar();
				}
				// Needs the dialog built by showUpdateDialog; if that has not run, dialog is null
				// and this line throws.
				dialog.getProgressbar().setProgress(percent);
				switch (curState) {
				case 0:
				case 7:{
					dialog.getDownload().setText("等待下载");
					break;
				}
       			
				case 2: {
					dialog.getDownload().setText(percent + "%");
					break;
				}
				case 1:
				case 3:
				case 11:
				case 255: {
					dialog.getDownload().setText("暂停中...");
					break;
				}

				// Clearing the downloading flag lets the next showUpdateDialog rebuild the dialog.
				// The bar is set to 100 here because the percent above is 0 when offset equals
				// length.
				case 4: {
					Log.d("updater", "END");
					isDownloading = false;
					if (isForceUdapte) {
						dialog.setIsForceUpdate(false);
					}
					if(progressbar == null ){
						progressbar = dialog.getProgressbar();
					}
					dialog.getProgressbar().setProgress(100);
					dialog.getDownload().setText("下载完成");
					break;							
				}
					
				case 12:{
					Log.d("updater", "INSTALLING");
					dialog.getDownload().setText("等待安装");
					break;
				}

				default:
					break;
				}
	}
	
	@Override
	public void updateProgress(DownloadProgressData data) {
		Log.d("updater", "updatProgress...");
		// Merges the broadcast into the shared state first, so the repaint below reads the latest
		// values.
		mDownloadStateData.updateFrom(data);
		updateProgress();
	}
	
	private void toastMessageString(String string){
		Toast.makeText(mActivity, string, Toast.LENGTH_SHORT).show();
	}
	
	private void setData() {
		updatemodel = new UpdateModel();
		updatemodel.setResult(1);
		updatemodel.setMsg("msgmsg");
		updatemodel.setUpdate(0);
		updatemodel.setForce(0);
		updatemodel.setRequestId("3213214");
		updatemodel.setText("text'");
		updatemodel.setAppSize(11.0);
		updatemodel.setVersion("15");
		updatemodel.setUrl("http://download.apk8.com/d2/soft/guoranfangbian.apk");
	}

}
