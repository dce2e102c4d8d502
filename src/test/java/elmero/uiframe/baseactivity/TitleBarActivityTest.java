/*
 * Robolectric tests that drive TabBrowserActivity and ListBrowserActivity through launch intents
 * built by LaunchUtil. Each test logs in, opens its screens with open(), waits on
 * TestServer.settle, then checks finishing state, the latest toast or title bar views. open()
 * marks each activity as task root or not, so one test can cover both the first-screen and the
 * ordinary Back rules.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.widget.NoTitleBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The frame every screen runs in: its title bar (the normal one with title and back, or none), the
 * Back rules of the first screen and the others, and TitleBarActivity.finishAll, with which the
 * app closes all its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleBarActivityTest {

	/**
	 * Runs once before any test in the class, so every test shares the same TestServer.
	 */
	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	private static <T extends Activity> T open(Class<T> cls, String title, String path, boolean taskRoot) {
		Intent intent = new LaunchUtil(RuntimeEnvironment.getApplication()).getLaunchIntent(title, path, null, false);
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// Set on the shadow before setup() runs the lifecycle, so the flag is already in place
		// when the activity is created; true makes this the first screen of the task.
		shadowOf(controller.get()).setIsTaskRoot(taskRoot);
		return controller.setup().get();
	}

	private static void pressBack(Activity activity) {
		// A real key press arrives as a down event followed by an up event, so both are sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void theFirstScreenClosesOnASecondBackOthersOnTheirBackButton() throws Exception {
		TestSession.logIn();
		TabBrowserActivity main = open(TabBrowserActivity.class, "", "helpPoor://main_tab", true);
		ListBrowserActivity list = open(ListBrowserActivity.class, "石桥村", "helpPoor://poor_list", false);
		TestServer.settle(1000);

		assertTrue(main.getTitleBar() instanceof NoTitleBar);
		// main is the task root and has a NoTitleBar, so its first Back only shows the toast and
		// its second finishes it.
		pressBack(main);
		assertFalse(main.isFinishing());
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		pressBack(main);
		assertTrue(main.isFinishing());

		assertEquals("石桥村", list.getTitleBar().getTitleText().toString());
		// list is not the task root, so its title bar shows a back icon, and clicking the icon
		// finishes the screen.
		View back = list.findViewById(R.id.backicon);
		assertTrue(back.isShown());
		back.performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void finishAllClosesEveryOpenScreen() throws Exception {
		TestSession.logIn();
		TabBrowserActivity main = open(TabBrowserActivity.class, "", "helpPoor://main_tab", true);
		ListBrowserActivity list = open(ListBrowserActivity.class, "石桥村", "helpPoor://poor_list", false);
		TestServer.settle(1000);

		// Static call with no activity argument; both screens must end up finishing, task root or
		// not.
		TitleBarActivity.finishAll();

		assertTrue(main.isFinishing());
		assertTrue(list.isFinishing());
	}

	@Test
	public void aPushedHolderColoursTheTitleBarAndPopsOff() throws Exception {
		TestSession.logIn();
		ListBrowserActivity list = open(ListBrowserActivity.class, "石桥村", "helpPoor://poor_list", false);
		ITitleBar bar = list.getTitleBar();
		TitleBarHolder holder = new TitleBarHolder(list, Color.BLUE, Color.YELLOW, null, 0);
		bar.pushTitleBarHolder(holder);
		// The title text's parent is taken as the title bar, since its background is what the
		// holder colours.
		View titleBar = (View) list.findViewById(R.id.title).getParent();
		assertEquals(Color.BLUE, ((ColorDrawable) titleBar.getBackground()).getColor());
		assertEquals(Color.YELLOW, ((TextView) list.findViewById(R.id.title)).getCurrentTextColor());
		// Compared by identity: pop must return the very holder pushed, which leaves the stack
		// empty, so peek then returns null.
		assertTrue(bar.popTitleBarHolder() == holder);
		assertNull(bar.peekTitleBarHolder());
	}
}
