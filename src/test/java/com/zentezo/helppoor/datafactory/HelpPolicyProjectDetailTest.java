/*
 * Opens a project's detail from the help-policy plan tab, for the village or for one household,
 * and checks the fields and pictures it shows. planTab sets the flag that chooses village or
 * household projects, adds the residence id for a household, and returns the tab currently shown.
 * The household test switches the list before opening a project, to check that the detail still
 * belongs to the household.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HelpPolicyProjectDetailTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	private static Activity planTab(boolean household) throws Exception {
		Intent intent = path("帮扶施策", "helpPoor://help_policy_TAB", null);
		// The flag is set in both cases; the residence id is set only for a household.
		intent.putExtra("key_intent_help_project_is_residence_type", household);
		if (household) {
			intent.putExtra("key_intent_residence_id", "R001");
		}
		return currentTab(show(intent));
	}

	@Test
	public void showsAVillageProjectWithItsPictures() throws Exception {
		TestSession.logIn();
		Activity detail = clickThrough(planTab(false), R.id.project_layout);

		assertShows(detail, "#title \"屋顶光伏发电\"", "#tv_type \"产业扶贫\"", "#tv_expect_sum \"30万元\"",
				"#tv_pre_input_text \"实际投入\"", "#tv_real_sum \"18万元\"", "#tv_start_time \"2024-01-10\"",
				"#tv_status \"进行中\"", "#tv_plan \"计划内\"", "#tv_scale \"60%\"");
		// its one picture, taken before the work began, loaded from the server
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter().getCount());
		// The one picture loaded into the pager is expected to be 64 by 48.
		assertEquals("64x48", pagerPicture(detail));
	}

	@Test
	public void aHouseholdProjectStaysTheHouseholdsAfterTheListIsSwitched() throws Exception {
		TestSession.logIn();
		Activity plan = planTab(true);
		// plan_complete switches the list shown, so the project clicked comes from the second
		// list.
		click(plan, R.id.plan_complete);
		Activity detail = clickThrough(plan, R.id.project_layout);

		assertShows(detail, "#title \"技能培训\"", "#tv_pre_input_text \"扶持资金\"", "#tv_plan \"计划外\"");
		// its photos are gathered for the household's project
		detail.findViewById(R.id.shareicon).performClick();
		// The share icon starts the gathering screen; its extras must carry the household's
		// residence id, the photo type class and the id of the project shown.
		Intent gather = shadowOf(detail).getNextStartedActivity();
		assertEquals("R001", gather.getStringExtra("key_intent_residence_id"));
		assertEquals(200003, gather.getIntExtra("key_intent_photo_type_class", 0));
		assertEquals("H02", gather.getStringExtra("residenceProjectId"));
	}
}
