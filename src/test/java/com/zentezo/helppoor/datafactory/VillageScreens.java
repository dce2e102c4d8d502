/*
 * Helpers shared by every screen test here. path builds the app's launch intent, and show starts
 * its activity under Robolectric and waits for its loads. click and clickThrough tap views and
 * follow what they start, while rows, text and the assert methods turn a screen into strings. Each
 * step waits on TestServer.settle, 1500 ms after a start or a tab change and 100 ms after a click,
 * so reads only happen after the loads they depend on.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens the village and household screens the way the app does, and reads what they show. */
final class VillageScreens {

	private VillageScreens() {
	}

	/** The intent the app builds for a helpPoor:// path, as its screens do. */
	static Intent path(String title, String uri, Bundle bundle) {
		// The final false is passed through to LaunchUtil; a null result means no launcher knows
		// the uri, and the test fails here rather than with a null component inside show.
		Intent intent = new LaunchUtil(RuntimeEnvironment.getApplication()).getLaunchIntent(title, uri, bundle, false);
		assertNotNull("no launcher for " + uri, intent);
		return intent;
	}

	/** Starts the intent's activity and lets its loads answer. */
	static Activity show(Intent intent) throws Exception {
		// The activity class comes from the intent's explicit component, and asSubclass fails at
		// once if that class is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		TestServer.settle(1500);
		return activity;
	}

	/** Clicks a view of the screen and lets the screen redraw. */
	static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		TestServer.settle(100);
	}

	/** Clicks a view of the screen and opens the screen it started. */
	static Activity clickThrough(Activity from, int id) throws Exception {
		click(from, id);
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// followed only once; callers drain the queue before asserting that nothing started.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", started);
		return show(started);
	}

	/** The screen of a tab screen's current tab. */
	static Activity currentTab(Activity tabs) {
		Activity current = ((TabBrowserActivity) tabs).getCurrentActivity();
		assertNotNull("no tab shown", current);
		return current;
	}

	/** Taps the tab whose label is the name, and returns its screen. */
	static Activity clickTab(Activity tabs, String name) throws Exception {
		TabWidget widget = ((TabBrowserActivity) tabs).getTabHost().getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			StringBuilder label = new StringBuilder();
			texts(widget.getChildTabViewAt(i), label);
			// Labels are gathered like rows, each text followed by a space, so the trimmed label
			// must equal the name exactly.
			if (label.toString().trim().equals(name)) {
				widget.getChildTabViewAt(i).performClick();
				TestServer.settle(1500);
				return currentTab(tabs);
			}
		}
		throw new AssertionError("no tab " + name);
	}

	/** The size of the picture the screen's picture pager shows, e.g. "64x48"; null for none. */
	static String pagerPicture(Activity activity) {
		ImageView picture = (ImageView) activity.findViewById(R.id.iv_pageview_ad);
		Drawable drawable = picture == null ? null : picture.getDrawable();
		// Only a BitmapDrawable counts, so a missing view, an empty view or a non-bitmap
		// placeholder all give null.
		return drawable instanceof BitmapDrawable
				? drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() : null;
	}

	static String text(Activity activity) {
		return ScreenText.describe(activity);
	}

	/** The list's rows on screen, each as its visible texts joined by single spaces. */
	static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// Only laid-out children are walked, so rows scrolled off the screen are absent; that is
		// why the tests use a tall screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(list.getChildAt(i), row);
			rows.add(row.toString().trim());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder out) {
		// A view that is not VISIBLE hides its whole subtree, even children that are themselves
		// visible.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped so no double spaces appear; each kept text is followed by a
		// space that callers trim from the end.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(' ');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Fails unless the screen shows each of the lines' parts, e.g. "#tv_poor_name \"张大山\"". */
	static void assertShows(Activity activity, String... parts) {
		String text = text(activity);
		for (String part : parts) {
			// Parts are matched as substrings, so a part left without its closing quote matches
			// any text that begins with it.
			assertTrue("screen lacks " + part + ":\n" + text, text.contains(part));
		}
	}

	/** Fails if the screen shows the part. */
	static void assertNotShown(Activity activity, String part) {
		String text = text(activity);
		assertFalse("screen shows " + part + ":\n" + text, text.contains(part));
	}
}
