/*
 * Defines a row-view cache that the list adapters use instead of the list view's own recycling. A
 * subclass decides how views are stored and matched to items and positions. The adapter asks
 * getScrapView first and builds a row through the item when nothing is kept. It then hands the new
 * view to addScrapView, and a kept view is refreshed with postInvalidate. On destroy every kept
 * view is dropped.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import elmero.uiframe.item.AbstractListItemData;

/**
 * Keeps the views of list items outside the list view's own recycler. The class is named in the
 * intent (IntentUtil.setListViewRecycler) and built through a (Activity) constructor. While one
 * is set, the list adapters give every row the ignored view type and take row views from here:
 * views built for an item are handed in with addScrapView, the browser may build them ahead of
 * display, and a view taken back is refreshed through postInvalidate.
 */
public abstract class AbstractListViewRecycler {
	/**
	 * The activity passed to the constructor, left for subclasses to use.
	 */
	protected Activity mActivity;

	public AbstractListViewRecycler(Activity activity) {
		mActivity = activity;
	}

	/**
	 * @return a view kept for the item at this position, or null when there is none.
	 */
	public abstract View getScrapView(AbstractListItemData item, int position);

	/**
	 * Keeps a view just built by the item for this position.
	 */
	public abstract void addScrapView(AbstractListItemData item, View view, int position);

	/**
	 * Brings a view returned by getScrapView up to date with the item.
	 */
	public abstract void postInvalidate(AbstractListItemData item, View view, ViewGroup parent, int position);

	/**
	 * Drops the kept views of the item, or all kept views when item is null.
	 */
	public abstract void zapScrapViews(AbstractListItemData item);

	/**
	 * Called when the activity is destroyed; drops all kept views.
	 */
	public void onActivityDestroy() {
		// A null item stands for every item, so this one call empties the whole cache.
		zapScrapViews(null);
	}
}
