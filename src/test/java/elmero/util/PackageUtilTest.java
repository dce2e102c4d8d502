/*
 * Tests PackageUtil's helpers against answers planted in Robolectric's shadow package manager and
 * activity manager. Each group first plants the platform's state (a home resolve, running
 * processes, services, tasks or StatFs numbers), then asks PackageUtil. The shadow state is shared
 * within a test, so the order of planting and asking matters. The task tests also advance the main
 * looper, because part of startActivityInService runs as a delayed post.
 */
package elmero.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PackageUtil's package, process and task helpers on the platform's answers. */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {

	/**
	 * The test application's own package, whose launcher activity the asserts expect to be
	 * LoginActivity.
	 */
	private static final String PKG = "com.zentezo.helppoor";

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ActivityManager am() {
		return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Builds a task record; base, top and count feed getCurrentTask, getTopActivity,
	 * getBaseActivity and getNumActities.
	 */
	private static RunningTaskInfo task(int id, String pkg, String base, String top, int count) {
		RunningTaskInfo t = new RunningTaskInfo();
		t.id = id;
		t.baseActivity = new ComponentName(pkg, base);
		t.topActivity = new ComponentName(pkg, top);
		t.numActivities = count;
		return t;
	}

	@Test
	public void packageHelpers() {
		Application app = app();
		// the app's launcher activity is started in a new task; an unknown package starts nothing
		assertTrue(PackageUtil.startPackage(app, PKG));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(PackageUtil.startPackage(app, "com.example.absent"));

		assertEquals(app.getApplicationInfo().publicSourceDir, PackageUtil.getPackageSourceDir(app, PKG));
		assertNull(PackageUtil.getPackageSourceDir(app, "com.example.absent"));
		assertFalse(PackageUtil.isSystemApplication(app, PKG));
		assertNull("no silent installer here", PackageUtil.getSilentInstallIntent(app, Uri.parse("file:///sdcard/a.apk")));
		assertTrue(PackageUtil.isInnerPackage("com.android.browser"));
		assertTrue(PackageUtil.isExcludeProcess("com.example.launcher"));

		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.home";
		launcher.activityInfo.name = "com.example.home.Launcher";
		launcher.activityInfo.applicationInfo = new ApplicationInfo();
		launcher.activityInfo.applicationInfo.packageName = "com.example.home";
		// With this single HOME resolve registered, both the home-package query and the launcher
		// list have exactly one entry.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
		assertArrayEquals(new String[] { "com.example.home" }, PackageUtil.queryHomeAppPackets(app));
		assertEquals(1, PackageUtil.getAllLauncherPackage(app).size());

		// Two processes are planted: only the foreground one should count as active, and pid 4343
		// belongs to the home package registered above, so it counts as a launcher process.
		RunningAppProcessInfo fg = new RunningAppProcessInfo(PKG, 4242, new String[] { PKG });
		fg.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		RunningAppProcessInfo bg = new RunningAppProcessInfo("com.example.home", 4343, new String[] { "com.example.home" });
		bg.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am()).setProcesses(Arrays.asList(fg, bg));
		assertArrayEquals(new String[] { PKG }, PackageUtil.getActivePackages(app));
		assertEquals(4242, PackageUtil.getProcess(app, 4242).pid);
		assertTrue(PackageUtil.isLauncherProcess(app, 4343));

		RunningServiceInfo service = new RunningServiceInfo();
		service.service = new ComponentName(PKG, "elmero.download.DownloadService");
		shadowOf(am()).setServices(Collections.singletonList(service));
		assertTrue(PackageUtil.isServiceRunning(app, service.service));
		assertFalse(PackageUtil.isServiceRunning(app, new ComponentName(PKG, "x.Other")));
	}

	@Test
	public void processAndStorageHelpers() {
		// The pid of the JVM running the test, which surely exists; pid 0 is expected to count as
		// not running.
		int pid = (int) ProcessHandle.current().pid();
		assertTrue(PackageUtil.isProcessRunning(pid));
		assertFalse(PackageUtil.isProcessRunning(0));
		// The test JVM's process name, taken as a path, is expected to end in a name starting with
		// java; the message shows the real name if it does not.
		assertTrue(PackageUtil.getProcessName(pid), new File(PackageUtil.getProcessName(pid)).getName().startsWith("java"));

		File dir = app().getCacheDir();
		// 100 blocks in total, with 10 free and 10 available, so the available size is 10 ×
		// BLOCK_SIZE. One byte less than that is enough; the same size asked for an unregistered
		// path inside the folder is expected to be refused.
		ShadowStatFs.registerStats(dir, 100, 10, 10);
		assertEquals(10f * ShadowStatFs.BLOCK_SIZE, PackageUtil.getStatFsAvailableSize(dir.getPath()), 0);
		assertTrue(PackageUtil.hasEnoughAvailableSize(dir.getPath(), 10 * ShadowStatFs.BLOCK_SIZE - 1));
		assertFalse(PackageUtil.hasEnoughAvailableSize(new File(dir, "not-yet.apk").getPath(), 10 * ShadowStatFs.BLOCK_SIZE));
	}

	@Test
	public void taskHelpers() throws Exception {
		Application app = app();
		// Task 7 is the only task whose base is LoginActivity, so all four lookups keyed on that
		// class should resolve to it: top ListBrowserActivity, 3 activities.
		shadowOf(am()).setTasks(Arrays.asList(task(1, "com.example.home", "h.Launcher", "h.Launcher", 1),
				task(7, PKG, LoginActivity.class.getName(), "elmero.uiframe.activity.ListBrowserActivity", 3)));
		assertEquals(7, PackageUtil.getCurrentTask(app, LoginActivity.class).id);
		assertEquals("elmero.uiframe.activity.ListBrowserActivity", PackageUtil.getTopActivity(app, LoginActivity.class));
		assertEquals(LoginActivity.class.getName(), PackageUtil.getBaseActivity(app, LoginActivity.class));
		assertEquals(3, PackageUtil.getNumActities(app, LoginActivity.class));

		// the app's task is brought forward first, then the intent goes out
		Intent open = new Intent(app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PackageUtil.startActivityInService(app, open, PackageUtil.TYPE_ACTIVITY);
		// 1300 ms of main-looper time lets the delayed send run after the app's task has been
		// brought forward; without it the next started activity would still be empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertEquals(open, shadowOf(app).getNextStartedActivity());

		// with no task of the app's, it goes out at once
		shadowOf(am()).setTasks(Collections.singletonList(task(1, "com.example.home", "h.Launcher", "h.Launcher", 1)));
		// No task of the app's is planted here, so the intent is expected to be sent with no
		// idling at all.
		PackageUtil.startActivityInService(app, open, PackageUtil.TYPE_ACTIVITY);
		assertEquals(open, shadowOf(app).getNextStartedActivity());
	}
}
