/*
 * Tests that a list screen whose JSON answer carries a uniform error hands that error to a handler
 * instead of showing rows. Each case writes the answer to a temp file and opens
 * ListBrowserActivity on its file URL, with NamesFactory turning the answer into rows.
 * RecordingHandler, which the framework builds for the screen, appends its context, URL, code and
 * message to a static list that clear() empties after every test. The handler class comes from the
 * intent when the intent names one, and otherwise from the application's meta-data.
 */
package elmero.uiframe.proto;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.TestServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.IntentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * A server answer that carries a uniform error: the list's JSON reader throws it, and the handler
 * that the screen's intent or else the application's meta-data uniform.err.handler.class names
 * gets it, built with the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UniformErrorTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** A page of names, or the uniform error in its place. */
	public static class NamesAnswer extends UniformErrorResponse {
		/**
		 * Filled by the JSON reader alongside the inherited error fields; it stays null when the
		 * answer has no names key, as the 500 answer has.
		 */
		public List<String> names;
	}

	/** A row showing one name. */
	public static class NameItem extends AbstractListItemData {
		/**
		 * Used as the context for each row's TextView.
		 */
		final Activity mActivity;
		public final String mName;

		public NameItem(Activity activity, String name) {
			mActivity = activity;
			mName = name;
		}

		@Override
		public View getView(int position, ViewGroup parent) {
			TextView view = new TextView(mActivity);
			updateView(view, position, parent);
			return view;
		}

		@Override
		public void updateView(View view, int position, ViewGroup parent) {
			((TextView) view).setText(mName);
		}
	}

	public static class NamesFactory extends AbstractJsonListDataFactory {
		public NamesFactory(Activity activity, java.util.Collection list) {
			super(activity, list);
		}

		@Override
		public List<AbstractListItemData> readItems(JsonObjectReader reader) throws Exception {
			NamesAnswer answer = new NamesAnswer();
			reader.readObject(answer);
			List<AbstractListItemData> items = new ArrayList<AbstractListItemData>();
			for (String name : answer.names) {
				items.add(new NameItem(mCallerActivity, name));
			}
			return items;
		}
	}

	/** Records what it is given. */
	public static class RecordingHandler implements UniformErrorHandler {
		/**
		 * Static because the framework, not the test, creates the handler from its class name;
		 * each entry is {context, request URL, errorCode, errorMessage}, and the list lives across
		 * tests, so it must be emptied after each one.
		 */
		static final List<Object[]> handled = new ArrayList<Object[]>();
		final Context mContext;

		/**
		 * A public constructor taking one Context is the shape the framework builds; the first
		 * test checks that the context it receives is the screen itself.
		 */
		public RecordingHandler(Context context) {
			mContext = context;
		}

		@Override
		public void handle(String requrl, UniformErrorResponse error) {
			handled.add(new Object[] { mContext, requrl, error.errorCode, error.errorMessage });
		}
	}

	@After
	public void clear() {
		RecordingHandler.handled.clear();
	}

	private static String answerFile(String json) throws Exception {
		File file = File.createTempFile("answer", ".json", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		out.write(json.getBytes("UTF-8"));
		out.close();
		return "file://" + file.getAbsolutePath();
	}

	/**
	 * Opens the list screen on url with NamesFactory; a null handler leaves the handler name out
	 * of the intent, so the screen falls back to the meta-data.
	 */
	private static ListBrowserActivity open(String url, String handler) throws Exception {
		Intent intent = ListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null, url,
				NamesFactory.class.getName(), null);
		if (handler != null) {
			IntentUtil.setUniformErrHandler(intent, handler);
		}
		ListBrowserActivity list = Robolectric.buildActivity(ListBrowserActivity.class, intent).setup().get();
		// Gives the list load time to finish before the caller checks its results.
		TestServer.settle(500);
		return list;
	}

	@Test
	public void anErrorAnswerGoesToTheHandlerTheScreenNames() throws Exception {
		String url = answerFile("{\"errorCode\":401,\"errorMessage\":\"登录已失效\",\"names\":[]}");
		ListBrowserActivity list = open(url, RecordingHandler.class.getName());

		assertEquals(1, RecordingHandler.handled.size());
		Object[] call = RecordingHandler.handled.get(0);
		assertSame(list, call[0]);
		assertEquals(url, call[1]);
		assertEquals(401, call[2]);
		assertEquals("登录已失效", call[3]);
		// The error answer produced no rows.
		assertEquals(0, list.getItemCount());

		// an answer without an error is read as the page
		list = open(answerFile("{\"errorCode\":0,\"names\":[\"张大山\",\"李秀英\"]}"), RecordingHandler.class.getName());
		// The count is still 1 because the errorCode 0 answer never reached the handler; the
		// second name becomes row 1.
		assertEquals(1, RecordingHandler.handled.size());
		assertEquals("李秀英", ((NameItem) list.getItem(1)).mName);
	}

	@Test
	public void withoutANameInTheIntentTheManifestNamesTheHandler() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This meta-data Bundle is the one the app reads, so the change takes effect for screens
		// opened afterwards; the finally block removes the entry so later tests see no handler.
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		String url = answerFile("{\"errorCode\":500,\"errorMessage\":\"服务器忙\"}");
		meta.putString("uniform.err.handler.class", RecordingHandler.class.getName());
		try {
			open(url, null);
			assertEquals(1, RecordingHandler.handled.size());
			assertEquals(500, RecordingHandler.handled.get(0)[2]);

			// a name that is no handler, in the intent, leaves the error unhandled
			open(url, String.class.getName());
			// The count stays 1 even though the meta-data still names RecordingHandler, because a
			// name in the intent is used in place of the meta-data, even when that name is not a
			// handler.
			assertEquals(1, RecordingHandler.handled.size());
		} finally {
			meta.remove("uniform.err.handler.class");
		}
		// With the meta-data entry gone and no name in the intent, no handler runs at all.
		open(url, null);
		assertEquals(1, RecordingHandler.handled.size());
	}
}
