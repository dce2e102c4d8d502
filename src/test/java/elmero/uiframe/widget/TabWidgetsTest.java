/*
 * Builds each pairing of paging tab host and tab bar in code, using the ids TabHost.setup looks
 * for and three tabs whose contents are text views. It then taps a tab and turns the pager,
 * checking that the tab index, the pager item and the shown view move together. build returns a
 * host already laid out at 480 by 800. layOut must follow each change so the new state is settled
 * and measured before shown reads it. shown packs the three values into one string such as "2 2
 * page2".
 */
package elmero.uiframe.widget;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.widget.TabWidget.ScrollTabWidgetPoor;
import com.zentezo.helppoor.widget.TabWidget.ScrollTabWidgetWorkTask;
import com.zentezo.helppoor.widget.TabWidget.SlidePagerHostPoor;
import com.zentezo.helppoor.widget.TabWidget.TabHostWidgetPoor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The paging tab hosts and their tab bars, built in code as a layout would build them (no layout
 * names them): a tap on a tab turns the pager to its page, and turning the pager selects the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TabWidgetsTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/**
	 * Calls the (Context, AttributeSet) constructor that inflation uses, with an empty attribute
	 * set, so each class must declare that constructor.
	 */
	private static <T extends View> T make(Class<T> cls, Context context) throws Exception {
		AttributeSet attrs = Robolectric.buildAttributeSet().build();
		return cls.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
	}

	private static TabHost build(Class<? extends TabHost> hostClass, Class<? extends TabWidget> barClass) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TabHost host = make(hostClass, activity);
		// android.R.id.tabs and android.R.id.tabcontent are the ids TabHost.setup looks up among
		// its children; setup throws without them.
		host.setId(android.R.id.tabhost);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		if (host instanceof DragTabPagerHost) { // the header it drags away
			TextView header = new TextView(activity);
			header.setId(R.id.container);
			column.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
		}
		TabWidget bar = make(barClass, activity);
		bar.setId(android.R.id.tabs);
		column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));
		FrameLayout content = new FrameLayout(activity);
		content.setId(android.R.id.tabcontent);
		// Height 0 with weight 1 gives the content whatever the column leaves: 800 - 80 = 720, or
		// 600 when the 120-pixel header is present.
		column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		host.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(host);

		// host.setup is given a LocalActivityManager that has already been through dispatchCreate.
		LocalActivityManager manager = new LocalActivityManager(activity, false);
		manager.dispatchCreate(null);
		host.setup(manager);
		for (int i = 0; i < 3; i++) {
			final String page = "page" + i;
			TextView indicator = new TextView(activity);
			indicator.setText("tab" + i);
			// Each tab's factory builds a fresh TextView reading page0, page1 or page2; page is a
			// final local so the lambda captures this iteration's value.
			host.addTab(host.newTabSpec("t" + i).setIndicator(indicator).setContent(tag -> {
				TextView view = new TextView(activity);
				view.setText(page);
				return view;
			}));
		}
		// Starting on tab 0 sets the first expected state to "0 0 page0".
		host.setCurrentTab(0);
		layOut(host);
		return host;
	}

	private static void layOut(View host) throws Exception {
		TestServer.settle(100);
		host.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		host.layout(0, 0, 480, 800);
	}

	private static String shown(TabHost host) {
		return host.getCurrentTab() + " " + ((ViewPager) host.findViewById(R.id.innerviewpager)).getCurrentItem()
				+ " " + ((TextView) host.getCurrentView()).getText();
	}

	/**
	 * HOSTS and BARS are read in pairs by index, so both arrays must keep the same length and
	 * order; TabPagerWidget serves two hosts.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends TabHost>[] HOSTS = new Class[]{TabPagerHost.class, SlidePagerHost.class,
			DragTabPagerHost.class, TabHostWidgetPoor.class, SlidePagerHostPoor.class};
	@SuppressWarnings("unchecked")
	private static final Class<? extends TabWidget>[] BARS = new Class[]{TabPagerWidget.class, ScrollTabPagerWidget.class,
			ScrollTabWidgetPoor.class, ScrollTabWidgetWorkTask.class, TabPagerWidget.class};

	@Test
	public void aTapTurnsThePagerAndATurnSelectsTheTab() throws Exception {
		for (int k = 0; k < HOSTS.length; k++) {
			String name = HOSTS[k].getSimpleName() + "+" + BARS[k].getSimpleName();
			TabHost host = build(HOSTS[k], BARS[k]);
			assertEquals(name, "0 0 page0", shown(host));

			host.getTabWidget().getChildAt(2).performClick(); // the bar's own child: some bars wrap the indicator
			layOut(host);
			assertEquals(name, "2 2 page2", shown(host));

			((ViewPager) host.findViewById(R.id.innerviewpager)).setCurrentItem(1);
			// Turning the pager in code must reach the host too: tab 1 becomes current and shows
			// page1.
			layOut(host);
			assertEquals(name, "1 1 page1", shown(host));
		}
	}
}
