/*
 * Opens the fourth tab of the logged-in main tab browser and checks, through the text dump from
 * HomeScreens, that the tab browser it opens shows the work-task title, both top tabs and the
 * village row. It then checks that this browser's third tab holds a map view. Each test gets its
 * own HomeScreens, which is closed after the test.
 */
package com.zentezo.helppoor.datafactory;

import com.zentezo.helppoor.TestServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import elmero.uiframe.activity.TabBrowserActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkTaskTest {

	private final HomeScreens screens = new HomeScreens();

	@BeforeClass
	public static void server() throws Exception {
		// Fetches the shared TestServer once, before any test opens a screen.
		TestServer.get();
	}

	@After
	public void close() {
		screens.close();
	}

	@Test
	public void itsTabsAreTheVillageListAndTheWorkMap() throws Exception {
		TabBrowserActivity main = screens.logInToMainTab();
		// Tab indexes count from zero, so 3 is the fourth tab; settle gives the opened screen's
		// loads time to answer before its text is read.
		main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
		TestServer.settle(1500);
		TabBrowserActivity task = (TabBrowserActivity) main.getCurrentActivity();
		String text = HomeScreens.text(task);
		assertTrue(text, text.contains("#title \"工作任务\""));
		assertTrue(text, text.contains("#toptab_text \"查询与采集\""));
		assertTrue(text, text.contains("#toptab_text \"工作地图\""));
		assertTrue(text, text.contains("#tv_villagename \"石桥村\""));

		// The same kind of click on the inner browser: index 2 is its third tab.
		task.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		TestServer.settle(1500);
		text = HomeScreens.text(task.getCurrentActivity());
		assertTrue(text, text.contains("MapView #mapview"));
	}
}
