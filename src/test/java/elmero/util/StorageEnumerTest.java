/*
 * Tests StorageEnumer.getStorageItems against volumes planted in the shadow StorageManager and
 * sizes planted in ShadowStatFs. Each volume is first added and then given block counts, in total,
 * free and available order. The asserts expect the data directory first, followed by the external
 * SD card, the USB disk and the emulated volume. A volume with no free blocks, or one whose path
 * lies outside /dev, is expected to be left out. findMountPath is tested only on inputs whose
 * answer does not depend on the host.
 */
package elmero.util;

import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Storage volumes as the platform lists them, measured and sorted by kind. */
@RunWith(RobolectricTestRunner.class)
public class StorageEnumerTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get(); // the application's own start-up request goes to the stand-in
	}

	/**
	 * Adds a mounted volume, using the same path as its id, its directory and its description;
	 * only the removable and emulated flags vary between calls.
	 */
	private static void addVolume(Context context, String path, boolean removable, boolean emulated) {
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(path, new File(path), path,
				UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsRemovable(removable).setIsEmulated(emulated).build());
	}

	@Test
	public void storageItemsAreMeasuredAndTyped() {
		Context app = RuntimeEnvironment.getApplication();
		String data = Environment.getDataDirectory().getAbsolutePath();
		// Data holds 1000 blocks, with 600 free and 500 available, so its item reports 500 ×
		// BLOCK_SIZE available.
		ShadowStatFs.registerStats(data, 1000, 600, 500);
		// paths under /dev/ that nothing mounts count as devices of their own
		addVolume(app, "/dev/h11-card", true, false);
		ShadowStatFs.registerStats("/dev/h11-card", 2000, 1500, 1200);
		addVolume(app, "/dev/h11Usb", true, false);
		ShadowStatFs.registerStats("/dev/h11Usb", 100, 50, 40);
		addVolume(app, "/dev/h11-shared", false, true); // measures as /data: the same storage
		ShadowStatFs.registerStats("/dev/h11-shared", 1000, 600, 500);
		addVolume(app, "/dev/h11-full", true, false); // no free space: left out
		ShadowStatFs.registerStats("/dev/h11-full", 100, 0, 0);
		addVolume(app, "/nowhere/h11", true, false); // no device: left out

		StorageEnumer.StorageItem[] items = StorageEnumer.getStorageItems(app);
		// Five volumes plus data make six candidates; the full volume and /nowhere/h11 drop out,
		// which leaves 4.
		assertEquals(4, items.length);
		assertEquals(data, items[0].getMountedPath());
		assertEquals(StorageEnumer.STORAGE_TYPE_DATA, items[0].getType());
		assertEquals(500L * ShadowStatFs.BLOCK_SIZE, items[0].getAvailSize());
		assertEquals("/dev/h11-card", items[1].getDevicePath());
		assertEquals(StorageEnumer.STORAGE_TYPE_EXTERNAL_SDCARD, items[1].getType());
		assertEquals(2000L * ShadowStatFs.BLOCK_SIZE, items[1].getTotalSize());
		assertEquals(StorageEnumer.STORAGE_TYPE_USB_DISK, items[2].getType());
		assertEquals(StorageEnumer.STORAGE_TYPE_EMULATED, items[3].getType());
	}

	/** Which mount holds a partition depends on the host's mounts; these two answers do not. */
	@Test
	public void findMountPathOfPresentAndAbsentPartitions() {
		// A file under /proc and a path that does not exist are both expected to give the empty
		// string rather than null.
		assertEquals("", StorageEnumer.findMountPath("/proc/self/status"));
		assertEquals("", StorageEnumer.findMountPath("/h11/no/such/partition"));
	}
}
