/*
 * Drives a CustomFrameActivity subclass through Robolectric and checks how its frame stacks the
 * content view with the loading and error pages. Screen calls setContentView twice, so the test
 * can show that the second call replaces the first inside mFrameView rather than adding to it. The
 * steps run in order: the content is hidden behind the loading page after create, shown after
 * hideLoadingIndicator, hidden while showErrorMsg's page is up, and shown again after
 * hideErrorMsg.
 */
package elmero.uiframe.baseactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A screen with its own content view: the content waits behind the loading page until the screen
 * ends it, and gives way to the error page and back.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFrameActivityTest {

	public static class Screen extends CustomFrameActivity {
		TextView text;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This first content view is replaced by the next call; the child count of two
			// asserted later shows it does not stay in the frame.
			setContentView(new TextView(this));
			text = new TextView(this);
			text.setText("内容");
			setContentView(text);
		}
	}

	@Test
	public void contentWaitsBehindTheLoadingPageAndGivesWayToTheErrorPage() throws Exception {
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).create();
		Screen screen = controller.get();
		assertEquals(View.GONE, screen.text.getVisibility());
		assertNotNull(screen.findViewById(R.id.loadingindicatorview));
		assertEquals(2, screen.mFrameView.getChildCount()); // one content view, one loading page

		// Only create() has run so far. The rest of the lifecycle runs before the loading page is
		// ended, as it would on a real start.
		controller.start().postCreate(null).resume().visible();
		// The app never signs the MIIT agreement, so no network callback comes: the screen ends
		// the loading page itself once its content is ready.
		screen.hideLoadingIndicator();
		assertNull(screen.findViewById(R.id.loadingindicatorview));
		assertEquals(View.VISIBLE, screen.text.getVisibility());

		// Only the message text is checked; the code and flag are passed without being examined.
		screen.showErrorMsg("出错了", -1, false);
		assertEquals(View.GONE, screen.text.getVisibility());
		// The message is matched with its quotes in the screen's text description, and the same
		// check is reversed after hideErrorMsg.
		assertTrue(ScreenText.describe(screen).contains("\"出错了\""));
		screen.hideErrorMsg();
		assertEquals(View.VISIBLE, screen.text.getVisibility());
		assertFalse(ScreenText.describe(screen).contains("\"出错了\""));
	}
}
