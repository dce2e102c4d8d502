/*
 * Result callback that shows a cancelable progress dialog, titled by getTitle(), in onBefore and
 * dismisses it in onAfter, so the dialog stays up for the whole request; subclasses can override
 * getTitle to change the text.
 */
package com.zentezo.helppoor.common.http;

import android.app.Dialog;
import android.content.Context;

import com.zentezo.helppoor.common.view.ProgressDialog;

public abstract class DialogResultCallback extends DialogRequest.ResultCallback {
    private Context mContext = null;
    private Dialog dialog = null;
    private String content;

    public DialogResultCallback(Context context) {
        this.mContext = context;
    }

    public String getTitle() {
        return "请稍后...";
    }

    private void showDialog() {
        dialog = new ProgressDialog(mContext, getTitle());
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onBefore() {
        showDialog();
        super.onBefore();
    }

    @Override
    public void onAfter() {
        // Relies on onBefore having run first, since otherwise dialog is null; dismiss is still
        // called if the user has already cancelled the dialog.
        dialog.dismiss();
        super.onAfter();
    }
}
