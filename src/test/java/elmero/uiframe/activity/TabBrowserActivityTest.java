/*
 * Opens the main tab screen from the intent the login leaves behind and checks how its tabs are
 * arranged and switched. Tab index 0 is a hidden DummyView placeholder, so the real tabs start at
 * 1. Each tab's screen is an embedded activity reached through getCurrentActivity. Tapping a tab,
 * or a navigation view on the main page, changes the current tab.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.ScreenText;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.widget.DummyView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main tab screen, opened as the login screen opens it, hosts each tab's screen as an
 * embedded activity behind a hidden placeholder tab at index 0.
 */
@RunWith(RobolectricTestRunner.class)
public class TabBrowserActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** Logs in through the login screen and opens the tab screen it starts. */
	private static TabBrowserActivity openMainTab() throws Exception {
		// Logging in starts the tab screen. Its intent is taken from the application shadow and
		// checked to be for TabBrowserActivity before the screen is built.
		TestSession.logIn();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TabBrowserActivity.class.getName(), intent.getComponent().getClassName());
		TabBrowserActivity tabs = Robolectric.buildActivity(TabBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		return tabs;
	}

	@Test
	public void theMainTabShowsItsFirstTabAndSwitchesOnATap() throws Exception {
		TabBrowserActivity tabs = openMainTab();
		TabHost host = tabs.getTabHost();
		TabWidget bar = host.getTabWidget();
		// Five tab views: the placeholder plus four real tabs.
		assertEquals(5, bar.getTabCount());
		assertTrue(bar.getChildTabViewAt(0) instanceof DummyView);
		assertEquals(View.GONE, bar.getChildTabViewAt(0).getVisibility());
		// The first real tab is current, at index 1 because of the placeholder.
		assertEquals(1, host.getCurrentTab());
		Activity mainPage = tabs.getCurrentActivity();
		assertTrue(mainPage instanceof ListBrowserActivity);
		assertTrue(ScreenText.describe(tabs), ScreenText.describe(tabs).contains("扶贫动态"));

		bar.getChildTabViewAt(2).performClick();
		TestServer.settle(1500);
		assertEquals(2, host.getCurrentTab());
		// This tab embeds a nested TabBrowserActivity rather than a list screen.
		assertTrue(tabs.getCurrentActivity() instanceof TabBrowserActivity);
		String contacts = ScreenText.describe(tabs);
		assertTrue(contacts, contacts.contains("张大山") && contacts.contains("陈阿婆"));
		assertTrue(contacts, !contacts.contains("扶贫动态"));

		bar.getChildTabViewAt(1).performClick();
		TestServer.settle(500);
		// Switching back returns the same activity instance, so an embedded screen is kept, not
		// rebuilt, when its tab is left.
		assertSame(mainPage, tabs.getCurrentActivity());
	}

	@Test
	public void theMainPageNavigationCountsThePlaceholderTab() throws Exception {
		TabBrowserActivity tabs = openMainTab();
		Activity mainPage = tabs.getCurrentActivity();

		// The main page's navigation views select tabs by an index that counts the placeholder. An
		// index off by one would land on the neighbouring tab and fail the name check.
		mainPage.findViewById(R.id.ll_main_contract_nav).performClick();
		TestServer.settle(500);
		assertEquals("通讯录", currentTabName(tabs));

		mainPage.findViewById(R.id.ll_main_search_nav).performClick();
		TestServer.settle(500);
		assertEquals("工作任务", currentTabName(tabs));
	}

	private static String currentTabName(TabBrowserActivity tabs) {
		return ((TextView) tabs.getTabHost().getCurrentTabView().findViewById(R.id.tab_tv)).getText().toString();
	}
}
