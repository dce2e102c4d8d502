package com.zentezo.helppoor.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QianDaoDialogTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void signsAVisitThatThenShowsOnTheWorkMap() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		System.out.println("gps " + lm.isProviderEnabled(LocationManager.GPS_PROVIDER));

		Intent intent = new LaunchUtil(app).getLaunchIntent("张大山", "helpPoor://poor_family_basic_info", null, false);
		intent.putExtra("key_intent_residence_id", "R001");
		Activity info = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		System.out.println(ScreenText.describe(info));
		info.findViewById(R.id.tv_qiandao).performClick();
		TestServer.settle(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println(dialog);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(24.7813);
		here.setLongitude(113.2830);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		TestServer.settle(500);
		BaiduMap map = ((MapView) dialog.findViewById(R.id.mapview)).getMap();
		System.out.println(map.getOverlays().size() + " " + map.getLocationData());
		dialog.findViewById(R.id.btn_next).performClick();
		TestServer.settle(1500);
		System.out.println(((TextView) dialog.findViewById(R.id.tv_hint_upload)).getText());
	}
}
