/*
 * Shows a list of child items as one list row, a horizontally paging HorizFlipView with a row of
 * dot indicators. getView builds the flip view, registers this object as its indicator listener
 * and calls updateView. updateView pushes the height/width ratio, the autoscroll settings and the
 * child list into the flip view. setCurrentItem stores a pending page that the next updateView
 * applies once and then clears, so later rebinds leave the page alone. Download progress sent to
 * this row is passed on to every child that can match it.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import elmero.download.DownloadProgressData;
import elmero.download.DownloadProgressStdReceiver;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.widget.HorizFlipView;

public class ViewPagerBaseItem extends AbstractListItemData
implements HorizFlipView.IndicatorListener, DownloadProgressStdReceiver.DownloadProgressMatcher{
    public Activity mActivity;
    private boolean mAutoScroll;
    private int mScrollInterval = 3000;
    private float mHeightWidthRatio = 0.0f;
    private List<AbstractListItemData> mItems;
    private int mSelectedIndRes;
    private int mUnselectedIndRes;
    /**
     * Page waiting to be applied by updateView; -1 means none is pending.
     */
    private int mCurrentPosition = -1;

    /**
     * The two-argument form turns autoscroll off with a zero interval and does not link the
     * children to this item as their parent.
     */
    public ViewPagerBaseItem(Activity activity, List<AbstractListItemData> items) {
        mActivity = activity;
        mItems = items;
        mAutoScroll = false;
        mScrollInterval = 0;
    }

    public ViewPagerBaseItem(Activity activity, List<AbstractListItemData> items, int autoscroll_interval) {
        mActivity = activity;
        mItems = items;
        for (AbstractListItemData m:items) {
            m.setParent(this);
        }
        // Any positive interval turns autoscroll on; for example, 3000 enables it and later
        // becomes the poll timer interval. Zero or a negative value leaves autoscroll off, but the
        // value is still stored.
        mAutoScroll = autoscroll_interval>0;
        mScrollInterval = autoscroll_interval;
    }
    
    public void setSelectionRes(int selectedres, int unselectedres) {
        mSelectedIndRes = selectedres;
        mUnselectedIndRes = unselectedres;
    }


    public int getItemCount() {
        return mItems.size();
    }

    public AbstractListItemData getItem(int pos) {
        AbstractListItemData data = null;
        
        if (mItems == null || mItems.size()==0)
            return data;
        
        // Wraps the position around the list: with 3 items, pos 7 gives index 1. A negative pos
        // yields a negative remainder in Java (for example, -1 % 3 is -1), which fails the range
        // check and returns null.
        int i = pos%mItems.size();
        if (i>=0 && i<mItems.size()) {
            data = mItems.get(i);
        }
        
        return data;
    }
    
    public void setCurrentItem(int pos) {
        mCurrentPosition = pos;
        // Only a ListBrowserActivity host is asked to refresh this row; otherwise the position
        // waits until updateView is next called for some other reason.
        if (mActivity instanceof ListBrowserActivity) {
            ((ListBrowserActivity)mActivity).notifyDataChanged(this);
        }
    }
    
    public void setAutoScroll(boolean bval) {
        mAutoScroll = bval;
    }
    
    public void setScrollInterval(int ms) {
        mScrollInterval = ms;
    }
    
    public void setHeightWidthRation(float hw_ratio) {
        mHeightWidthRatio = hw_ratio;
    }
    
    public float getHeightWidthRation() {
        return mHeightWidthRatio;
    }


    @Override
    public View getView(int position, ViewGroup parent) {
        HorizFlipView flipview = new HorizFlipView(mActivity);
        flipview.setIndicatorListener(this);
        updateView(flipview, position, parent);
        
        return flipview;
    }
    
    @Override
    public void updateView(View view, int position, ViewGroup parent) {
        HorizFlipView flipview = (HorizFlipView)view;
        flipview.setHeightWidthRatio(mHeightWidthRatio);
        flipview.setAutoScroll(mAutoScroll);
        flipview.setPollTimerInterval(mScrollInterval);
        flipview.updateItems(mItems);
        
        // Clearing the pending position before applying it makes it take effect exactly once.
        if (mCurrentPosition!=-1) {
            int curpos = mCurrentPosition;
            mCurrentPosition = -1;
            flipview.setCurrentPosition(curpos);
        }
    }
    

    public View createIndicatorLayout(RelativeLayout parent) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        // The dot row sits centered along the bottom edge of the parent, 20 pixels above it.
        lp.setMargins(0, 0, 0, 20);
        LinearLayout ll = new LinearLayout(mActivity);
        parent.addView(ll, lp);
        return ll;
        
    }

    protected void setIndicatorDot(ImageView dotview, int pos, int cur_pos) {
        if (dotview != null) {
            if (pos != cur_pos) {
                // Negative resource ids fall back to 0.
                dotview.setImageResource(mUnselectedIndRes>-1?mUnselectedIndRes:0);
            } else {
                dotview.setImageResource(mSelectedIndRes>-1?mSelectedIndRes:0);
            }
        }
    }

    @Override
    public void onPageScrolled(HorizFlipView flipview, int position, float positionOffset,
            int positionOffestPixels) {
    }

    @Override
    public void onPageChanged(HorizFlipView flipview, View view, View cardview, int cur_pos) {
        // Expects the indicator view to be a LinearLayout whose children are all ImageViews, with
        // dot k standing for page k; with cur_pos 2, only the third dot gets the selected image.
        LinearLayout indicator_layout = (LinearLayout)view;
        int childcount = indicator_layout.getChildCount();

        if (childcount>0) {
            for (int k=0; k<childcount;k++) {
                ImageView img = (ImageView)indicator_layout.getChildAt(k);
                setIndicatorDot(img, k, cur_pos);
            }
        }
    }

    @Override
    public void updateLayout(HorizFlipView flipview, View view, View cardview, int cur_pos, int item_count) {
        LinearLayout indicator_layout = (LinearLayout)view;
        int childcount = indicator_layout.getChildCount();
        // Brings the dot count in line with the page count: 5 dots for 3 items removes indices 4
        // and 3 from the end, and 2 dots for 4 items appends two new ImageViews.
        if (childcount > item_count) {
            for (int k=childcount-1;k>=item_count;k--) {
                indicator_layout.removeViewAt(k);
            }
        } else if (childcount<item_count) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
            lp.setMargins(4, 0, 4, 0);
            for (int k=childcount; k<item_count; k++) {
                ImageView imgview = new ImageView(mActivity);
                imgview.setPadding(8, 0, 8, 0);
                indicator_layout.addView(imgview);
            }
        }
        // Dot images are refreshed after every resize, so newly added dots get a state at once.
        onPageChanged(flipview, view, cardview, cur_pos);
        
        // A single page or no page needs no indicator, so the row is hidden.
        if (item_count<=1) {
            indicator_layout.setVisibility(View.GONE);
        } else {
            indicator_layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean handleMyDownloadProgress(DownloadProgressData data) {
        boolean handled = false;
        for (AbstractListItemData item : mItems) {
            if (item instanceof DownloadProgressStdReceiver.DownloadProgressMatcher) {
                // The non-short-circuit |= keeps calling later children after one has handled the
                // data, so every matching child sees each update.
                handled |= ((DownloadProgressStdReceiver.DownloadProgressMatcher)item).handleMyDownloadProgress(data);
            }
        }
        
        return handled;
    }
}
