/*
 * Chains uncaught exceptions: it logs first, then delegates to the handler captured at
 * construction.
 */
package com.zentezo.helppoor.exception;

import android.util.Log;

/**
 * Default handler for uncaught exceptions: logs the throwable with its thread, then hands it on to
 * the handler that was the default when this one was built, which normally ends the process.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "MyUncaughtException";

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public MyUncaughtExceptionHandler() {
		// Captured at construction, so this must be built before it is installed as the default;
		// if built afterwards, it would capture itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
		// The self check stops a handler that captured itself from recursing forever; with no
		// earlier handler, the exception is only logged.
		if (mDefaultHandler != null && mDefaultHandler != this) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
