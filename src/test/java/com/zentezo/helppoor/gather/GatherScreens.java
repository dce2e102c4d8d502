package com.zentezo.helppoor.gather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.gather.photo.PhotoPickerActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import elmero.uiframe.baseactivity.TitleBarActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Opens the gathering screens the way the app does, and plays the user and the camera on them. */
public final class GatherScreens {

	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
			new WeakHashMap<Activity, ActivityController<? extends Activity>>();

	private GatherScreens() {
	}

	/** Logs in and drops the screens the log-in started. */
	public static void logIn() throws Exception {
		forgetFileProviderRoots();
		// The framework keeps at most five screens open and finishes older ones; the screens of
		// earlier tests are never destroyed, so they are forgotten, as in a new process.
		Field running = TitleBarActivity.class.getDeclaredField("gRunningActivities");
		running.setAccessible(true);
		running.set(null, null);
		TestSession.logIn();
		TestServer.settle(300);
		drainStarted();
	}

	/**
	 * FileProvider keeps the roots it first read for the life of the process, while each test has
	 * its own external storage directory.
	 */
	public static void forgetFileProviderRoots() throws Exception {
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	public static void drainStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// Drops the screens started so far.
		}
	}

	/** The intent the app builds for a helpPoor:// path. */
	public static Intent path(String title, String uri) {
		Intent intent = new LaunchUtil(RuntimeEnvironment.getApplication()).getLaunchIntent(title, uri, null, false);
		assertNotNull("no launcher for " + uri, intent);
		return intent;
	}

	/** Starts the intent's activity and lets its loads answer. */
	public static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		TestServer.settle(1500);
		return controller.get();
	}

	/** The screen comes back to the front, as when the screen above it finishes. */
	public static void backTo(Activity screen) throws Exception {
		CONTROLLERS.get(screen).pause().stop().restart().start().resume();
		TestServer.settle(500);
	}

	/** The next screen the app started, opened. */
	public static Activity next() throws Exception {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started", started);
		return show(started);
	}

	/** The village's photos, reached from its basic information and its location picker. */
	public static Activity villagePhotos() throws Exception {
		// Its 采集村照片 row goes on without the position, which is then not uploaded.
		return villagePhotos(R.id.gather_village_location_ly);
	}

	/** The same, going on from the picker by the given view: 下一步 (btn_next) takes the position along. */
	public static Activity villagePhotos(int goOn) throws Exception {
		Activity village = show(path("石桥村", "helpPoor://village_baseic_info"));
		village.findViewById(R.id.shareicon).performClick();
		Activity picker = next();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(24.7805);
		here.setLongitude(113.2817);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		TestServer.settle(300);
		picker.findViewById(goOn).performClick();
		return next();
	}

	/**
	 * 王有福's photos, reached from the household's basic information: its location is settled, so
	 * the location picker goes on by itself after three seconds, without a position.
	 */
	public static Activity householdPhotos() throws Exception {
		Intent intent = path("王有福", "helpPoor://poor_family_basic_info");
		intent.putExtra("key_intent_residence_id", "R003");
		show(intent).findViewById(R.id.shareicon).performClick();
		next();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return next();
	}

	/** The household's members, reached from its photos by 下一步. */
	public static Activity members(Activity householdPhotos) throws Exception {
		householdPhotos.findViewById(R.id.upload_btn).performClick();
		return next();
	}

	/** The member's row in the member list. */
	public static View member(Activity members, String name) {
		ListView list = (ListView) members.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.gather_fm_phtoInfo_name);
			if (shown != null && shown.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no member " + name + " in\n" + ScreenText.describe(members));
	}

	/** The member's photos, opened from the member list. */
	public static Activity memberPhotos(Activity members, String name) throws Exception {
		member(members, name).findViewById(R.id.gather_fm_editor_imgBtn).performClick();
		return next();
	}

	/** Sets the kind of network the phone is on, e.g. TYPE_WIFI, or TYPE_MOBILE with a subtype. */
	public static void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	/** The photo grid of the row named kind (e.g. "村干部照片"). */
	public static GridView grid(Activity screen, String kind) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.name1Tv);
			if (name != null && name.getText().toString().equals(kind)) {
				return (GridView) row.findViewById(R.id.photo_gv);
			}
		}
		throw new AssertionError("no row " + kind + " in\n" + ScreenText.describe(screen));
	}

	/** The number of photos the row named kind shows (its cells but the last, the "+"). */
	public static int photos(Activity screen, String kind) {
		return grid(screen, kind).getAdapter().getCount() - 1;
	}

	/** The "+" cell of the row's grid: the photo picker, started for a result. */
	public static ShadowActivity.IntentForResult tapAdd(Activity screen, String kind) {
		GridView grid = grid(screen, kind);
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(add), add, add);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertNotNull("no picker", pick);
		assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
		return pick;
	}

	/**
	 * Takes a photo for the row named kind: its "+" cell, the picker's camera cell, the camera
	 * writing the file it is handed; the picker's answer then goes back to the screen.
	 */
	public static void takePhoto(Activity screen, String kind) throws Exception {
		ShadowActivity.IntentForResult pick = tapAdd(screen, kind);
		Activity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
		TestServer.settle(100);
		Intent result = camera(picker, true);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		int before = photos(screen, kind);
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, result);
		// compressed, saved, then shown
		for (int i = 0; i < 100 && photos(screen, kind) == before; i++) {
			TestServer.settle(100);
		}
		drainStarted();
	}

	/**
	 * Taps the picker's camera cell and answers the camera intent as the camera app does: the
	 * picture in the file its EXTRA_OUTPUT names (when taken), then the result. Returns what the
	 * picker answered its caller, null while it is still open.
	 */
	public static Intent camera(Activity picker, boolean take) throws Exception {
		GridView cells = (GridView) picker.findViewById(R.id.photo_gridview);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		if (take) {
			Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The app's FileProvider names external storage "external".
			assertEquals("external", uri.getPathSegments().get(0));
			File file = new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external/".length()));
			writePicture(file);
		}
		shadowOf(picker).receiveResult(capture.intent, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		return picker.isFinishing() ? shadowOf(picker).getResultIntent() : null;
	}

	public static void writePicture(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Lets the main looper's clock run on, e.g. past a screen's delayed start. */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the stand-in got n requests for the route, or 20 s are up. */
	public static List<JSONObject> awaitRequests(String route, int n) throws Exception {
		List<JSONObject> got = TestServer.get().getRequests(route);
		for (int i = 0; i < 200 && got.size() < n; i++) {
			TestServer.settle(100);
			got = TestServer.get().getRequests(route);
		}
		assertEquals(route, n, got.size());
		return got;
	}

	/** The whole row of the list named kind: its title, grid and text boxes. */
	public static View rowView(Activity screen, String kind) {
		return (View) grid(screen, kind).getParent();
	}

	/** Opens the row's text box under the header (e.g. 事项记录) and types the text. */
	public static void type(Activity screen, String kind, int header, int box, String text) throws Exception {
		View row = rowView(screen, kind);
		row.findViewById(header).performClick();
		((TextView) row.findViewById(box)).setText(text);
		TestServer.settle(100);
	}

	/** The text of the list's row named kind, e.g. "村干部照片 2张". */
	public static String row(Activity screen, String kind) {
		View row = rowView(screen, kind);
		StringBuilder out = new StringBuilder();
		texts(row, out);
		return out.toString().trim();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(' ');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
