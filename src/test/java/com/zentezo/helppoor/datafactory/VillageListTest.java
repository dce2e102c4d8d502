/*
 * Opens the village list for the logged-in user and checks that its single village row opens that
 * village's household list. It also checks that the tip banner, once closed, is absent from a
 * freshly started list as well.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;

/** village_list: the user's village, which opens its households. */
@RunWith(RobolectricTestRunner.class)
public class VillageListTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void listsTheUsersVillageWhichOpensItsHouseholds() throws Exception {
		TestSession.logIn();
		Activity list = show(path("", "helpPoor://village_list", null));
		// The row's texts, the village name and the arrow, are joined by one space.
		assertEquals(Arrays.asList("石桥村 >"), rows(list));

		Activity households = clickThrough(list, R.id.village_list_item_layout);
		assertShows(households, "#title \"石桥村\"", "#tv_poor_name \"张大山\"");
	}

	@Test
	public void theTipOnceClosedStaysClosed() throws Exception {
		TestSession.logIn();
		Activity list = show(path("", "helpPoor://village_list", null));
		assertShows(list, "#fun_tips_layout");
		click(list, R.id.fun_tip_cancel);
		assertNotShown(list, "#fun_tips_layout");

		// A new activity instance is built here, so the closed state must outlive the first
		// screen.
		assertNotShown(show(path("", "helpPoor://village_list", null)), "#fun_tips_layout");
	}
}
