/*
 * Constructs each class in WIDGETS through its (Context, AttributeSet) constructor, gives the
 * container widgets the children they need, and stacks them all in one RelativeLayout 480 wide.
 * The page is then laid out three times. The checks confirm that every widget fills the width and
 * that the sized ones derive their height from it: ratio 0.5 gives 240, the square layout gives
 * 480, and the grid's cells follow from 480 split into 3 columns.
 */
package elmero.uiframe.widget;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** The framework's widgets that no app layout names, each as a layout would inflate it. */
	private static final List<Class<? extends View>> WIDGETS = Arrays.<Class<? extends View>>asList(
			DragListView.class, DragRelativeLayout.class, HorizFlipView.class, IconFontView.class,
			ListViewExt.class, NLPullRefreshView.class, PopupWindowParentView.class, RecycledImageView.class,
			RatioRecycledImageView.class, ScrollViewGroup.class, SquareGridView.class, SqureRelativeLayout.class);

	@Test
	public void theUnusedWidgetsInflateAndLayOut() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout page = new RelativeLayout(activity); // the square layout squares itself in one
		activity.setContentView(page);
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		List<View> views = new ArrayList<View>();
		for (Class<? extends View> widget : WIDGETS) {
			View view = widget.getConstructor(android.content.Context.class, AttributeSet.class)
					.newInstance(activity, attrs);
			if (view instanceof PullRefreshLayout) { // its first child is the header it pulls out
				((ViewGroup) view).addView(new TextView(activity));
				((ViewGroup) view).addView(new ListView(activity));
			} else if (view instanceof ScrollViewGroup) { // a header over a list that drags it away
				((ViewGroup) view).addView(new TextView(activity));
				((ViewGroup) view).addView(new DragListView(activity));
			}
			// A MATCH_PARENT width makes each widget 480 wide; with no layout rules they all sit
			// at the top and overlap, which the checks allow.
			page.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			views.add(view);
		}
		((RatioRecycledImageView) views.get(WIDGETS.indexOf(RatioRecycledImageView.class))).setHWRatio(0.5);
		// Three columns of 480 / 3 = 160 px make each square cell 160 tall.
		SquareGridView grid = (SquareGridView) views.get(WIDGETS.indexOf(SquareGridView.class));
		grid.setNumColumns(3);
		grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("1", "2", "3", "4", "5", "6", "7")));

		for (int pass = 0; pass < 3; pass++) { // the square layout squares itself after a layout
			// The height is UNSPECIFIED so wrap-content widgets report their own height, and
			// layout then uses the measured height.
			page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			page.layout(0, 0, 480, page.getMeasuredHeight());
			// Fires the global layout listeners explicitly; a size a listener sets is measured
			// only on the next pass, which is why the loop runs more than once.
			page.getViewTreeObserver().dispatchOnGlobalLayout();
		}
		for (View view : views) {
			assertEquals(view.getClass().getSimpleName(), 480, view.getWidth());
		}
		// The height is the width times the ratio set above: 480 × 0.5 = 240.
		assertEquals(240, views.get(WIDGETS.indexOf(RatioRecycledImageView.class)).getHeight());
		assertEquals(480, views.get(WIDGETS.indexOf(SqureRelativeLayout.class)).getHeight());
		assertEquals(160 * 4, grid.getHeight()); // three rows of square cells and one cell more
	}
}
