package com.zentezo.helppoor.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QianDaoDialogTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void signsAVisitAtMyPositionThatThenShowsOnTheWorkMap() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		Activity workMap = Robolectric.buildActivity(ListBrowserActivity.class,
				new LaunchUtil(app).getLaunchIntent("工作地图", "helpPoor://work_map", null, false)).setup().get();
		// Lets the map's loads answer before its overlays are read.
		TestServer.settle(1500);
		BaiduMap map = ((MapView) workMap.findViewById(R.id.mapview)).getMap();
		// The test depends on the loaded map having at least one overlay, and the first one being
		// a Marker.
		Marker marker = (Marker) map.getOverlays().get(0);
		map.getOnMarkerClickListener().onMarkerClick(marker);
		// Reads the window that the marker click opened, before the visit is signed.
		String before = lastVisit(map);

		// The marker's household, and its 签到 row.
		map.getInfoWindow().getView().findViewById(R.id.bt_details).performClick();
		Activity household = Robolectric.buildActivity(ListBrowserActivity.class,
				shadowOf(workMap).getNextStartedActivity()).setup().get();
		TestServer.settle(1500);
		household.findViewById(R.id.tv_qiandao).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof QianDaoDialog && dialog.isShowing());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.7813);
		here.setLongitude(113.2830);
		here.setTime(System.currentTimeMillis());
		// The fix goes to the application's LocationManager, which the dialog's location updates
		// come through.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		TestServer.settle(300);
		// The dialog's map shows the household's marker and me, in Baidu coordinates.
		BaiduMap dialogMap = ((MapView) dialog.findViewById(R.id.mapview)).getMap();
		assertEquals(1, dialogMap.getOverlays().size());
		// The dialog shows the fix shifted into Baidu coordinates: 24.7813 is expected at about
		// 24.7873, within 0.001.
		assertEquals(24.7813 + 0.006, dialogMap.getLocationData().latitude, 0.001);

		dialog.findViewById(R.id.btn_next).performClick();
		TestServer.settle(1500);
		assertEquals("签到成功", ((TextView) dialog.findViewById(R.id.tv_hint_upload)).getText().toString());
		// Runs the 3 s delay, after which the dialog dismisses itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(dialog.isShowing());

		// Back on the work map, a refresh shows the visit in the household's window.
		workMap.findViewById(R.id.bt_refresh).performClick();
		TestServer.settle(1500);
		// The refresh may rebuild the overlays, so the marker is fetched and clicked again to
		// reopen its window.
		map.getOnMarkerClickListener().onMarkerClick((Marker) map.getOverlays().get(0));
		assertNotEquals(before, lastVisit(map));
		// The new last-visit text starts with a yyyy-MM-dd date.
		assertTrue(lastVisit(map).matches("\\d{4}-\\d{2}-\\d{2}.*"));
	}

	private static String lastVisit(BaiduMap map) {
		// This only makes sense once a marker click has opened the info window.
		return ((TextView) map.getInfoWindow().getView().findViewById(R.id.tv_lastTime)).getText().toString();
	}

	@Test
	public void aDialogBuiltWithoutAHouseholdShowsItsOwnTitle() throws Exception {
		TestSession.logIn();
		// Built with no household, so the dialog falls back to its own title.
		QianDaoDialog dialog = new QianDaoDialog(Robolectric.setupActivity(Activity.class));
		dialog.show();
		assertEquals("签到", ((TextView) dialog.findViewById(R.id.tv_poor_name)).getText().toString());
		// The close control dismisses the dialog.
		dialog.findViewById(R.id.del_qiaodao_dialog).performClick();
		assertFalse(dialog.isShowing());
	}
}
