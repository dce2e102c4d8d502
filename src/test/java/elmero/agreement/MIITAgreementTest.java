/*
 * Checks the agreement gate: `checkSignedContract` stays false until `signContract` runs, and the
 * signing is kept in storage, not only in the static cache. The two static flags are reset after
 * each test. The test also resets them itself to make the check read the stored value again.
 */
package elmero.agreement;

import android.app.Application;

import com.zentezo.helppoor.TestServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MIITAgreementTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@After
	public void unsign() {
		// the answer is kept per process; a signed agreement would make every later screen call
		// the native FrameActivity.onAfterCreate, which no library provides
		ReflectionHelpers.setStaticField(MIITAgreement.class, "gSignedAgreement", false);
		ReflectionHelpers.setStaticField(MIITAgreement.class, "gReadSignedAgreement", false);
	}

	@Test
	public void refusesUntilTheAgreementIsSignedAndRemembersTheSigning() {
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(MIITAgreement.checkSignedContract(app));
		// Asking twice stays false, so checking does not sign as a side effect.
		assertFalse(MIITAgreement.checkSignedContract(app));

		MIITAgreement.signContract(app);
		assertTrue(MIITAgreement.checkSignedContract(app));
		// read back from the stored flag, as a new process would
		unsign();
		// Both cached flags are false again, so this true can come only from the flag
		// `signContract` stored.
		assertTrue(MIITAgreement.checkSignedContract(app));
	}
}
