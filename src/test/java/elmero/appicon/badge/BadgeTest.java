/*
 * Checks that `AppIconBadge` picks its delivery from the package that resolves as the home screen.
 * The launcher that `homeIs` installs in the first test gets a "change_badge" call on its settings
 * provider. An unknown package gets the generic badge broadcast. Both carry the count, the app's
 * package and `LoginActivity` as the class.
 */
package elmero.appicon.badge;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.login.LoginActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

	/** Huawei's launcher: takes badges through a call on its settings provider. */
	public static class HuaweiLauncherSettings extends ContentProvider {
		/**
		 * Static so the test can read what the call received; Robolectric creates the provider
		 * instance itself.
		 */
		static String method;
		static Bundle extras;

		@Override
		public Bundle call(String m, String arg, Bundle e) {
			method = m;
			extras = e;
			// Returns no reply bundle; the test only inspects what was sent.
			return null;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Makes packageName's activity the device's home screen. */
	private static void homeIs(String packageName) {
		Application app = RuntimeEnvironment.getApplication();
		// The activity class name is made up from the package name; only the package is expected
		// to steer the choice.
		ComponentName home = new ComponentName(packageName, packageName + ".Launcher");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		// Home intents are resolved with the DEFAULT category, so without it this activity would
		// not be chosen as home.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
	}

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@After
	public void forgetTheChoice() {
		// the badge is chosen once per process
		ReflectionHelpers.setStaticField(AppIconBadge.class, "gInstance", null);
	}

	@Test
	public void setsTheBadgeTheWayTheHomeScreensLauncherTakesIt() {
		Application app = RuntimeEnvironment.getApplication();
		homeIs("com.huawei.android.launcher");
		// The provider is registered under the authority the badge code calls, or the call would
		// reach nothing.
		Robolectric.setupContentProvider(HuaweiLauncherSettings.class, "com.huawei.android.launcher.settings");
		AppIconBadge.setBadge(app, 3);
		assertEquals("change_badge", HuaweiLauncherSettings.method);
		assertEquals(3, HuaweiLauncherSettings.extras.getInt("badgenumber"));
		assertEquals(app.getPackageName(), HuaweiLauncherSettings.extras.getString("package"));
		// The class reported is LoginActivity's name, so that launcher can find the icon to badge.
		assertEquals(LoginActivity.class.getName(), HuaweiLauncherSettings.extras.getString("class"));
	}

	@Test
	public void anUnknownLauncherGetsTheGenericBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		homeIs("com.example.home");
		AppIconBadge.setBadge(app, 5);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast is checked, since earlier ones in the app's start-up may
		// be recorded too.
		Intent badge = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		// Default of -1 tells a missing extra apart from a count of 0.
		assertEquals(5, badge.getIntExtra("badge_count", -1));
		assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
		assertEquals(LoginActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
	}
}
