/*
 * Gets the package's launch intent, builds that activity with it through create, start and resume,
 * and lets background work run for two seconds. It then prints the application class, the activity
 * class and the screen text, plus any dialog still showing on top.
 */
package com.zentezo.helppoor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: brings up the server stand-in, starts the manifest's launcher
 * activity as Robolectric, the host, runs the app, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHelpPoor {

	@BeforeClass
	public static void startServer() throws Exception {
		System.out.println("server stand-in at " + TestServer.get().getBaseUrl());
	}

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent names its component by class name; asSubclass throws
		// ClassCastException if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		TestServer.settle(2000);
		System.out.println("application: " + app.getClass().getName());
		System.out.println("screen: " + activity.getClass().getName());
		System.out.print(ScreenText.describe(activity));
		// The latest dialog may already be dismissed, hence the isShowing check before it is
		// printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog over it:");
			System.out.print(ScreenText.describe(dialog.getWindow().getDecorView()));
		}
	}
}
