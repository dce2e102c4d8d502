/*
 * Goes from the household's photos to its member list and on to one member's photos. It takes
 * three personal photos, deletes one, and checks the row count. After returning to the list, it
 * checks the list's kind count, then checks that both photos remain when the member's photos open
 * again. The member list came through show, so backTo can replay its return before its counts are
 * read.
 */
package com.zentezo.helppoor.gather.datafactory;

import android.app.Activity;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.zentezo.helppoor.gather.GatherScreens.backTo;
import static com.zentezo.helppoor.gather.GatherScreens.grid;
import static com.zentezo.helppoor.gather.GatherScreens.householdPhotos;
import static com.zentezo.helppoor.gather.GatherScreens.logIn;
import static com.zentezo.helppoor.gather.GatherScreens.member;
import static com.zentezo.helppoor.gather.GatherScreens.memberPhotos;
import static com.zentezo.helppoor.gather.GatherScreens.members;
import static com.zentezo.helppoor.gather.GatherScreens.photos;
import static com.zentezo.helppoor.gather.GatherScreens.row;
import static com.zentezo.helppoor.gather.GatherScreens.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A tall screen, so that every row of the photo list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class FamilyMemberGatherPhotoFactoryTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	private static String typeCount(Activity members, String name) {
		// The count reads kinds with photos over kinds in all: 1/11 once a member has photos of
		// one kind.
		return ((TextView) member(members, name).findViewById(R.id.gather_fm_phtoInfo_type_count)).getText().toString();
	}

	@Test
	public void aMembersPhotoIsKeptForThemAndCountedInTheMemberList() throws Exception {
		logIn();
		Activity members = members(householdPhotos());
		Activity photos = memberPhotos(members, "陈美玲");
		assertEquals("陈美玲", ((TextView) photos.findViewById(R.id.title)).getText().toString());
		// A row with no photos reads its title and 0张.
		assertEquals("个人照片 0张", row(photos, "个人照片"));

		takePhoto(photos, "个人照片");
		assertEquals(1, photos(photos, "个人照片"));
		takePhoto(photos, "个人照片");
		takePhoto(photos, "个人照片");
		assertEquals(3, photos(photos, "个人照片"));
		// its x takes a photo away
		grid(photos, "个人照片").getChildAt(0).findViewById(R.id.delete_markView).performClick();
		TestServer.settle(300);
		assertEquals(2, photos(photos, "个人照片"));

		// 完成 goes back to the list, which counts the kinds of photo each member has
		photos.findViewById(R.id.upload_btn).performClick();
		assertTrue(photos.isFinishing());
		backTo(members);
		// Three photos less one deleted are still one kind, so 1/11; the other member stays at
		// 0/11.
		assertEquals("1/11", typeCount(members, "陈美玲"));
		assertEquals("0/11", typeCount(members, "王有福"));

		// opened again, the member's photos kept are there still
		Activity again = memberPhotos(members, "陈美玲");
		assertEquals(2, photos(again, "个人照片"));
	}
}
