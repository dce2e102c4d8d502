/*
 * Opens the search-result screen directly, with the search term as the key_intent_residence_search
 * extra and an empty title, then reads its rows. Part of a holder's name is enough to match. A
 * term with no match in the user's village yields a single empty-state row instead of an empty
 * list.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;

import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PoorFamilySearchTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	private static Activity search(String holder) throws Exception {
		// The title argument is empty; the screen's own title is what the tests check as the
		// result heading.
		Intent intent = path("", "helpPoor://poor_family_search", null);
		intent.putExtra("key_intent_residence_search", holder);
		return show(intent);
	}

	@Test
	public void findsTheHouseholdsByTheHoldersName() throws Exception {
		TestSession.logIn();
		Activity found = search("李秀");
		assertShows(found, "#title \"查询结果\"");
		assertEquals(Arrays.asList("1 李秀英 低保贫困户 因残、缺劳力 帮扶人： 王帮扶 13912340002"), rows(found));
	}

	@Test
	public void saysSoWhenNoHolderMatches() throws Exception {
		TestSession.logIn();
		// 刘水生 lives in another village, so he is not found either
		assertEquals(Arrays.asList("暂无数据"), rows(search("刘水生")));
	}
}
