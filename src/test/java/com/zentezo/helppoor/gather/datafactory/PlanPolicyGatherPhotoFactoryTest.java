/*
 * Follows the village's help-policy tab screen to its project photos and takes one photo. Submit
 * must first ask for the amount by toast and start nothing. With the amount and month typed,
 * submit must empty the row, start the uploading screen after a delay, and send one image request
 * carrying type, tag, fund and month but no fid. Wi-Fi is set active before the screens open.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.IntentUtil;

import static com.zentezo.helppoor.gather.GatherScreens.awaitRequests;
import static com.zentezo.helppoor.gather.GatherScreens.later;
import static com.zentezo.helppoor.gather.GatherScreens.logIn;
import static com.zentezo.helppoor.gather.GatherScreens.network;
import static com.zentezo.helppoor.gather.GatherScreens.next;
import static com.zentezo.helppoor.gather.GatherScreens.path;
import static com.zentezo.helppoor.gather.GatherScreens.photos;
import static com.zentezo.helppoor.gather.GatherScreens.row;
import static com.zentezo.helppoor.gather.GatherScreens.show;
import static com.zentezo.helppoor.gather.GatherScreens.takePhoto;
import static com.zentezo.helppoor.gather.GatherScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of the photo list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class PlanPolicyGatherPhotoFactoryTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void theVillagesPlanPhotoGoesUpWithItsFundAndMonth() throws Exception {
		logIn();
		network(ConnectivityManager.TYPE_WIFI, 0);
		// 帮扶施策 of the village: its 采集 icon opens the photos of the village's plan
		TabBrowserActivity tabs = (TabBrowserActivity) show(path("帮扶施策", "helpPoor://help_policy_TAB"));
		// The share icon of the tab screen starts the project photos screen, which next() opens.
		tabs.findViewById(R.id.shareicon).performClick();
		Activity photos = next();
		assertEquals("项目资料", ((TextView) photos.findViewById(R.id.title)).getText().toString());
		// with no count, and boxes for the amount and the time
		assertEquals("村项目共有佐证材料 投入资金（元） 投入时间 年 月", row(photos, "村项目共有佐证材料"));

		takePhoto(photos, "村项目共有佐证材料");
		assertEquals(1, photos(photos, "村项目共有佐证材料"));
		// Counted after the photo is taken, so only the request the submit sends is new.
		int sent = TestServer.get().getRequests("file/image").size();

		// the amount is wanted first
		photos.findViewById(R.id.upload_btn).performClick();
		assertEquals("涉及金额不能为空", ShadowToast.getTextOfLatestToast());
		// With 1500 ms run on the clock and still nothing started, the toast is shown to have
		// stopped the submit.
		later(1500);
		assertNull(shadowOf(photos).getNextStartedActivity());

		// The fund box opens under its own header, the month box under the date header; the year
		// box is left untouched.
		type(photos, "村项目共有佐证材料", R.id.fund_rl, R.id.fund_edit, "3000");
		type(photos, "村项目共有佐证材料", R.id.date_rl, R.id.month_edit, "5");
		photos.findViewById(R.id.upload_btn).performClick();
		// The row is emptied as soon as the submit is accepted.
		assertEquals(0, photos(photos, "村项目共有佐证材料"));
		// The uploading screen starts after a delay, so the clock is advanced before looking for
		// it.
		later(1500);
		Intent uploading = shadowOf(photos).getNextStartedActivity();
		assertEquals(UpLoadingFactory.class.getName(), IntentUtil.getContentFactoryClass(uploading));

		// The first request after those counted is this photo's.
		JSONObject photo = awaitRequests("file/image", sent + 1).get(sent);
		assertEquals("A06000", photo.getString("type"));
		assertEquals("4", photo.getString("tag"));
		assertEquals("3000", photo.getString("fund"));
		assertEquals("5", photo.getString("month"));
		// The request names no household, so it has no fid field.
		assertFalse(photo.has("fid"));
	}
}
