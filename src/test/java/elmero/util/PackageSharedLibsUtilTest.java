/*
 * Tests that PackageSharedLibsUtil.cachePackageSharedLibsForAbi copies the right native libraries
 * out of the installed APK. The test builds a small zip in the cache folder and points the app's
 * ApplicationInfo.sourceDir at it. It then expects exactly one file, libbdmap.so with the armeabi
 * bytes, in app_lib under the data directory, and expects jni.libpath to name that folder. The
 * finally block restores jni.libpath, so other tests in the same JVM see the value they started
 * with.
 */
package elmero.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The armeabi libraries of the installed APK are copied to app_lib. */
@RunWith(RobolectricTestRunner.class)
public class PackageSharedLibsUtilTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	/**
	 * Writes one entry whose content is short text, so the copied file can be checked by content
	 * rather than by name alone.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	@Test
	public void armeabiLibrariesAreCopiedFromTheApk() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File apk = new File(app.getCacheDir(), "installed.apk");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		// Only this entry should survive: the x86 entry is another ABI, notalib.so lacks the lib
		// prefix, and assets/ lies outside lib/; the count of 1 below depends on all three being
		// skipped.
		put(zip, "lib/armeabi/libbdmap.so", "arm code");
		put(zip, "lib/x86/libbdmap.so", "x86 code");
		put(zip, "lib/armeabi/notalib.so", "no lib prefix");
		put(zip, "assets/libfake.so", "not under lib/");
		zip.close();
		// Edits the package record that the shadow package manager hands out, so the util sees the
		// zip as the installed APK.
		ApplicationInfo ai = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		ai.sourceDir = apk.getPath();
		// Saved first because the call under test sets this JVM-wide property.
		String oldLibPath = System.getProperty("jni.libpath");
		try {
			PackageSharedLibsUtil.cachePackageSharedLibsForAbi(app, false);

			File libDir = new File(ai.dataDir, "app_lib");
			assertEquals(libDir.getPath(), System.getProperty("jni.libpath"));
			String[] names = libDir.list();
			assertEquals(1, names.length);
			// 64 bytes is more than the 8 bytes of "arm code", so one read takes the whole file.
			byte[] buf = new byte[64];
			FileInputStream in = new FileInputStream(new File(libDir, "libbdmap.so"));
			int n = in.read(buf);
			in.close();
			assertEquals("arm code", new String(buf, 0, n, "UTF-8"));
			// After the copy, hasUnzipFiles is expected to report nothing left to unpack into the
			// folder.
			assertFalse(PackageSharedLibsUtil.hasUnzipFiles(libDir));
			assertTrue(new File(libDir, "libbdmap.so").lastModified() > 0);
		} finally {
			if (oldLibPath == null) {
				System.clearProperty("jni.libpath");
			} else {
				System.setProperty("jni.libpath", oldLibPath);
			}
		}
	}
}
