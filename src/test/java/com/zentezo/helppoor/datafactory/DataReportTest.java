/*
 * Logs in, opens the data report from its helpPoor path under the data tab's name, and checks the
 * village totals and household list it draws from the test server. It then opens one household's
 * own report by clicking that household's row. Both tests share one HomeScreens, whose screens are
 * all closed after each test, so no screen outlives the test that opened it.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DataReportTest {

	private final HomeScreens screens = new HomeScreens();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@After
	public void close() {
		screens.close();
	}

	/**
	 * Logging in comes first because HomeScreens.start lets the screen load right away, so the
	 * session must already exist when the report asks for its data.
	 */
	private Activity openDataReport() throws Exception {
		TestSession.logIn();
		return screens.open(RuntimeEnvironment.getApplication().getString(R.string.tab_data), "path_data_report");
	}

	@Test
	public void showsTheVillageOverviewAndItsHouseholds() throws Exception {
		String text = HomeScreens.text(openDataReport());
		// data.json: 石桥村 has 1208 villagers; its households 8 members, 2 of them in a household
		// out of poverty (overall); the latest score 78.5.
		assertTrue(text, text.contains("#total_population \"总人口：1208人\""));
		assertTrue(text, text.contains("#total_poor_population \"贫困人口：8人\""));
		// The rate is derived from the two counts above: 8 poor out of 1208 is 0.662%, shown to
		// two places as 0.66%.
		assertTrue(text, text.contains("#poor_population_rate \"贫困发生率：0.66%\""));
		assertTrue(text, text.contains("#drop_poor_population \"脱贫人口：2人\""));
		// The latest score of 78.5 is expected to be shown as a whole number, 79.
		assertTrue(text, text.contains("#totle_score \"综合得分：79分\""));
		assertTrue(text, text.contains("DataReportPieChart #pieChart"));
		assertTrue(text, text.contains("#tv_villagename \"张大山\""));
		assertTrue(text, text.contains("#tv_villagename \"陈阿婆\""));
	}

	@Test
	public void aHouseholdOpensItsOwnReport() throws Exception {
		Activity report = openDataReport();
		// A ListView has children only for the rows it has laid out; the 2000dp-tall screen from
		// the config gives room for every household, so the search can find rows past the first
		// few.
		ListView rows = (ListView) report.findViewById(android.R.id.list);
		View row = null;
		// The loop stops at the first row whose name matches, and rows without the name view are
		// skipped.
		for (int i = 0; i < rows.getChildCount() && row == null; i++) {
			TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.tv_villagename);
			if (name != null && "李秀英".contentEquals(name.getText())) {
				// The click goes to the item layout inside the row, not to the row itself, because
				// that layout is the view that starts the report.
				row = rows.getChildAt(i).findViewById(R.id.village_list_item_layout);
			}
		}
		if (row == null) {
			fail("李秀英 is not listed");
		}
		// Intents started while the report was opening are dropped, so startNext starts only the
		// one this click started.
		HomeScreens.forgetStarted();
		row.performClick();
		String text = HomeScreens.text(screens.startNext());
		// data.json: 李秀英's latest month
		assertTrue(text, text.contains("#title \"数据报表-李秀英\""));
		assertTrue(text, text.contains("#average_income_target_value1 \"6000元\""));
		assertTrue(text, text.contains("#average_income_real_value1 \"4500元\""));
		assertTrue(text, text.contains("#free_edu_real_value \"1.0\""));
		assertTrue(text, text.contains("#social_protect_real_value \"50.0%\""));
		assertTrue(text, text.contains("#houseDanger_Level_real_value \"危房X级\""));
		assertTrue(text, text.contains("#total_score_value \"55.0\""));
	}
}
