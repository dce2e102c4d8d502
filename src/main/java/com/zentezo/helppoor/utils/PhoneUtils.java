/*
 * Places phone calls or opens the dialer for a number. When the GPS provider is off, it prompts
 * with a modal dialog that can open the system location settings.
 */
package com.zentezo.helppoor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.zentezo.helppoor.common.view.BaseDialog;
import com.zentezo.helppoor.common.view.HintsDialog;

public class PhoneUtils {

	/**
	 * A null number is ignored. ACTION_CALL places the call at once instead of opening the dialer,
	 * and Android allows that only when the call permission is granted.
	 */
	public static void placeCall(Context context, CharSequence number) {
		if (number != null) {
			Uri uri = getCallUri(number);
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			context.startActivity(it);
		}
	}

	/**
	 * A raw '#' would start a URI fragment and cut off the number, so it is percent-encoded first:
	 * "12#" becomes "tel:12%23". The number must be non-null.
	 */
	public static Uri getCallUri(CharSequence number) {
		String s = number.toString();
		s = s.replaceAll("#", Uri.encode("#"));
		return Uri.parse("tel:" + s);
	}

	/**
	 * Opens the dialer prefilled with the number without placing the call. There is no null check
	 * here, so the number must be non-null.
	 */
	public static void callToKeyboard(Context context, CharSequence number) {
		Uri uri = getCallUri(number);
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		context.startActivity(it);
	}

	/**
	 * Does nothing for a null activity, and shows no dialog when GPS is already on. The dialog
	 * ignores back presses and outside touches, so only its two buttons close it.
	 */
	public static void checkGPS(final Activity activity) {

		if (activity != null) {

			LocationManager locationManager = (LocationManager) activity
					.getSystemService(Context.LOCATION_SERVICE);

			// 判断GPS是否正常启动
			if (!locationManager
					.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
				final HintsDialog hintdialog = new HintsDialog(activity,
						"温馨提示", "GPS未开启,是否马上设置?");
				hintdialog
						.setStyle(HintsDialog.STYLE_DEFAULT);
				hintdialog.setCancelable(false);
				hintdialog.setCanceledOnTouchOutside(false);
				hintdialog.setpositive("确定");
				hintdialog.setnegativeName("取消");

				// 设置对话框中监听按钮的监听器
				hintdialog.setButton(new BaseDialog.ButtonListener() {

					@Override
					public void OnPositiveButtonClickListener(String obj) {
						// 跳转到GPS设置页面
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						if (activity != null) {
							// Request code 0 delivers the result to this activity's
							// onActivityResult when the user returns from the settings screen.
							activity.startActivityForResult(intent, 0);
						}

						if (hintdialog != null) {
							hintdialog.dismiss();
						}
					}
				});

				// 设置取消按钮的监听器
				hintdialog.setNegtiveButton(new BaseDialog.ButtonListener() {

					@Override
					public void OnPositiveButtonClickListener(String obj) {
						if (hintdialog != null) {
							hintdialog.dismiss();
						}
					}
				});
				// 显示对话框
				hintdialog.show();
			}
		}
	}

}
