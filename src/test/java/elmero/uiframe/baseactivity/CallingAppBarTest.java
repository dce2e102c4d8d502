/*
 * Launches the person-center list screen with caller extras and checks the back bar it shows above
 * its title bar. The test also checks that the bar goes away once the screen moves on, that a tap
 * on it finishes the screen, and that no bar appears without a caller id. openPersonCenter takes
 * back the intent that LaunchUtil asked the application to start and builds the activity from that
 * intent, so the screen gets exactly the extras LaunchUtil wrote. fullScreen reads the window flag
 * that the test expects to be set only while the bar shows.
 */
package elmero.uiframe.baseactivity;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen another app opens with its caller extras (callerid, appname) shows a "return to the
 * calling app" bar above its title bar (BaseAppCallParams, ThirdCallTitleDecorator).
 */
@RunWith(RobolectricTestRunner.class)
public class CallingAppBarTest {

	@BeforeClass
	public static void server() throws Exception {
		// Makes sure the shared TestServer is up before any test launches a screen that loads from
		// it.
		TestServer.get();
	}

	private static ListBrowserActivity openPersonCenter(Bundle caller) {
		Application app = RuntimeEnvironment.getApplication();
		// launchBrowser only asks the application to start an activity, and under Robolectric
		// nothing starts. The request is read back from the application's shadow and built by
		// hand, with setup() running the full lifecycle.
		new LaunchUtil(app).launchBrowser("个人中心", "helpPoor://person_center", caller, false);
		Intent started = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(ListBrowserActivity.class, started).setup().get();
	}

	private static boolean fullScreen(ListBrowserActivity screen) {
		// True only when FLAG_FULLSCREEN is among the window flags; every other flag is masked
		// out.
		return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void aScreenAnotherAppOpensOffersTheWayBackToIt() throws Exception {
		TestSession.logIn();
		Bundle caller = new Bundle();
		caller.putString("callerid", "10086");
		caller.putString("appname", "和教育");
		// The same Bundle is reused at the end with callerid removed, so its extras are checked
		// both ways.
		ListBrowserActivity center = openPersonCenter(caller);

		TextView back = (TextView) center.findViewById(R.id.backthird);
		assertEquals("返回【和教育】", back.getText().toString());
		assertTrue(back.isShown());
		assertTrue(fullScreen(center));
		View bar = center.findViewById(R.id.layout_backthird);
		View titleBar = center.getTitleBar().getTitleBar();
		assertSame(bar.getParent(), titleBar.getParent()); // above the title bar
		// A bottom above zero shows the bar was laid out with real height. Ending at or above the
		// title bar's top, under the same parent, puts it above the title bar.
		assertTrue(bar.getBottom() > 0 && bar.getBottom() <= titleBar.getTop());

		// going on to another screen takes the bar and the full screen away
		center.startActivity(new Intent(center, ListBrowserActivity.class));
		// Starting any activity from this screen hides the bar and clears the full-screen flag,
		// though the target never opens here.
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(!fullScreen(center));

		// the bar's tap closes the app's screens, which returns to the caller
		bar.setVisibility(View.VISIBLE);
		// The bar was hidden by the step above, so it is made visible again first. The tap goes to
		// the text view inside the bar.
		back.performClick();
		assertTrue(center.isFinishing());

		// a caller without its id gets no bar
		caller.remove("callerid");
		// A fresh screen is built from the reduced bundle. findViewById returns null because the
		// bar is never added, not merely hidden.
		assertNull(openPersonCenter(caller).findViewById(R.id.backthird));
	}
}
