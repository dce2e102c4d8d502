/*
 * Gives a frame activity group the list behaviour of a ListActivity. Every content change finds
 * the list again and attaches an empty view. After the first change it also puts the kept adapter
 * back on the new list. The accessors build a plain ListView content when none exists yet, so
 * callers may use the list before any layout is set.
 */
package elmero.uiframe.baseactivity;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The list part of {@link android.app.ListActivity} on top of {@link FrameActivityGroup}: the
 * content must hold an AbsListView (a ListView or a GridView) whose id is android.R.id.list. When
 * no content was set, a plain ListView is created on first use.
 */
public class ListFrameBaseActivity extends FrameActivityGroup {
	/**
	 * The list of the current content, looked up again on every content change.
	 */
	protected AbsListView mList;
	/**
	 * The adapter last given to setListAdapter; it is kept so it can go back onto the list when
	 * the content is replaced.
	 */
	protected ListAdapter mAdapter;
	/**
	 * Set after the first content change, so a later layout gets the current adapter again.
	 */
	private boolean mFinishedStart = false;

	/**
	 * Finds the list of the new content. An android.R.id.empty view in it becomes the list's empty
	 * view.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Both views are looked up fresh because a new content means the old list and empty views
		// are gone.
		View emptyView = findViewById(android.R.id.empty);
		View list = findViewById(android.R.id.list);
		// The instanceof test also rejects a missing view, since findViewById returns null then.
		if (!(list instanceof AbsListView)) {
			throw new RuntimeException(
					"Your content must have a ListView or GridView whose id attribute is " +
					"'android.R.id.list'");
		}
		mList = (AbsListView) list;
		if (emptyView != null) {
			mList.setEmptyView(emptyView);
		}
		// On the first change there is no earlier adapter to restore; setListAdapter sets its own
		// adapter once ensureList returns.
		if (mFinishedStart) {
			setListAdapter(mAdapter);
		}
		mFinishedStart = true;
	}

	/**
	 * Sets the adapter of the list; null detaches the current one.
	 */
	public void setListAdapter(ListAdapter adapter) {
		// ensureList may replace the content, and onContentChanged then rebinds mAdapter, so the
		// lookup, the store and the attach happen under one lock.
		synchronized (this) {
			ensureList();
			mAdapter = adapter;
			mList.setAdapter(adapter);
		}
	}

	/**
	 * @return the list as a ListView, or null when the list of the content is another
	 * AbsListView (e.g. a GridView).
	 */
	public ListView getListView() {
		// The default ListView may be built here, so the accessors work even before any content
		// was set.
		ensureList();
		return (mList instanceof ListView) ? (ListView) mList : null;
	}

	public AbsListView getAbsListView() {
		ensureList();
		return mList;
	}

	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	/**
	 * setContentView makes Android call onContentChanged, and that is the step that assigns mList;
	 * ensureList relies on it and never sets mList itself.
	 */
	private void ensureList() {
		if (mList != null) {
			return;
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		setContentView(list);
	}
}
