/*
 * Checks the household photo screen. After a help-visit photo is taken on its row, the next step
 * stays blocked until both the record box and the person box are filled; each empty box is
 * reported by a toast, and nothing starts. Once both are filled, the button starts the member list
 * with the household's entity and no location. That list shows both members at 0/11, with a submit
 * button.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.entity.PoorFamilyBasicInfoEntity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.zentezo.helppoor.gather.GatherScreens.householdPhotos;
import static com.zentezo.helppoor.gather.GatherScreens.logIn;
import static com.zentezo.helppoor.gather.GatherScreens.photos;
import static com.zentezo.helppoor.gather.GatherScreens.row;
import static com.zentezo.helppoor.gather.GatherScreens.show;
import static com.zentezo.helppoor.gather.GatherScreens.takePhoto;
import static com.zentezo.helppoor.gather.GatherScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of the photo list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class HouseholdPhotoFactoryTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void aVisitPhotoNeedsItsRecordAndPersonThenTheMembersFollow() throws Exception {
		logIn();
		Activity photos = householdPhotos();
		assertEquals("王有福", ((TextView) photos.findViewById(R.id.name)).getText().toString());
		assertEquals("户口本 0张", row(photos, "户口本"));

		takePhoto(photos, "户帮扶动态照片");
		assertEquals(1, photos(photos, "户帮扶动态照片"));
		// A photo on one row leaves the other rows at their own counts.
		assertEquals(0, photos(photos, "户主照片"));

		// a visit photo not yet submitted wants what was done and who was there
		photos.findViewById(R.id.upload_btn).performClick();
		// The record is checked before the person, so the first toast is about the record.
		assertEquals("事项记录不能为空", ShadowToast.getTextOfLatestToast());
		type(photos, "户帮扶动态照片", R.id.recordTv, R.id.record_edt, "送去化肥两袋");
		photos.findViewById(R.id.upload_btn).performClick();
		assertEquals("人物不能为空", ShadowToast.getTextOfLatestToast());
		// Nothing has been started from the screen while a box is empty.
		assertNull(shadowOf(photos).getNextStartedActivity());
		type(photos, "户帮扶动态照片", R.id.meetedTv, R.id.meeted_edt, "王有福");

		photos.findViewById(R.id.upload_btn).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The next intent carries the household entity with the residence id that was opened, and
		// no location, since the picker went on without a position.
		assertEquals("R003", ((PoorFamilyBasicInfoEntity) next.getSerializableExtra("key_intent_family_info")).getResidence_id());
		assertNull((BDLocation) next.getParcelableExtra("key_intent_location_info"));
		// Opened from this intent by hand, because taking it off the queue above means next()
		// would not find it.
		Activity members = show(next);
		String text = com.zentezo.helppoor.ScreenText.describe(members);
		assertTrue(text, text.contains("#title \"家庭成员\""));
		assertTrue(text, text.contains("#gather_fm_phtoInfo_name \"王有福\""));
		assertTrue(text, text.contains("#gather_fm_phtoInfo_name \"陈美玲\""));
		assertTrue(text, text.contains("#gather_fm_phtoInfo_type_count \"0/11\""));
		assertTrue(text, text.contains("#upload_btn \"提交上传\""));
	}
}
