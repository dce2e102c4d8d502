/*
 * Checks that the app is HelpPoorApplication and the package's launch intent names LoginActivity.
 * The screen built from that intent must show the name saved under sp_login, along with the
 * password field, login button and find-password link.
 */
package com.zentezo.helppoor.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.utils.SPUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void startsOnTheLoginScreenWithTheRememberedName() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof HelpPoorApplication);
		// Saved before the activity is built, since the screen reads it while setting up.
		SPUtils.put(app, "sp_login", "admin");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

		assertEquals("admin", ((EditText) login.findViewById(R.id.edittextLoginName)).getText().toString());
		assertNotNull(login.findViewById(R.id.edittextLoginPassword));
		assertNotNull(login.findViewById(R.id.buttonLogin));
		assertNotNull(login.findViewById(R.id.textviewFindPW));
	}
}
