/*
 * Drives the contacts screens in Robolectric after logging in through HomeScreens. The tests cover
 * opening the contacts tab, filtering by search text, a group SMS, tapping a row to dial or text,
 * recent contacts kept in the local database, and reloading after a failed load. The tall h2000dp
 * qualifier gives the list room to lay out every row, because row only looks at the ListView's
 * child views, which exist only for rows on screen. Each test settles after anything that loads
 * from the server, and close hands clean-up to screens.close() after each test.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.login.vo.LoginInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import elmero.uiframe.activity.TabBrowserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ContactsTest {

	private final HomeScreens screens = new HomeScreens();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@After
	public void close() {
		screens.close();
	}

	/** The contacts screen: the main tab screen's second tab. */
	private TabBrowserActivity openContacts() throws Exception {
		TabBrowserActivity main = screens.logInToMainTab();
		main.getTabHost().setCurrentTab(2);
		// Gives the contacts load 1.5 s to answer before the screen is read.
		TestServer.settle(1500);
		// The main screen's current activity is itself a tab screen holding the contact lists,
		// hence the cast.
		return (TabBrowserActivity) main.getCurrentActivity();
	}

	/**
	 * Returns the clickable layout of the rendered row whose name text equals name; fail throws
	 * when no row matches, so the final return null is never reached.
	 */
	private static View row(Activity list, String name) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.tv_contact_name);
			if (title != null && name.contentEquals(title.getText())) {
				return rows.getChildAt(i).findViewById(R.id.contact_list_item_layout);
			}
		}
		fail(name + " is not listed");
		return null;
	}

	@Test
	public void twoTabsOneSearchAndAnSmsToAllOfATab() throws Exception {
		TabBrowserActivity contacts = openContacts();
		// Assertions match the form each line takes: #id followed by the quoted text.
		String text = HomeScreens.text(contacts);
		assertTrue(text, text.contains("#title \"通讯录\""));
		assertTrue(text, text.contains("#toptab_text \"贫困户\""));
		assertTrue(text, text.contains("#toptab_text \"部门\""));
		// notes/index.action tag 1: the village's households
		assertTrue(text, text.contains("#tv_type \"贫困户联系人\""));
		assertTrue(text, text.contains("#tv_contact_name \"张大山\""));
		assertTrue(text, text.contains("#tv_contact_name \"陈阿婆\""));

		((EditText) contacts.findViewById(R.id.ed_search)).setText("王");
		TestServer.settle(200);
		// The filtered list lives in the tab's current child activity, so that is what gets read.
		text = HomeScreens.text(contacts.getCurrentActivity());
		assertTrue(text, text.contains("#tv_contact_name \"王有福\""));
		assertFalse(text, text.contains("#tv_contact_name \"张大山\""));
		((EditText) contacts.findViewById(R.id.ed_search)).setText("");
		// The filter is cleared before the group SMS so that it goes to the whole tab, as the
		// expected numbers below require.
		TestServer.settle(200);

		// The group SMS goes to the mobile numbers of the tab shown; 陈阿婆 has a landline.
		HomeScreens.forgetStarted();
		HomeScreens.click(contacts, R.id.backicon);
		Intent sms = HomeScreens.started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The numbers are joined with ';', ending in one, and the landline contact is left out.
		assertEquals("smsto:13912340001;13912340002;13912340003;", sms.getDataString());

		// tag 2: the departments
		contacts.getTabHost().setCurrentTab(2);
		TestServer.settle(1500);
		text = HomeScreens.text(contacts.getCurrentActivity());
		assertTrue(text, text.contains("#tv_type \"部门联系人\""));
		assertTrue(text, text.contains("#tv_contact_name \"镇扶贫办\""));
		assertTrue(text, text.contains("#tv_contact_name \"镇卫生院\""));
		HomeScreens.click(contacts, R.id.backicon);
		// Even a single number keeps the trailing ';'.
		assertEquals("smsto:13600136003;", HomeScreens.started().getDataString());
	}

	@Test
	public void aRowDialsOrTextsAndIsKeptAsARecentContact() throws Exception {
		// The households list is the current child activity of the contacts tab screen.
		Activity poor = openContacts().getCurrentActivity();

		row(poor, "李秀英").performClick();
		// The row click shows a dialog with the contact's name and number, each on its own line,
		// which is what the assertions look for.
		Dialog peek = ShadowDialog.getLatestDialog();
		String text = HomeScreens.text(peek);
		assertTrue(text, text.contains("李秀英\n"));
		assertTrue(text, text.contains("13912340002\n"));

		HomeScreens.forgetStarted();
		peek.findViewById(R.id.rl_message).performClick();
		Intent sms = HomeScreens.started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Texting one contact gives a single number with no trailing ';', unlike the group SMS.
		assertEquals("smsto:13912340002", sms.getDataString());

		peek.findViewById(R.id.rl_phone).performClick();
		// Dialing also records the contact as recent; settle lets the list refresh before the
		// screen is read.
		TestServer.settle(200);
		Intent dial = HomeScreens.started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13912340002", dial.getDataString());
		text = HomeScreens.text(poor);
		// indexOf finds the first occurrence, so the contact must first appear under the recent
		// header and before the households header.
		int recent = text.indexOf("#tv_type \"最近联系人\"");
		assertTrue(text, recent >= 0 && recent < text.indexOf("#tv_contact_name \"李秀英\"")
				&& text.indexOf("#tv_contact_name \"李秀英\"") < text.indexOf("#tv_type \"贫困户联系人\""));

		// kept in the local DB: a new contacts screen shows it too
		text = HomeScreens.text(screens.open("", "contact_poor"));
		assertTrue(text, text.contains("#tv_type \"最近联系人\""));

		// a landline is not texted
		row(poor, "陈阿婆").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_message).performClick();
		assertEquals("非手机号码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theErrorRowsRefreshLoadsTheListAgain() throws Exception {
		TabBrowserActivity main = screens.logInToMainTab();
		LoginInfo login = LoginUtil.getLoginInfo();
		// The real token is kept so the sign-in can be restored before the refresh.
		String tk = login.getTk();
		// an expired sign-in: the server answers with no contacts, and none are recent
		login.setTk("expired");
		main.getTabHost().setCurrentTab(2);
		TestServer.settle(1500);
		// Two levels down: the main tab screen, then the contacts tab screen, then its current
		// list activity.
		Activity poor = ((TabBrowserActivity) main.getCurrentActivity()).getCurrentActivity();
		assertFalse(HomeScreens.text(poor).contains("#tv_contact_name"));

		// Only after the token is restored can the refresh bring the contacts back.
		login.setTk(tk);
		HomeScreens.click(poor, R.id.btn_refresh);
		assertTrue(HomeScreens.text(poor).contains("#tv_contact_name \"张大山\""));
	}
}
