/*
 * Starts the app's screens through Robolectric's ActivityController and keeps each controller, so
 * close can tear them all down after a test. A screen comes from the login (logInToMainTab), from
 * a helpPoor path built by LaunchUtil (open), or from the intent the last click started
 * (startNext). Each start settles the test server for 1500 ms so the screen's loads finish. The
 * static helpers read the application's queue of started intents, click views, and print the texts
 * of a screen or a dialog.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the home screens as the app does: the main tab screen from the login, the others from
 * their helpPoor:// paths or from the screen that links to them.
 */
final class HomeScreens {

	/**
	 * Controllers are kept in the order they were started, and close walks the list backwards.
	 */
	private final List<ActivityController<? extends Activity>> opened =
			new ArrayList<ActivityController<? extends Activity>>();

	/** Logs in and opens the screen the login screen starts: the main tab screen. */
	TabBrowserActivity logInToMainTab() throws Exception {
		TestSession.logIn();
		Intent intent;
		// Intents are taken off the queue until the main tab screen's intent turns up; if the
		// queue runs empty first, the test fails with the message.
		do {
			intent = started();
			assertNotNull("the login screen started no main tab screen", intent);
		} while (!TabBrowserActivity.class.getName().equals(intent.getComponent().getClassName()));
		return (TabBrowserActivity) start(intent);
	}

	/** The screen of a helpPoor:// path, opened with the name the app gives it. */
	Activity open(String name, String path) throws Exception {
		Intent intent = new LaunchUtil(RuntimeEnvironment.getApplication()).getLaunchIntent(name,
				"helpPoor://" + path, null, false);
		assertNotNull(path, intent);
		return start(intent);
	}

	/** Starts the intent's activity, as the system does, and lets it load. */
	Activity start(Intent intent) throws Exception {
		// The class comes from the intent's component; a class that is not an Activity makes
		// asSubclass throw.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and becoming visible, as a real
		// launch does.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		TestServer.settle(1500);
		return controller.get();
	}

	/** Starts the activity the last click started. */
	Activity startNext() throws Exception {
		Intent intent = started();
		assertNotNull("nothing was started", intent);
		return start(intent);
	}

	/** The next intent an activity of the app was started with, or null. */
	static Intent started() {
		// Each call takes one intent off the application's queue, so a second call returns the
		// next intent, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void forgetStarted() {
		// Empties the queue, so a later started or startNext sees only what is started after this
		// point.
		while (started() != null) {
			// drop what earlier steps started
		}
	}

	/** Clicks a view and lets what it starts load. */
	static void click(Activity screen, int id) throws Exception {
		View v = screen.findViewById(id);
		// A missing view fails with the id's resource name rather than a bare null.
		assertNotNull(screen.getResources().getResourceEntryName(id), v);
		v.performClick();
		TestServer.settle(1500);
	}

	static String text(Activity screen) {
		String text = ScreenText.describe(screen);
		// The text is printed so that a failing assertion can be checked against the whole screen.
		System.out.println(text);
		return text;
	}

	/** The texts a dialog shows, one a line. */
	static String text(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		texts(dialog.getWindow().getDecorView(), out);
		System.out.println(out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// An invisible or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, and the walk is depth first, with each parent before its
		// children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Closes the screens opened, last first, as leaving the app does: the main tab screen stops its
	 * keep-alive timer only then.
	 */
	void close() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				// A controller whose activity has already finished throws here; that is ignored so
				// the remaining screens still close.
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		// The list is cleared so a second close does nothing.
		opened.clear();
	}
}
