/*
 * Opens the fund-detail screen from a row of the village or household fund summary built by
 * VillageInputFundTest, and checks the heading, the total, the year and one row per month. For the
 * village it also opens the year pop window and picks the second year. It then checks that the
 * window closes and the rows switch to that year's months.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** input_fund_detail: one fund by year and month, opened from a row of the fund summary. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VillageInputFundDetailTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void showsAVillageFundByMonthAndSwitchesYears() throws Exception {
		TestSession.logIn();
		// The summary's city-finance row starts the detail screen; clickThrough opens that started
		// intent as a new activity.
		Activity detail = clickThrough(VillageInputFundTest.villageFunds(), R.id.rl_hcCity);
		assertShows(detail, "#title_income_status \"累计帮扶市_地级市财政\"", "#total_income \"9万元\"",
				"#finance_year \"2024\"");
		assertEquals(Arrays.asList("1 4万元"), rows(detail));

		// the year pop window lists the years, latest first; picking 2023 shows its months
		click(detail, R.id.finance_downarrow);
		// The latest pop window shown anywhere in the app is taken, so the arrow click must be the
		// last thing to open one.
		PopupWindow years = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(years.isShowing());
		ListView yearList = (ListView) years.getContentView().findViewById(R.id.listview);
		assertEquals(2, yearList.getAdapter().getCount());
		assertEquals("2023", yearList.getAdapter().getItem(1));
		// Position 1 with id 1 is the second, older year; the 100 ms settle lets the reload after
		// the pick answer.
		yearList.performItemClick(null, 1, 1);
		TestServer.settle(100);
		assertFalse(years.isShowing());
		assertShows(detail, "#finance_year \"2023\"");
		assertEquals(Arrays.asList("3 5万元"), rows(detail));
	}

	@Test
	public void showsAHouseholdFundByMonth() throws Exception {
		TestSession.logIn();
		Activity detail = clickThrough(VillageInputFundTest.householdFunds("R001"), R.id.rl_center_finance);
		assertShows(detail, "#title_income_status \"累计中央和省_中央财政\"", "#total_income \"5000元\"",
				"#finance_year \"2023\"");
		assertEquals(Arrays.asList("5 5000元"), rows(detail));
	}
}
