/*
 * Opens the village's household list by its helpPoor path and checks the rows it pages in, then
 * follows the header buttons and the search box into their screens. Rows are read from the
 * ListView's laid-out children, so the tall-screen qualifier is what lets all four households and
 * both footer rows be on screen at once.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;

import java.time.Duration;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PoorFamilyListTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	@Test
	public void listsTheVillagesHouseholdsPageByPage() throws Exception {
		TestSession.logIn();
		Activity list = show(path("石桥村", "helpPoor://poor_list", null));
		// the list asks for the next page by itself when the first one fits on the screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		TestServer.settle(1500);

		// Each row is its visible texts joined by spaces, so the numbered households come first
		// and the two footer rows follow as rows of their own.
		assertEquals(Arrays.asList(
				"1 张大山 一般贫困户 因病、缺技术、缺资金 帮扶人： 王帮扶 13912340001",
				"2 李秀英 低保贫困户 因残、缺劳力 帮扶人： 王帮扶 13912340002",
				"3 王有福 一般贫困户 缺资金 帮扶人： 赵帮扶 13912340003",
				"4 陈阿婆 五保贫困户 自身发展动力不足、因病 帮扶人： 赵帮扶 0763-5550004",
				"没有更多数据了",
				"已经到底了，点击回到顶部"), rows(list));
		assertShows(list, "#title \"石桥村\"");
	}

	@Test
	public void headerButtonsOpenTheVillagesScreens() throws Exception {
		TestSession.logIn();
		Activity list = show(path("石桥村", "helpPoor://poor_list", null));

		// rich_route: DropPoorTrackTest
		assertShows(clickThrough(list, R.id.village_info), "#tv_village_charger_name \"李建国\"");
		// A bare string with no #id matches that text wherever it appears on the help-plan screen.
		assertShows(clickThrough(list, R.id.help_plan), "2024年石桥村帮扶计划");
		Activity tabs = clickThrough(list, R.id.help_method);
		assertShows(tabs, "#title \"帮扶施策\"");
		assertShows(currentTab(tabs), "#tv_project_name \"屋顶光伏发电\"");
		assertShows(clickThrough(list, R.id.input_fund), "村资金投入概况", "#allFund_number \"58万元\"");

		// the search box: nothing to search for only says so; a name opens the results
		while (shadowOf(list).getNextStartedActivity() != null) {
			// forgets the screens started so far
		}
		click(list, R.id.btn_search);
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		((EditText) list.findViewById(R.id.ed_search)).setText("李");
		Activity found = clickThrough(list, R.id.btn_search);
		assertShows(found, "#title \"查询结果\"", "#tv_poor_name \"李秀英\"");
		// A search that opens its results also empties the box on the list screen.
		assertEquals("", ((EditText) list.findViewById(R.id.ed_search)).getText().toString());
	}
}
