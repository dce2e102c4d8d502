/*
 * Runs a list screen through its whole lifecycle, with observers registered after create(), first
 * unsigned and then after MIITAgreement.signContract. Every event the observers hear is recorded
 * in one shared list. The order of that list shows the registration order and that a duplicate
 * registration is heard once. It also shows that a throwing observer stops neither the others nor
 * its own later events, and that an observer unregistering itself during pause hears no destroy.
 * The agreement flags are reset after each test.
 */
package elmero.uiframe.baseactivity;

import android.app.Application;
import android.content.Intent;

import com.zentezo.helppoor.TestServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elmero.agreement.MIITAgreement;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.activity.PassedCollectionTest;

import static org.junit.Assert.assertEquals;

/**
 * Observers registered with a screen (FrameActivity.registerActivityObserver) hear its creation,
 * resumes, pauses and end, once the MIIT agreement is signed; the framework calls them only then.
 *
 * A signed agreement makes FrameActivity.onCreate call its native onAfterCreate, whose library is
 * not part of the project. Robolectric, instrumenting this package, runs native methods as empty
 * ones, which stands in for it. (This class runs in a sandbox of its own.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "elmero.uiframe.baseactivity")
public class ActivityObserverTest {

	@BeforeClass
	public static void server() throws Exception {
		// The application asks the server for its settings on start. The build points it at the
		// stand-in that the other classes' sandbox runs; a second one here could not take that port.
		if (System.getProperty("helppoor.base.url") == null) {
			TestServer.get();
		}
	}

	@After
	public void unsign() {
		// Resets both static flags so that signing in one test does not carry over to later tests
		// in the same class.
		ReflectionHelpers.setStaticField(MIITAgreement.class, "gSignedAgreement", false);
		ReflectionHelpers.setStaticField(MIITAgreement.class, "gReadSignedAgreement", false);
	}

	/** Notes the events it hears, under its name. */
	private static class Observer implements IActivityObserver {
		final String mName;
		final List<String> mHeard;

		Observer(String name, List<String> heard) {
			mName = name;
			mHeard = heard;
		}

		@Override
		public void onActivityCreate(FrameActivity activity) {
			// Every observer appends "name event" to the shared list, so the list keeps the order
			// of calls across observers.
			mHeard.add(mName + " create");
		}

		@Override
		public void onActivityResume(FrameActivity activity) {
			mHeard.add(mName + " resume");
		}

		@Override
		public void onActivityPause(FrameActivity activity) {
			mHeard.add(mName + " pause");
		}

		@Override
		public void onActivityDestroy(FrameActivity activity) {
			mHeard.add(mName + " destroy");
		}
	}

	/** A list screen with observers registered as it is created; runs its whole life. */
	private static void live(final IActivityObserver... observers) {
		Intent intent = ListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null, null,
				PassedCollectionTest.NamesMemFactory.class.getName(), Arrays.asList("张大山"));
		ActivityController<ListBrowserActivity> screen = Robolectric.buildActivity(ListBrowserActivity.class, intent);
		// Observers are registered only after create(), yet they hear a create event, so that
		// notice comes from a later step of the chain below.
		screen.create();
		for (IActivityObserver o : observers) {
			screen.get().registerActivityObserver(o);
		}
		screen.start().postCreate(null).resume().visible().pause().stop().destroy();
	}

	@Test
	public void observersHearAScreensLifeOnceTheAgreementIsSigned() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> heard = new ArrayList<String>();
		live(new Observer("a", heard));
		assertEquals(Arrays.asList(), heard);

		MIITAgreement.signContract(app);
		final Observer a = new Observer("a", heard);
		// one that leaves when the screen pauses, and one whose calls fail
		Observer leaving = new Observer("b", heard) {
			@Override
			public void onActivityPause(FrameActivity activity) {
				super.onActivityPause(activity);
				activity.unregisterActivityObserver(this);
			}
		};
		Observer failing = new Observer("c", heard) {
			@Override
			public void onActivityResume(FrameActivity activity) {
				// Throws before recording, so no "c resume" appears.
				throw new IllegalStateException("observer fails");
			}
		};
		// Registration order is c, a, b, a.
		live(failing, a, leaving, a);
		// Trace: a, registered twice, is heard once per event. c's failing resume drops only its
		// own entry, and a and b still resume. b unregisters inside its pause, so it is the only
		// one without a destroy.
		assertEquals(Arrays.asList("c create", "a create", "b create", "a resume", "b resume", "c pause", "a pause",
				"b pause", "c destroy", "a destroy"), heard);
	}
}
