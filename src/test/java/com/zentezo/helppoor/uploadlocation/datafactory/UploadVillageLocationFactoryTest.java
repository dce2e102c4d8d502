/*
 * Walks the village location picker the same way as the household one: village information, its
 * collect icon, then the picker. A network fix moves the map's location data by the usual latitude
 * shift. Next passes the village's country record and the exact coordinates. The collect-photos
 * row leads to the same photos screen without a position.
 */
package com.zentezo.helppoor.uploadlocation.datafactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.entity.VillageBasicInfoEntity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadVillageLocationFactoryTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void takesMyPositionAndGoesOnWithItToTheVillagesPhotos() throws Exception {
		TestSession.logIn();
		Intent intent = new LaunchUtil(RuntimeEnvironment.getApplication())
				.getLaunchIntent("石桥村", "helpPoor://village_baseic_info", null, false);
		Activity village = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		village.findViewById(R.id.shareicon).performClick();
		Activity picker = Robolectric.buildActivity(ListBrowserActivity.class,
				shadowOf(village).getNextStartedActivity()).setup().get();
		assertEquals("石桥村", ((TextView) picker.findViewById(R.id.tv_poor_name)).getText().toString());

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(24.7805);
		here.setLongitude(113.2817);
		here.setTime(System.currentTimeMillis());
		// The picker's own LocationManager receives the fix; the network provider is used here,
		// where the household test uses GPS.
		shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		TestServer.settle(500);
		// Checked on the map's location data rather than its centre: 24.7805 shows as about
		// 24.7865.
		assertEquals(24.7805 + 0.006,
				((MapView) picker.findViewById(R.id.mapview)).getMap().getLocationData().latitude, 0.001);

		picker.findViewById(R.id.btn_next).performClick();
		Intent next = shadowOf(picker).getNextStartedActivity();
		// The extra key is spelled "countyr" in the intent; the test must use it as it stands.
		assertEquals("4418230101", ((VillageBasicInfoEntity.Country) next.getSerializableExtra("key_intent_countyr_info")).getCountry_id());
		BDLocation position = next.getParcelableExtra("key_intent_location_info");
		assertEquals(24.7805, position.getLatitude(), 1e-9);
		assertEquals(113.2817, position.getLongitude(), 1e-9);
		Activity photos = Robolectric.buildActivity(ListBrowserActivity.class, next).setup().get();
		TestServer.settle(500);
		// The photos screen is recognised only by the presence of its village content view.
		assertNotNull(photos.findViewById(R.id.collect_village_content));

		// The 采集村照片 row goes to the same photos, without the position.
		picker.findViewById(R.id.gather_village_location_ly).performClick();
		// Reuses `next` for the intent this second click started.
		next = shadowOf(picker).getNextStartedActivity();
		assertNotNull(next.getSerializableExtra("key_intent_countyr_info"));
		assertFalse(next.hasExtra("key_intent_location_info"));
	}
}
