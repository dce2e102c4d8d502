/*
 * Shows a horizontally paged strip of list items inside a RelativeLayout that hosts a ViewPager,
 * sized from its width times a height/width ratio, and it can advance pages on a timer.
 * updateItems turns the items into PageSpec pages. In loop mode it adds a copy of the last item in
 * front and a copy of the first item at the end, and onPageSelected jumps from those extra pages
 * to the matching real page without animation. MyAdapter serves the PageSpec objects and attaches
 * each page's lazily created view to the pager in setPrimaryItem. Auto-scroll is a chain of
 * delayed messages on a main-looper handler. updateItems, a visible window and a touch release
 * start it; touch down, detach and a hidden window stop it. An optional IndicatorListener builds
 * an indicator view and is told about updates, selections and scroll offsets.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import elmero.uiframe.R;
import elmero.uiframe.activity.ExpandableListBrowserActivity;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.item.AbstractListItemData;
import elmero.util.AspLog;
import elmero.util.UIUtil;

public class HorizFlipView extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener {
    private static final String TAG = "HorizFlipView";
    
    /**
     * What the delayed auto-scroll message carries; MyHandler handles no other code and reacts to
     * it by calling moveNext.
     */
    private static final int MSG_SCROLL_TO_NEXT_PAGE = 0x1000;
    /**
     * Default delay in milliseconds between automatic page moves, passed to
     * sendEmptyMessageDelayed.
     */
    private static final int POLL_TIMER_INTERVAL = 4000; 
    /**
     * Height is width times this ratio: a width of 464 px gives (int)(464*0.31896552) = 148 px.
     */
    private static final float DEFAULT_HW_RATIO = 0.31896552f; 
    
    /**
     * The horizontal paddings are subtracted from the measured width, and the vertical ones are
     * added to the computed height. The last assignments in initLayout set all four from locals
     * that hold 0.
     */
    private int mAdvPaddingLeft; 
    private int mAdvPaddingRight;
    private int mAdvPaddingTop;
    private int mAdvPaddingBottom;
    /**
     * Becomes true on the first onMeasure, so that exactly one notifyDataSetChanged follows the
     * first measure pass.
     */
    private boolean mBeMeasured;
    /**
     * A value <= 0 switches onMeasure to sizing by the tallest pager child instead of by the
     * ratio.
     */
    private double mHeightWidthRatio = DEFAULT_HW_RATIO; 
    private Handler mHandler ;
    private PagerAdapter mPagerAdapter;
    private View mIndicatorLayout;
    private IndicatorListener mIndicatorListener = null;
    private boolean mAutoScroll = false;
    private boolean mIsLoop = true;
    /**
     * True while updateItems steps the pager through pages, so onPageSelected skips the
     * indicator's onPageChanged callback.
     */
    private boolean mIgnorePageEvent = false;
    private int mPollTimerInterval = POLL_TIMER_INTERVAL;
    private ViewPager mViewPager;
    /**
     * A copy of the latest items; getItem and getCardView reduce positions modulo its size.
     */
    private List<AbstractListItemData> mListItems;
    /**
     * The pages the adapter serves. With loop on and n > 1 items the order is [item n-1, item 0 ..
     * item n-1, item 0]; for example A,B,C gives [C,A,B,C,A].
     */
    private List<PageSpec> mCardSpecItems; 

    public HorizFlipView(Context context) {
        super(context);
        initLayout(context, null, 0);
    }

    public HorizFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs, 0);
    }

    public HorizFlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context, attrs, defStyle);
    }
    
    /**
     * Relayout is requested only when the value changes. A value <= 0 makes onMeasure take the
     * tallest child's height.
     */
    public void setHeightWidthRatio(float hw_ratio) {
        if (mHeightWidthRatio != hw_ratio) {
            mHeightWidthRatio = hw_ratio;
            requestLayout();
        }
    }
    
    /**
     * Takes effect the next time startAutoScroll schedules a message; an already queued message
     * keeps its old delay.
     */
    public void setPollTimerInterval(int interval) {
        mPollTimerInterval = interval;
    } 
    
    /**
     * Only stores the flag; scrolling begins on the next updateItems, on the window becoming
     * visible or on a touch release.
     */
    public void setAutoScroll(boolean autoscroll) {
        mAutoScroll = autoscroll;
    }
    
    /**
     * Read when updateItems rebuilds the page list, and in moveNext and onPageSelected. Pages
     * already built keep their layout until updateItems gets a list that differs.
     */
    public void setLoop(boolean loop) {
        mIsLoop = loop;
    }
    
    /**
     * Detaches the previous indicator view from its parent without requesting layout, then asks
     * the new listener to build one. Passing null leaves mIndicatorLayout pointing at the old,
     * detached view.
     */
    public void setIndicatorListener(IndicatorListener indilis) {
        mIndicatorListener = indilis;
        if (mIndicatorLayout != null) {
            ViewGroup vp = (ViewGroup)mIndicatorLayout.getParent();
            if (vp != null) {
                vp.removeViewInLayout(mIndicatorLayout);
            }
        }
        if (mIndicatorListener != null) {
            mIndicatorLayout = mIndicatorListener.createIndicatorLayout(this);
        }
    }
    
    public void setCurrentPosition(int pos) {
        setCurrentPosition(pos, false);
    }
    
    /**
     * pos is a pager index, so in loop mode it counts the extra pages: with A,B,C, index 0 shows
     * the copy of C and index 1 shows A. Values outside 0..count-1 are ignored without notice.
     */
    public void setCurrentPosition(int pos, boolean isSmoothScroll) {
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        if (pos >=0 && pos < count) {
            mViewPager.setCurrentItem(pos, isSmoothScroll);
        }
    }
    
    private void initLayout(Context context, AttributeSet attrs, int defStyle) {
        Resources res = getResources();
        // Dimensions are scaled against a 480 px wide screen; a 720 px wide display gives a factor
        // of 1.5.
        float scale = res.getDisplayMetrics().widthPixels / 480f;
            
        // Bound to the main looper, so moveNext always runs on the UI thread.
        mHandler = new MyHandler(getContext().getMainLooper());
        
        mAdvPaddingLeft = (int)(res.getDimensionPixelOffset(R.dimen.advert_paddingleft)*scale); 
        mAdvPaddingRight = (int)(res.getDimensionPixelOffset(R.dimen.advert_paddingRight)*scale);
        mAdvPaddingTop = (int)(res.getDimensionPixelOffset(R.dimen.advert_paddingTop)*scale);
        mAdvPaddingBottom = (int)(res.getDimensionPixelOffset(R.dimen.advert_paddingBottom)*scale);

        double hwratio = DEFAULT_HW_RATIO;
        int advpaddingleft = 0;
        int advpaddingright = 0;
        int advpaddingtop = 0;
        int advpaddingbottom = 0;
        
        //读取XML配置文件   
        if (attrs != null) {
            // Only the ratio is read from XML. If the attribute is absent, the same default is
            // used.
            TypedArray ta = res.obtainAttributes(attrs, R.styleable.HorizFlipView);
            if (ta != null) {
                hwratio = ta.getFloat(R.styleable.HorizFlipView_heightwidthratio, 0.31896552f);
                ta.recycle();
            }
        }
        
        // An XML ratio <= 0 is ignored here, so child-height sizing can only be enabled through
        // setHeightWidthRatio. The default ratio also zeroes the horizontal paddings.
        if (hwratio > 0) {
            mHeightWidthRatio = hwratio;
            if (Double.compare(hwratio, DEFAULT_HW_RATIO) == 0) {
                mAdvPaddingLeft = mAdvPaddingRight = 0;
            }
        }

        // These locals are still 0, so each of the four checks below passes and overwrites the
        // scaled padding with 0.
        if (advpaddingbottom >= 0) {
            mAdvPaddingBottom = advpaddingbottom;
        }

        if (advpaddingleft >= 0) {
            mAdvPaddingLeft = advpaddingleft;
        }
        
        if (advpaddingright >= 0) {
            mAdvPaddingRight = advpaddingright;
        }
        
        if (advpaddingtop >= 0) {
            mAdvPaddingTop = advpaddingtop;
        }

        // Must exist before the adapter is attached, because MyAdapter.getCount reads its size.
        mCardSpecItems = new ArrayList<PageSpec>();

        // The pager is built with this view's attributes, so the XML attributes apply to it as
        // well.
        mViewPager = new ViewPager(context, attrs);
        mViewPager.setOnTouchListener(this);
        mViewPager.setAdapter(mPagerAdapter = new MyAdapter());
        mViewPager.setPadding(0,0,0,0);
        mViewPager.setFadingEdgeLength(0);
        mViewPager.setOnPageChangeListener(this);

        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // -1 is RelativeLayout.TRUE, which enables centering.
        lp.addRule(CENTER_IN_PARENT, -1);
        addView(mViewPager, lp);  
    }
    
    /**
     * Wraps pos by the item count: with 3 items, pos 7 returns item 1. A negative pos stays
     * negative after %, and get then throws. Returns null when there are no items.
     */
    public AbstractListItemData getItem(int pos) {
        AbstractListItemData data = null;
        if (mListItems != null && mListItems.size() != 0) {
            pos = pos % mListItems.size();
            data = mListItems.get(pos);
        }
        return data;
    }
    
    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }
    
    /**
     * Wraps pos by the item count and uses the result as a child index of the pager. Child order
     * follows the addView and bringToFront calls in setPrimaryItem, not page order. Returns null
     * if the pager has no children, there are no items, or the index is past the last child.
     */
    public View getCardView(int pos) {
        View realcardview = null;
        int viewcount = mViewPager.getChildCount();
        if (viewcount != 0) {
            if (mListItems != null && mListItems.size() != 0) {
                pos = pos % mListItems.size();
                if (pos >= 0 && pos < viewcount) {
                    realcardview = mViewPager.getChildAt(pos);
                }
            }
        }
        return realcardview;
    }
    
    /**
     * Treats the lists as equal when they are the same size and every current item is found in the
     * new list by equals. Order is not compared, and duplicates can match, so [a,a] against [a,b]
     * counts as the same. A null on either side means different.
     */
    private boolean isSameListItems(List<AbstractListItemData> new_items) {
        boolean issame = false;
        do {
            if (mListItems == null || new_items == null) break;
            if (mListItems.size() != new_items.size()) break;
            for (AbstractListItemData item : mListItems) {
                if (!new_items.contains(item)) {
                    return false;
                }
            }
            issame = true;
        } while (false);
        
        return issame;
    }
    
    /**
     * When the list differs, rebuilds all pages and restores a clamped position. When it is the
     * same, only refreshes the current page's view. In both cases auto-scroll is restarted if
     * enabled and pages exist.
     */
    public void updateItems(List<AbstractListItemData> new_items) {
        do {
            if (!isSameListItems(new_items)) {
                mListItems = new_items != null ? new CopyOnWriteArrayList<AbstractListItemData>(new_items) : null;
                
                int count;
                int j;
                
                if (new_items != null) {
                    count = new_items.size();
                } else {
                    count = 0;
                }
                
                // The current pager index is saved before the rebuild so it can be restored after
                // the clamp below.
                int pos = mViewPager.getCurrentItem();
                // close detaches each old page view and drops its cache. getItemPosition then
                // reports those pages as gone.
                for (PageSpec spec : mCardSpecItems) {
                    spec.close();
                }
                mCardSpecItems.clear();
                
                if (mIndicatorListener != null) {
                    // Called after the old pages are cleared. It always reports position 0 and the
                    // new item count.
                    mIndicatorListener.updateLayout(this, mIndicatorLayout, getCardView(0), 0, new_items != null ? new_items.size() : 0);
                }
                
                // With no items, the notify lets the pager drop every page, and the page list
                // stays empty.
                if (new_items == null || new_items.size() == 0) {
                    mPagerAdapter.notifyDataSetChanged();
                    break;
                }
                
                PageSpec firstpage = new PageSpec(new_items.get(0));

                //只有一个条目时, 不添加循环用的首尾页面
                if (count == 1) {
                    mPagerAdapter.notifyDataSetChanged();
                    mViewPager.setOffscreenPageLimit(1);
                    mCardSpecItems.add(firstpage);
                    mPagerAdapter.notifyDataSetChanged();
                    mViewPager.setCurrentItem(pos); //reset current item
                    break;
                }    
                
                // Loop layout for A,B,C: the copy of C first, then A,B,C, then a copy of A, giving
                // 5 pages.
                if (mIsLoop) {
                    PageSpec lastpage = new PageSpec(new_items.get(count-1));
                    mCardSpecItems.add(lastpage);
                }
                
                for (j = 0; j < count; j++) {
                    mCardSpecItems.add(new PageSpec(new_items.get(j)));
                }
                
                if (mIsLoop) {
                    mCardSpecItems.add(firstpage);
                }
                
                mPagerAdapter.notifyDataSetChanged();
                
                // Range of real pages. Loop with 5 pages gives 1..3; no loop with 3 pages gives
                // 0..2.
                int lastpos = mCardSpecItems.size();
                lastpos = mIsLoop ? lastpos - 2 : lastpos - 1;
                int firstpos = 0;
                if (mIsLoop) {
                    firstpos=1;
                } else {
                    firstpos=0;
                }
                
                // Steps the pager without animation from the last real page down to the second
                // real page, so the adapter instantiates pages around each one. Indicator
                // callbacks are muted during the steps, but page views are still refreshed.
                mIgnorePageEvent = true;
                for (j = lastpos; j >= firstpos+1; j--) {
                    mViewPager.setCurrentItem(j, false);
                }
                
                // Clamps the saved index into the real range. Index 6 on a new 5-page loop list
                // becomes 3, and index 0 becomes 1, so the view lands on a real item rather than
                // an extra page.
                if (pos > lastpos) {
                    pos = lastpos;
                } else if (pos < firstpos){ 
                    pos = firstpos;
                }
                mIgnorePageEvent = false;
                // Runs after the flag is cleared, so this selection, if it changes the page,
                // reaches the indicator.
                mViewPager.setCurrentItem(pos);
            } else  {
                // For an unchanged list, only the current page's existing view is updated in
                // place.
                int pos = getCurrentItem();
                if (pos >= 0 && pos < mCardSpecItems.size()) {
                    pos = pos % mCardSpecItems.size();
                    PageSpec spec = mCardSpecItems.get(pos);
                    if (spec.mContentView != null) {
                        spec.mItemData.updateView(spec.mContentView, pos, mViewPager);
                    }
                }
            }
        } while (false);

        // Unlike canAutoScroll, this check does not require loop mode or look at the host list's
        // scroll position.
        boolean autoscroll = mAutoScroll && mCardSpecItems != null && mCardSpecItems.size() > 0 ? true : false;
        if (autoscroll) {
            startAutoScroll();
        }
    }
    
    /**
     * Removes any queued message so the handler stops moving a detached pager.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            if (canAutoScroll()) {
                startAutoScroll();
            }
        } else {
            stopAutoScroll();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The available width is the spec size minus horizontal padding. If that is <= 0 (for
        // example, size 0 under an UNSPECIFIED spec), the screen width is used instead.
        int ad_width = MeasureSpec.getSize(widthMeasureSpec);
        ad_width -= (mAdvPaddingRight + mAdvPaddingLeft);
        if (ad_width <= 0) {
            DisplayMetrics metrics = UIUtil.getDisplayMetric(getContext());
            ad_width = metrics.widthPixels;
            ad_width -= (mAdvPaddingRight + mAdvPaddingLeft);
        }
        
        // Height starts at the last measured height and grows to the tallest pager child. Each
        // child is measured with unconstrained specs built from its own layout params.
        if(this.mHeightWidthRatio <= 0) {
            
            int h = getMeasuredHeight();

            int count = mViewPager.getChildCount();
            for (int j = 0; j < count; j++) {
                View pv = mViewPager.getChildAt(j);

                ViewGroup.LayoutParams lyp = pv.getLayoutParams();
                int childHeightMeasureSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lyp.height);
                int childWidthMeasureSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lyp.width);
                pv.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                if (h < pv.getMeasuredHeight()) {
                    h = pv.getMeasuredHeight();
                }

            }
                
            super.onMeasure(MeasureSpec.makeMeasureSpec(ad_width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        } else {
            // Worked case: a width of 464 with the default ratio and zero padding gives an exact
            // height of 148.
            int h = (int)(ad_width*this.mHeightWidthRatio);
            h = mAdvPaddingTop + h + mAdvPaddingBottom;
            super.onMeasure(MeasureSpec.makeMeasureSpec(ad_width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
 
        // After the first measure the adapter is notified once, so pages are requested again now
        // that a size is known.
        if (!mBeMeasured) {
            mBeMeasured = true;
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs the flag set, at least one page and loop mode. When the host activity is one of the
     * two list browsers, it also needs that activity's list to be scrolled to the top (first
     * visible position 0). Any other context skips the list check.
     */
    private boolean canAutoScroll() {
        boolean autoscroll = mAutoScroll && mCardSpecItems != null && mCardSpecItems.size() > 0 && mIsLoop;
        if (!autoscroll) return autoscroll;
        
        Context context = getContext();
        if (context != null) {
            if (context instanceof ListBrowserActivity) {
                ListBrowserActivity listacitvity = (ListBrowserActivity)context; 
                AbsListView adview = listacitvity.getAbsListView();
                int firstvisible = 0;
                if (adview != null) {
                    firstvisible = adview.getFirstVisiblePosition();
                }
                if (firstvisible > 0) {
                    autoscroll = false;
                }
            } else if (context instanceof ExpandableListBrowserActivity) {
                ExpandableListBrowserActivity expandablelistactivity = (ExpandableListBrowserActivity)context;
                ExpandableListView adview = expandablelistactivity.getExpandableListView();
                int firstvisible = 0;
                if (adview != null) {
                    firstvisible = adview.getFirstVisiblePosition();
                }
                if (firstvisible > 0) {
                    autoscroll = false;
                }
            }
        }
        return autoscroll;
    }
    
    /**
     * Removing before sending keeps at most one message queued and restarts the full interval.
     */
    private void startAutoScroll() {
        mHandler.removeMessages(MSG_SCROLL_TO_NEXT_PAGE);
        mHandler.sendEmptyMessageDelayed(MSG_SCROLL_TO_NEXT_PAGE, mPollTimerInterval);
    }
    
    private void stopAutoScroll() {
        mHandler.removeMessages(MSG_SCROLL_TO_NEXT_PAGE);
    }
    
    /**
     * Advances one page. Past the end it wraps to 0 without animation in loop mode, or stays on
     * the last page otherwise. In loop mode the step onto the trailing copy is animated, and
     * onPageSelected then jumps to index 1. It reschedules itself, so the chain runs until
     * stopAutoScroll, and it never consults canAutoScroll.
     */
    private void moveNext() {
        if (mCardSpecItems.size() == 0) return;

        int pos = mViewPager.getCurrentItem();
        pos++;
        if (pos >= mCardSpecItems.size()) {
            pos = mIsLoop ? 0 : (mCardSpecItems.size() - 1);
        }

        mViewPager.setCurrentItem(pos, pos > 0 ? true : false);
        startAutoScroll();
    }

    
    public interface IndicatorListener {
         View createIndicatorLayout(RelativeLayout advparent);
         void updateLayout(HorizFlipView advert, View effectiveview, View incaredview, int pos, int totalvalue);
         void onPageChanged(HorizFlipView adv, View effectiveview, View incaredview, int pos); 
         void onPageScrolled(HorizFlipView adv, int position, float positionOffset,
                 int positionOffsetPixels); 
    }

    
    //////////////////////////////////////////////////////////////////////////////
    ////////////////////////implements OnPageChangeListener////////////////////////
    public void onPageScrollStateChanged(int state) {
        if (mCardSpecItems.size() > 1) {
            state = state % mCardSpecItems.size();
        }
    }
    
    /**
     * The position passed on is the raw pager index, extra loop pages included; % leaves any index
     * below the page count unchanged.
     */
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        if (mCardSpecItems.size() > 1) {
            position = position % mCardSpecItems.size();
        }
        if (mIndicatorListener != null) {
            mIndicatorListener.onPageScrolled(this, position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * In loop mode, landing on extra page 0 jumps to count-2 and landing on count-1 jumps to 1.
     * With [C,A,B,C,A], index 0 goes to 3 and index 4 goes to 1. The page's view is then
     * refreshed.
     */
    public void onPageSelected(int position) {
        int realpos = position;
        int count = mPagerAdapter.getCount();
        if (mIsLoop) {
            if (position == 0) {
                realpos = count - 2;
            } else if (position  == count-1) {
                realpos = 1;
            }

            if (position != realpos) {
                mViewPager.setCurrentItem(realpos, false);
            }
            
            int pos = mViewPager.getCurrentItem();
            if (pos >= 0 && pos < mCardSpecItems.size()) {
                pos = pos % mCardSpecItems.size();
                PageSpec spec = mCardSpecItems.get(pos);
                if (spec.mContentView != null) {
                    spec.mItemData.updateView(spec.mContentView, pos, mViewPager);
                }
            }
            
            if (mIndicatorListener != null && !mIgnorePageEvent) {
                // realpos-1 turns a pager index into an item index, so pager 1 reports item 0.
                // getCardView still receives the pager index.
                mIndicatorListener.onPageChanged(this, mIndicatorLayout, getCardView(pos), realpos-1);
            }
        } else {
            int pos = mViewPager.getCurrentItem();
            if (pos >= 0 && pos < mCardSpecItems.size()) {
                pos = pos % mCardSpecItems.size();
                PageSpec spec = mCardSpecItems.get(pos);
                if (spec.mContentView != null) {
                    spec.mItemData.updateView(spec.mContentView, pos, mViewPager);
                }
            }

            if (mIndicatorListener != null && !mIgnorePageEvent) {
                // Without loop there are no extra pages, so the pager index is reported as the
                // item index.
                mIndicatorListener.onPageChanged(this, mIndicatorLayout, getCardView(pos), position);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    ////////////////////implements OnTouchListener//////////////////////////

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            stopAutoScroll();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mCardSpecItems == null || mCardSpecItems.size() <= 0) {
                return true;
            }
            break;
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (canAutoScroll()) {
                startAutoScroll();
            }
        }
        return false;
    }
    
    ////////////////////////////////////////////////////
    ////////////////PageSpec/////////////////////
    static class PageSpec {
        private AbstractListItemData mItemData;
        View        mContentView; 
        
        PageSpec(AbstractListItemData itemdata) {
            mItemData = itemdata;
            mContentView = null;
        }
        
        /**
         * The view is built once, with the pos and parent of the first call. Later calls return
         * the cached view even for another pos.
         */
        View getContentView(int pos, ViewGroup parent) {
            View v;
            if (mContentView == null) {
                mContentView = mItemData.getView(pos, parent);
                v = mContentView;
            } else {
                v = mContentView;
            }
            return v;
        }
        
        /**
         * Detaches the view from any parent and drops the cache, so the next getContentView builds
         * a new view.
         */
        void close() {
            if (mContentView != null) {
                ViewParent viewparent = mContentView.getParent();
                if (viewparent != null) {
                    ViewGroup group = (ViewGroup)viewparent;
                    group.removeView(mContentView);
                }
                mContentView = null;
            }
        }
        
        boolean isMyView(View v) {
            return mContentView == v ? true : false;
        }
    }
    
    final class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_SCROLL_TO_NEXT_PAGE:
                moveNext();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    
    ////////////////////////////////////////////////////////////////////////////
    ////////////PagerAdapterImplementation//////////////////////////////////////////
    class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mCardSpecItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches only the exact view instance it has cached.
            PageSpec spec = (PageSpec)object;
            return spec != null && spec.isMyView(view);
        }
        
        

        /**
         * Wraps the position, attaches the page's view to the pager right away through
         * setPrimaryItem, and returns the PageSpec as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mCardSpecItems.size() > 0) {
                position = position % mCardSpecItems.size();
            }
            PageSpec spec = mCardSpecItems.get(position);
            this.setPrimaryItem(container, position, spec);
            return spec;
        }
        

        @Override
        public float getPageWidth(int position) {
            if (mCardSpecItems.size() > 0) {
                position = position % mCardSpecItems.size();
            }
            return super.getPageWidth(position);
        }

        /**
         * Closing the page detaches its view. The pager asks for it again through instantiateItem
         * when the page comes back into range.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mCardSpecItems.size() > 0) {
                position = position % mCardSpecItems.size();
            }

            PageSpec spec = (PageSpec)object;
            if (spec != null) {
                spec.close();
            }
        }

        /**
         * Pages closed by updateItems have no view, so they report POSITION_NONE. The pager
         * destroys them and requests the new pages after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            PageSpec spec = (PageSpec)object;
            return spec.mContentView != null ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (mCardSpecItems.size() > 0) {
                position = position % mCardSpecItems.size();
            }
            
            if (mCardSpecItems.size() == 0 || position >= mCardSpecItems.size()) {
                return;
            }
            
            PageSpec spec = (PageSpec)mCardSpecItems.get(position);

            View currentview = spec.getContentView(position, container);
            if (currentview == null) {
                // A null view from the item leaves the page without content; only an error is
                // logged.
                AspLog.e(TAG, "setPrimaryItem fatal, current=null");
                return;
            }
            ViewParent viewparent = currentview.getParent();
            boolean hasadded = false;
            if (viewparent != null) {
                if (viewparent != mViewPager) {
                    ViewGroup viewgroup = (ViewGroup)viewparent;
                    viewgroup.removeView(currentview);
                } else {
                    hasadded = true;
                }
            }

            if (!hasadded) {
                mViewPager.addView(currentview, new ViewPager.LayoutParams());
            } else {
                ViewGroup viewgroup = (ViewGroup)viewparent;
                int idx = viewgroup.indexOfChild(currentview);
                //已经被添加,并且不在viewgroup的最后面,则将其移动到最后面
                if (idx != viewgroup.getChildCount()-1) {
                    currentview.bringToFront();
                    currentview.requestLayout();
                }
            }
        }
    }

}
