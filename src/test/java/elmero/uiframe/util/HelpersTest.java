/*
 * Exercises several framework helpers through Robolectric shadows instead of hardware. Battery
 * states are made by sending a sticky ACTION_BATTERY_CHANGED and reading it back. Accelerometer
 * readings are fed to a shadow sensor, and running tasks are set on the shadow ActivityManager.
 * The icon font comes from a local HttpServer, whose request log shows when DataLoader went to the
 * network and when it used its cached file. Waits use TestServer.settle, in bounded polling loops
 * where a load may take longer.
 */
package elmero.uiframe.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import elmero.loader.dataloader.DataLoader;
import elmero.uiframe.activity.AppPermissionsFunctionDescript;
import elmero.uiframe.proto.BatteryInfo;
import elmero.uiframe.widget.IconFontView;
import elmero.uiframe.widget.LoginProgressDialog;
import elmero.uiframe.widget.ViewCache;
import elmero.util.StreamUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The framework's small helpers: battery state for pausing downloads, the device's tilt as a
 * screen orientation, the running task, the waiting dialog with its view cache, the permission
 * texts, and the icon font that a view loads through the DataLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/**
	 * The scale is fixed at 100, so level equals percent; registerReceiver with a null receiver
	 * returns the current sticky intent, which is the one just sent.
	 */
	private static BatteryInfo battery(int level, int status) {
		Application app = RuntimeEnvironment.getApplication();
		Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
		changed.putExtra(BatteryManager.EXTRA_LEVEL, level);
		changed.putExtra(BatteryManager.EXTRA_SCALE, 100);
		changed.putExtra(BatteryManager.EXTRA_STATUS, status);
		app.sendStickyBroadcast(changed);
		BatteryInfo info = new BatteryInfo();
		info.fromIntent(app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		return info;
	}

	@Test
	public void theBatteryStatePausesDownloadsBelowTheLimitAndResumesThem() {
		int discharging = BatteryManager.BATTERY_STATUS_DISCHARGING;
		BatteryInfo at25 = battery(25, discharging);
		assertEquals(25, at25.level);
		BatteryInfo at15 = battery(15, discharging);
		// Falling from 25 to 15 while discharging crosses the limit of 20, so downloads pause.
		assertTrue(at25.checkToPauseDownload(at15, 20));
		assertFalse(at15.checkToPauseDownload(battery(10, discharging), 20)); // below already
		// Charging at 15 does not pause downloads, even though the level crossed the limit.
		assertFalse(at25.checkToPauseDownload(battery(15, BatteryManager.BATTERY_STATUS_CHARGING), 20));

		// Downloads resume when the level reaches the limit (20 against 20) or when charging
		// starts, but not at 18 while discharging.
		assertTrue(at15.checkToResumeDownload(battery(20, discharging), 20));
		assertTrue(at15.checkToResumeDownload(battery(15, BatteryManager.BATTERY_STATUS_CHARGING), 20));
		assertFalse(at15.checkToResumeDownload(battery(18, discharging), 20));
		// other broadcasts leave it as it is
		at15.fromIntent(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(15, at15.level);
	}

	@Test
	public void theTiltOfTheDeviceGivesTheScreenOrientation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The shadow sensor manager has no accelerometer unless one is added here, before the
		// listener registers.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Synchronized because one reading later arrives from another thread.
		final List<Integer> reported = Collections.synchronizedList(new ArrayList<Integer>());
		OrientationEventListener tilt = new OrientationEventListener(app, new OrientationEventListener.OrientationListener() {
			@Override
			public void onOrientationChanged(int orientation) {
				reported.add(orientation);
			}
		});
		tilt.registerMe();
		float g = 9.8f;
		// Readings are x, y and z in m/s²: gravity on +x reports landscape, on -x reverse
		// landscape, on -y reverse portrait and on +y portrait; the flat reading changes nothing
		// and the second left-side reading repeats the last orientation, so six readings give four
		// reports.
		float[][] readings = { { g, 0, 0 }, // on its right side
				{ 0.5f, 0.5f, g }, // lying flat: no change
				{ -g, 0, 0 }, { -g, 0.5f, 0 }, // on its left side, twice
				{ 0, -g, 0 }, // upside down
				{ 0, g, 0 } }; // upright
		for (float[] values : readings) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
		}
		assertEquals(Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), reported);

		// a reading from another thread is reported on the main thread
		Thread sensorThread = new Thread() {
			@Override
			public void run() {
				shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
						new float[] { g, 0, 0 }).build());
			}
		};
		sensorThread.start();
		sensorThread.join();
		// Nothing new has been reported yet after join, because the report is posted to the main
		// thread; settle then delivers it as the fifth entry.
		assertEquals(4, reported.size());
		TestServer.settle(50);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, (int) reported.get(4));

		tilt.unregisterMe();
		// After unregisterMe the sensor manager no longer holds the listener.
		assertFalse(shadowOf(sensors).hasListener(tilt));
	}

	/**
	 * A task whose base and top activity are the same component.
	 */
	private static ActivityManager.RunningTaskInfo task(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(pkg, cls);
		task.topActivity = task.baseActivity;
		return task;
	}

	@Test
	public void theCurrentTaskIsTheAppsOwnOrOneMadeForItsFirstScreen() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo other = task("com.example.other", "com.example.other.Main");
		ActivityManager.RunningTaskInfo mine = task(app.getPackageName(), LoginActivity.class.getName());
		shadowOf(am).setTasks(Arrays.asList(other, mine));
		// The app's own task is chosen even though it is listed second; with only the other
		// package's task present, that task is returned.
		assertSame(mine, AndroidTaskUtil.getCurrentTask(app, null));
		shadowOf(am).setTasks(Arrays.asList(other));
		assertSame(other, AndroidTaskUtil.getCurrentTask(app, null));

		shadowOf(am).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		// With no tasks at all, passing the first screen's class makes getCurrentTask build a task
		// based on that activity in this app, and isMyTask accepts it.
		ActivityManager.RunningTaskInfo made = AndroidTaskUtil.getCurrentTask(app, LoginActivity.class);
		assertEquals(new ComponentName(app, LoginActivity.class), made.baseActivity);
		assertTrue(AndroidTaskUtil.isMyTask(app, made));
	}

	@Test
	public void theWaitingDialogShowsItsTextAndBackClosesTheScreenOnlyWhenAsked() {
		Activity screen = Robolectric.setupActivity(Activity.class);
		LoginProgressDialog waiting = new LoginProgressDialog(screen);
		waiting.setText(R.string.nomatchdata);
		waiting.show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShow());
		// the views of the dialog, looked up once
		View content = dialog.findViewById(R.id.message).getRootView();
		ViewCache views = ViewCache.create(content, R.id.message, R.id.errmsg);
		content.setTag(views);
		TextView message = ViewCache.getFromRootViewTag(content, R.id.message);
		assertEquals(screen.getString(R.string.nomatchdata), message.getText().toString());
		assertNull(views.getTextView(R.id.errmsg));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// By default, back neither closes the dialog nor finishes the screen; after
		// setNeedcloseActivity(true) the same key finishes the screen.
		dialog.dispatchKeyEvent(back);
		assertTrue(waiting.isShow());
		assertFalse(screen.isFinishing());
		waiting.setNeedcloseActivity(true);
		dialog.dispatchKeyEvent(back);
		assertTrue(screen.isFinishing());
		waiting.dismiss();
		assertFalse(waiting.isShow());
	}

	@Test
	public void permissionsAreListedByTheirLabels() {
		Application app = RuntimeEnvironment.getApplication();
		// The expected strings are built from getPermissionLabel itself, so they don't depend on
		// the labels' wording.
		String camera = AppPermissionsFunctionDescript.getPermissionLabel(app, Manifest.permission.CAMERA);
		String sms = AppPermissionsFunctionDescript.getPermissionLabel(app, Manifest.permission.RECEIVE_SMS);
		// A single permission comes back as its bare label; several become numbered lines, each
		// ending with a newline.
		assertEquals(camera, AppPermissionsFunctionDescript.formatAppPermissionsInfo(app,
				new String[] { Manifest.permission.CAMERA }));
		// reading and receiving SMS are one item
		assertEquals("1. " + camera + "\n2. " + sms + "\n", AppPermissionsFunctionDescript.formatAppPermissionsInfo(app,
				new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS }));
		// An unknown permission's label falls back to the permission name itself.
		assertEquals("no.such.permission", AppPermissionsFunctionDescript.getPermissionLabel(app, "no.such.permission"));
	}

	/** Serves an icon font, noting each request's method; can be down. */
	private static class FontServer implements HttpHandler {
		/**
		 * Compared with the cached file's bytes to prove the file holds exactly what was served.
		 */
		static final byte[] FONT = "icon font glyphs".getBytes();
		/**
		 * Synchronized because the server's threads add to it while the test thread reads it.
		 */
		final List<String> methods = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server;
		int port;

		void start() throws Exception {
			// port starts at 0, so the first start takes a free port and keeps it; a restart after
			// stop binds the same port, so earlier URLs still work.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", this);
			server.start();
			port = server.getAddress().getPort();
		}

		void stop() {
			server.stop(0);
		}

		String url() {
			return "http://127.0.0.1:" + port + "/fonts/icons.ttf";
		}

		@Override
		public void handle(HttpExchange ex) throws java.io.IOException {
			methods.add(ex.getRequestMethod());
			// Every path gets the same bytes, including the missing font's path used later, so a
			// retry succeeds once the server is back up.
			ex.sendResponseHeaders(200, FONT.length);
			OutputStream out = ex.getResponseBody();
			out.write(FONT);
			out.close();
		}
	}

	private static String fontOf(TextView view) {
		// The test relies on the shadow typeface's family name being the font file's name, which
		// ties a view's font to the cached file; null means no typeface has been set yet.
		return view.getTypeface() == null ? null : shadowOf(view.getTypeface()).getFontDescription().getFamilyName();
	}

	@Test
	public void anIconFontComesThroughTheLoaderAndIsKept() throws Exception {
		Activity screen = Robolectric.setupActivity(Activity.class);
		IconFontView icon = new IconFontView(screen);
		screen.setContentView(icon);
		// The first element's glyph is shown, and its color 0xff0000, which has no alpha byte, is
		// shown as the opaque 0xffff0000.
		icon.setFonts(Arrays.asList(new IconFontView.FontElement("\ue600", 0xff0000),
				new IconFontView.FontElement("\ue601", 0x8000ff00)), null, null);
		assertEquals("\ue600", icon.getText().toString());
		assertEquals(0xffff0000, icon.getCurrentTextColor());

		FontServer fonts = new FontServer();
		fonts.start();
		try {
			icon.setTypeface(fonts.url());
			// Polls up to 40 times, 50 ms apart, for the download to finish and the typeface to be
			// applied.
			for (int i = 0; i < 40 && fontOf(icon) == null; i++) {
				TestServer.settle(50);
			}
			// The cached-URL manager maps the font URL to the local file that DataLoader wrote.
			String kept = DataLoader.getCachedUrlManager(screen).findUrl(fonts.url()).mFileName;
			assertEquals(new File(kept).getName(), fontOf(icon));
			FileInputStream in = new FileInputStream(kept);
			assertArrayEquals(FontServer.FONT, StreamUtil.getInputStreamBytes(in));
			in.close();

			// a second view gets the kept file without the server
			fonts.stop();
			IconFontView again = new IconFontView(screen);
			again.setTypeface(fonts.url());
			for (int i = 0; i < 40 && fontOf(again) == null; i++) {
				TestServer.settle(50);
			}
			assertEquals(new File(kept).getName(), fontOf(again));
			// Only one GET reached the server, so the second view was served from the cached file.
			assertEquals(Arrays.asList("GET"), fonts.methods);

			// a font that cannot be had is asked for again by a view on screen
			String missing = fonts.url().replace("icons", "arrows");
			IconFontView arrows = new IconFontView(screen);
			screen.setContentView(arrows);
			arrows.setTypeface(missing);
			// While the server is down the loader's attempt fails; after the restart on the same
			// port, the view on screen must request the font again.
			TestServer.settle(1000); // the loader has given up
			fonts.start();
			for (int i = 0; i < 80 && fontOf(arrows) == null; i++) {
				TestServer.settle(50);
			}
			// The second GET is that retry, and the file it was stored in becomes the view's
			// typeface.
			assertEquals(Arrays.asList("GET", "GET"), fonts.methods);
			assertEquals(new File(DataLoader.getCachedUrlManager(screen).findUrl(missing).mFileName).getName(),
					fontOf(arrows));
		} finally {
			fonts.stop();
		}
	}
}
