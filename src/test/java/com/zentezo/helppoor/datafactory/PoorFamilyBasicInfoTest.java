/*
 * Drives the household basic-info screen the way the household list opens it: a helpPoor path
 * intent carrying a residence id, started and settled through VillageScreens, then read back as
 * described screen text. One test checks the shown fields, the house picture and the dialler
 * intent of the phone field. One follows each button into the screen it starts. One checks that,
 * for a residence id the server has no record of, a button only shows a wait toast. The
 * tall-screen qualifier keeps every field laid out, so each one appears in the described text.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** poor_family_basic_info: a household's basic information, and its buttons to the household's other screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PoorFamilyBasicInfoTest {

	@BeforeClass
	public static void server() throws Exception {
		// Runs once before any test of the class, so whatever TestServer.get brings up is in place
		// before the first screen loads.
		TestServer.get();
	}

	/** As a row of the household list opens it. */
	private static Activity household(String holder, String residenceId) throws Exception {
		// The screen is opened with an empty bundle, not null, and finds its household only
		// through the residence-id extra; the holder's name becomes the title.
		Intent intent = path(holder, "helpPoor://poor_family_basic_info", new Bundle());
		intent.putExtra("key_intent_residence_id", residenceId);
		return show(intent);
	}

	@Test
	public void showsTheHouseholdsBasicInfo() throws Exception {
		TestSession.logIn();
		Activity info = household("张大山", "R001");
		assertShows(info, "#title \"张大山\"", "#tv_basic \"一般农户\"", "#tv_poorProperty \"一般贫困户\"",
				"#tv_reasonone \"因病\"", "#tv_reasontwo \"缺技术\"", "#tv_reasonthree \"缺资金\"",
				"#tv_familyIncome \"18600.0元\"", "#tv_familyAvgIncome \"6200.0元\"", "#tv_houseDangerLevel \"B级\"",
				"#tv_familyAddress \"石桥村东街12号\"", "#qiandao_mission_name_tv \"走访贫困户张大山\"",
				"#tv_contact_tel \"13912340001\"", "#tv_village_info \"家庭成员\"");
		// the picture of the house, loaded from the server
		assertEquals("64x48", pagerPicture(info));

		click(info, R.id.tv_contact_tel);
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The phone field only pre-fills the dialler (ACTION_DIAL) with a tel: URI of the shown
		// number; it does not place the call.
		assertEquals("tel:13912340001", dial.getDataString());
	}

	@Test
	public void buttonsOpenTheHouseholdsScreens() throws Exception {
		TestSession.logIn();
		Activity info = household("李秀英", "R002");

		// rich_route: DropPoorTrackTest
		assertShows(clickThrough(info, R.id.village_info), "#tv_housename \"李秀英\"", "#tv_position \"(1/2)\"");
		assertShows(clickThrough(info, R.id.help_plan), "#content \"落实低保政策，危房改造申报。");
		Activity tabs = clickThrough(info, R.id.help_method);
		assertShows(currentTab(tabs), "#tv_project_name \"危房改造\"");
		assertShows(clickThrough(info, R.id.input_fund), "#title_income_status \"户资金投入概况\"",
				"#allFund_number \"3000元\"");
	}

	@Test
	public void buttonsOfAHouseholdTheServerDoesNotKnowAskToWait() throws Exception {
		TestSession.logIn();
		Activity info = household("无此户", "R999");
		// Drains every intent queued so far, since getNextStartedActivity removes one per call;
		// the assertNull below then speaks only for the help-plan click.
		while (shadowOf(info).getNextStartedActivity() != null) {
			// forgets the screens started so far
		}
		click(info, R.id.help_plan);
		assertEquals("请稍后!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());
	}
}
