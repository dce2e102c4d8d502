/*
 * Opens the login screen, fills in USER and PASSWORD, and clicks the button. It then waits in up
 * to 100 settle rounds of about 50 ms for LoginUtil.loginInfo to be set, and returns
 * LoginUtil.getLoginInfo().
 */
package com.zentezo.helppoor;

import android.widget.EditText;

import com.zentezo.helppoor.login.LoginActivity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.login.vo.LoginInfo;

import org.robolectric.Robolectric;

/** Logs in through the login screen, as a user does, against the server stand-in's user. */
public final class TestSession {

	public static final String USER = "admin";
	public static final String PASSWORD = "123456";

	private TestSession() {
	}

	public static LoginInfo logIn() throws Exception {
		TestServer.get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edittextLoginName)).setText(USER);
		((EditText) login.findViewById(R.id.edittextLoginPassword)).setText(PASSWORD);
		// The app keeps the logged-in user in this static; a new log-in sets it again.
		LoginUtil.loginInfo = null;
		login.findViewById(R.id.buttonLogin).performClick();
		// If no answer comes, the loop just ends and whatever getLoginInfo returns is handed back;
		// nothing fails here.
		for (int i = 0; i < 100 && LoginUtil.loginInfo == null; i++) {
			TestServer.settle(50);
		}
		return LoginUtil.getLoginInfo();
	}
}
