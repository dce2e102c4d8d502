/*
 * Drives `UploadLocationPresenter` directly with a recording view and checks the server's answers.
 * A household upload is accepted, then found on the work map at the shifted position markers use.
 * A village upload is refused, with the server's message passed to the view. The presenter and its
 * view are shared across both uploads, and the log is cleared between them.
 */
package com.zentezo.helppoor.uploadlocation;

import android.app.Activity;
import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.util.LaunchUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadLocationPresenterTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** What the presenter tells its view, in order. */
	private static class Recorder implements UploadLocationView {
		/**
		 * Each callback appends a token ending in ';', so one string comparison checks both which
		 * callbacks ran and their order.
		 */
		final StringBuilder log = new StringBuilder();

		public void showProgress() {
			log.append("progress;");
		}

		public void hideProgress() {
			log.append("hide;");
		}

		public void onUploadSuccess() {
			log.append("success;");
		}

		public void onLocationNull() {
			log.append("null;");
		}

		public void onUploadFail(String errmsg) {
			log.append("fail ").append(errmsg).append(';');
		}
	}

	/**
	 * Builds the value object the presenter uploads; only owner and coordinates are set.
	 */
	private static LocationInfo position(String owner, double latitude, double longitude) {
		LocationInfo info = new LocationInfo();
		info.setOwenerId(owner);
		info.setLatitude(latitude);
		info.setLongitude(longitude);
		return info;
	}

	@Test
	public void uploadsAHouseholdsPositionThatTheWorkMapThenShowsAndReportsARefusal() throws Exception {
		TestSession.logIn();
		Context app = RuntimeEnvironment.getApplication();
		Recorder view = new Recorder();
		UploadLocationPresenter presenter = new UploadLocationPresenter(view, app);

		// 陈阿婆 (R004) has no location yet: the first one is taken.
		presenter.tryUploadLocationInfo(position("R004", 24.7870, 113.2700), UploadLocationModel.UPLOAD_TYPE_HOUSEHODE);
		TestServer.settle(1500);
		// A good upload shows progress, hides it, then reports success, in that order and nothing
		// else.
		assertEquals("progress;hide;success;", view.log.toString());

		Activity workMap = Robolectric.buildActivity(ListBrowserActivity.class,
				new LaunchUtil(app).getLaunchIntent("工作地图", "helpPoor://work_map", null, false)).setup().get();
		TestServer.settle(1500);
		BaiduMap map = ((MapView) workMap.findViewById(R.id.mapview)).getMap();
		boolean moved = false;
		// Every overlay is cast to Marker, so an overlay of another kind on the work map fails the
		// test with a ClassCastException.
		for (Overlay overlay : map.getOverlays()) {
			Marker marker = (Marker) overlay;
			// The marker sits at the uploaded point shifted by +0.006 latitude and +0.0065
			// longitude, matched within 0.001: 24.7870 becomes 24.7930 and 113.2700 becomes
			// 113.2765.
			moved |= Math.abs(marker.getPosition().latitude - (24.7870 + 0.006)) < 0.001
					&& Math.abs(marker.getPosition().longitude - (113.2700 + 0.0065)) < 0.001;
		}
		assertTrue(moved);

		// Another village's position is refused by the server.
		view.log.setLength(0);
		presenter.tryUploadLocationInfo(position("4418230102", 24.75, 113.31), UploadLocationModel.UPLOAD_TYPE_VILLAGE);
		TestServer.settle(1500);
		// A refusal still hides the progress before reporting the failure text.
		assertEquals("progress;hide;fail 上传失败;", view.log.toString());
	}
}
