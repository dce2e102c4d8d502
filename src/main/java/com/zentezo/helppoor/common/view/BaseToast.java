/*
 * Keeps one shared Toast with a custom layout and returns it from both makeText overloads through
 * setToast. setToast builds it with newToast on first use, or when the system font scale differs
 * from the one recorded at build time; otherwise it only updates the message on the existing view.
 * Every call also posts a cancel of the shared Toast five seconds later on a static Handler. The
 * Toast comes back without being shown.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.helppoor.R;

public class BaseToast {

    public static float margin = 0.5f;

    private static Toast mToast = null;

    /**
     * Created when the class is first used, so that first use must happen on a thread with a
     * Looper, normally the main thread.
     */
    private static Handler mHandler = new Handler();

    private static float fontScale = 1.0f;

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return setToast(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return setToast(context, context.getString(resId), duration);
    }

    /**
     * Text under 12 characters, such as "Saved", is centered and longer text is left-aligned.
     * Empty or null text leaves whatever message the view already shows.
     */
    public static Toast setToast(Context context, CharSequence text, int duration) {

        //字体缩放变化时重新创建Toast，使新的字体大小生效

        float newFontScale = context.getResources().getConfiguration().fontScale;

        if (mToast == null || newFontScale != fontScale) {
            mToast = newToast(context, text, duration);
        } else {
            TextView tv = (TextView) mToast.getView().findViewById(R.id.message);

            if (!TextUtils.isEmpty(text)) {
                tv.setText(text);
                if (text.length() < 12) {
                    tv.setGravity(Gravity.CENTER);
                } else {
                    tv.setGravity(Gravity.LEFT);
                }
            }
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mToast.cancel();
            }
        }, 5000);

        return mToast;
    }

    /**
     * Replaces mToast and records the current font scale. If inflation fails, the exception is
     * printed and a Toast without the custom view is returned.
     */
    private static Toast newToast(Context context, CharSequence text, int duration) {
        mToast = new Toast(context);

        fontScale = context.getResources().getConfiguration().fontScale;

        try {
            // 这里实现自己的View
            View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast, null);
            TextView tv = (TextView) v.findViewById(R.id.message);

            if (!TextUtils.isEmpty(text)) {
                tv.setText(text);
                if (text.length() < 12) {
                    tv.setGravity(Gravity.CENTER);
                } else {
                    tv.setGravity(Gravity.LEFT);
                }
            }
            mToast.setView(v);
            mToast.setDuration(duration);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mToast;
    }
}
