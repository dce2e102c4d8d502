/*
 * Adapts a list of AbstractListItemData to a list view. Each item builds its own row and refreshes
 * a reused one. Reuse is limited to views whose R.id.viewtype tag matches the item's class type.
 * Each item class gets one type, in the order the classes are first met. A footer takes one extra
 * row while VISIBLE. When an outside AbstractListViewRecycler is set, every row reports the
 * ignored type and row views come from that recycler.
 */
package elmero.uiframe.datafactory;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import elmero.uiframe.R;
import elmero.uiframe.item.AbstractListItemData;
import elmero.util.AspLog;

/**
 * List adapter over list items: each item builds its own row (getView) and refreshes a reused one
 * (updateView). An optional footer view is shown as one more row after the items while it is
 * VISIBLE; getItem returns that view for its position.
 */
public class SimpleListAdapter<T extends AbstractListItemData> extends BaseAdapter {
	/**
	 * Log tag for the view-type overflow warning.
	 */
	final String TAG = SimpleListAdapter.class.getSimpleName();
	/**
	 * Default number of view types; each item class takes one type.
	 */
	public static final int MAX_SUPPORT_VIEWTYPE = 20;

	/**
	 * The items; never holds null, because every path that adds items skips nulls.
	 */
	private List<T> mDataList;
	/**
	 * The footer; it counts as a row only while VISIBLE.
	 */
	private View mFooterView;
	/**
	 * When non-null, this recycler takes over reuse from the list view.
	 */
	private AbstractListViewRecycler mListViewRecycler;
	/**
	 * Class names in the order they got their view type; a class keeps its type for the life of
	 * the adapter.
	 */
	private List<String> mItemViewTypes;
	/**
	 * The type count reported to the list view; class types at or above it are ignored.
	 */
	private int mMaxViewTypeCount = MAX_SUPPORT_VIEWTYPE;

	/**
	 * The items are copied without nulls; null gives an empty list.
	 */
	public SimpleListAdapter(List<T> datalist) {
		// A private copy, so later changes to the caller's list do not reach the adapter.
		mDataList = new ArrayList<T>();
		mItemViewTypes = new ArrayList<String>();
		addNonNull(mDataList, datalist, -1);
	}

	/**
	 * A negative or too-large position appends; for example, with to=[A,B] and from=[X,null,Y],
	 * position 1 gives [A,X,Y,B] and position 5 gives [A,B,X,Y].
	 */
	private static <E> void addNonNull(List<E> to, List<E> from, int position) {
		if (from == null) {
			return;
		}
		// A copy of the source, so the source may be the target itself.
		List<E> items = new ArrayList<E>();
		// The items are copied before the loop, so when from is to, the insertion cannot disturb
		// the iteration.
		for (E m : new ArrayList<E>(from)) {
			if (m != null) {
				items.add(m);
			}
		}
		// A position equal to the size is taken as in range, and inserting there has the same
		// effect as appending.
		if (position < 0 || position > to.size()) {
			to.addAll(items);
		} else {
			to.addAll(position, items);
		}
	}

	/**
	 * Set this before the list first draws, because getItemViewType then returns the ignored type
	 * for every row.
	 */
	public void setListViewRecycler(AbstractListViewRecycler recycler) {
		mListViewRecycler = recycler;
	}

	public AbstractListViewRecycler getListViewRecycler() {
		return mListViewRecycler;
	}

	/**
	 * Sets the number of view types reported to the list view; values below 1 count as 1. It must
	 * be set before the adapter is attached to the list view.
	 */
	public void setViewTypeCount(int count) {
		mMaxViewTypeCount = count < 1 ? 1 : count;
	}

	/**
	 * A footer that is the same view as the current one does not trigger a refresh.
	 */
	public void setFooterView(View footerview) {
		// The change is tested by identity.
		boolean changed = mFooterView != footerview;
		mFooterView = footerview;
		if (changed) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Only a VISIBLE footer takes a row, so a change of visibility changes the count.
	 */
	public void setFooterViewVisible(int visible) {
		if (mFooterView != null) {
			boolean changed = mFooterView.getVisibility() != visible;
			mFooterView.setVisibility(visible);
			if (changed) {
				notifyDataSetChanged();
			}
		}
	}

	private boolean footerViewIsVisible() {
		return mFooterView != null && mFooterView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Appends the items (nulls skipped), or replaces the current ones when clear is set, and
	 * notifies the change.
	 */
	public void addDataList(List<T> datalist, boolean clear) {
		// The new items are collected and filtered before anything is cleared.
		List<T> items = new ArrayList<T>();
		addNonNull(items, datalist, -1);
		// With clear set and an empty or null list, the adapter ends up empty and still notifies.
		if (clear) {
			mDataList.clear();
		}
		mDataList.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Inserts the item at the position; a position out of range appends it. The caller notifies
	 * the change.
	 */
	public void addItem(T item, int position) {
		// A null item is ignored, which keeps the no-null rule of mDataList.
		if (item == null) {
			return;
		}
		// Only 0 to size-1 inserts in place; -1 or size appends, and so does any larger value.
		if (position >= 0 && position < mDataList.size()) {
			mDataList.add(position, item);
		} else {
			mDataList.add(item);
		}
	}

	/**
	 * Removes the item; the caller notifies the change.
	 */
	public void removeItem(T item) {
		// List.remove uses equals, so only the first equal item is removed.
		mDataList.remove(item);
	}

	/**
	 * Removes all items and notifies the change if there were any.
	 */
	public void clearDataList() {
		// The size check avoids a refresh when the list was already empty.
		if (mDataList.size() > 0) {
			mDataList.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Puts the new items in the place of the old ones: the old items still in the list are
	 * removed and the new ones inserted where the first of them was (at the top when none is left).
	 * The other items stay as they are.
	 */
	public void replaceWith(List<T> oldDatas, List<T> newDatas) {
		// Either list being null leaves the adapter unchanged and does not notify.
		if (oldDatas == null || newDatas == null) {
			return;
		}
		// pos ends as the lowest index of any old item still present; for example, [A,B,C,D] with
		// old [C,B] gives pos 1.
		int pos = -1;
		for (T o : oldDatas) {
			int index = mDataList.indexOf(o);
			// Old items that are not in the list are skipped.
			if (index >= 0 && (pos < 0 || index < pos)) {
				pos = index;
			}
		}
		// removeAll drops every equal entry, so duplicates of old items go too; in the example the
		// list becomes [A,D].
		mDataList.removeAll(new ArrayList<T>(oldDatas));
		// pos is only -1 here when no old item was found. Items before pos stay, so pos never
		// exceeds the new size, and none found means insertion at index 0.
		if (pos < 0 || pos > mDataList.size()) {
			pos = pos < 0 ? 0 : mDataList.size();
		}
		// In the example, inserting [X] at 1 gives [A,X,D]; nulls in newDatas are skipped.
		addNonNull(mDataList, newDatas, pos);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// For example, 3 items with a VISIBLE footer give 4 rows, and the same footer hidden gives
		// 3.
		return mDataList.size() + (footerViewIsVisible() ? 1 : 0);
	}

	/**
	 * @return the item, the footer view for the position after the items, or null.
	 */
	@Override
	public Object getItem(int position) {
		// Positions outside the items and the footer row, negative ones included, return null.
		if (position >= 0 && position < mDataList.size()) {
			return mDataList.get(position);
		}
		// With 3 items, position 3 is the footer row and position 4 returns null.
		if (position == mDataList.size() && footerViewIsVisible()) {
			return mFooterView;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so an item's id changes when items are inserted before it.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list view ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The footer and any missing row are disabled; an item decides for itself.
		Object obj = getItem(position);
		return (obj instanceof AbstractListItemData) && ((AbstractListItemData) obj).isEnabled();
	}

	@Override
	public int getViewTypeCount() {
		return mMaxViewTypeCount;
	}

	/**
	 * One type per item class, in the order the classes are met. The footer, items whose
	 * getItemViewType() is negative, types past the type count and all rows while an outside
	 * recycler is set get IGNORE_ITEM_VIEW_TYPE, so the list view does not reuse their views.
	 */
	@Override
	public int getItemViewType(int position) {
		// With an outside recycler, the list view never gets a view back for reuse through
		// convertView.
		if (mListViewRecycler != null) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		// The footer row is not an item and gets the ignored type.
		Object obj = getItem(position);
		if (!(obj instanceof AbstractListItemData)) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		int index = viewTypeOf((AbstractListItemData) obj);
		// viewTypeOf has already recorded the class, so with a count of 20 the 21st class gets
		// index 20 here, logs the warning and is ignored.
		if (index >= mMaxViewTypeCount) {
			AspLog.e(TAG, "Warning! Please override getSupportedViewTypeCount() of the factory,"
					+ "or lead to leak memory!(maxtypecount=" + mMaxViewTypeCount
					+ ",index=" + index + ")");
			// IGNORE_ITEM_VIEW_TYPE is -1, the value the list view reads as do-not-recycle.
			index = IGNORE_ITEM_VIEW_TYPE;
		}
		return index;
	}

	private int viewTypeOf(AbstractListItemData item) {
		// A negative getItemViewType opts the item out of reuse, and its class is not registered.
		if (item.getItemViewType() < 0) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		String name = item.getClass().getName();
		// Lookup is by class name, so all instances of one class share a type.
		int index = mItemViewTypes.indexOf(name);
		if (index < 0) {
			mItemViewTypes.add(name);
			index = mItemViewTypes.size() - 1;
		}
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any position past the items returns the footer, which may be null when no footer is set.
		if (position >= mDataList.size()) {
			return mFooterView;
		}
		T item = mDataList.get(position);
		int viewtype = viewTypeOf(item);
		boolean fromRecycler = false;
		if (mListViewRecycler != null) {
			// The list's own convertView is dropped, and only the recycler's view for this item
			// and position is used.
			convertView = mListViewRecycler.getScrapView(item, position);
			fromRecycler = convertView != null;
		} else if (convertView != null) {
			// A view is reused only when it was built for the same item class and is not the
			// footer or still attached somewhere.
			Object vt = convertView.getTag(R.id.viewtype);
			// Reuse is rejected for the footer, for a view still in a parent, for ignored types
			// and for a tag that does not match; a missing tag also rejects, so views from
			// elsewhere are never reused.
			if (convertView == mFooterView || convertView.getParent() != null
					|| viewtype == IGNORE_ITEM_VIEW_TYPE
					|| !(vt instanceof Integer) || ((Integer) vt).intValue() != viewtype) {
				convertView = null;
			}
		}

		// A new view is built by the item and, when there is an outside recycler, handed to it so
		// it can be taken back later.
		if (convertView == null) {
			convertView = item.getView(position, parent);
			if (mListViewRecycler != null) {
				mListViewRecycler.addScrapView(item, convertView, position);
			}
		} else if (fromRecycler) {
			mListViewRecycler.postInvalidate(item, convertView, parent, position);
		} else {
			// A view the list recycled is bound to the new item through updateView.
			item.updateView(convertView, position, parent);
		}
		// Ignored types clear the tag, so such a view can never pass the type check on a later
		// call.
		convertView.setTag(R.id.viewtype, viewtype != IGNORE_ITEM_VIEW_TYPE ? Integer.valueOf(viewtype) : null);
		return convertView;
	}
}
