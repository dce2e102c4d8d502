/*
 * Builds list and recycler screens from small factories and answer files, then lays out their rows
 * at a fixed 480 by 2000 px to check what each item type draws and does. NewsPanelsFactory turns
 * the news answer into a carousel, a panel over a picture and a stacked panel. newsData reads the
 * same JSON resource the server answers from, so the checks compare against its titles and
 * pictures. Further tests cover how containers pass download progress to their rows, the bottom
 * menu, the no-data message, the end-of-list row and the retry row of a failed next page.
 * answerFile writes answers into the cache dir under fixed names, so a later write of the same
 * name replaces an earlier one.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.NewsItemListEntity;
import com.zentezo.helppoor.entity.NewsItemResponseEntity;
import com.zentezo.helppoor.entity.NewsItems;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.server.HelpPoorServer;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import elmero.download.DownloadProgressData;
import elmero.download.DownloadProgressStdReceiver;
import elmero.uiframe.activity.ExpandableListBrowserActivity;
import elmero.uiframe.activity.ExpandableListBrowserTest;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.activity.RecyclerBrowserActivity;
import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.datafactory.AbstractJsonRecyclerDataFactory;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorTest.NameItem;
import elmero.uiframe.proto.UniformErrorTest.NamesFactory;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.widget.HorizFlipView;
import elmero.uiframe.widget.MenuPopWindowBuilder;
import elmero.uiframe.widget.PullRefreshLayout;
import elmero.uiframe.widget.RatioRecycledImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list items the framework's factories can build, shown in a list screen: a banner carousel
 * of ads, panels of items side by side or stacked over a background picture, menus, and the rows
 * of empty and ending lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ListItemsTest {

	@BeforeClass
	public static void server() throws Exception {
		// Starts the shared test server once for the class; the news answer and its pictures load
		// from it.
		TestServer.get();
	}

	/**
	 * The stand-in's news: the picture news as a carousel of ads, the first two of the next
	 * category side by side over the first one's picture, the third category stacked.
	 */
	public static class NewsPanelsFactory extends AbstractJsonListDataFactory {
		public NewsPanelsFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		public HttpEntity getRequestEntity(String url, int curpageno) {
			try {
				JSONObject body = new JSONObject();
				// The body carries a fresh request id and the logged-in user's token, so the test
				// must log in before the screen loads.
				body.put("requestId", URLConfig.generateRequestID());
				body.put("tk", LoginUtil.getLoginInfo().getTk());
				return new StringEntity(body.toString(), "UTF-8");
			} catch (Exception e) {
				// Rethrown unchecked because the overridden method declares no checked exception.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public List<AbstractListItemData> readItems(JsonObjectReader reader) throws Exception {
			NewsItemResponseEntity response = new NewsItemResponseEntity();
			// readObject fills the response from the whole answer. groups needs at least three
			// categories, and the second needs at least two news, or get throws below.
			reader.readObject(response);
			List<NewsItemListEntity> groups = response.getData();
			// One loader is shared by the carousel's ads and the panel's background picture.
			ViewDrawableLoader loader = new ViewDrawableLoader(mCallerActivity);

			List<AbstractListItemData> ads = new ArrayList<AbstractListItemData>();
			for (NewsItems news : groups.get(0).getList()) {
				AdvImageItem.AdvData ad = new AdvImageItem.AdvData();
				ad.slogan = news.getTitle();
				ad.url = news.getUrl();
				ad.picurl = news.getPic();
				ads.add(new AdvImageItem(mCallerActivity, ad, loader, 0.75));
			}
			// The 3000 matches the 3000 ms the test idles before it expects the next dot to be
			// selected.
			ViewPagerBaseItem carousel = new ViewPagerBaseItem(mCallerActivity, ads, 3000);
			// The first drawable marks the selected dot and the second all others, which
			// selectedDot relies on.
			carousel.setSelectionRes(R.drawable.bg_help_policy_green, R.drawable.bg_help_policy_white);
			// A height half the width gives the 240 px checked below at the 480 px list width.
			carousel.setHeightWidthRation(0.5f);

			List<NewsItems> second = groups.get(1).getList();
			AbstractListItemData[] pair = { new NameItem(mCallerActivity, second.get(0).getTitle()),
					new NameItem(mCallerActivity, second.get(1).getTitle()) };
			// The pair's background is the first news's picture. The color string "f0f0f0" becomes
			// the 0xfff0f0f0 background checked later, with full alpha added.
			GroupBackgroundItem overPicture = new GroupBackgroundItem(mCallerActivity,
					new HorizontalContainerPanelItem(mCallerActivity, pair), second.get(0).getPic(), "f0f0f0", loader);

			List<AbstractListItemData> stack = new ArrayList<AbstractListItemData>();
			for (NewsItems news : groups.get(2).getList()) {
				stack.add(new NameItem(mCallerActivity, news.getTitle()));
			}
			List<AbstractListItemData> items = new ArrayList<AbstractListItemData>();
			items.add(carousel);
			items.add(overPicture);
			// The list order is the row order: carousel at 0, picture panel at 1, stack at 2.
			items.add(new VerticalContainerPanelItem(mCallerActivity, stack.toArray(new AbstractListItemData[0])));
			return items;
		}
	}

	private static View row(ListBrowserActivity list, int position) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Measures and lays out the list at 480 by 2000 px so its rows exist and have real bounds
		// to check.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		// Children are indexed from the first visible position, so the position is turned into a
		// child index; after a scroll this is how the last row is reached.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static Bitmap bitmapOf(ImageView view) {
		Drawable d = view.getDrawable();
		// Null while no bitmap has been set, which the waiting loop uses as its condition to keep
		// waiting.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The stand-in's news: titles and picture names by category. */
	private static JSONArray newsData() throws Exception {
		InputStream in = HelpPoorServer.class.getResourceAsStream("data.json");
		try {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// resource as one string.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("news");
		} finally {
			in.close();
		}
	}

	private static JSONObject news(JSONArray data, int category, int index) throws Exception {
		// category and index are positions in the news array and its list, matching the factory's
		// groups and their lists.
		return data.getJSONObject(category).getJSONArray("list").getJSONObject(index);
	}

	private static HorizFlipView carousel(ListBrowserActivity list) {
		return (HorizFlipView) row(list, 0);
	}

	/** The carousel's page that shows the ad of this title. */
	private static ViewGroup page(HorizFlipView carousel, String title) {
		// Child 0 of the carousel holds the pages and child 1 the dots, as page and selectedDot
		// read them.
		ViewGroup pager = (ViewGroup) carousel.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			// Each page has its picture at child 0 and its title at child 1, so a page is found by
			// title whatever its child index.
			if (title.equals(text(page.getChildAt(1)))) {
				return page;
			}
		}
		return null;
	}

	/** Which of the carousel's dots shows the selected picture. */
	private static int selectedDot(HorizFlipView carousel) {
		ViewGroup dots = (ViewGroup) carousel.getChildAt(1);
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			Drawable dot = ((ImageView) dots.getChildAt(i)).getDrawable();
			// Exactly one dot may carry the selected drawable: a second one fails the assert
			// below, and every other dot must carry the unselected one. -1 is returned when none
			// is selected.
			if (shadowOf(dot).getCreatedFromResId() == R.drawable.bg_help_policy_green) {
				assertEquals(-1, selected);
				selected = i;
			} else {
				assertEquals(R.drawable.bg_help_policy_white, shadowOf(dot).getCreatedFromResId());
			}
		}
		return selected;
	}

	@Test
	public void theNewsShowsAsACarouselOfAdsAndAsPanels() throws Exception {
		TestSession.logIn();
		JSONArray data = newsData();
		String base = TestServer.get().getBaseUrl();
		Intent intent = ListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null,
				URLConfig.URL_HELP_POOR_NEWS, NewsPanelsFactory.class.getName(), null);
		ListBrowserActivity list = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		// Polls up to 60 times 50 ms, about 3 s, until the items arrive.
		for (int i = 0; i < 60 && list.getItemCount() == 0; i++) {
			TestServer.settle(50);
		}
		// Then waits the same way until the third ad's picture has loaded as a bitmap, taken as
		// the sign that the pictures are in.
		for (int i = 0; i < 60 && bitmapOf((ImageView) page(carousel(list), news(data, 0, 2).getString("title")).getChildAt(0)) == null; i++) {
			TestServer.settle(50); // the pictures
		}

		// the carousel: as high as half its width, each picture news an ad, the first one shown
		HorizFlipView carousel = carousel(list);
		// 240 is half of the 480 px width that row lays out.
		assertEquals(240, carousel.getHeight());
		assertEquals(3, ((ViewGroup) carousel.getChildAt(1)).getChildCount());
		for (int i = 0; i < 3; i++) {
			ViewGroup page = page(carousel, news(data, 0, i).getString("title"));
			RatioRecycledImageView picture = (RatioRecycledImageView) page.getChildAt(0);
			// Each picture's tag holds its full URL: the base URL, then pic/, then the picture
			// name from the data.
			assertEquals(base + "pic/" + news(data, 0, i).getString("pic"), picture.getTag());
			assertEquals(64, bitmapOf(picture).getWidth());
		}
		assertEquals(0, selectedDot(carousel));
		// it turns to the next one by itself
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(1, selectedDot(carousel));
		// an ad opens its page
		page(carousel, news(data, 0, 1).getString("title")).performClick();
		// The tap asks for a WapBrowserActivity on that ad's news page, read back from the
		// application's shadow.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WapBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(base + "news/page.html?id=" + news(data, 0, 1).getInt("id"), IntentUtil.getContentUrl(started));

		// two news side by side over the first one's picture
		ViewGroup overPicture = (ViewGroup) row(list, 1);
		assertEquals(0xfff0f0f0, ((ColorDrawable) overPicture.getBackground()).getColor());
		ImageView background = (ImageView) overPicture.getChildAt(0);
		assertEquals(base + "pic/" + news(data, 1, 0).getString("pic"), background.getTag());
		LinearLayout pair = (LinearLayout) overPicture.getChildAt(1);
		assertEquals(LinearLayout.HORIZONTAL, pair.getOrientation());
		assertEquals(news(data, 1, 0).getString("title"), text(pair.getChildAt(0)));
		assertEquals(news(data, 1, 1).getString("title"), text(pair.getChildAt(1)));
		// A left edge at 240 shows the two items split the 480 px width equally.
		assertEquals(240, pair.getChildAt(1).getLeft());

		// the third category stacked
		LinearLayout stack = (LinearLayout) row(list, 2);
		assertEquals(LinearLayout.VERTICAL, stack.getOrientation());
		assertEquals(news(data, 2, 1).getString("title"), text(stack.getChildAt(1)));
		// A top above zero shows the second stacked name sits below the first rather than over it.
		assertTrue(stack.getChildAt(1).getTop() > 0);
	}

	/** A download's row, which takes the progress of its own download. */
	private static class DownloadRow extends NameItem implements DownloadProgressStdReceiver.DownloadProgressMatcher {
		final String mUrl;
		/**
		 * Stays -1 until a progress for this row's URL arrives, so -1 in the asserts means the row
		 * was not touched.
		 */
		long mOffset = -1;

		DownloadRow(Activity activity, String url) {
			super(activity, url);
			mUrl = url;
		}

		@Override
		public boolean handleMyDownloadProgress(DownloadProgressData progress) {
			// Any other URL is answered with false and leaves the offset unchanged.
			if (!mUrl.equals(progress.mDownloadUrl)) {
				return false;
			}
			mOffset = progress.mDownloadOffset;
			return true;
		}
	}

	@Test
	public void theCarouselAndThePanelsHandADownloadsProgressToItsRows() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String apk = TestServer.get().getBaseUrl() + "apk/helppoor.apk";
		String other = TestServer.get().getBaseUrl() + "apk/helppoor-1.0.apk";
		DownloadRow[] rows = { new DownloadRow(activity, apk), new DownloadRow(activity, other),
				new DownloadRow(activity, apk), new DownloadRow(activity, apk), new DownloadRow(activity, other) };
		// Each container mixes rows of both URLs, so the results show whether progress reaches
		// every matching row. Nothing is shown or laid out; the items are only asked to match
		// progress.
		final AbstractListItemData[] screen = {
				new ViewPagerBaseItem(activity, Arrays.<AbstractListItemData>asList(rows[0], rows[1], rows[2]), 0),
				new GroupBackgroundItem(activity, new HorizontalContainerPanelItem(activity,
						new AbstractListItemData[] { rows[3], new NameItem(activity, "说明") }), 0, "", null),
				new VerticalContainerPanelItem(activity, new AbstractListItemData[] { rows[4] }) };
		// the screen hands every progress the download service reports to its rows
		final List<Boolean> handled = new ArrayList<Boolean>();
		// The listener asks each of the three top items in turn and records their answers in that
		// order.
		DownloadProgressStdReceiver.registerMe(activity, new DownloadProgressStdReceiver(
				new DownloadProgressStdReceiver.UpdateProgressListener() {
					@Override
					public void updateProgress(DownloadProgressData progress) {
						for (AbstractListItemData row : screen) {
							handled.add(((DownloadProgressStdReceiver.DownloadProgressMatcher) row)
									.handleMyDownloadProgress(progress));
						}
					}
				}));

		// The broadcast carries the URL, offset, length and state extras on the package's progress
		// action, as the receiver reads them.
		Intent progress = new Intent(elmero.download.util.IntentUtil.getDOWNLOAD_PROGRESS_ACTION(activity));
		progress.putExtra("downurl", apk);
		progress.putExtra("progress", 512L);
		progress.putExtra("length", 1024L);
		progress.putExtra("state", 2);
		activity.sendBroadcast(progress);
		// Gives the broadcast time to reach the registered receiver.
		TestServer.settle(100);

		// The carousel and the picture panel hold apk rows and answer true; the stacked panel
		// holds only the other URL and answers false.
		assertEquals(Arrays.asList(true, true, false), handled);
		// Both apk rows inside the carousel got the offset, so a container does not stop at its
		// first match. The rows of the other URL stay at -1.
		assertEquals(512, rows[0].mOffset);
		assertEquals(-1, rows[1].mOffset);
		assertEquals(512, rows[2].mOffset);
		assertEquals(512, rows[3].mOffset);
		assertEquals(-1, rows[4].mOffset);
	}

	/** A menu entry that notes its taps. */
	private static class Entry extends NormalMenuItemData {
		final String mLabel;
		final List<String> mTapped;

		Entry(Activity activity, String label, List<String> tapped) {
			// Every entry uses the same drawable as its icon, which the test checks on the second
			// entry.
			super(activity, label, R.drawable.bg_help_policy_green);
			mLabel = label;
			mTapped = tapped;
		}

		@Override
		protected void onMenuClick(View v) {
			// Records the label instead of acting, so the test sees which entry a tap reached and
			// that a close by key taps none.
			mTapped.add(mLabel);
		}
	}

	@Test
	public void menuEntriesShowInAMenuAtTheBottomWhichATapOrTheMenuKeyCloses() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		List<String> tapped = new ArrayList<String>();
		BaseMenuItemData[] entries = { new Entry(activity, "刷新", tapped), new Entry(activity, "退出", tapped) };
		BaseMenuItemData[] extra = new BaseMenuItemData[5];
		for (int i = 0; i < extra.length; i++) {
			extra[i] = new Entry(activity, "分享" + i, tapped);
		}
		MenuPopWindowBuilder menu = new MenuPopWindowBuilder(activity);
		// The two entries fill the main row. From the five extras, the extra row ends up with four
		// children.
		menu.showMenu(null, entries, extra);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
		ViewGroup row = (ViewGroup) dialog.findViewById(R.id.ll_popwinroot);
		assertEquals(2, row.getChildCount());
		assertEquals("退出", text(row.getChildAt(1).findViewById(R.id.popmenu_textview)));
		ImageView icon = (ImageView) row.getChildAt(1).findViewById(R.id.popmenu_imageview);
		assertEquals(R.drawable.bg_help_policy_green, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(4, ((ViewGroup) dialog.findViewById(R.id.ll_extraitems)).getChildCount());

		// Tapping an entry runs its onMenuClick and also closes the dialog.
		row.getChildAt(1).performClick();
		assertEquals(Arrays.asList("退出"), tapped);
		assertFalse(dialog.isShowing());
		assertFalse(menu.isShowing());

		// built anew, without the extra row, and closed by the menu key
		menu.showMenu(null, entries, null);
		Dialog second = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, second);
		assertEquals(View.GONE, second.findViewById(R.id.ll_extraitems).getVisibility());
		// Only the key-down of MENU is sent, and it is enough to close the menu without tapping
		// any entry.
		second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(second.isShowing());
		assertEquals(Arrays.asList("退出"), tapped);
	}

	private static String answerFile(String name, String content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return "file://" + file.getAbsolutePath();
	}

	@Test
	public void emptyListsSayThereIsNoDataAndAListsEndTakesItBackToTheTop() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String none = app.getString(R.string.nomatchdata);

		// An empty names array gives a list with no items.
		Intent empty = ListBrowserActivity.getLaunchMeIntent(app, null, answerFile("empty.json", "{\"names\":[]}"),
				NamesFactory.class.getName(), null);
		ListBrowserActivity list = Robolectric.buildActivity(ListBrowserActivity.class, empty).setup().get();
		// Allows 300 ms for the file answer to be read and the list built.
		TestServer.settle(300);
		TextView message = (TextView) list.findViewById(R.id.errmsg);
		assertTrue(message.isShown());
		assertEquals(none, text(message));
		// Only the message shows; the refresh button and the error code stay gone.
		assertEquals(View.GONE, list.findViewById(R.id.refresh).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.errcode).getVisibility());

		Intent emptyGroups = ExpandableListBrowserActivity.getLaunchMeIntent(app, null,
				answerFile("empty.xml", "<groups/>"), ExpandableListBrowserTest.XmlFactory.class.getName(), null, false);
		ExpandableListBrowserActivity groups = Robolectric.buildActivity(ExpandableListBrowserActivity.class,
				emptyGroups).setup().get();
		TestServer.settle(300);
		ExpandableListView elv = groups.getExpandableListView();
		// An expandable list with no groups still reports one group, whose view carries the
		// no-data message.
		assertEquals(1, elv.getExpandableListAdapter().getGroupCount());
		View group = elv.getExpandableListAdapter().getGroupView(0, false, null, elv);
		assertEquals(none, text(group.findViewById(R.id.errmsg)));

		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 80; i++) {
			// Builds a JSON array of 80 quoted names, the first without a leading comma.
			names.append(i == 0 ? "" : ",").append("\"户").append(i).append("\"");
		}
		Intent many = ListBrowserActivity.getLaunchMeIntent(app, null,
				answerFile("many.json", "{\"names\":[" + names + "]}"), NamesFactory.class.getName(), null);
		list = Robolectric.buildActivity(ListBrowserActivity.class, many).setup().get();
		TestServer.settle(300);
		// After the 80 names the list ends with a ListDownToBottomHintItem as its last item.
		assertTrue(list.getItem(list.getItemCount() - 1) instanceof ListDownToBottomHintItem);
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The list is laid out first so scrollListBy has children to move. 2400 px is more than
		// the 2000 px height, so the first rows leave the view.
		row(list, 0);
		lv.scrollListBy(2400);
		View end = row(list, list.getItemCount() - 1);
		assertTrue(lv.getFirstVisiblePosition() > 0);
		// The end row is clicked after the scroll. The assert above proves the list had left the
		// top.
		end.performClick();
		// The tap's scroll back runs on the main looper, so it is idled in 100 ms steps for up to
		// 2 s, and the list is laid out again each time so the scroll can advance.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			row(list, 0);
		}
		assertEquals(0, lv.getFirstVisiblePosition());
	}

	/** Pages of names, page N read from the file named pageN.json beside the first. */
	public static class PagedNamesFactory extends AbstractJsonRecyclerDataFactory {
		private PageInfo mPageInfo;

		public PagedNamesFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		public void onActivityCreate(Bundle savedInstanceState) {
			super.onActivityCreate(savedInstanceState);
			((RecyclerBrowserActivity) mCallerActivity).getRecyclerView()
					.setLayoutManager(new LinearLayoutManager(mCallerActivity));
		}

		@Override
		public String getNextPageUrl(String baseUrl, int curpageno, int totalrows) {
			// The next page's URL follows the file name, so page1.json becomes page2.json after
			// page 1. A URL without page1.json is returned unchanged.
			return baseUrl.replace("page1.json", "page" + (curpageno + 1) + ".json");
		}

		@Override
		public List<AbstractListItemData> readItems(JsonObjectReader reader) throws Exception {
			NamesPage answer = new NamesPage();
			reader.readObject(answer);
			// Replaced on every answer, so getPageInfo reports the last page read and returns null
			// before any answer.
			mPageInfo = new PageInfo();
			mPageInfo.curPage = answer.page;
			mPageInfo.totalPage = answer.pages;
			List<AbstractListItemData> items = new ArrayList<AbstractListItemData>();
			for (String name : answer.names) {
				items.add(new NameItem(mCallerActivity, name));
			}
			return items;
		}

		@Override
		public PageInfo getPageInfo() {
			return mPageInfo;
		}
	}

	/**
	 * The shape of a paged answer as reader.readObject fills it: public fields named like the JSON
	 * keys page, pages and names.
	 */
	public static class NamesPage {
		public int page;
		public int pages;
		public List<String> names;
	}

	/** The recycler list's rows, laid out. */
	private static List<View> rows(RecyclerBrowserActivity activity) {
		RecyclerView list = activity.getRecyclerView();
		// Laid out at the same 480 by 2000 px as the list rows, so the recycler creates its
		// visible children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	@Test
	public void aPullOnAnEmptyListFinishesAndStillSaysThereIsNoData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent empty = ListBrowserActivity.getLaunchMeIntent(app, null, answerFile("empty.json", "{\"names\":[]}"),
				NamesFactory.class.getName(), null);
		// Swaps in the pull-to-refresh layout so that getPullRefreshLayout has a layout to return.
		IntentUtil.setLayoutID(empty, R.layout.uif_pullrefresh_listview_layout);
		ListBrowserActivity list = Robolectric.buildActivity(ListBrowserActivity.class, empty).setup().get();
		TestServer.settle(300);

		PullRefreshLayout pull = list.getPullRefreshLayout();
		pull.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pull.refresh();
		TestServer.settle(300);
		// After the pull ends on an empty answer, the progress icon is gone and the no-data
		// message still shows.
		assertEquals(View.GONE, pull.findViewById(R.id.progress_icon).getVisibility());
		TextView message = (TextView) list.findViewById(R.id.errmsg);
		assertTrue(message.isShown());
		assertEquals(app.getString(R.string.nomatchdata), text(message));
	}

	@Test
	public void aNextPageThatFailsLeavesARetryRowWhichLoadsItAgain() throws Exception {
		// Page 1 reports two pages. Any page2.json file is deleted next, so the first load of page
		// 2 fails.
		String first = answerFile("page1.json", "{\"page\":1,\"pages\":2,\"names\":[\"张大山\",\"李秀英\"]}");
		new File(first.substring("file://".length()).replace("page1", "page2")).delete();
		Intent intent = RecyclerBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null, first,
				PagedNamesFactory.class.getName(), null);
		RecyclerBrowserActivity activity = Robolectric.buildActivity(RecyclerBrowserActivity.class, intent).setup().get();
		TestServer.settle(300);
		// The first layout lets the list reach its end, the 500 ms idle lets it look for a next
		// page, and the settle gives the failing load time to end.
		rows(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the list checks for a next page
		TestServer.settle(1000);

		List<View> rows = rows(activity);
		// Two names plus the footer row.
		assertEquals(3, rows.size());
		View footer = rows.get(2);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.linearLayout_loaderroritem).getVisibility());
		assertEquals(View.GONE, footer.findViewById(R.id.linearLayout_loadingitem).getVisibility());

		// Page 2 is written only now, so the retry finds the file that the first try did not.
		answerFile("page2.json", "{\"page\":2,\"pages\":2,\"names\":[\"王有福\"]}");
		footer.findViewById(R.id.imageButton_retry).performClick();
		TestServer.settle(1000);
		rows = rows(activity);
		// The retried page's name takes the third row, where the error footer was.
		assertEquals("王有福", text(rows.get(2)));
	}
}
