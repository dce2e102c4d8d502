/*
 * Drives the village photo screens through GatherScreens under Robolectric and checks what reaches
 * TestServer. Each test logs in, sets the network type, opens the village's photos, takes a photo
 * into the 村干部照片 row and presses upload. On Wi-Fi the photo is posted to file/image right away. On
 * a UMTS mobile network a dialog offers to keep a draft instead; the draft is offered again the
 * next time the screen opens, and it is submitted once the network is LTE or Wi-Fi. Request counts
 * are read before each upload, so the checks look only at requests made after that point.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.datafactory.UpLoadingFactory;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import elmero.uiframe.util.IntentUtil;

import static com.zentezo.helppoor.gather.GatherScreens.awaitRequests;
import static com.zentezo.helppoor.gather.GatherScreens.later;
import static com.zentezo.helppoor.gather.GatherScreens.logIn;
import static com.zentezo.helppoor.gather.GatherScreens.network;
import static com.zentezo.helppoor.gather.GatherScreens.photos;
import static com.zentezo.helppoor.gather.GatherScreens.row;
import static com.zentezo.helppoor.gather.GatherScreens.takePhoto;
import static com.zentezo.helppoor.gather.GatherScreens.villagePhotos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of the photo list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class VillageGatherPhotoFactoryTest {

	@BeforeClass
	public static void server() throws Exception {
		// Getting the server once before any test means it is already running when the first
		// screen loads.
		TestServer.get();
	}

	private static String factoryOf(Intent intent) {
		return IntentUtil.getContentFactoryClass(intent);
	}

	/** The count a row shows, e.g. 2 for "村干部照片 2张". */
	private static int count(Activity photos, String kind) {
		String text = row(photos, kind);
		// For "村干部照片 2张" the kind is 5 characters; skipping it and the space starts at index 6,
		// and dropping the last character removes 张, which leaves "2". Any other text in the row
		// makes parseInt throw.
		return Integer.parseInt(text.substring(kind.length() + 1, text.length() - 1));
	}

	@Test
	public void aPhotoTakenAndSubmittedReachesTheServerAndCountsForTheVillage() throws Exception {
		logIn();
		network(ConnectivityManager.TYPE_WIFI, 0);
		Activity photos = villagePhotos();
		assertEquals("石桥村", ((TextView) photos.findViewById(R.id.title)).getText().toString());
		// the counts are the village's pictures on the server, e.g. one of how it looks
		assertEquals("村貌照片 1张", row(photos, "村貌照片"));
		// This is read before the new photo so that the server's count after the upload can be
		// checked as cadres + 1.
		int cadres = count(photos, "村干部照片");
		// The upload's photo will be the request at index sent.
		int sent = TestServer.get().getRequests("file/image").size();

		takePhoto(photos, "村干部照片");
		assertEquals(1, photos(photos, "村干部照片"));
		// The new photo appears only in the row it was taken for.
		assertEquals(0, photos(photos, "村貌照片"));

		photos.findViewById(R.id.upload_btn).performClick();
		// the grids are emptied at once; the uploading screen follows after 1.5 s
		assertEquals(0, photos(photos, "村干部照片"));
		// Moves the main looper's clock past the 1.5 s delay, so the uploading screen has been
		// started.
		later(1500);
		Intent uploading = shadowOf(photos).getNextStartedActivity();
		assertEquals(UpLoadingFactory.class.getName(), factoryOf(uploading));

		// awaitRequests fails unless exactly sent + 1 requests arrive, so exactly one photo is
		// sent.
		JSONObject photo = awaitRequests("file/image", sent + 1).get(sent);
		assertEquals("A01001", photo.getString("type"));
		assertEquals("2", photo.getString("tag"));
		assertEquals("4418230101", photo.getString("fid"));
		// the village now has one more photo of its cadres
		Activity again = villagePhotos();
		// A fresh copy of the screen reads the server's count again; it is one higher, and the
		// grid is empty because the submitted photo is not kept on the screen.
		assertEquals("村干部照片 " + (cadres + 1) + "张", row(again, "村干部照片"));
		assertEquals(0, photos(again, "村干部照片"));
	}

	@Test
	public void onAPoorNetworkTheDraftIsKeptOfferedBackAndThenSubmitted() throws Exception {
		logIn();
		// UMTS triggers the app's poor-network dialog ("network is poor, keep the data?").
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		Activity photos = villagePhotos();
		takePhoto(photos, "村干部照片");

		photos.findViewById(R.id.upload_btn).performClick();
		Dialog keep = ShadowDialog.getLatestDialog();
		assertEquals("当前网络不佳，是否暂存数据？", ((TextView) keep.findViewById(R.id.hints)).getText().toString());
		// Confirming keeps the draft, and the uploading screen then reports 暂存成功.
		keep.findViewById(R.id.dialog_btn_positive).performClick();
		Intent uploading = shadowOf(photos).getNextStartedActivity();
		assertEquals("暂存成功", uploading.getStringExtra("key_intent_uploadview_text1"));

		// the next time the photos open, the draft is offered and shown again
		Activity again = villagePhotos();
		// Reopening shows the dialog that offers the saved draft.
		Dialog draft = ShadowDialog.getLatestDialog();
		assertTrue(draft.isShowing());
		assertEquals("你有保存的草稿信息，是否加载？？", ((TextView) draft.findViewById(R.id.hints)).getText().toString());
		draft.findViewById(R.id.dialog_btn_positive).performClick();
		// Gives the draft's photo time to be loaded back into its grid.
		TestServer.settle(500);
		assertEquals(1, photos(again, "村干部照片"));

		// on a good network the draft is submitted
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		int sent = TestServer.get().getRequests("file/image").size();
		again.findViewById(R.id.upload_btn).performClick();
		List<JSONObject> got = awaitRequests("file/image", sent + 1);
		assertEquals("A01001", got.get(sent).getString("type"));

		// and is not offered again
		villagePhotos();
		// Passes if no new dialog was created or the newest one is not showing.
		assertTrue(ShadowDialog.getLatestDialog() == draft || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDraftKeptWithItsPositionSendsThePositionWhenTheRowOpensItAgain() throws Exception {
		logIn();
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		// 下一步 takes the position along; the draft keeps it
		Activity photos = villagePhotos(R.id.btn_next);
		takePhoto(photos, "村干部照片");
		photos.findViewById(R.id.upload_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();

		// the 采集村照片 row comes without a position: the draft's is loaded with it
		Activity again = villagePhotos();
		// The reopened screen has no position of its own; accepting the draft brings back the
		// position stored in it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
		TestServer.settle(500);
		network(ConnectivityManager.TYPE_WIFI, 0);
		int sent = TestServer.get().getRequests("residence/gather.action").size();
		again.findViewById(R.id.upload_btn).performClick();
		JSONObject location = awaitRequests("residence/gather.action", sent + 1).get(sent);
		assertEquals("4418230101", location.getString("country_id"));
		// The check allows 0.01 either way around the picked position of 24.7805, 113.2817.
		assertEquals(24.78, location.getDouble("latitude"), 0.01);
		assertEquals(113.28, location.getDouble("longitude"), 0.01);
	}
}
