/*
 * Walks the household location picker: basic information screen, its collect icon, then the
 * picker. With no position the next button starts nothing. A simulated fix centres the map, and
 * next hands on the exact coordinates with the family record. A household whose location is
 * already settled gets a hint, and after three seconds the photos screen opens without a position.
 */
package com.zentezo.helppoor.uploadlocation.datafactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadLocationFactoryTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** The household's basic information, then its 采集 icon: the location picker. */
	private static Activity openPicker(String holder, String residenceId) throws Exception {
		// The holder's name is the title of the screen, and the residence id extra chooses the
		// household.
		Intent intent = new LaunchUtil(RuntimeEnvironment.getApplication())
				.getLaunchIntent(holder, "helpPoor://poor_family_basic_info", null, false);
		intent.putExtra("key_intent_residence_id", residenceId);
		Activity household = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		household.findViewById(R.id.shareicon).performClick();
		// The picker is built from the intent the icon click started, so it gets that intent's
		// extras.
		return Robolectric.buildActivity(ListBrowserActivity.class,
				shadowOf(household).getNextStartedActivity()).setup().get();
	}

	@Test
	public void takesMyPositionAndGoesOnWithItToTheHouseholdsPhotos() throws Exception {
		TestSession.logIn();
		Activity picker = openPicker("李秀英", "R002");
		assertEquals("李秀英", ((TextView) picker.findViewById(R.id.tv_poor_name)).getText().toString());
		// No position yet: no way on.
		while (shadowOf(picker).getNextStartedActivity() != null) {
			// Drops the screens started before this one.
		}
		picker.findViewById(R.id.btn_next).performClick();
		// Checked only after draining earlier starts, so a null here means the click itself
		// started nothing.
		assertNull(shadowOf(picker).getNextStartedActivity());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.7795);
		here.setLongitude(113.2801);
		// A current timestamp, so the fix is not passed over as stale.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		TestServer.settle(500);
		BaiduMap map = ((MapView) picker.findViewById(R.id.mapview)).getMap();
		// The map centres on the fix shifted by +0.006 latitude (24.7795 to 24.7855) and zooms to
		// 18 exactly.
		assertEquals(24.7795 + 0.006, map.getMapStatus().target.latitude, 0.001);
		assertEquals(18f, map.getMapStatus().zoom, 0f);

		picker.findViewById(R.id.btn_next).performClick();
		Intent next = shadowOf(picker).getNextStartedActivity();
		BDLocation position = next.getParcelableExtra("key_intent_location_info");
		// The intent carries the unshifted GPS coordinates, equal within 1e-9, not the shifted map
		// centre.
		assertEquals(24.7795, position.getLatitude(), 1e-9);
		assertEquals(113.2801, position.getLongitude(), 1e-9);
		assertEquals("R002", ((PoorFamilyBasicInfoEntity) next.getSerializableExtra("key_intent_family_info")).getResidence_id());
		Activity photos = Robolectric.buildActivity(ListBrowserActivity.class, next).setup().get();
		TestServer.settle(500);
		assertEquals("李秀英", ((TextView) photos.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void aLocationAlreadySettledSkipsToThePhotosAfterThreeSeconds() throws Exception {
		TestSession.logIn();
		// 王有福's location is gathered and its one change used (coord, coord_operate 1).
		Activity picker = openPicker("王有福", "R003");
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		// Advances the main looper's clock by three seconds so the delayed dismiss and start run
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(hint.isShowing());
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals("R003", ((PoorFamilyBasicInfoEntity) next.getSerializableExtra("key_intent_family_info")).getResidence_id());
		// A settled location passes on only the family record, with no position extra.
		assertFalse(next.hasExtra("key_intent_location_info"));
	}
}
