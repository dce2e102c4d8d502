/*
 * Checks submitting the member list with Wi-Fi active. While no member has a photo, submit asks
 * first, and the negative button starts nothing. After one member's photo is taken, submit starts
 * the uploading screen at once and sends two image requests: one for the household's photo and one
 * for the member's, each with its type, tag and ids. A fresh pass through the screens then shows
 * each count one higher. Counts and request totals are read before each step, so photos left by
 * earlier tests do not upset the numbers.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.datafactory.UpLoadingFactory;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elmero.uiframe.util.IntentUtil;

import static com.zentezo.helppoor.gather.GatherScreens.awaitRequests;
import static com.zentezo.helppoor.gather.GatherScreens.backTo;
import static com.zentezo.helppoor.gather.GatherScreens.householdPhotos;
import static com.zentezo.helppoor.gather.GatherScreens.logIn;
import static com.zentezo.helppoor.gather.GatherScreens.memberPhotos;
import static com.zentezo.helppoor.gather.GatherScreens.members;
import static com.zentezo.helppoor.gather.GatherScreens.network;
import static com.zentezo.helppoor.gather.GatherScreens.row;
import static com.zentezo.helppoor.gather.GatherScreens.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of the photo list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class FamilyMemberListGahterFactoryTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** The count a row shows, e.g. 2 for "户主照片 2张". */
	private static int count(Activity photos, String kind) {
		String text = row(photos, kind);
		// The row text is the kind, a space, the number and a one-character unit: for "户主照片 2张"
		// the kind has 4 characters, so substring(5, 6) gives "2".
		return Integer.parseInt(text.substring(kind.length() + 1, text.length() - 1));
	}

	@Test
	public void submitUploadsTheHouseholdsAndItsMembersPhotos() throws Exception {
		logIn();
		// Wi-Fi is made the active network before any gathering screen opens.
		network(ConnectivityManager.TYPE_WIFI, 0);
		Activity household = householdPhotos();
		int holderPhotos = count(household, "户主照片");
		takePhoto(household, "户主照片");
		Activity members = members(household);
		// Requests already recorded are counted, so only those this submit sends are checked.
		int sent = TestServer.get().getRequests("file/image").size();

		// no member has a photo yet: asked first, and 不用了 sends nothing
		members.findViewById(R.id.upload_btn).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("信息尚未采集完成，是否提交？", ((TextView) ask.findViewById(R.id.hints)).getText().toString());
		ask.findViewById(R.id.dialog_btn_negative).performClick();
		// The started-intent queue is empty: the negative button started nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Activity holder = memberPhotos(members, "王有福");
		int idPhotos = count(holder, "个人身份证");
		takePhoto(holder, "个人身份证");
		// The member's photo screen is finished by hand and the list brought back, as happens when
		// a user returns.
		holder.finish();
		backTo(members);

		// now submitted at once; the uploading screen opens while the photos go
		members.findViewById(R.id.upload_btn).performClick();
		Intent uploading = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UpLoadingFactory.class.getName(), IntentUtil.getContentFactoryClass(uploading));
		Map<String, JSONObject> byType = new HashMap<String, JSONObject>();
		// Both new requests are awaited, and they are keyed by type, since their order is not
		// relied on.
		List<JSONObject> got = awaitRequests("file/image", sent + 2);
		for (JSONObject photo : got.subList(sent, sent + 2)) {
			byType.put(photo.getString("type"), photo);
		}
		// The household photo carries the residence id as fid. The member's photo carries the
		// member id as fid, the residence id as other, and the member's name.
		assertEquals("1", byType.get("B03003").getString("tag"));
		assertEquals("R003", byType.get("B03003").getString("fid"));
		assertEquals("3", byType.get("C01008").getString("tag"));
		assertEquals("M006", byType.get("C01008").getString("fid"));
		assertEquals("R003", byType.get("C01008").getString("other"));
		assertEquals("王有福", byType.get("C01008").getString("name"));

		// the server keeps them: the household's and the member's photos count one more
		Activity again = householdPhotos();
		assertEquals(holderPhotos + 1, count(again, "户主照片"));
		assertEquals(idPhotos + 1, count(memberPhotos(members(again), "王有福"), "个人身份证"));
	}
}
