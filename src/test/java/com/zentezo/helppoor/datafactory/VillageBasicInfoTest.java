/*
 * Opens the village basic-info screen and checks the charger's fields, a sample of the figure
 * rows, the picture pager and the dialler intent of the charger's phone number. Rows are checked
 * by membership rather than as a whole list, so adding or reordering other figures leaves the test
 * passing.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class VillageBasicInfoTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void showsTheVillagesPicturesChargerAndFigures() throws Exception {
		TestSession.logIn();
		Activity info = show(path("村基本情况", "helpPoor://village_baseic_info", new Bundle()));

		assertShows(info, "#title \"石桥村\"", "#tv_village_charger_name \"李建国\"",
				"#tv_village_charger_job \"驻村第一书记\"", "#tv_village_charger_phone_number \"13800138001\"");
		List<String> rows = rows(info);
		// 自然村数 first and 牲畜存栏 last of the 22; 贫困户数 and 贫困人口 count the village's households
		assertTrue(rows.toString(), rows.contains("自然村数（个） 6"));
		assertTrue(rows.toString(), rows.contains("贫困户数（户） 4"));
		assertTrue(rows.toString(), rows.contains("贫困人口（人） 8"));
		assertTrue(rows.toString(), rows.contains("牲畜存栏（头） 960"));
		// only the village picture (type 99) of its two is in the pager, loaded from the server
		assertEquals(1, ((ViewPager) info.findViewById(R.id.view_pager)).getAdapter().getCount());
		// The 64x48 size comes only from a BitmapDrawable, so a placeholder that is not a bitmap
		// gives null and fails here.
		assertEquals("64x48", pagerPicture(info));

		info.findViewById(R.id.tv_village_charger_phone_number).performClick();
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800138001", dial.getDataString());
	}
}
