/*
 * Opens the help-policy tabs for the village and for a household, and checks each tab's count
 * summary, money total and project rows. plan_complete switches which list a tab shows. The
 * refresh test runs the plan tab's load a second time and expects the same counts, so the second
 * load must replace what the first one counted rather than add to it. Every screen is reached
 * through VillageScreens' show, currentTab and clickTab.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import elmero.uiframe.activity.ListBrowserActivity;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;

/** help_policy_TAB: the plan policy tab (plan_policy_factory) and the all policy tab (help_policy_factory). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HelpPolicyTabTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void showsTheVillagesProjectsByPlanAndByStatus() throws Exception {
		TestSession.logIn();
		Intent intent = path("帮扶施策", "helpPoor://help_policy_TAB", null);
		intent.putExtra("key_intent_help_project_is_residence_type", false);
		Activity tabs = show(intent);
		assertShows(tabs, "#title \"帮扶施策\"", "#toptab_text \"计划施策\"", "#toptab_text \"全部施策\"");

		// planned / unplanned / terminated, the money put in and the people who gain
		Activity plan = currentTab(tabs);
		// The three counts, split by slashes, are planned, unplanned and terminated projects, one
		// of each here.
		assertShows(plan, "#tv_project_sum \"1/1/1\"", "#tv_already_sum \"39万元\"");
		assertEquals(Arrays.asList("屋顶光伏发电 产业扶贫"), rows(plan));
		click(plan, R.id.plan_complete);
		assertEquals(Arrays.asList("村道硬底化一期 基础设施"), rows(plan));

		// in progress / completed / all
		Activity all = clickTab(tabs, "全部施策");
		// On the all tab the counts are in progress, completed and all: 1, 1 and 3.
		assertShows(all, "#tv_project_sum \"1/1/3\"", "#tv_already_sum \"39万元\"");
		assertEquals(Arrays.asList("屋顶光伏发电 产业扶贫"), rows(all));
		click(all, R.id.plan_complete);
		assertEquals(Arrays.asList("村道硬底化一期 基础设施"), rows(all));
	}

	@Test
	public void aRefreshOfThePlanTabCountsEachProjectOnce() throws Exception {
		TestSession.logIn();
		Intent intent = path("帮扶施策", "helpPoor://help_policy_TAB", null);
		intent.putExtra("key_intent_help_project_is_residence_type", false);
		Activity plan = currentTab(show(intent));

		((ListBrowserActivity) plan).doRefresh();
		TestServer.settle(1500);
		// If each project were counted twice, this summary would read 2/2/2 instead.
		assertShows(plan, "#tv_project_sum \"1/1/1\"", "#tv_already_sum \"39万元\"");
		assertEquals(Arrays.asList("屋顶光伏发电 产业扶贫"), rows(plan));
	}

	@Test
	public void showsTheHouseholdsProjectsByPlanAndByStatus() throws Exception {
		TestSession.logIn();
		Intent intent = path("帮扶施策", "helpPoor://help_policy_TAB", null);
		intent.putExtra("key_intent_help_project_is_residence_type", true);
		intent.putExtra("key_intent_residence_id", "R001");
		Activity tabs = show(intent);

		Activity plan = currentTab(tabs);
		// The household's money total is shown in 元, not in 万元 as the village's is.
		assertShows(plan, "#tv_project_sum \"1/1/0\"", "#tv_already_sum \"6000元\"");
		assertEquals(Arrays.asList("养猪补助 产业扶贫"), rows(plan));

		Activity all = clickTab(tabs, "全部施策");
		assertShows(all, "#tv_project_sum \"1/1/2\"");
		assertEquals(Arrays.asList("技能培训 就业扶贫"), rows(all));
	}
}
