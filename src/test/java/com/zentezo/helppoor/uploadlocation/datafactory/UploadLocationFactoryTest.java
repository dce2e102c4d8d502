package com.zentezo.helppoor.uploadlocation.datafactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadLocationFactoryTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void probe() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new LaunchUtil(app).getLaunchIntent("李秀英", "helpPoor://poor_family_basic_info", null, false);
		intent.putExtra("key_intent_residence_id", "R002");
		Activity info = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		info.findViewById(R.id.shareicon).performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(ListBrowserActivity.class, next).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.7795);
		here.setLongitude(113.2801);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		TestServer.settle(500);
		System.out.println(ScreenText.describe(picker));
		BaiduMap map = ((MapView) picker.findViewById(R.id.mapview)).getMap();
		System.out.println(map.getMapStatus().target + " " + map.getMapStatus().zoom);
		picker.findViewById(R.id.btn_next).performClick();
		Intent photos = shadowOf(picker).getNextStartedActivity();
		System.out.println(photos + " " + photos.getExtras());
		BDLocation loc = photos.getParcelableExtra("key_intent_location_info");
		System.out.println(loc.getLatitude() + "," + loc.getLongitude());
		Activity photo = Robolectric.buildActivity(ListBrowserActivity.class, photos).setup().get();
		TestServer.settle(500);
		System.out.println(ScreenText.describe(photo));
	}
}
