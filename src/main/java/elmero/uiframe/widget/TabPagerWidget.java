/*
 * A tab strip for a TabHost that becomes a scrolling, paged strip with a sliding selection bar
 * when its host is a TabPagerHost. Inside such a host, addView wraps each tab in a vertical box
 * with an indicator strip under it, onMeasure gives every tab an equal fixed width so that only a
 * few fit across, and tabs past that width are reached by scrolling the strip. onAttachedToWindow
 * registers a PagerListener on the host, whose scroll callbacks feed the private scrollTo; that
 * call records the page and fraction which dispatchDraw uses to place the selected bar. With any
 * other host, or none, most of these steps fall back to plain TabWidget behaviour.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import elmero.uiframe.R;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public class TabPagerWidget extends TabWidget {

    private static final String TAG = TabPagerWidget.class.getSimpleName();
    /**
     * In dp; init multiplies it by the display density, so at density 2.0 the strip is 16 px and
     * the selected bar 32 px.
     */
    private final int INDICATOR_HEIGHT = 8;
    private final int INDICATOR_OFFSET = 0;
    private Drawable mSelectedIndicatorDrawable;
    private Drawable mUnselectedIndicatorDrawable;
    private TabHost mTabHost;
    /**
     * Default for the visibletabnum attribute and its lower bound when read from XML.
     */
    private final int MAX_VISIBLE_TAB_NUM = 4;
    private int mMaxVisibleTabNum = MAX_VISIBLE_TAB_NUM;
    /**
     * -1 means no pager position has been recorded yet, so dispatchDraw falls back to the host's
     * current page.
     */
    private int mLastPosition = -1;
    /**
     * Fraction of a page the pager has moved past mLastPosition; dispatchDraw shifts the selected
     * bar by this share of a tab width.
     */
    private float mLastPositionOffset;
    private int mIndicatorHeight;
    private int mSelectedBarHeight;
    private int mIndicatorOffset;
    /**
     * Makes the scroll to the current page in onLayout happen only once.
     */
    private boolean mIsLayouted = false;
    /**
     * Set while the reflective setShowDividers call runs, so a call that re-enters this override
     * does nothing.
     */
    private boolean mSuperCalled;

    public TabPagerWidget(Context context) {
        super(context);
        init(null, 0);
    }

    public TabPagerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TabPagerWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setSelectedIndicatorDrawable(int res) {
        try {
            // If the resource cannot be loaded the exception is dropped and the previous drawable
            // stays in use.
            mSelectedIndicatorDrawable = this.getResources().getDrawable(res);
        } catch (Exception e) {
        }
    }


    private void init(AttributeSet attrs, int defStyle) {
        final Resources res = getResources();
        float density = res.getDisplayMetrics().density;
        mIndicatorHeight = (int) (INDICATOR_HEIGHT * density);
        mSelectedBarHeight = mIndicatorHeight * 2;
        mIndicatorOffset = (int) (INDICATOR_OFFSET * density);

        if (attrs != null) {
            // XML values override the density-based defaults set just above.
            TypedArray ta = res.obtainAttributes(attrs, R.styleable.TabPagerWidget);
            if (ta != null) {
                mMaxVisibleTabNum = ta.getInt(R.styleable.TabPagerWidget_visibletabnum,
                        MAX_VISIBLE_TAB_NUM);
                // A visibletabnum below 4 is raised to 4, and setMaxVisibleTab then caps it at 6,
                // so a layout file can only choose 4 to 6.
                if (mMaxVisibleTabNum < MAX_VISIBLE_TAB_NUM) {
                    mMaxVisibleTabNum = MAX_VISIBLE_TAB_NUM;
                }
                mIndicatorHeight = ta.getDimensionPixelSize(R.styleable.TabPagerWidget_barheight,
                        mIndicatorHeight);
                mSelectedBarHeight = ta.getDimensionPixelSize(
                        R.styleable.TabPagerWidget_selectedbarheight, mIndicatorHeight * 2);
                mIndicatorOffset = ta.getDimensionPixelSize(
                        R.styleable.TabPagerWidget_selectedbaroffset, mIndicatorOffset);
                try {
                    // A drawable reference is tried first, otherwise the value is read as a
                    // colour. A missing attribute leaves the drawable unset, so the fallbacks
                    // below apply.
                    int id = ta.getResourceId(R.styleable.TabPagerWidget_selectedbar, 0);
                    if (id != 0)
                        mSelectedIndicatorDrawable = res.getDrawable(id);
                    else if (ta.hasValue(R.styleable.TabPagerWidget_selectedbar)) {
                        id = ta.getColor(R.styleable.TabPagerWidget_selectedbar, 0);
                        mSelectedIndicatorDrawable = new ColorDrawable(id);
                    }
                    id = ta.getResourceId(R.styleable.TabPagerWidget_unselectedbar, 0);
                    if (id != 0)
                        mUnselectedIndicatorDrawable = res.getDrawable(id);
                    else if (ta.hasValue(R.styleable.TabPagerWidget_unselectedbar)) {
                        id = ta.getColor(R.styleable.TabPagerWidget_unselectedbar, 0);
                        mUnselectedIndicatorDrawable = new ColorDrawable(id);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                ta.recycle();
            }
        }

        // Both drawables end up non-null here, which dispatchDraw and addView depend on.
        if (mSelectedIndicatorDrawable == null) {
            mSelectedIndicatorDrawable = res.getDrawable(R.drawable.uif_tab_selected);
        }

        if (mUnselectedIndicatorDrawable == null) {
            mUnselectedIndicatorDrawable = res.getDrawable(R.drawable.uif_tab_unselect);
        }

        setMaxVisibleTab(mMaxVisibleTabNum);

        mLastPositionOffset = 0f;
    }

    /**
     * Hides dividers; LinearLayout.setShowDividers is called by reflection only where it exists.
     */
    @Override
    public void setShowDividers(int showDividers) {
        // Works only where LinearLayout has setShowDividers; otherwise the call does nothing, and
        // the requested mode is always replaced by SHOW_DIVIDER_NONE when that constant can be
        // read.
        if (!mSuperCalled
                && ReflectHelper.methodSupported(LinearLayout.class.getName(), "setShowDividers",
                new Class[]{int.class})) {

            Integer middle = (Integer) ReflectHelper.getStaticFieldValue(LinearLayout.class,
                    "SHOW_DIVIDER_NONE");
            // If the constant cannot be read, the caller's value is passed through instead.
            if (middle == null) {
                middle = showDividers;
            }
            mSuperCalled = true;
            ReflectHelper.callDeclaredMethod(this, LinearLayout.class.getName(), "setShowDividers",
                    new Class[]{int.class}, new Object[]{middle});
            mSuperCalled = false;
        }
    }

    @Override
    public void addView(View view) {
        // Before the widget is attached, no TabHost parent may be found yet, and the view is then
        // added without a wrapper or indicator.
        ensureTabHost();
        if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
            super.addView(view);
            return;
        }


        // The tab view fills the wrapper's height less the indicator strip, since weight 1 takes
        // the space the fixed-height indicator leaves.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (lp != null) {
            lp.height = LayoutParams.MATCH_PARENT;
            lp.weight = 1;
        } else {
            lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            view.setLayoutParams(lp);
        }

        // The wrapper holds the tab view at index 0 and the indicator at index 1;
        // getChildTabViewAt and getChildTabIndViewAt depend on this order.
        LinearLayout indview = new LinearLayout(getContext());
        indview.setOrientation(LinearLayout.VERTICAL);
        indview.addView(view);

        ImageView indicator = new ImageView(getContext());
        // Every indicator shows the unselected drawable; the selected bar is drawn over it
        // separately in dispatchDraw.
        indicator.setImageDrawable(mUnselectedIndicatorDrawable);
        indicator.setScaleType(ImageView.ScaleType.FIT_XY);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorHeight);
        indview.addView(indicator, lp);

        super.addView(indview);
    }

    /**
     * Clamps to 2..6, so 1 becomes 2 and 9 becomes 6.
     */
    public void setMaxVisibleTab(int tabcount) {
        if (tabcount < 2) {
            tabcount = 2;
        } else if (tabcount > 6) {
            tabcount = 6;
        }

        mMaxVisibleTabNum = tabcount;
    }

    public View getChildTabIndViewAt(int index) {
        if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
            return null;
        }

        // The superclass returns the wrapper; index 1 of the wrapper is the indicator, and null is
        // returned if the wrapper is not laid out that way.
        View indview = super.getChildTabViewAt(index);

        View view = null;
        if (indview instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) indview;
            if (ll.getChildCount() > 1)
                view = ll.getChildAt(1);
        }

        return view;
    }

    @Override
    public View getChildTabViewAt(int index) {
        View view = null;
        if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
            view = super.getChildTabViewAt(index);
        } else {
            // Unwraps to the tab view itself, so callers see the view they added rather than its
            // wrapper.
            view = super.getChildTabViewAt(index);
            if (view instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) view;
                if (ll.getChildCount() > 0)
                    view = ll.getChildAt(0);
            }
        }
        return view;
    }

    /**
     * Walks up the parents to the nearest TabHost and caches it; once found it is not looked up
     * again.
     */
    private void ensureTabHost() {
        if (mTabHost == null) {
            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof TabHost) {
                    mTabHost = (TabHost) parent;
                    break;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ensureTabHost();
        if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
            return;
        }

        ((TabPagerHost) mTabHost).setOuterPageChangeListener(new PagerListener());
    }

    /*
     * only used when use with TabPagerHost
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
            return;
        }

        ((TabPagerHost) mTabHost).setOuterPageChangeListener(null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Child positions are known only after super.onLayout. Inside a TabPagerHost, the first
        // layout that has pages scrolls once to the current page.
        if (!mIsLayouted && mTabHost instanceof TabPagerHost && getPageCount() > 0) {
            mIsLayouted = true;
            int curpage = getCurrentPage();
            scrollTo(curpage);
        }
    }

    /*
     * only used when use with TabPagerHost
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {

            if (getPageCount() > 0) {
                // Example: 720 px wide, no padding, 6 pages, up to 4 visible gives 4 slots of 180
                // px; the remaining tabs lie beyond the right edge and are reached by scrolling.
                int visiblecount = Math.min(getPageCount(), mMaxVisibleTabNum);

                int measuredwidth = MeasureSpec.getSize(widthMeasureSpec);
                int width = measuredwidth - getPaddingLeft() - getPaddingRight();
                int childwidth = width / visiblecount;
                boolean hasDummyTab = hasDummyTab();
                for (int k = 0; k < getTabCount(); ++k) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) super.getChildTabViewAt(
                            k).getLayoutParams();
                    // The dummy tab at index 0 gets zero width so it takes no space.
                    if (hasDummyTab && (k == 0)) {
                        lp.width = 0;
                    } else {
                        lp.width = childwidth;
                    }

                    // Weight 0 keeps the fixed widths; with a weight the layout would spread tabs
                    // over the free space.
                    lp.weight = 0;
                }

            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
     * only used when use with TabPagerHost
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int tabindex = mLastPosition;
        if (tabindex == -1) {
            tabindex = getCurrentPage();
        }

        // Page numbers skip the dummy tab, so the tab index is one higher than the page.
        if (hasDummyTab()) {
            tabindex++;
        }
        // draw the selected indicator
        View iv = getChildTabIndViewAt(tabindex);
        View tabV = super.getChildTabViewAt(tabindex);
        // Outside a TabPagerHost there is no indicator view, so no selected bar is drawn.
        if (iv != null) {
            Rect bounds = new Rect();
            bounds.left = tabV.getLeft();
            // Example: a 100 px tab at left 200 with offset 0.5 gives a bar from 250 to 350,
            // halfway toward the next tab.
            bounds.left += (tabV.getWidth() * mLastPositionOffset);
            bounds.right = bounds.left + tabV.getWidth();
            bounds.top = tabV.getBottom() - mSelectedBarHeight;
            bounds.bottom = tabV.getBottom();

            // Insets the bar by mIndicatorOffset on each side only when the bar is wider than that
            // offset.
            if ((bounds.right - bounds.left) > mIndicatorOffset) {
                bounds.left += mIndicatorOffset;
                bounds.right -= mIndicatorOffset;
            }

            mSelectedIndicatorDrawable.setBounds(bounds);

            canvas.save();
            // Clipping keeps the drawable inside the computed bar even if it draws past its
            // bounds.
            canvas.clipRect(bounds);
            mSelectedIndicatorDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Without a TabPagerHost this falls back to the host's current tab, or 0 when there is no
     * host.
     */
    protected int getCurrentPage() {
        if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
            if (mTabHost != null) {
                return mTabHost.getCurrentTab();
            }
            return 0;
        }

        return ((TabPagerHost) mTabHost).getCurrentPage();
    }

    protected int getPageCount() {
        if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
            return super.getTabCount();
        }

        return ((TabPagerHost) mTabHost).getPageCount();
    }

    protected boolean hasDummyTab() {
        if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
            return false;
        }

        return ((TabPagerHost) mTabHost).hasDummyTab();
    }

    /**
     * Scrolls so the block of tabs holding pageno starts at the left edge and clears any
     * in-progress swipe offset.
     */
    public void scrollTo(int pageno) {
        int pagecount = getPageCount();
        mLastPosition = pageno;
        mLastPositionOffset = 0;
        // Integer division rounds down to the start of the block: with 4 visible, page 5 gives 4.
        int scrolltotab = pageno / mMaxVisibleTabNum * mMaxVisibleTabNum;
        int mod = pagecount % mMaxVisibleTabNum;
        // Example: 10 pages, 4 visible, mod 2. Page 5 is within the full blocks, since 5 <= 7, so
        // the scroll goes to tab 4. Page 9 falls in the partial last block, so the target becomes
        // 10 - 4 = 6 and tabs 6 to 9 fill the strip.
        if (mod == 0 || pagecount <= mMaxVisibleTabNum || pageno <= (pagecount - mod - 1)) {
            // ok
        } else {
            scrolltotab = pagecount - mMaxVisibleTabNum;
        }

        if (scrolltotab < 0)
            scrolltotab = 0;

        if (hasDummyTab())
            scrolltotab++;
        View v;


        v = super.getChildTabViewAt(scrolltotab);
        if (v != null) {
            int xoffset = v.getLeft();
            // Subtracting the left padding lines the tab up with the padded edge, not the view's
            // edge.
            xoffset -= getPaddingLeft();
            scrollTo(xoffset, 0);
            invalidate();
        }
    }

    /**
     * Called during swipes. It keeps the current page in the third slot once pages outnumber the
     * visible slots, and stops scrolling near the end.
     */
    private void scrollTo(int position, float positionOffset) {
        int xoffset = 0;
        int width = 0;
        boolean needscroll = false;
        mLastPosition = position;
        mLastPositionOffset = positionOffset;
        // Page 0 always scrolls back to the first real tab.
        if (position == 0) {
            if (hasDummyTab())
                position += 1;
            View v = super.getChildTabViewAt(position);
            width = v.getWidth();
            xoffset = v.getLeft();
            needscroll = true;
        }
        else if (getPageCount() > mMaxVisibleTabNum && position >= mMaxVisibleTabNum - 2) {
            int pagecount = getPageCount();
            // Example: 4 visible, 10 pages. Position 5 gives 5 + 2 < 10, so the strip starts at
            // tab 3 and shows pages 3 to 6. Position 8 fails this test and passes the next, so the
            // strip starts at tab 6. Position 9 passes neither test and causes no scroll.
            if (position + 2 < pagecount) {
                position -= (mMaxVisibleTabNum - 2);
                xoffset = (int) (getTabOffset((hasDummyTab() ? position + 1 : position)) + width * positionOffset);
                needscroll = true;
            }

            if (!needscroll) {
                if (position + 1 < pagecount) {
                    position -= (mMaxVisibleTabNum - 2);
                    xoffset = (int) (getTabOffset((hasDummyTab() ? position + 1 : position)) + width * positionOffset);
                    needscroll = true;
                }
            }

        }

        if (needscroll) {
            xoffset -= getPaddingLeft();
            scrollTo(xoffset, 0);
        }
        invalidate();
    }

    /**
     * Adds the widths of the tabs before position to the left edge of tab 0. Example: a 0-width
     * dummy tab followed by 180 px tabs gives 540 for position 4.
     */
    private int getTabOffset(int position) {
        int xoffset = 0;
        int N = getTabCount();
        for (int k = 0; k < position && k < N; ++k) {
            View v = super.getChildTabViewAt(k);
            if (k == 0) {
                xoffset = v.getLeft();
            }

            xoffset += v.getWidth();
        }

        return xoffset;
    }

    /**
     * Connects the host's ViewPager to the strip. onAttachedToWindow registers it and
     * onDetachedFromWindow clears it.
     */
    final class PagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
                return;
            }


            // Each scroll frame moves the strip and records position and offset, which
            // dispatchDraw uses to slide the selected bar.
            scrollTo(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {

            // Only logs; the scroll callbacks already track the selection.
            AspLog.i(TAG, "onPageScrolled selected position=" + position);
        }
    }

}
