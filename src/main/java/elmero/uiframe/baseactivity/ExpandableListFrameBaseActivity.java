/*
 * Adds list handling in the style of ExpandableListActivity to an activity group. The list is
 * bound in onContentChanged whenever content is set, and setListAdapter or getExpandableListView
 * first build a default list if none exists yet. The adapter is kept in mAdapter so it can be set
 * again on each new list.
 */
package elmero.uiframe.baseactivity;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * The list part of {@link android.app.ExpandableListActivity} on top of
 * {@link FrameActivityGroup}: the content must hold an ExpandableListView whose id is
 * android.R.id.list. When no content was set, a plain ExpandableListView is created on first
 * use. The activity listens to the expanding and collapsing of the groups of that list.
 */
public class ExpandableListFrameBaseActivity extends FrameActivityGroup implements
		ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
	protected ExpandableListAdapter mAdapter;
	protected ExpandableListView mList;
	/**
	 * Set after the first content change, so a later layout gets the current adapter again.
	 */
	private boolean mFinishedStart = false;

	/**
	 * Finds the list of the new content and registers this activity as its group listener. An
	 * android.R.id.empty view in it becomes the list's empty view.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View emptyView = findViewById(android.R.id.empty);
		View list = findViewById(android.R.id.list);
		if (!(list instanceof ExpandableListView)) {
			// A missing list view also ends up here, since null is not an ExpandableListView.
			throw new RuntimeException(
					"Your content must have a ExpandableListView whose id attribute is " +
					"'android.R.id.list'");
		}
		mList = (ExpandableListView) list;
		if (emptyView != null) {
			mList.setEmptyView(emptyView);
		}
		mList.setOnGroupCollapseListener(this);
		mList.setOnGroupExpandListener(this);
		// On the first content change there is no adapter to restore; on later ones the stored
		// adapter, which may be null, is set on the new list.
		if (mFinishedStart) {
			setListAdapter(mAdapter);
		}
		mFinishedStart = true;
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
	}

	@Override
	public void onGroupExpand(int groupPosition) {
	}

	/**
	 * Sets the adapter of the list; null detaches the current one.
	 */
	public void setListAdapter(ExpandableListAdapter adapter) {
		synchronized (this) {
			ensureList();
			mAdapter = adapter;
			mList.setAdapter(adapter);
		}
	}

	public ExpandableListView getExpandableListView() {
		ensureList();
		return mList;
	}

	public ExpandableListAdapter getExpandableListAdapter() {
		return mAdapter;
	}

	private void ensureList() {
		if (mList != null) {
			return;
		}
		ExpandableListView list = new ExpandableListView(this);
		list.setId(android.R.id.list);
		// ensureList relies on setContentView calling onContentChanged, which assigns mList and
		// registers the listeners, so mList is set once this returns.
		setContentView(list);
	}
}
