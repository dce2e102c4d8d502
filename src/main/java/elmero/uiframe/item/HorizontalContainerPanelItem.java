/*
 * Lays out an array of child list items side by side in a LinearLayout and rebuilds or reuses the
 * child views on each update. Each child view is tagged with its item's Class. updateView walks
 * the existing children and the items by index, reusing a view whose tag matches the item's class
 * and otherwise parking it in the ListBrowserActivity scrap pool and taking a scrap view or a new
 * one in its place. Items with no view yet are then appended, and views with no item are removed
 * from the end. Gravity and the child layout-param mode are set through setters before updateView
 * runs, and subclasses may change the orientation.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import elmero.download.DownloadProgressData;
import elmero.download.DownloadProgressStdReceiver;
import elmero.uiframe.R;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.util.Utils;

public class HorizontalContainerPanelItem extends AbstractListItemData
implements DownloadProgressStdReceiver.DownloadProgressMatcher{
	
	public static final int LAYOUT_PARAM_TYPE_DEFAULT 		= 0;
	public static final int LAYOUT_PARAM_TYPE_ALIGNLEFT 	= 1;
	public static final int LAYOUT_PARAM_TYPE_NORMAL 		= 2;
	
	Activity		mActivity;
	AbstractListItemData[]	abstractListItemDatas;
	protected String	mItemTag;
	protected int mMyGravity = -1;
	protected int mOrientation = LinearLayout.HORIZONTAL;
	protected int mLayoutParamType = LAYOUT_PARAM_TYPE_DEFAULT;
	
	public HorizontalContainerPanelItem(Activity activity, AbstractListItemData[] items)
	{
		mActivity = activity;
		mItemTag = getClass().getSimpleName();
		// Null entries are dropped first. The tag then joins the children's simple class names,
		// each followed by a space: TextItem and IconItem give "TextItem IconItem ". With no
		// children it stays this class's simple name.
		abstractListItemDatas = Utils.removeNullObjects(items);
		if(abstractListItemDatas!=null)
		{
			StringBuffer sb = new StringBuffer();
			for (AbstractListItemData m : abstractListItemDatas)
			{
				if (m != null)
				{
					// Every child gets this panel as its parent.
					m.setParent(this);
					sb.append(m.getClass().getSimpleName());
					sb.append(" ");
				}
			}
			if (sb.length() > 0) {
				mItemTag = sb.toString();
			}
		}
	}
	
	public String getItemTag(){
		return mItemTag;
	}
	
	public void setGravity(int gravity){
		mMyGravity = gravity;
	}
	
	/**
	 * ALIGNLEFT also forces START gravity. The other types leave gravity as it is.
	 */
	public void setLayoutParamType(int type) {
		mLayoutParamType = type;
		
		if (mLayoutParamType == LAYOUT_PARAM_TYPE_ALIGNLEFT) {
			mMyGravity = Gravity.START;
		}
	}
	
	//将对象加入列表
	private void addToRecycler(Object classobj, View scrapview){
		if (classobj != null && scrapview != null && classobj instanceof Class) {
			Class<?> clazz = (Class<?>)classobj;
			String clazzname = clazz.getName();
			// The key is the class name's hash with the top bit set, the same scheme that
			// getScrapView uses.
			int hascode = clazzname.hashCode()|0x80000000;

			if(mActivity instanceof ListBrowserActivity)
			{
				ListBrowserActivity listact = (ListBrowserActivity)mActivity;
				listact.addScrapLayout(hascode, scrapview);
			}
		}
	}

	private View getScrapView(Object classobj) {
		View scrapView = null;
		if (classobj != null && classobj instanceof Class) {
			Class<?> clazz = (Class<?>)classobj;
			String clazzname = clazz.getName();
			int hascode = clazzname.hashCode()|0x80000000;

			if (mActivity instanceof ListBrowserActivity) {
				ListBrowserActivity listact = (ListBrowserActivity)mActivity;
				scrapView = listact.getScrapView(hascode);
				if (scrapView != null) {
					// A scrap view that still has a parent is rejected, as is one whose tag is a
					// different Class.
					if (scrapView.getParent() != null) {
						scrapView = null;
					} else {
						Object viewobj = scrapView.getTag(R.id.viewobj);
						if (clazz.equals(viewobj)) {
							//得到scap并且相等
						} else {
							scrapView = null;
						}
					}
				}
			}
		}
		return scrapView;
	}

	public View getView(int position, ViewGroup parent)
	{
		LinearLayout ll = new LinearLayout(mActivity);
		ll.setOrientation(mOrientation);
		updateView(ll, position, parent);
		return ll;
	}

	public void updateView(View view, int position, ViewGroup parent)
	{
		int i;
		LinearLayout ll = (LinearLayout)view;
		// -1, the default, and any other value not above 0 fall back to centred gravity.
		if (mMyGravity > 0) {
			ll.setGravity(mMyGravity);
		}
		else
		{
			ll.setGravity(Gravity.CENTER);
		}
		int viewcount = ll.getChildCount();
		int itemcount = abstractListItemDatas.length;
		int nextItemIndex = 0;
		// Pairs view i with item i. nextItemIndex ends one past the last pair, so for 3 views and
		// 2 items it is 2 and one view remains to be removed. With no views at all it stays 0 and
		// every item is appended.
		for (i = 0; (i < viewcount) && (i < itemcount); ++i) {
			View childview = ll.getChildAt(i);
			Object viewobj = childview.getTag(R.id.viewobj);
			final AbstractListItemData item = abstractListItemDatas[i];
			nextItemIndex = i+1;
			if (viewobj != null && viewobj.equals(item.getClass())) {

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) childview.getLayoutParams();
				// Reused views get their params recomputed, so a change of layout-param type takes
				// effect on reuse.
				updateChildLayoutParams(lp);
				childview.setLayoutParams(lp);

				item.updateView(childview, i, ll);
			}else{
				LinearLayout.LayoutParams lp = createChildLayoutParams();
				// The removed view is recycled and its images are freed before the replacement
				// goes in at the same index, which keeps children in item order.
				ll.removeViewInLayout(childview);
				addToRecycler(viewobj, childview);
				if (childview instanceof ViewGroup) {
					Utils.recycleAllImageView((ViewGroup)childview);
				} else {
					Utils.recycleImage(childview);
				}
				
				childview = getScrapView(item.getClass());
				if (childview == null) {
					childview = item.getView(i, ll);
					// Only freshly built views need the tag. A scrap view already carries the
					// matching Class.
					childview.setTag(R.id.viewobj, item.getClass());
				} else {
					item.updateView(childview, i, ll);
				}
				ll.addView(childview, i, lp);
			}
		}
		//then add left item
		if (nextItemIndex < itemcount) {
			for (i = nextItemIndex; i < itemcount; ++i) {
				final AbstractListItemData item = abstractListItemDatas[i];
				View childview = getScrapView(item.getClass());
				if (childview == null) {
					childview = item.getView(i, ll);
					childview.setTag(R.id.viewobj, item.getClass());
				} else {
					item.updateView(childview, i, ll);
				}
				LinearLayout.LayoutParams lp = createChildLayoutParams();
				ll.addView(childview, i, lp);
			}
		}else if (nextItemIndex < viewcount){
			//remove left item
			for (i = viewcount - 1; i >= nextItemIndex; --i) {
				View childview = ll.getChildAt(i);
				Object viewobj = childview.getTag(R.id.viewobj);
				addToRecycler(viewobj, childview);
				ll.removeViewAt(i);
				if (childview instanceof ViewGroup) {
					Utils.recycleAllImageView((ViewGroup)childview);
				} else {
					Utils.recycleImage(childview);
				}
			}
		}
	}

	protected void updateChildLayoutParams(LinearLayout.LayoutParams lp) {
		// A type outside the three constants leaves lp unchanged. With createChildLayoutParams
		// that gives a width and height of 0.
		switch (mLayoutParamType) {
			case LAYOUT_PARAM_TYPE_DEFAULT:
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				lp.weight = 1;
				break;
			case LAYOUT_PARAM_TYPE_ALIGNLEFT:
				lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				lp.weight = 0;
				break;
			case LAYOUT_PARAM_TYPE_NORMAL:
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				lp.weight = 1;
				break;
		}
	}

	protected LinearLayout.LayoutParams createChildLayoutParams()
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,0);
		updateChildLayoutParams(lp);
		return lp;
	}

	//默认的子项布局参数
	protected LinearLayout.LayoutParams createDefaultChildLayoutParams(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		return lp;
	}
	
	/**
	 * Uses |= rather than stopping at the first hit, so every child that matches is offered the
	 * progress data. The result is true if any of them handled it.
	 */
	public boolean handleMyDownloadProgress(DownloadProgressData data) {
		boolean handled = false;
		for (AbstractListItemData m : abstractListItemDatas){
			if (m instanceof DownloadProgressStdReceiver.DownloadProgressMatcher){
				DownloadProgressStdReceiver.DownloadProgressMatcher matcher = (DownloadProgressStdReceiver.DownloadProgressMatcher) m;
				handled |= matcher.handleMyDownloadProgress(data);
			}
		}
		
		return handled;
	}

}
