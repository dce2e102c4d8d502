/*
 * Opens the person center after logging in and checks the user and version shown, the update
 * dialog, the feedback link, and logging out. The logout test counts the stored LoginInfo rows
 * before and after, and blocks the app's process exit with a SecurityManager so the test can
 * observe it. The manager that was in place is restored whatever happens.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.login.vo.LoginInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PersonCenterTest {

	private final HomeScreens screens = new HomeScreens();

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@After
	public void close() {
		screens.close();
	}

	private Activity openPersonCenter() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return screens.open(app.getString(R.string.tab_person_center), "person_center");
	}

	@Test
	public void showsTheUserAndVersionChecksForAnUpdateAndOpensFeedback() throws Exception {
		TestSession.logIn();
		Activity center = openPersonCenter();
		String text = HomeScreens.text(center);
		assertTrue(text, text.contains("#username \"admin\""));
		// The installed version is 1.0, below the server's 1.1, so an update is offered.
		assertTrue(text, text.contains("#version_number \"1.0\""));

		// data.json's app is version 1.1
		HomeScreens.click(center, R.id.rl_update);
		Dialog update = ShadowDialog.getLatestDialog();
		text = HomeScreens.text(update);
		assertTrue(text, text.contains("广东扶贫 1.1 版本升级"));
		assertTrue(text, text.contains("1. 新增入户走访签到"));
		update.dismiss();

		// Emptied so that startNext gets the feedback screen this click started.
		HomeScreens.forgetStarted();
		HomeScreens.click(center, R.id.rl_feedback);
		text = HomeScreens.text(screens.startNext());
		assertTrue(text, text.contains("#title \"意见反馈\""));
		assertTrue(text, text.contains("#upload_btn \"提交\""));
	}

	@Test
	public void logOutForgetsTheLoginAndEndsTheApp() throws Exception {
		TestSession.logIn();
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication());
		// Logging in stores exactly one login record.
		assertEquals(1, db.findAll(LoginInfo.class).size());
		Activity center = openPersonCenter();

		HomeScreens.click(center, R.id.rl_exit);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(HomeScreens.text(ask).contains("是否退出当前账号"));
		// The app ends its process; the host keeps it and has the exit come back as an exception.
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so only an exit is blocked; checkExit turns the exit
		// into an exception that carries its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ask.findViewById(R.id.dialog_btn_positive).performClick();
			fail("the app did not exit");
		} catch (SecurityException e) {
			// The confirmed logout is expected to exit with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally, so later tests run under the manager that was there before.
			System.setSecurityManager(before);
		}
		// By the time of the exit, the stored login has been deleted and the screen is finishing.
		assertTrue(db.findAll(LoginInfo.class).isEmpty());
		assertTrue(center.isFinishing());
	}
}
