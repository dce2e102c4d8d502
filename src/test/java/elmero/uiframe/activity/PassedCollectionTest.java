/*
 * Starts list screens from intents built with an in-memory name collection and reads back the
 * names they show. Each start builds a fresh activity from a copy of the same intent object.
 * Repeated starts therefore show whether the collection behind the intent is consumed by the first
 * start, kept by the persistent flag, or dropped by freePassedParameters before any start.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.Intent;

import com.zentezo.helppoor.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorTest.NameItem;

import static org.junit.Assert.assertEquals;

/**
 * A collection handed to the next list screen in memory (ListBrowserActivity.getLaunchMeIntent
 * with a collection): shown once, or on every start of the same intent when persistent, and
 * dropped by freePassedParameters when the intent is never started.
 */
@RunWith(RobolectricTestRunner.class)
public class PassedCollectionTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.get();
	}

	/** Rows from the names handed to the screen. */
	public static class NamesMemFactory extends AbstractMemListDataFactory {
		public NamesMemFactory(Activity activity, Collection list) {
			super(activity, list);
		}

		@Override
		public List<AbstractListItemData> readItems() {
			List<AbstractListItemData> items = new ArrayList<AbstractListItemData>();
			// mListData holds the collection given to the constructor. Each element is cast to
			// String, so a non-String element ends the read with a ClassCastException.
			for (Object name : mListData) {
				items.add(new NameItem(mCallerActivity, (String) name));
			}
			return items;
		}

		@Override
		public PageInfo getPageInfo() {
			return null;
		}
	}

	/** Starts the screen with a copy of the intent, as the system hands it over; its rows. */
	private static List<String> start(Intent intent) throws Exception {
		// Copying leaves the caller's intent object as it was, so the same intent can be started
		// again, as the test does.
		ListBrowserActivity list = Robolectric.buildActivity(ListBrowserActivity.class, new Intent(intent)).setup().get();
		TestServer.settle(300);
		List<String> names = new ArrayList<String>();
		// Only NameItem rows are collected, so any other row the screen adds is left out of the
		// result.
		for (int i = 0; i < list.getItemCount(); i++) {
			if (list.getItem(i) instanceof NameItem) {
				names.add(((NameItem) list.getItem(i)).mName);
			}
		}
		return names;
	}

	private static Intent intentFor(List<String> names, boolean persist) {
		return ListBrowserActivity.getLaunchMeIntent(RuntimeEnvironment.getApplication(), null, null,
				NamesMemFactory.class.getName(), names, persist);
	}

	@Test
	public void theNextScreenShowsTheCollectionOnceUnlessItIsPersistent() throws Exception {
		List<String> names = Arrays.asList("张大山", "李秀英");

		Intent once = intentFor(names, false);
		assertEquals(names, start(once));
		// The first start consumed the non-persistent collection, so a second start of the same
		// intent shows no names.
		assertEquals(Arrays.asList(), start(once));

		Intent kept = intentFor(names, true);
		assertEquals(names, start(kept));
		assertEquals(names, start(kept));
		ListBrowserActivity.freePassedParameters(kept); // a persistent collection stays
		assertEquals(names, start(kept));

		Intent unused = intentFor(names, false);
		// The collection is freed before any start, so the screen later finds none and shows an
		// empty list.
		ListBrowserActivity.freePassedParameters(unused);
		assertEquals(Arrays.asList(), start(unused));
	}
}
