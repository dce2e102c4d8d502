/*
 * Opens the work map inside ListBrowserActivity with a simulated GPS fix and checks the Baidu map
 * it draws: the my-location point, one marker per household of the village, the info window each
 * marker opens and the intent its details button starts. Two more tests cover navigation and
 * refresh. One installs two map-app packages and checks the navigation choice and the destination
 * each app receives. The other taps details while a refresh is still loading. Expected households
 * are read from data.json on the test classpath by households, and the tests that pick a marker by
 * index rely on the markers being in that file's order.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkMapTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** Opens the work map the way the work-task tab does, with the device at the given place. */
	static Activity openWorkMap(double latitude, double longitude) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The fix is pushed through the shadow LocationManager before the activity is built, so it
		// is in place before the screen is created.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Intent intent = new LaunchUtil(app).getLaunchIntent("工作地图", "helpPoor://work_map", null, false);
		// The work map is hosted by ListBrowserActivity, which is built directly here instead of
		// through show.
		Activity screen = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		return screen;
	}

	static BaiduMap mapOf(Activity screen) {
		return ((MapView) screen.findViewById(R.id.mapview)).getMap();
	}

	/** Taps the marker and returns the info window's text view of the given id. */
	static TextView tapMarker(BaiduMap map, Marker marker, int id) {
		// The marker's click is sent straight to the map's registered listener, and an info window
		// must exist afterwards.
		map.getOnMarkerClickListener().onMarkerClick(marker);
		assertNotNull(map.getInfoWindow());
		return (TextView) map.getInfoWindow().getView().findViewById(id);
	}

	@Test
	public void showsEachHouseholdAndMyPositionAndAMarkerOpensItsHousehold() throws Exception {
		TestSession.logIn();
		Activity screen = openWorkMap(24.78, 113.28);
		BaiduMap map = mapOf(screen);

		MyLocationData me = map.getLocationData();
		assertEquals(24.78, me.latitude, 1e-9);
		assertEquals(113.28, me.longitude, 1e-9);

		// One marker per household of the user's village; each one's info window names its own.
		List<JSONObject> households = households("4418230101");
		assertEquals(households.size(), map.getOverlays().size());
		Set<String> expected = new HashSet<String>();
		Set<String> shown = new HashSet<String>();
		// The sets are compared, so only the names matter here, not the order of the overlays.
		for (int i = 0; i < households.size(); i++) {
			expected.add(households.get(i).getString("house_holder"));
			shown.add(tapMarker(map, (Marker) map.getOverlays().get(i), R.id.tv_Household).getText().toString());
		}
		assertEquals(expected, shown);

		// The window's details button opens that household's basic information.
		JSONObject last = households.get(households.size() - 1);
		map.getInfoWindow().getView().findViewById(R.id.bt_details).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(last.getString("residence_id"), opened.getStringExtra("key_intent_residence_id"));
		assertEquals(last.getString("house_holder"), opened.getStringExtra("uiframe.titletext"));

		// My-location recentres the map on the next fix.
		screen.findViewById(R.id.bt_mylocation).performClick();
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(24.79);
		moved.setLongitude(113.29);
		moved.setTime(System.currentTimeMillis() + 5000);
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
		TestServer.settle(300);
		assertEquals(24.79, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(18f, map.getMapStatus().zoom, 0f);
	}

	@Test
	public void navigationOffersTheInstalledMapAppsAndRoutesToTheHousehold() throws Exception {
		TestSession.logIn();
		// Both packages are installed before the screen opens, and the dialog must list exactly
		// these two.
		for (String pkg : new String[] { "com.baidu.BaiduMap", "com.tencent.map" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		Activity screen = openWorkMap(24.78, 113.28);
		BaiduMap map = mapOf(screen);
		Marker marker = (Marker) map.getOverlays().get(0);
		tapMarker(map, marker, R.id.tv_Household);
		map.getInfoWindow().getView().findViewById(R.id.bt_navigation).performClick();

		Dialog choice = ShadowDialog.getLatestDialog();
		ListView apps = (ListView) choice.findViewById(R.id.datalist);
		assertEquals(2, apps.getAdapter().getCount());
		// Baidu gets the marker's Baidu coordinates.
		apps.performItemClick(null, 0, 0);
		Intent baidu = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", baidu.getPackage());
		// The first app gets the marker's own latitude and longitude, joined by a comma, as the
		// destination query parameter.
		assertEquals(marker.getPosition().latitude + "," + marker.getPosition().longitude,
				baidu.getData().getQueryParameter("destination"));
		// Tencent gets the server's coordinates, about 0.006 degrees south-west of the marker.
		apps.performItemClick(null, 1, 0);
		String tocoord = shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("tocoord");
		// tocoord must be two unsigned decimals joined by a comma, and each is checked within
		// 0.001 degrees: a marker at latitude 24.790 needs a tocoord latitude between 24.783 and
		// 24.785.
		assertTrue(tocoord, tocoord.matches("\\d+\\.\\d+,\\d+\\.\\d+"));
		String[] to = tocoord.split(",");
		assertEquals(marker.getPosition().latitude - 0.006, Double.parseDouble(to[0]), 0.001);
		assertEquals(marker.getPosition().longitude - 0.0065, Double.parseDouble(to[1]), 0.001);
	}

	@Test
	public void detailsOfAnOpenInfoWindowStillOpenItsHouseholdWhileARefreshIsLoading() throws Exception {
		TestSession.logIn();
		Activity screen = openWorkMap(24.78, 113.28);
		BaiduMap map = mapOf(screen);
		tapMarker(map, (Marker) map.getOverlays().get(0), R.id.tv_Household);

		// Refresh, and tap the open window's details before the new list has arrived.
		screen.findViewById(R.id.bt_refresh).performClick();
		map.getInfoWindow().getView().findViewById(R.id.bt_details).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(households("4418230101").get(0).getString("residence_id"),
				opened.getStringExtra("key_intent_residence_id"));
	}

	/** The stand-in's households of the village, in its order. */
	static List<JSONObject> households(String countryId) throws Exception {
		// Reads the whole resource as one token, since the \A delimiter only matches at the start
		// of input.
		InputStream in = WorkMapTest.class.getResourceAsStream("/com/zentezo/helppoor/server/data.json");
		JSONArray all = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("households");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			// Keeps the households whose country_id equals the argument, in file order, which the
			// tests use as the marker order.
			if (all.getJSONObject(i).getString("country_id").equals(countryId)) {
				mine.add(all.getJSONObject(i));
			}
		}
		return mine;
	}
}
