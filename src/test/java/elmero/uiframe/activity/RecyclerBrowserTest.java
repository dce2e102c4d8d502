/*
 * Opens the recycler list screen three ways and reads back the text rows it lays out. The first
 * way uses a factory that posts a JSON request to the news URL, the second a factory over a
 * collection passed in the intent, and the third a loader that delivers rows from its own thread.
 * Each factory or loader puts a vertical LinearLayoutManager on the screen's RecyclerView in
 * onActivityCreate. rows() forces a measure and layout so the shown rows exist as child views. The
 * news test builds its expected titles from the data.json resource beside HelpPoorServer and
 * compares them with the rows shown.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.TestServer;
import com.zentezo.helppoor.TestSession;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.NewsItemListEntity;
import com.zentezo.helppoor.entity.NewsItemResponseEntity;
import com.zentezo.helppoor.entity.NewsItems;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.server.HelpPoorServer;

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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import elmero.uiframe.datafactory.AbstractJsonRecyclerDataFactory;
import elmero.uiframe.datafactory.AbstractMemRecyclerDataFactory;
import elmero.uiframe.datafactory.AsyncRecyclerDataLoader;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecyclerBrowserTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** A row showing one line of text. */
	public static class TextItem extends AbstractListItemData {
		private final Activity mActivity;
		private final String mText;

		public TextItem(Activity activity, String text) {
			mActivity = activity;
			mText = text;
		}

		@Override
		public View getView(int position, ViewGroup parent) {
			// getView builds a new TextView and fills it through updateView, so new and reused
			// views get their text the same way.
			TextView view = new TextView(mActivity);
			updateView(view, position, parent);
			return view;
		}

		@Override
		public void updateView(View view, int position, ViewGroup parent) {
			((TextView) view).setText(mText);
		}
	}

	private static void useVerticalList(Activity activity) {
		// The cast assumes the activity is a RecyclerBrowserActivity. Without a layout manager the
		// RecyclerView lays out no children, and rows() would find none.
		RecyclerView list = ((RecyclerBrowserActivity) activity).getRecyclerView();
		list.setLayoutManager(new LinearLayoutManager(activity));
	}

	/** The news titles of the stand-in's news action, one row each. */
	public static class NewsFactory extends AbstractJsonRecyclerDataFactory {
		public NewsFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		public void onActivityCreate(Bundle savedInstanceState) {
			super.onActivityCreate(savedInstanceState);
			useVerticalList(mCallerActivity);
		}

		@Override
		public HttpEntity getRequestEntity(String url, int curpageno) {
			try {
				// The body is JSON with a fresh request id, the logged-in session's token and a
				// count of 2. The expected list in showsTheNewsFromTheServer takes at most two
				// titles per group, in line with that count.
				JSONObject body = new JSONObject();
				body.put("requestId", URLConfig.generateRequestID());
				body.put("tk", LoginUtil.getLoginInfo().getTk());
				body.put("count", "2");
				return new StringEntity(body.toString(), "UTF-8");
			} catch (Exception e) {
				// Checked exceptions from building the JSON and the entity are rethrown unchecked,
				// because this method declares no checked exceptions.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public List<AbstractListItemData> readItems(JsonObjectReader reader) throws Exception {
			NewsItemResponseEntity response = new NewsItemResponseEntity();
			reader.readObject(response);
			List<AbstractListItemData> items = new ArrayList<AbstractListItemData>();
			// Groups and their news are flattened in order, one row per title; for example, two
			// groups of two titles give four rows.
			for (NewsItemListEntity group : response.getData()) {
				for (NewsItems news : group.getList()) {
					items.add(new TextItem(mCallerActivity, news.getTitle()));
				}
			}
			return items;
		}
	}

	/** Rows from the strings handed to the screen. */
	public static class MemFactory extends AbstractMemRecyclerDataFactory {
		public MemFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		public void onActivityCreate(Bundle savedInstanceState) {
			super.onActivityCreate(savedInstanceState);
			useVerticalList(mCallerActivity);
		}

		@Override
		public List<AbstractListItemData> readItems() {
			List<AbstractListItemData> items = new ArrayList<AbstractListItemData>();
			// Each element of the passed collection must be a String; otherwise the cast throws.
			for (Object o : mListData) {
				items.add(new TextItem(mCallerActivity, (String) o));
			}
			return items;
		}

		@Override
		public PageInfo getPageInfo() {
			return null;
		}
	}

	/** Rows that come later, from a loader of its own. */
	public static class LaterLoader extends AsyncRecyclerDataLoader {
		public LaterLoader(Activity activity, ListItemListener listener) {
			super(activity, listener);
		}

		@Override
		public void onActivityCreate(Bundle savedInstanceState) {
			super.onActivityCreate(savedInstanceState);
			useVerticalList(mCallerActivity);
		}

		@Override
		public void startLoader() {
			// The items are built and handed to the listener on a new thread, not the main thread,
			// so rows are read only after open() has called TestServer.settle.
			new Thread() {
				@Override
				public void run() {
					List<AbstractListItemData> items = new ArrayList<AbstractListItemData>();
					items.add(new TextItem(mCallerActivity, "loaded"));
					mListener.onListItemReady(items, null);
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

	private static List<String> rows(Activity activity) {
		RecyclerView list = ((RecyclerBrowserActivity) activity).getRecyclerView();
		// Exact specs of 480 by 2000 pixels force a full measure and layout, which is what makes
		// the RecyclerView create child views. Rows that would fall below 2000 pixels are not laid
		// out and are missing from the result.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child instanceof TextView) {
				texts.add(((TextView) child).getText().toString());
			}
		}
		return texts;
	}

	private static Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(RecyclerBrowserActivity.class, intent).setup().get();
		TestServer.settle(1500);
		return activity;
	}

	/** The stand-in server's data. */
	static JSONObject standInData() throws Exception {
		InputStream in = HelpPoorServer.class.getResourceAsStream("data.json");
		try {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token. The stream is closed in finally even if parsing fails.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	@Test
	public void showsTheNewsFromTheServer() throws Exception {
		TestSession.logIn();
		Intent intent = RecyclerBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null,
				URLConfig.URL_HELP_POOR_NEWS, NewsFactory.class.getName(), null);
		List<String> expected = new ArrayList<String>();
		JSONArray groups = standInData().getJSONArray("news");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray news = groups.getJSONObject(i).getJSONArray("list");
			// This mirrors the request's count of 2: only the first two titles of each group are
			// expected.
			for (int j = 0; j < news.length() && j < 2; j++) {
				expected.add(news.getJSONObject(j).getString("title"));
			}
		}
		List<String> shown = rows(open(intent));
		// Every row but the last must be a title, in order. The last row is a fixed footer text
		// that follows the list.
		assertEquals(expected, shown.subList(0, shown.size() - 1));
		assertEquals("已经到底了，点击回到顶部", shown.get(shown.size() - 1));
	}

	@Test
	public void showsRowsHandedToItOrLoadedByALoader() throws Exception {
		Intent mem = RecyclerBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null, null,
				MemFactory.class.getName(), Arrays.asList("one", "two"));
		assertEquals(Arrays.asList("one", "two"), rows(open(mem)));
		Intent loader = RecyclerBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(),
				LaterLoader.class.getName());
		// The loader intent carries only the loader class name, with no URL and no collection.
		assertEquals(Arrays.asList("loaded"), rows(open(loader)));
	}
}
