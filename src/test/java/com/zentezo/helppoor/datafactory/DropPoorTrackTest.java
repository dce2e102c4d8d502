/*
 * Opens the drop-poor track for a village and for a household through VillageScreens' path, show
 * and clickThrough helpers, then checks the score chart as drawn and the indicator rows. chart
 * draws the BrokenLineView onto a bitmap canvas and reads back Robolectric's record of the texts
 * and circles drawn. The tall xhdpi config gives the chart a real size to draw in. A household
 * without a track shows only a no-data row.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.common.view.BrokenLineView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLegacyCanvas;

import static com.zentezo.helppoor.datafactory.VillageScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drop-poor track (DropPoorTrackFactory) of a village and of a household: the score chart and the indicators. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp-xhdpi")
public class DropPoorTrackTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** Draws the screen's score chart; returns its month labels, then each point's height, as drawn. */
	private static List<String> chart(Activity track) {
		// The chart is the first child of its holder; the instanceof check fails the test early if
		// another view is found there.
		View chart = ((ViewGroup) track.findViewById(R.id.brokenLineView_ly)).getChildAt(0);
		assertTrue(chart instanceof BrokenLineView);
		// The bitmap takes the view's laid-out size so draw has a canvas to record into; a zero
		// width or height would make createBitmap throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			String text = drawn.getDrawnTextEvent(i).text;
			// Only six-character texts are kept, which picks the month labels out of the other
			// texts the chart draws.
			if (text.length() == 6) {
				seen.add(text);
			}
		}
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			// Circle centers are measured down from the top; subtracting from the view's height
			// turns each into a height above the bottom, so a higher score gives a larger number.
			seen.add(String.valueOf(Math.round(chart.getHeight() - drawn.getDrawnCircle(i).centerY)));
		}
		return seen;
	}

	@Test
	public void showsTheVillagesScoresAndIndicators() throws Exception {
		TestSession.logIn();
		Activity track = clickThrough(show(path("石桥村", "helpPoor://poor_list", null)), R.id.rich_route);

		assertShows(track, "#title \"脱贫轨迹\"");
		// from the second month on, each month's score is a point; 78.5 in March is drawn above 72 in February
		List<String> chart = chart(track);
		// The list holds the two labels first, then the point heights, so indexes 2 and 3 are the
		// two points; a third label would shift them.
		assertEquals(Arrays.asList("202402", "202403"), chart.subList(0, 2));
		assertTrue(chart.toString(), Integer.parseInt(chart.get(3)) > Integer.parseInt(chart.get(2)));
		assertEquals(Arrays.asList("综合得分走势",
				"01 贫困发生率 目标： 3.00% 实际： 2.80% 权重  30%",
				"02 自筹扶贫资金 目标： 20万元 实际： 21万元 权重  10%",
				"03 道路硬底化 目标： 达标 实际： 达标 权重  10%",
				"04 农村饮水保障 目标： 达标 实际： 达标 权重  10%",
				"05 贫困村通电 目标： 达标 实际： 达标 权重  10%",
				"06 贫困村通广播电视 目标： 达标 实际： 达标 权重  10%",
				"07 贫困村通宽带网络 目标： 达标 实际： 达标 权重  10%",
				"08 贫困村医疗设施建设 目标： 达标 实际： 达标 权重  10%",
				"已经到底了，点击回到顶部"), rows(track));
	}

	@Test
	public void showsAHouseholdsScoresAndIndicators() throws Exception {
		TestSession.logIn();
		Intent intent = path("张大山", "helpPoor://poor_family_basic_info", new Bundle());
		// The residence id extra picks the household whose track the screen loads.
		intent.putExtra("key_intent_residence_id", "R001");
		Activity track = clickThrough(show(intent), R.id.rich_route);

		List<String> chart = chart(track);
		assertEquals(Arrays.asList("202402", "202403"), chart.subList(0, 2));
		assertTrue(chart.toString(), Integer.parseInt(chart.get(3)) > Integer.parseInt(chart.get(2)));
		assertEquals(Arrays.asList("综合得分走势",
				"01 家庭人均可支配收入 目标： 6000.0 实际： 6200.00元 权重  20%",
				"02 低保五保政策落实 目标： 达标 实际： 达标 权重  15%",
				"03 住房保障 目标： 达标 实际： 未达标 权重  15%",
				"04 义务教育 目标： 1.0 实际： 1.0 权重  15%",
				"05 医疗保障 目标： 达标 实际： 达标 权重  15%",
				"06 社会保障 目标： 达标 实际： 未达标 权重  10%",
				"07 帮扶到户 目标： 达标 实际： 达标 权重  10%",
				"已经到底了，点击回到顶部"), rows(track));
	}

	@Test
	public void saysSoWhenAHouseholdHasNoTrack() throws Exception {
		TestSession.logIn();
		// Same path, but for a residence id that has no track, so the rows hold only the no-data
		// text.
		Intent intent = path("陈阿婆", "helpPoor://poor_family_basic_info", new Bundle());
		intent.putExtra("key_intent_residence_id", "R004");
		assertEquals(Arrays.asList("暂无数据"), rows(clickThrough(show(intent), R.id.rich_route)));
	}
}
