/*
 * Checks that NoneAuthenticator reports no user as logged in and answers a login attempt by
 * sending only the failure PendingIntent.
 */
package elmero.uiframe.authen;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoneAuthenticatorTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void nobodyIsLoggedInAndEveryLoginFails() {
		Application app = RuntimeEnvironment.getApplication();
		AbstractAuthenticator authenticator = new NoneAuthenticator(app);
		// Two argument values, 0 and 1, are checked, and both give false.
		assertFalse(authenticator.isLogged(0));
		assertFalse(authenticator.isLogged(1));

		// Two broadcast PendingIntents with distinct actions let the recorded broadcast show which
		// one the authenticator sent.
		PendingIntent logged = PendingIntent.getBroadcast(app, 1, new Intent("test.LOGGED"), PendingIntent.FLAG_IMMUTABLE);
		PendingIntent failed = PendingIntent.getBroadcast(app, 2, new Intent("test.LOGIN_FAILED"), PendingIntent.FLAG_IMMUTABLE);
		authenticator.tryLogin(0, true, logged, failed);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Exactly one broadcast was recorded: the failure intent was sent and the success intent
		// was not.
		assertEquals(1, sent.size());
		assertEquals("test.LOGIN_FAILED", sent.get(0).getAction());
	}
}
