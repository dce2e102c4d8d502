/*
 * Opens the member screen for residence R001 and walks its arrows: the right arrow steps forward,
 * the left arrow from the first member wraps to the last, and the position label tracks the index
 * as (i/n).
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;

/** poor_family_basic_member: a household's members, one at a time between the arrows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PoorFamilyMemberTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void showsTheMembersOneByOne() throws Exception {
		TestSession.logIn();
		Intent intent = path("家庭成员", "helpPoor://poor_family_basic_member", null);
		intent.putExtra("key_intent_residence_id", "R001");
		Activity members = show(intent);

		// the holder has his photo; the others have none yet
		assertShows(members, "#title \"家庭成员\"", "#tv_housename \"张大山\"", "#tv_position \"(1/3)\"",
				"#tv_collect_status \"已采集\"", "#tv_memberSex \"男\"", "#tv_identityno \"441823196805120011\"",
				"#tv_relative \"户主\"", "#tv_training_req \"种植技术\"", "ImageView #iv_pic_in");
		click(members, R.id.iv_right);
		assertShows(members, "#tv_housename \"刘桂花\"", "#tv_position \"(2/3)\"", "#tv_collect_status \"未采集\"",
				"#tv_memberSex \"女\"", "#tv_skill_info \"缝纫\"");
		// Without a photo, the ImageView does not appear in the described text at all.
		assertNotShown(members, "ImageView #iv_pic_in");
		// from the first member, left goes round to the last
		click(members, R.id.iv_left);
		click(members, R.id.iv_left);
		assertShows(members, "#tv_housename \"张小明\"", "#tv_position \"(3/3)\"");
	}
}
