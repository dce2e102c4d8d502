package elmero.uiframe.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.NewsItemListEntity;
import com.zentezo.helppoor.entity.NewsItemResponseEntity;
import com.zentezo.helppoor.entity.NewsItems;
import com.zentezo.helppoor.login.LoginUtil;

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
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.util.Xml;

import elmero.uiframe.datafactory.AbstractJsonExpandableListDataFactory;
import elmero.uiframe.datafactory.AbstractMemExpandableListDataFactory;
import elmero.uiframe.datafactory.AbstractXMLExpandableListDataFactory;
import elmero.uiframe.datafactory.AsyncExpandableListDataLoader;
import elmero.uiframe.item.AbstractExpandableListItemData;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.widget.IPhoneStyleListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExpandableListBrowserTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** A group heading with its rows. */
	public static class Group extends AbstractExpandableListItemData {
		/**
		 * Holds the activity used to create views, the heading text, and the row items built once
		 * in the constructor.
		 */
		private final Activity mActivity;
		private final String mTitle;
		private final List<AbstractListItemData> mRows = new ArrayList<AbstractListItemData>();

		public Group(Activity activity, String title, List<String> rows) {
			mActivity = activity;
			mTitle = title;
			for (String row : rows) {
				// The two-space indent is what separates a row from a heading in the expected
				// lists, for example "A", "  a1".
				mRows.add(new RecyclerBrowserTest.TextItem(activity, "  " + row));
			}
		}

		@Override
		public List<AbstractListItemData> getDataList() {
			return mRows;
		}

		@Override
		public View getView(int position, ViewGroup parent) {
			// A fresh TextView is created each time, and the text is set only in updateView, so
			// both paths set the title in one place.
			TextView view = new TextView(mActivity);
			updateView(view, position, parent);
			return view;
		}

		@Override
		public void updateView(View view, int position, ViewGroup parent) {
			((TextView) view).setText(mTitle);
		}
	}

	/** The stand-in's news: a group per category, a row per title. */
	public static class NewsFactory extends AbstractJsonExpandableListDataFactory {
		public NewsFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		public HttpEntity getRequestEntity(String url, int curpageno) {
			// The JSON body carries a request id, the logged-in user's tk and a count of "2". The
			// count limits each category to two news items, which is why the expected list caps
			// titles at j < 2. TestSession.logIn must run first so getLoginInfo has a token.
			try {
				JSONObject body = new JSONObject();
				body.put("requestId", URLConfig.generateRequestID());
				body.put("tk", LoginUtil.getLoginInfo().getTk());
				body.put("count", "2");
				return new StringEntity(body.toString(), "UTF-8");
			} catch (Exception e) {
				// JSON and encoding failures are rethrown unchecked because getRequestEntity
				// declares no checked exceptions.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public List<AbstractExpandableListItemData> readItems(JsonObjectReader reader) throws Exception {
			NewsItemResponseEntity response = new NewsItemResponseEntity();
			// The reader fills the response entity in place; its data is then walked as
			// categories, each with a list of news.
			reader.readObject(response);
			List<AbstractExpandableListItemData> groups = new ArrayList<AbstractExpandableListItemData>();
			// Each category yields one Group whose heading is the category name and whose rows are
			// its news titles, kept in server order.
			for (NewsItemListEntity category : response.getData()) {
				List<String> titles = new ArrayList<String>();
				for (NewsItems news : category.getList()) {
					titles.add(news.getTitle());
				}
				groups.add(new Group(mCallerActivity, category.getCategory(), titles));
			}
			return groups;
		}

		@Override
		public List<AbstractExpandableListItemData> readItems() {
			return null;
		}

		@Override
		public PageInfo getPageInfo() {
			return null;
		}
	}

	/** Groups from an XML body: <groups><group name="..."><row>...</row></group></groups>. */
	public static class XmlFactory extends AbstractXMLExpandableListDataFactory {
		public XmlFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		public List<AbstractExpandableListItemData> readItems(String xml) throws Exception {
			List<AbstractExpandableListItemData> groups = new ArrayList<AbstractExpandableListItemData>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String name = null;
			List<String> rows = null;
			// Walks pull-parser events until END_DOCUMENT. A group start tag resets the name and
			// row list, each row adds its text, and the group end tag emits the Group. Tracing the
			// test input gives A with a1 and a2, then B with b1. A row outside any group would
			// find rows still null and throw.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && "group".equals(parser.getName())) {
					name = parser.getAttributeValue(null, "name");
					rows = new ArrayList<String>();
				} else if (e == XmlPullParser.START_TAG && "row".equals(parser.getName())) {
					// nextText reads the row's text and leaves the parser on its end tag, so the
					// loop's next() moves on past the row.
					rows.add(parser.nextText());
				} else if (e == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
					groups.add(new Group(mCallerActivity, name, rows));
				}
			}
			return groups;
		}

		@Override
		public List<AbstractExpandableListItemData> readItems() {
			return null;
		}

		@Override
		public PageInfo getPageInfo() {
			return null;
		}
	}

	/** Groups from a map of heading to rows handed to the screen. */
	public static class MemFactory extends AbstractMemExpandableListDataFactory {
		public MemFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		@SuppressWarnings("unchecked")
		public List<AbstractExpandableListItemData> readItems() {
			List<AbstractExpandableListItemData> groups = new ArrayList<AbstractExpandableListItemData>();
			// mListData holds the collection passed in the launch intent. Each element must be a
			// Map.Entry from heading to row texts, or the cast throws ClassCastException. The test
			// passes a LinkedHashMap's entries, so groups keep insertion order.
			for (Object o : mListData) {
				Map.Entry<String, List<String>> e = (Map.Entry<String, List<String>>) o;
				groups.add(new Group(mCallerActivity, e.getKey(), e.getValue()));
			}
			return groups;
		}

		@Override
		public PageInfo getPageInfo() {
			return null;
		}
	}

	/** Groups that come later, from a loader of its own. */
	public static class LaterLoader extends AsyncExpandableListDataLoader {
		public LaterLoader(Activity activity, ExpandableListItemListener listener) {
			super(activity, listener);
		}

		@Override
		public void startLoader() {
			// The groups are built and reported on a separate thread, so the result reaches the
			// screen asynchronously; open() waits through TestServer.settle before rows are read.
			new Thread() {
				@Override
				public void run() {
					List<AbstractExpandableListItemData> groups = new ArrayList<AbstractExpandableListItemData>();
					groups.add(new Group(mCallerActivity, "later", Arrays.asList("loaded")));
					mListener.onListItemReady(groups, null);
				}
			}.start();
		}

		@Override
		public void cancel() {
		}

		@Override
		public PageInfo getPageInfo() {
			return null;
		}
	}

	private static ExpandableListBrowserActivity open(Intent intent) throws Exception {
		ExpandableListBrowserActivity activity = Robolectric.buildActivity(ExpandableListBrowserActivity.class, intent)
				.setup().get();
		// Gives the screen's asynchronous load time to finish before the caller reads rows.
		TestServer.settle(1500);
		return activity;
	}

	/** The rows the list shows, headings and their rows (indented). */
	private static List<String> rows(ExpandableListBrowserActivity activity) {
		ExpandableListView list = activity.getExpandableListView();
		// The list creates child views only when measured and laid out. At 480 by 4000 pixels it
		// is tall enough for every row in these tests, and without layout getChildCount would be
		// 0. Only TextView children are collected, so other child views are skipped.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child instanceof TextView) {
				texts.add(((TextView) child).getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void showsTheNewsByCategoryFromTheServer() throws Exception {
		// Logs in first so the request body gets a token.
		TestSession.logIn();
		List<String> expected = new ArrayList<String>();
		JSONArray groups = RecyclerBrowserTest.standInData().getJSONArray("news");
		for (int i = 0; i < groups.length(); i++) {
			expected.add(groups.getJSONObject(i).getString("category"));
			JSONArray news = groups.getJSONObject(i).getJSONArray("list");
			for (int j = 0; j < news.length() && j < 2; j++) {
				expected.add("  " + news.getJSONObject(j).getString("title"));
			}
		}
		Intent intent = ExpandableListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null,
				URLConfig.URL_HELP_POOR_NEWS, NewsFactory.class.getName(), null, true);
		ExpandableListBrowserActivity screen = open(intent);
		assertTrue(screen.getExpandableListView() instanceof IPhoneStyleListView);
		assertEquals(expected, rows(screen));
	}

	@Test
	public void showsGroupsFromXmlFromMemoryOrFromALoader() throws Exception {
		File xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "groups.xml");
		FileOutputStream out = new FileOutputStream(xml);
		out.write("<groups><group name=\"A\"><row>a1</row><row>a2</row></group><group name=\"B\"><row>b1</row></group></groups>"
				.getBytes("UTF-8"));
		out.close();
		Intent fromXml = ExpandableListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null,
				"file://" + xml.getAbsolutePath(), XmlFactory.class.getName(), null, false);
		assertEquals(Arrays.asList("A", "  a1", "  a2", "B", "  b1"), rows(open(fromXml)));

		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		map.put("M", Arrays.asList("m1", "m2"));
		Intent fromMemory = ExpandableListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null,
				null, MemFactory.class.getName(), new ArrayList<Object>(map.entrySet()), false);
		assertEquals(Arrays.asList("M", "  m1", "  m2"), rows(open(fromMemory)));

		Intent fromLoader = ExpandableListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
				LaterLoader.class.getName(), false);
		// The loader's single group, "later" with its row "loaded", arrives from the background
		// thread.
		assertEquals(Arrays.asList("later", "  loaded"), rows(open(fromLoader)));
	}
}
