/*
 * An update prompt pinned to the bottom of the screen with a title, body text, a download button,
 * a cancel button and a progress bar. The setters only store text, listeners and the force flag in
 * fields; onCreate applies them, so they must be set before the dialog is first shown. Button taps
 * go to the two caller-supplied listener interfaces, and the progress bar and download label are
 * exposed for the caller to update. In forced mode the cancel button is hidden, and Back closes
 * activities instead of the dialog.
 */
package com.zentezo.helppoor.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import elmero.uiframe.baseactivity.TitleBarActivity;

public class UpdateDialog extends Dialog {
	private Activity context;
	private TextView tv_download;
	private TextView tv_cancle;
	private TextView tv_title;
	private TextView tv_content;

	private String title;
	private String content;
	private String download_str;
	private String cancle_str;
	private boolean isForceUpdate = false;
	private ProgressBar progress;

	public UpdateDialog(Activity context) {
		super(context, R.style.Upgrage);
		this.context = context;
	}

	public UpdateDialog(Activity context, String title, String content) {
		super(context, R.style.Upgrage);
		this.context = context;
		// A null argument leaves the field unset, so the layout's own text stays.
		if (title != null) {
			this.title = title;
		}
		if (content != null) {
			this.content = content;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.upgrade);
		// Window attributes are set after setContentView, making the dialog span the full width
		// and wrap its content at the bottom.
		location();
		init();
		initData();
		// Order matters: init looks up the views that initData fills and initEvent wires.
		initEvent();
	}

	private void location() {
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
	}

	private void init() {

		tv_title = (TextView) this.findViewById(R.id.title);
		tv_content = (TextView) this.findViewById(R.id.content);
		tv_download = (TextView) this.findViewById(R.id.download);
		tv_cancle = (TextView) this.findViewById(R.id.cancle);
		progress = (ProgressBar) this.findViewById(R.id.progress);
		// The flag is read once at creation, so calling setIsForceUpdate after the dialog is shown
		// no longer hides the cancel button.
		if (isForceUpdate) {
			tv_cancle.setVisibility(View.GONE);
		}
	}

	private void initData() {

		if (title != null) {
			tv_title.setText(title);
		}

		if (content != null) {
			tv_content.setText(content);
		}

		// Each label replaces the layout text only when a value was supplied, either by the
		// setters or by the listener registration methods.
		if (download_str != null) {
			tv_download.setText(download_str);
		}
		if (cancle_str != null) {
			tv_cancle.setText(cancle_str);
		}
	}

	public void setIsForceUpdate(boolean isForceUpdate) {
		this.isForceUpdate = isForceUpdate;
	}

	/**
	 * Stores the text for onCreate and does not call Dialog's own setTitle, so it only affects a
	 * dialog not yet created.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.content = message;
	}

	public void setDownloadStr(String str) {
		this.download_str = str;
	}

	public void setCancleStr(String str) {
		this.cancle_str = str;
	}

	private void initEvent() {
		tv_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap with no listener registered does nothing, and the dialog is not dismissed
				// here in either case.
				if (yesOnclickListener != null) {
					yesOnclickListener.onYesClick();
				}
			}
		});
		tv_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (noOnclickListener != null) {
					noOnclickListener.onNoClick();
				}
			}
		});
		
		
	}

	private onUpdateNoOnclickListener noOnclickListener;
	private onUpdateYesOnclickListener yesOnclickListener;

	/**
	 * 取消按钮的监听器
	 * 
	 * @param str
	 *            按钮的文字
	 * @param onNoOnclickListener
	 *            监听器
	 */
	public void setNoOnclickListener(String str,
			onUpdateNoOnclickListener onNoOnclickListener) {
		// A null str keeps any label set earlier. The listener is replaced even when it is null,
		// which leaves the button with no action.
		if (str != null) {
			cancle_str = str;
		}
		this.noOnclickListener = onNoOnclickListener;
	}

	/**
	 * 确定按钮的监听器
	 * 
	 * @param str
	 *            按钮的文字
	 * @param onYesOnclickListener
	 *            监听器
	 */
	public void setYesOnclickListener(String str,
			onUpdateYesOnclickListener onYesOnclickListener) {
		if (str != null) {
			download_str = str;
		}
		this.yesOnclickListener = onYesOnclickListener;
	}

	public interface onUpdateNoOnclickListener {
		public void onNoClick();
	}

	public interface onUpdateYesOnclickListener {
		public void onYesClick();
	}

	/**
	 * Returns null until onCreate has run, because the views are looked up there.
	 */
	public ProgressBar getProgressbar() {
		return progress;
	}

	public TextView getDownload() {
		return tv_download;
	}

	@Override
	public void onBackPressed() {
		if (isForceUpdate) {
			// In forced mode, Back closes every activity tracked by TitleBarActivity and then the
			// host activity, rather than dismissing the dialog.
			TitleBarActivity.finishAll();
			context.finish();
		} else {
			super.onBackPressed();
		}
	}
}
