/*
 * Reports the full height of all rows as a GridView's measured height, so every item shows when
 * the grid sits inside another scrolling container. measueMe computes that height by asking the
 * adapter for each item's view, keeping one reusable view per view type, and summing the tallest
 * item of each row with padding and row spacing. The total is cached in mMeasuredHeight and reset
 * to 0 by the spacing, column and adapter setters, by width changes and by the data set observer.
 * The column count is read from GridView by reflection, with the value from setNumColumns as a
 * fallback.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.HashMap;
import java.util.Map;

import elmero.util.ReflectHelper;

public class EmbededGridView extends GridView {
    DataSetObserver mDataSetObserver;
    int mHorizontalSpacing;
    int mVerticalSpacing;
    /**
     * Cached content height; 0 means it is recomputed on the next measure.
     */
    int mMeasuredHeight = 0;
    /**
     * Per-column width, used as the width of items that have no layout params.
     */
    int mUnitWidth = 0;
    int mLastWidth = 0;
    int mNumColumns = 0;
    /**
     * One reusable view per adapter view type, passed back as convertView when items are measured.
     */
    Map<Integer, View> mRecycledTypeView;

    public EmbededGridView(Context context) {
	super(context);
    }

    public EmbededGridView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public EmbededGridView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// The superclass measures first so that getMeasuredWidth is valid below.
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	measueMe(widthMeasureSpec, heightMeasureSpec);
    }

    protected void measueMe(int widthMeasureSpec, int heightMeasureSpec) {
	int mHeightSize, mHeightMode, mWidthSize;
	mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
	mHeightSize = MeasureSpec.getSize(heightMeasureSpec);
	mWidthSize = MeasureSpec.getSize(widthMeasureSpec);

	if (getMeasuredWidth() != mLastWidth) {
	    mLastWidth = getMeasuredWidth();
	    mMeasuredHeight = 0;
	}
	if (mMeasuredHeight == 0) {
	    int ItemCount = getCount();
	    int ColumnCount = getColumnCount();
	    // Ceiling division: 7 items in 3 columns gives 2 remainder 1, so 3 rows.
	    int RowCount = ItemCount / ColumnCount;
	    if (ItemCount % ColumnCount != 0) {
		RowCount++;
	    }
	    // For example, width 720, no padding, 3 columns and spacing 12 give (720 - 24) / 3 = 232.
	    mUnitWidth = getMeasuredWidth() - this.getListPaddingLeft() - this.getListPaddingRight() - (ColumnCount - 1) * mHorizontalSpacing;
	    mUnitWidth /= ColumnCount;
	    mMeasuredHeight += this.getListPaddingTop() + this.getListPaddingBottom() + (RowCount - 1) * mVerticalSpacing;
	    for (int k = 0; k < RowCount; k++) {
		int roHeight = getRowMeasuredHeight(k);
		mMeasuredHeight += roHeight;
	    }
	}
	// A bounded spec takes the larger of its size and the content height, so the result can exceed
	// the bound. An unspecified spec uses the content height.
	switch (mHeightMode) {
	case MeasureSpec.AT_MOST:
	case MeasureSpec.EXACTLY:
	    mHeightSize = Math.max(mHeightSize, mMeasuredHeight);
	    break;
	default:
	    mHeightSize = mMeasuredHeight;
	}
	setMeasuredDimension(mWidthSize, mHeightSize);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
	Adapter oldAdapter = this.getAdapter();
	if (oldAdapter != adapter) {
	    mMeasuredHeight = 0;
	    if (oldAdapter != null && mDataSetObserver != null) {
		oldAdapter.unregisterDataSetObserver(mDataSetObserver);
	    }
	    if (adapter != null) {
		// Views built by the previous adapter must not be passed as convertView to the new one.
		if (mRecycledTypeView != null) {
		    mRecycledTypeView.clear();
		}
		if (mDataSetObserver == null) {
		    mDataSetObserver = new MymDataSetObserver();
		}
		adapter.registerDataSetObserver(mDataSetObserver);
	    }
	}
	super.setAdapter(adapter);
    }

    @Override
    public void setVerticalSpacing(int verticalSpacing) {
	super.setVerticalSpacing(verticalSpacing);
	mVerticalSpacing = verticalSpacing;
	mMeasuredHeight = 0;
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
	super.setHorizontalSpacing(horizontalSpacing);
	mHorizontalSpacing = horizontalSpacing;
	mMeasuredHeight = 0;
    }

    /**
     * Measures one item. It returns 0 with no adapter, an out-of-range position or a null view;
     * otherwise it returns the view's height when measured with unspecified height.
     */
    private int getChildMeasuredHeight(int position) {
	int lineHeight = 0;
	Adapter adapter = this.getAdapter();
	if (adapter != null && position >= 0 && position <= (adapter.getCount() - 1)) {
	    View child;
	    int type = adapter.getItemViewType(position);
	    if (mRecycledTypeView == null) {
		mRecycledTypeView = new HashMap<Integer, View>();
	    }
	    View closetView = mRecycledTypeView.get(type);
	    child = adapter.getView(position, closetView, null);
	    if (child != null) {
		// Negative types, such as Adapter.IGNORE_ITEM_VIEW_TYPE (-1), are never cached.
		if (type > -1 && child != closetView) {
		    mRecycledTypeView.put(type, child);
		}
		int itemHeight = 0, itemWidth = 0;
		AbsListView.LayoutParams p = (AbsListView.LayoutParams) child.getLayoutParams();
		if (p == null) {
		    itemWidth = mUnitWidth;
		    itemHeight = LayoutParams.WRAP_CONTENT;
		    p = new AbsListView.LayoutParams(itemWidth, itemHeight, 0);
		    child.setLayoutParams(p);
		} else {
		    itemHeight = p.height;
		    itemWidth = p.width;
		}
		// With an unspecified parent, a fixed item height is measured exactly and wrap_content
		// gets its natural height; the width is resolved against the grid's full measured width.
		int hSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, itemHeight);
		int wSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), 0, itemWidth);
		child.measure(wSpec, hSpec);
		lineHeight = child.getMeasuredHeight();
	    }
	}
	return lineHeight;
    }

    /**
     * Clears the cache on any data change so that the next measure counts the new items.
     */
    class MymDataSetObserver extends DataSetObserver {
	@Override
	public void onChanged() {
	    mMeasuredHeight = 0;
	    super.onChanged();
	}

	@Override
	public void onInvalidated() {
	    mMeasuredHeight = 0;
	    super.onInvalidated();
	}
    }

    @Override
    public void setNumColumns(int numColumns) {
	mNumColumns = numColumns;
	mMeasuredHeight = 0;
	super.setNumColumns(numColumns);
    }

    /**
     * GridView.getNumColumns can report AUTO_FIT (-1), so every path returns at least 1, which
     * keeps the division in measueMe valid.
     */
    protected int getColumnCount() {
	Object numColumn = null;
	if (ReflectHelper.methodSupported("android.widget.GridView", "getNumColumns", null)) {
	    numColumn = ReflectHelper.callMethod(this, "getNumColumns", null, null);
	    if (numColumn != null) {
		Integer v = (Integer) numColumn;
		if (v < 1)
		    return 1;
		return v;
	    }
	}
	numColumn = ReflectHelper.getDeclaredFieldValue(this, "android.widget.GridView", "mNumColumns");
	if (numColumn == null) {
	    return mNumColumns >= 1 ? mNumColumns : 1;
	}
	Integer v = (Integer) numColumn;
	if (v < 1) {
	    v = 1;
	}
	return v;
    }

    /**
     * A row's height is its tallest item. Row 1 with 3 columns checks positions 3, 4 and 5, and
     * the loop stops early at the adapter's count on a short last row.
     */
    private int getRowMeasuredHeight(int row) {
	final int CC = getColumnCount();
	ListAdapter adpt = this.getAdapter();
	if (adpt == null || row < 0) {
	    return 0;
	}
	int maxHeight = 0;
	for (int k = 0; k < CC; k++) {
	    int next = row * CC + k;
	    if (next >= adpt.getCount()) {
		break;
	    }
	    int curHeight = getChildMeasuredHeight(next);
	    if (curHeight > maxHeight) {
		maxHeight = curHeight;
	    }
	}
	return maxHeight;
    }
}
