/*
 * Logs in and opens the year help-plan screen through its helpPoor path, in two ways. Flagged as
 * the village's plan, it must show the village plan text. Given a residence id and no flag, it
 * must show that household's plan and not the village plan's heading. The path, show and assert
 * helpers come from VillageScreens.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;

/** poor_help_plan: the year's help plan of a village or a household. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class YearHelpPlanTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void showsTheVillagesPlan() throws Exception {
		TestSession.logIn();
		Bundle bundle = new Bundle();
		// The flag is set both in the bundle handed to path and as an extra on the built intent.
		bundle.putBoolean("isVillageHelpPlan", true);
		Intent intent = path("年度帮扶计划", "helpPoor://poor_help_plan", bundle);
		intent.putExtra("isVillageHelpPlan", true);
		assertShows(show(intent), "#title \"年度帮扶计划\"",
				"#content \"2024年石桥村帮扶计划\n\n1. 建成屋顶光伏项目，增加村集体收入。");
	}

	@Test
	public void showsAHouseholdsPlan() throws Exception {
		TestSession.logIn();
		// No bundle and no flag here; the residence id alone selects the household.
		Intent intent = path("年度帮扶计划", "helpPoor://poor_help_plan", null);
		intent.putExtra("key_intent_residence_id", "R002");
		Activity plan = show(intent);
		assertShows(plan, "#content \"落实低保政策，危房改造申报。");
		assertNotShown(plan, "石桥村帮扶计划");
	}
}
