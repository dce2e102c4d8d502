/*
 * Logs in to the main tab screen and checks the home page: the news from the test data, the
 * banner, the follow button's dialogs, and the nav buttons that switch tabs or start screens. Each
 * test takes the page as the main tab screen's current activity, and HomeScreens closes every
 * screen after the test. Where a click starts an activity instead of switching tabs, the queue of
 * started intents is emptied first, so the intent read is the one this click started.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.item.AbstractListItemData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainPageTest {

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
	public void showsTheNewsAndOpensAnItemInTheBrowser() throws Exception {
		Activity page = screens.logInToMainTab().getCurrentActivity();
		String text = HomeScreens.text(page);
		// data.json: the first news group feeds the carousel, the others are listed under their
		// category.
		assertTrue(text, text.contains("#tv_pic_title \"石桥村光伏发电项目并网\""));
		assertTrue(text, text.contains("#tv_news_title \"扶贫动态\""));
		assertTrue(text, text.contains("#tv_news_title \"全县召开精准扶贫推进会\""));
		assertTrue(text, text.contains("#tv_news_date \"2024-05-10\""));
		assertTrue(text, text.contains("#tv_news_title \"政策法规\""));
		assertTrue(text, text.contains("#tv_news_title \"贫困家庭学生资助办法\""));
		// Opening the home page also shows a notice dialog, which is the latest dialog at this
		// point.
		assertTrue(HomeScreens.text(ShadowDialog.getLatestDialog()).contains("最新公告"));

		HomeScreens.forgetStarted();
		HomeScreens.click(page, R.id.view_news_view);
		Intent news = HomeScreens.started();
		assertEquals(WapBrowserActivity.class.getName(), news.getComponent().getClassName());
		// The news item opens the in-app browser at the server's page for that item's id.
		assertEquals(TestServer.get().getBaseUrl() + "news/page.html?id=4", news.getStringExtra("url"));
	}

	@Test
	public void theBannerKeepsOneSlidePerPictureWhenItsRowIsDrawnAgain() throws Exception {
		Activity page = screens.logInToMainTab().getCurrentActivity();
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// Item 0 of the list is the banner.
		AbstractListItemData banner = (AbstractListItemData) list.getItemAtPosition(0);
		// data.json: the carousel group has three pictures; the list drew the row once already
		View row = banner.getView(0, list);
		assertEquals(3, ((ViewPager) row.findViewById(R.id.view_pager)).getAdapter().getCount());
	}

	@Test
	public void theFollowButtonShowsItsCodeAndOnALongPressOnlyTheDownloadCode() throws Exception {
		Activity page = screens.logInToMainTab().getCurrentActivity();
		View follow = page.findViewById(R.id.ll_main_follow);
		follow.performClick();
		assertTrue(HomeScreens.text(ShadowDialog.getLatestDialog()).contains("扫描二维码关注我们"));
		// the long press is consumed, so its release brings no follow code over the download code
		assertTrue(follow.performLongClick());
		assertTrue(HomeScreens.text(ShadowDialog.getLatestDialog()).contains("扫描二维码下载应用"));
	}

	@Test
	public void theNavButtonsOpenTheirScreens() throws Exception {
		TabBrowserActivity main = screens.logInToMainTab();

		// contacts: the contacts tab (2, after the hidden first tab)
		HomeScreens.click(main.getCurrentActivity(), R.id.ll_main_contract_nav);
		// Tab indexes count the hidden tab 0, so contacts is tab 2 and the work task tab is 3.
		assertEquals(2, main.getTabHost().getCurrentTab());

		// map: the work task tab, on its work map tab
		main.getTabHost().setCurrentTab(1);
		HomeScreens.click(main.getCurrentActivity(), R.id.ll_main_map_nav);
		assertEquals(3, main.getTabHost().getCurrentTab());
		TabBrowserActivity task = (TabBrowserActivity) main.getCurrentActivity();
		// The work task screen is itself a tab screen; its tab 2 is the work map and its tab 1 the
		// village list.
		assertEquals(2, task.getTabHost().getCurrentTab());

		// search: the work task tab, on its village list
		main.getTabHost().setCurrentTab(1);
		HomeScreens.click(main.getCurrentActivity(), R.id.ll_main_search_nav);
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertEquals(1, task.getTabHost().getCurrentTab());
		assertTrue(HomeScreens.text(task.getCurrentActivity()).contains("#tv_villagename \"石桥村\""));

		// V club: its web page, as the client is not installed
		main.getTabHost().setCurrentTab(1);
		// Emptied so that started returns the intent this click started.
		HomeScreens.forgetStarted();
		HomeScreens.click(main.getCurrentActivity(), R.id.ll_main_vpclub_nav);
		Intent vclub = HomeScreens.started();
		assertEquals(WapBrowserActivity.class.getName(), vclub.getComponent().getClassName());
		assertEquals("http://lnyph5.vpclub.cn/newactivity/index.html", vclub.getStringExtra("url"));

		// the setting icon: the person center
		HomeScreens.click(main.getCurrentActivity(), R.id.setting_icon);
		// The setting icon starts an activity, so startNext starts it and its title is read.
		assertTrue(HomeScreens.text(screens.startNext()).contains("#title \"个人中心\""));
	}
}
