/*
 * Checks that PackageSignatureChecker refuses a binder caller unless its package is signed with a
 * known certificate, and that it also refuses the app itself outside a binder call and a uid that
 * no package owns. A caller is faked by installing a PackageInfo with one signature, mapping a uid
 * to that package and setting the uid as the binder's calling uid.
 */
package elmero.uiframe.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import elmero.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageSignatureCheckerTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void refusesCallersNotSignedWithOneOfTheKnownCertificates() {
		Application app = RuntimeEnvironment.getApplication();
		// this app itself, outside a binder call
		assertFalse(PackageSignatureChecker.isCallValid(app));

		// a caller signed with another certificate
		byte[] cert = "another publisher".getBytes();
		PackageInfo caller = new PackageInfo();
		caller.packageName = "com.example.caller";
		caller.signatures = new Signature[] { new Signature(cert) };
		shadowOf(app.getPackageManager()).installPackage(caller);
		shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.example.caller");
		// The reported hash is the hex MD5 of the certificate bytes exactly as given.
		assertEquals(Utils.getHexMD5Str(cert), PackageSignatureChecker.getSignatureMd5Hex("com.example.caller", app));
		ShadowBinder.setCallingUid(10123);
		assertFalse(PackageSignatureChecker.isCallValid(app));

		// a uid no package has
		ShadowBinder.setCallingUid(10999);
		assertFalse(PackageSignatureChecker.isCallValid(app));
	}
}
