/*
 * Logs in to the main tab screen, clicks each of its four visible tabs and checks one text that
 * each screen shows. It then waits on the wall clock for the keep-alive request the screen sends.
 * The keep-alive test counts the server's country/get.action requests before logging in, so only
 * requests sent after that point count.
 */
package com.zentezo.helppoor.datafactory;

import android.widget.TabWidget;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.login.vo.LoginInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import elmero.uiframe.activity.TabBrowserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainTabTest {

	private final HomeScreens screens = new HomeScreens();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@After
	public void close() {
		screens.close();
	}

	@Test
	public void theFourTabsOpenTheirScreens() throws Exception {
		TabBrowserActivity main = screens.logInToMainTab();
		String text = HomeScreens.text(main);
		assertTrue(text, text.contains("#tab_tv \"首页\""));
		assertTrue(text, text.contains("#tab_tv \"通讯录\""));
		assertTrue(text, text.contains("#tab_tv \"工作任务\""));
		assertTrue(text, text.contains("#tab_tv \"数据报表\""));

		// Tab 0 is the hidden placeholder the framework puts first; the four tabs follow it.
		String[] shows = {"#title \"广东扶贫\"", "#tv_contact_name \"张大山\"", "#tv_villagename \"石桥村\"",
				"#total_population \"总人口：1208人\""};
		TabWidget tabs = main.getTabHost().getTabWidget();
		// Five tabs: the hidden placeholder and the four that are shown.
		assertEquals(5, tabs.getTabCount());
		for (int i = 1; i <= 4; i++) {
			tabs.getChildTabViewAt(i).performClick();
			TestServer.settle(1500);
			assertEquals(i, main.getTabHost().getCurrentTab());
			text = HomeScreens.text(main.getCurrentActivity());
			// shows is indexed from 0 while the tabs start at 1, hence i - 1.
			assertTrue(text, text.contains(shows[i - 1]));
		}
	}

	/**
	 * The keep-alive runs on a java.util.Timer, on its own thread and the wall clock, which
	 * Robolectric's clock does not drive: this waits for its first run, 10 s after the screen opens.
	 */
	@Test
	public void tenSecondsAfterOpeningItAsksForTheVillageToKeepTheSessionAlive() throws Exception {
		int before = TestServer.get().getRequests("country/get.action").size();
		long opened = System.currentTimeMillis();
		screens.logInToMainTab();
		LoginInfo login = LoginUtil.getLoginInfo();

		List<JSONObject> asked;
		long waited;
		// The loop stops once a new request has arrived and 10 s have passed, or after 20 s at
		// most; the assertion below tells a timeout apart. A request seen before 10 s does not end
		// the loop, so the last request read is one that came after the timer's first run was due.
		do {
			TestServer.settle(250);
			asked = TestServer.get().getRequests("country/get.action");
			waited = System.currentTimeMillis() - opened;
		} while ((asked.size() == before || waited < 10000) && waited < 20000);
		assertTrue("no keep-alive request", asked.size() > before);
		JSONObject last = asked.get(asked.size() - 1);
		// The request must carry the logged-in user's country_id and token.
		assertEquals(login.getCountry_id(), last.getString("country_id"));
		assertEquals(login.getTk(), last.getString("tk"));
	}
}
