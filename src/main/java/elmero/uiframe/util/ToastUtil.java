/*
 * Shows a short or long toast from any thread. The toast is run at once on the main thread and
 * posted through one shared main-looper Handler from other threads. A duration in milliseconds is
 * mapped onto the two toast lengths.
 */
package elmero.uiframe.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread: off the UI thread the toast is posted to the main looper.
 */
public class ToastUtil {
	/** Toast.LENGTH_LONG lasts this long (ms); a duration in ms from here on shows a long toast. */
	private static final int LONG_DELAY = 3500;

	/**
	 * Created on first use by getMainHandler and shared by all callers.
	 */
	private static Handler sMainHandler;

	public static void showToast(Context context, String msg) {
		showCommonToast(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG, or a time in milliseconds; times
	 * under 3500 ms give a short toast, longer ones a long toast.
	 */
	public static void showCommonToast(Context context, final String msg, int duration) {
		if (context == null) {
			return;
		}
		// The application context keeps a toast posted for later from holding on to an activity.
		final Context appContext = context.getApplicationContext() != null
				? context.getApplicationContext() : context;
		// For example, 2000 gives LENGTH_SHORT and 5000 gives LENGTH_LONG; 1 is LENGTH_LONG itself
		// and so is long too.
		final int length = (duration == Toast.LENGTH_LONG || duration >= LONG_DELAY)
				? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, msg, length).show();
			}
		};
		// Toasts must be created on a looper thread, so calls from other threads are moved to the
		// main one.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			// A posted toast shows after the caller returns, not during the call.
			getMainHandler().post(show);
		}
	}

	/**
	 * synchronized keeps two threads from each creating a Handler on first use.
	 */
	private static synchronized Handler getMainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}
}
