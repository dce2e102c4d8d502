/*
 * A modal loading dialog that spins an image and shows a text message, and can step through a list
 * of messages. The text comes from the constructor or, if setMessages was called before creation,
 * from the first array entry. Each run() call moves to the next entry. On dismiss, a registered
 * listener is notified when a message list was set.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.helppoor.R;

public class ProgressDialog extends BaseDialog implements Runnable {
	private TextView tvMessage;
	private String[] mMessages;
	private String mMessage;
	private ImageView img_loading;
	private int currentPos;

	/**
	 * 当ProgressDialog消失时，外部可以通过setProgressDismissListener/
	 * onProgressDismissListener实现一些接口,这一回调在显示多条进度条消息时有用
	 */
	private onProgressDismissListener mListener;

	public static interface onProgressDismissListener {
		void onProgressDismiss();
	}

	public void setProgressDismissListener(onProgressDismissListener listener) {
		mListener = listener;
	}

	public ProgressDialog(final Context context, String message) {
		super(context, R.style.progressDialog);
		// Touches outside the dialog do not close it.
		setCanceledOnTouchOutside(false);
		mMessage = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.progressdialog);
		tvMessage = (TextView) findViewById(R.id.message);
		img_loading = (ImageView) findViewById(R.id.img_loading);

		// setMessages must be called before the dialog is first created for the array to take
		// precedence over the single message.
		if (null != mMessages && mMessages.length > 0) {
			tvMessage.setText(mMessages[0]);
		} else {
			tvMessage.setText(mMessage);
		}
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// One full turn every 1200 ms with a linear interpolator, so the image spins at a constant
		// speed.
		rotateAnimation.setDuration(1200);
		rotateAnimation.setRepeatMode(Animation.INFINITE);
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);

		img_loading.startAnimation(rotateAnimation);

		super.onCreate(savedInstanceState);
	}

	/**
	 * tvMessage is only looked up in onCreate, so this method and run() need the dialog to have
	 * been created first.
	 */
	public void setMessage(String message) {
		tvMessage.setText(message);
	}

	public void setMessages(String... messages) {
		mMessages = messages;
	}

	@Override
	public void run() {
		// The currentPos < 2 bound stops at index 2, so at most three messages are ever shown.
		// With five messages, calls move 0 to 1 to 2, and further calls change nothing.
		if (mMessages != null && mMessages.length > 0 && currentPos < 2
				&& currentPos + 1 < mMessages.length) {
			currentPos++;
			mMessage = mMessages[currentPos];
			setMessage(mMessage);
		}
	}

	@Override
	public void show() {
		// Exceptions from showing are printed instead of thrown.
		try {
			super.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
			if (img_loading != null) {
				img_loading.clearAnimation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The listener fires only when a message list was set, and it fires even if dismissing
		// threw.
		if (null != mMessages && mMessages.length > 0) {
			if (mListener != null) {
				mListener.onProgressDismiss();
			}

		}
	}

	@Override
	public void cancel() {
		try {
			super.cancel();
			if (img_loading != null) {
				img_loading.clearAnimation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
