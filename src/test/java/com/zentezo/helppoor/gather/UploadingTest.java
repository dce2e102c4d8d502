/*
 * Checks the uploading screen opened through its helpPoor path with two texts. It must show both
 * texts and a countdown from 3 that drops one step per second of main-looper time, and it must
 * ignore back. When the countdown ends, it must start the village's household list and finish both
 * itself and the village screen opened before it. logIn comes first so that screens queued by
 * earlier work do not interfere.
 */
package com.zentezo.helppoor.gather;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.datafactory.PoorFamilyListFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elmero.uiframe.util.IntentUtil;

import static com.zentezo.helppoor.gather.GatherScreens.later;
import static com.zentezo.helppoor.gather.GatherScreens.logIn;
import static com.zentezo.helppoor.gather.GatherScreens.path;
import static com.zentezo.helppoor.gather.GatherScreens.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen shown after a submit or a draft, which then returns to the village's households. */
@RunWith(RobolectricTestRunner.class)
public class UploadingTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	private static String text(Activity screen, int id) {
		// Reads the text of the view with this id, which must be a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void countsDownThenOpensTheHouseholdsAndClosesTheGatheringScreens() throws Exception {
		logIn();
		// a screen that closes when the upload is handed over, as the gathering screens do
		Activity village = show(path("石桥村", "helpPoor://village_baseic_info"));
		// Confirmed open first, so its finishing at the end can only follow from the uploading
		// screen.
		assertFalse(village.isFinishing());

		Intent intent = path("", "helpPoor://uploading");
		intent.putExtra("key_intent_uploadview_text1", "暂存成功");
		intent.putExtra("key_intent_uploadview_text2", "请于有网络的情况下重新提交数据.");
		Activity uploading = show(intent);
		assertEquals("暂存成功", text(uploading, R.id.upload_text1));
		assertEquals("请于有网络的情况下重新提交数据.", text(uploading, R.id.upload_text2));
		assertEquals("3", text(uploading, R.id.tv_second));
		// One second on the clock takes the count from 3 to 2.
		later(1000);
		assertEquals("2", text(uploading, R.id.tv_second));
		// back does not leave it
		assertTrue(uploading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		later(1000);
		assertEquals("1", text(uploading, R.id.tv_second));

		Intent households = null;
		// Polls up to 50 times at 100 ms for the household list, since it starts only after the
		// last tick.
		for (int i = 0; i < 50 && households == null; i++) {
			TestServer.settle(100);
			households = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(households);
		// The list is identified by its content factory class and title, not by its activity
		// class.
		assertEquals(PoorFamilyListFactory.class.getName(), IntentUtil.getContentFactoryClass(households));
		assertEquals("石桥村", IntentUtil.getTitleText(households));
		// Lets the finishing that follows the start take effect before both screens are checked.
		TestServer.settle(300);
		assertTrue(uploading.isFinishing());
		assertTrue(village.isFinishing());
	}
}
