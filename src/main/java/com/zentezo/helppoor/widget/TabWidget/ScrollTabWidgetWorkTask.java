/*
 * Tab strip that moves itself into a HorizontalScrollView when attached, sizes each tab so that a
 * set number fit across the visible width, and draws a selected bar under the current tab. When
 * its enclosing TabHost is a TabHostWidgetPoor, each added tab is wrapped in a vertical
 * LinearLayout with an unselected bar image under it. A PagerListener registered on attach then
 * drives scrolling from page-scroll events. Both scrollTo methods write mLastPosition and
 * mLastPositionOffset, which dispatchDraw reads to place the bar. The first layout that has pages
 * scrolls to the current page once; later moves come from scrollTo calls.
 */
package com.zentezo.helppoor.widget.TabWidget;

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
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zentezo.helppoor.R;

import elmero.uiframe.widget.TabPagerWidget;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

/**
 * A {@link TabWidget} that wraps itself in a {@link HorizontalScrollView} and scrolls
 * its tabs to follow the selected page.
 */
public class ScrollTabWidgetWorkTask extends TabWidget {

    // ------------------------- consts -----------------------

    final private int INDICATOR_HEIGHT = 8;
    private static final String TAG = TabPagerWidget.class.getSimpleName();
    /**
     * Default number of fully visible tabs when the layout does not set one.
     */
    final private int MAX_VISIBLE_TAB_NUM = 4;

    // ---------------------------layout params------------------
    /**
     * Last position the tabs were scrolled to, -1 until a position is known.
     */
    private int mLastPosition = -1;


    /**
     * Set by the first onLayout that finds pages, so that initial scroll to the current page
     * happens once per instance.
     */
    private boolean mLayouted = false;
    /**
     * Fraction of the way from mLastPosition towards the next tab, as reported by the pager;
     * dispatchDraw shifts the bar by this times the tab width.
     */
    private float mLastPositionOffset;

    // ---------------------------params -----------------------

    private float mLastMotionX;


    /**
     * Nearest TabHost ancestor, found lazily by ensureTabHost; it stays null while no such
     * ancestor exists.
     */
    private TabHost mTabHost;
    private int mIndicatorHeight;
    /**
     * Bar width as a fraction of the tab width; values read from attributes are capped at 0.5.
     */
    private float mIndicatorWidthscale = 0.5f;
    /**
     * Height of the drawn selected bar, twice the unselected bar height by default.
     */
    private int mSelectedBarHeight;
    private Drawable mSelectedIndicatorDrawable;
    /**
     * Drawn by the ImageView placed under each wrapped tab.
     */
    private Drawable mUnselectedIndicatorDrawable;

    /**
     * Clamped to 2..6 by setMaxVisibleTab; init first raises layout values below 3 to 3.
     */
    private int mMaxVisibleTabNum = MAX_VISIBLE_TAB_NUM;
    /**
     * Fraction of one more tab shown at the right edge when there are more pages than
     * mMaxVisibleTabNum, so part of the next tab stays in view.
     */
    private float mRightVisibleFactor = 0.5f;

    /**
     * Re-entry guard for setShowDividers: true only while the reflective call to LinearLayout's
     * setShowDividers runs, so any call back into the override during it returns at once.
     */
    private boolean mSuperCalled;

    private Context context;

    // -------------------------- constructors ----------------------

    public ScrollTabWidgetWorkTask(Context context) {
        super(context);
        this.context = context;
        init(null, 0);
    }

    public ScrollTabWidgetWorkTask(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);

    }

    public ScrollTabWidgetWorkTask(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);

    }

    /**
     * Sizes are in pixels: the 8 dp default becomes 8 * density, e.g. 16 px at density 2, with a
     * 32 px selected bar. Any exception is printed and swallowed, so fields set before the failure
     * keep their values and the rest keep their defaults.
     */
    private void init(AttributeSet attrs, int defStyle) {
        try {
            Resources res = getResources();
            float density = res.getDisplayMetrics().density;
            mIndicatorHeight = (int) (INDICATOR_HEIGHT * density);
            mSelectedBarHeight = mIndicatorHeight * 2;

            // Load all the styleable attribute
            if (attrs != null) {
                TypedArray ta = res.obtainAttributes(attrs,
                        R.styleable.TabPagerWidget);
                if (ta != null) {
                    // Layout values below 3 are raised to 3 here; setMaxVisibleTab below then caps
                    // the value at 6.
                    mMaxVisibleTabNum = ta.getInt(R.styleable.TabPagerWidget_visibletabnum, MAX_VISIBLE_TAB_NUM);
                    if (mMaxVisibleTabNum < 3) {
                        mMaxVisibleTabNum = 3;
                    }
                    mIndicatorWidthscale = ta.getFloat(R.styleable.TabPagerWidget_selectedbarwidthscale, 0.5f);
                    // The indicator width is capped at half the tab width.
                    if (mIndicatorWidthscale > 0.5)
                        mIndicatorWidthscale = 0.5f;
                    // Explicit heights override the density-based defaults; the selected height
                    // defaults to twice whatever unselected height results.
                    mIndicatorHeight = ta.getDimensionPixelSize(R.styleable.TabPagerWidget_barheight,
                            mIndicatorHeight);
                    mSelectedBarHeight = ta.getDimensionPixelSize(R.styleable.TabPagerWidget_selectedbarheight,
                            mIndicatorHeight * 2);

                    // Accepts a drawable reference or a plain color. Without either, the resource
                    // defaults below apply.
                    int id = ta.getResourceId(R.styleable.TabPagerWidget_selectedbar, 0);
                    if (id != 0) {
                        mSelectedIndicatorDrawable = res.getDrawable(id);
                    } else if (ta.hasValue(R.styleable.TabPagerWidget_selectedbar)) {
                        int color = ta.getColor(R.styleable.TabPagerWidget_selectedbar, 0);
                        mSelectedIndicatorDrawable = new ColorDrawable(color);
                    }

                    id = ta.getResourceId(R.styleable.TabPagerWidget_unselectedbar, 0);
                    if (id != 0) {
                        mUnselectedIndicatorDrawable = res.getDrawable(id);
                    } else if (ta.hasValue(R.styleable.TabPagerWidget_unselectedbar)) {
                        int color = ta.getColor(R.styleable.TabPagerWidget_unselectedbar, 0);
                        mUnselectedIndicatorDrawable = new ColorDrawable(color);
                    }

                    // Returns the TypedArray for reuse; it must not be read after this.
                    ta.recycle();
                }
            }

            // Fall back to the default drawables
            if (mSelectedIndicatorDrawable == null) {
                mSelectedIndicatorDrawable = res
                        .getDrawable(R.drawable.uif_tab_bg_on);
            }

            // Fall back to the default drawables
            if (mUnselectedIndicatorDrawable == null) {
                mUnselectedIndicatorDrawable = res
                        .getDrawable(R.drawable.uif_top_tab_normal);
            }

            // Applies the 2..6 clamp, so a layout value of 10 ends up as 6.
            setMaxVisibleTab(mMaxVisibleTabNum);

            mLastPositionOffset = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * set indicator drawable
     *
     * @param resid drawable resource id
     */

    public void setIndicatorDrawable(int resid) {
        // Replaces only the selected bar; bar images under tabs already added keep the unselected
        // drawable.
        mSelectedIndicatorDrawable = getResources().getDrawable(resid);
        invalidate();
    }

    @Override
    public void setShowDividers(int showDividers) {
        // The requested mode is ignored: when LinearLayout supports setShowDividers, its version
        // is called with SHOW_DIVIDER_NONE read reflectively, or 0 if that field can't be read.
        if (mSuperCalled
                || !ReflectHelper.methodSupported(
                LinearLayout.class.getName(), "setShowDividers",
                new Class[]{int.class})) {
            return;
        }
        Integer middle = (Integer) ReflectHelper.getStaticFieldValue(
                LinearLayout.class, "SHOW_DIVIDER_NONE");
        if (middle == null) {
            middle = 0;
        }
        mSuperCalled = true;
        ReflectHelper.callDeclaredMethod(this,
                LinearLayout.class.getName(), "setShowDividers",
                new Class[]{int.class}, new Object[]{middle});
        mSuperCalled = false;

    }

    @Override
    public void addView(View child) {
        // The host must be known first because wrapping applies only under a TabHostWidgetPoor;
        // under any other host the child is added unchanged.
        ensureTabHost();

        if (mTabHost == null || !(mTabHost instanceof TabHostWidgetPoor)) {
            super.addView(child);
            return;
        }

        // Casts to LinearLayout.LayoutParams, so a child carrying another params type throws
        // ClassCastException here.
        LinearLayout.LayoutParams lp = (LayoutParams) child
                .getLayoutParams();

        LinearLayout.LayoutParams childlp = null;
        if (lp != null) {
            // Copies the child's margins, weight and gravity for the wrapper, then makes the child
            // fill the wrapper's height and take its space with weight 1.
            childlp = new LinearLayout.LayoutParams(
                    (MarginLayoutParams) lp);
            childlp.weight = lp.weight;
            childlp.gravity = lp.gravity;
            lp.height = LayoutParams.MATCH_PARENT;
            lp.weight = 1;
        } else {
            // With no params, the child fills the wrapper both ways.
            lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            child.setLayoutParams(lp);
        }

        LinearLayout ll = new LinearLayout(getContext());
        //添加虚拟分隔线
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(child);

        // The unselected bar image sits under the tab, mIndicatorHeight tall and stretched to the
        // wrapper's full width.
        ImageView iv = new ImageView(getContext());

        iv.setImageDrawable(mUnselectedIndicatorDrawable);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                mIndicatorHeight);
        ll.addView(iv, lp);

        if (childlp == null)
            childlp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

        childlp.width = 0;// the real width is set in onMeasure
        ll.setLayoutParams(childlp);

        // The wrapper, not the child, becomes this widget's tab; getChildTabViewAt and
        // getChildTabIndViewAt unwrap it.
        super.addView(ll);

    }

    /**
     * Clamps to 2..6, so 1 becomes 2 and 9 becomes 6; the value is used at the next measure or
     * scroll.
     */
    public void setMaxVisibleTab(int tabcount) {
        if (tabcount < 2)
            tabcount = 2;
        else if (tabcount > 6)
            tabcount = 6;
        mMaxVisibleTabNum = tabcount;
    }

    /**
     * Stored unchecked; onMeasure adds it to the visible count when pages exceed the maximum.
     */
    public void setRightVisibleFactor(float factor) {
        mRightVisibleFactor = factor;
    }

    /**
     * APIs for TabPagerHost
     */
    public View getChildTabIndViewAt(int index) {
        // Returns the bar image, the second child of the wrapper built by addView, or null when
        // the host is not a TabHostWidgetPoor or the index holds no LinearLayout with two
        // children.
        View view = null;

        if (mTabHost == null || !(mTabHost instanceof TabHostWidgetPoor)) {
            return view;
        }

        view = super.getChildTabViewAt(index);

        if (view instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) view;
            if (ll.getChildCount() > 1)
                view = ll.getChildAt(1);
            else
                view = null;
        } else {
            view = null;
        }

        return view;

    }

    @Override
    public View getChildTabViewAt(int index) {
        // Under a TabHostWidgetPoor this returns the original child, not the wrapper; code that
        // needs the wrapper's position, such as onMeasure and dispatchDraw, calls
        // super.getChildTabViewAt instead.
        View view = null;

        if (mTabHost == null || !(mTabHost instanceof TabHostWidgetPoor)) {
            view = super.getChildTabViewAt(index);
            return view;
        }

        view = super.getChildTabViewAt(index);

        if (view instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) view;
            if (ll.getChildCount() > 0)
                view = ll.getChildAt(0);
        }

        return view;

    }

    /**
     * ===========================layout relate =============================
     */

    private void ensureTabHost() {

        // Walks up the parents to the first TabHost; the result is cached, so later calls do not
        // search again.
        if (mTabHost == null) {
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof TabHost) {
                    mTabHost = (TabHost) parent;
                    break;
                } else {
                    parent = parent.getParent();
                }
            }

        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The wrapping scroll view takes the same visibility, so it hides and shows together with
        // the tabs.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent instanceof HorizontalScrollView) {
            HorizontalScrollView hsv = (HorizontalScrollView) parent;
            hsv.setVisibility(visibility);
            super.setVisibility(visibility);
        } else {
            super.setVisibility(visibility);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ensureTabHost();

        // Registers the listener that moves tabs and bar as the pager scrolls;
        // onDetachedFromWindow clears it.
        if (mTabHost != null && mTabHost instanceof TabHostWidgetPoor) {
            ((TabHostWidgetPoor) mTabHost)
                    .setOuterPageChangeListener(new PagerListener());
        }

        // force this widget in a horizontalscrollview
        final ViewGroup parent = (ViewGroup) getParent();
        // Replaces this widget with a new HorizontalScrollView at the same index and with the old
        // layout params, then puts the widget inside it; fillViewport stretches the strip to at
        // least the scroll view's width.
        if (!(parent instanceof HorizontalScrollView)) {
            int mypos = parent.indexOfChild(this);
            ViewGroup.LayoutParams oldlp = getLayoutParams();
            HorizontalScrollView hsv = new HorizontalScrollView(getContext());
            hsv.setFillViewport(true);
            hsv.setHorizontalScrollBarEnabled(false);
            parent.removeViewInLayout(this);
            hsv.addView(this, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
            // The fixed id lets the RelativeLayout rules fixed below point at the scroll view.
            hsv.setId(R.id.hscrollid);

            if (oldlp instanceof android.widget.RelativeLayout.LayoutParams) {
                android.widget.RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) oldlp;
            }

            parent.addView(hsv, mypos, oldlp);

            // fix tab layout
            final View contentview = mTabHost != null ? mTabHost.findViewById(android.R.id.tabcontent) : null;
            oldlp = contentview != null ? contentview.getLayoutParams() : null;
            // The tab content may be placed relative to this widget's id, but this widget is no
            // longer its sibling, so each rule naming it is added again naming the scroll view; a
            // BELOW rule, for example, now names hscrollid.
            if (oldlp instanceof android.widget.RelativeLayout.LayoutParams) {
                android.widget.RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) oldlp;
                int[] rules = rlp.getRules();
                if (rules != null) {
                    for (int k = 0; k < rules.length; k++) {
                        if (rules[k] == getId()) {
                            rlp.addRule(k, R.id.hscrollid);
                        }
                    }
                }
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clears the listener so the host stops calling into a detached widget.
        if (mTabHost != null && mTabHost instanceof TabHostWidgetPoor) {
            ((TabHostWidgetPoor) mTabHost).setOuterPageChangeListener(null);
        }

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Scrolls once, at the first layout where pages exist, since only after layout do the tabs
        // have positions to scroll to.
        if (!mLayouted && getPageCount() > 0) {
            mLayouted = true;
            int curpage = getCurrentPage();
            scrollTo(curpage);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Widths written below after super.onMeasure are used when the tabs are next measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int pagecount = getPageCount();

        if (pagecount > 0) {
            // Example: 8 pages, 4 visible, factor 0.5 gives 4.5 slots, so a 900 px scroll view
            // with no padding gives 200 px per tab; with 3 pages and 4 visible, 3 slots of 300 px
            // fill the width.
            float visiblecount = Math.min(pagecount, mMaxVisibleTabNum);
            if (pagecount > mMaxVisibleTabNum) {
                visiblecount += mRightVisibleFactor;
            }
            ViewGroup parent = (ViewGroup) getParent();
            int measuredwidth;
            // Inside the scroll view its width is used, because this widget's own measured width
            // grows with its content.
            if (parent instanceof HorizontalScrollView)
                measuredwidth = parent.getMeasuredWidth();
            else
                measuredwidth = getMeasuredWidth();

            int width = measuredwidth - getPaddingLeft() - getPaddingRight();
            int childwidth = (int) (width / visiblecount);

            boolean hasDummyTab = hasDummyTab();
            if (childwidth > 0) {
                for (int k = 0; k < getTabCount(); k++) {
                    View v = super.getChildTabViewAt(k);

                    LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) v
                            .getLayoutParams();

                    // The dummy tab at index 0 gets width 0 so it takes no space; weight 0 stops
                    // spare width being shared among the tabs.
                    if (hasDummyTab && k == 0)
                        lp.width = 0;
                    else
                        lp.width = childwidth;

                    lp.weight = 0;
                }
            }
        }

    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the selected bar is painted over them.
        super.dispatchDraw(canvas);
        try {

            // Uses the last scrolled position, or the host's current page before any scroll; with
            // a dummy tab, tab indexes are one above page numbers.
            int tabindex = mLastPosition;
            if (tabindex == -1) {
                tabindex = getCurrentPage();
            }

            if (hasDummyTab())// viewpager mode
            {
                tabindex++;
            }

            // The bar image and the wrapper of the same tab; the selected bar is placed from the
            // wrapper's bounds and drawn only when the image exists.
            View iv = getChildTabIndViewAt(tabindex);

            View tabV = super.getChildTabViewAt(tabindex);

            if (iv != null) {
                Rect bounds = new Rect();
                AspLog.d("tabdebug", "pinmu " + getWidth());
                AspLog.d("tabdebug", "tab.getleft():  " + tabV.getLeft()
                        + "    tab.getwidth: " + tabV.getWidth() + "   *scale: "
                        + (float) getWidth() * mIndicatorWidthscale
                        + "  gecount: " + getPageCount());

                // The indicator is tabV.getWidth()*scale wide, centred in the tab, and shifted by the
                // scroll fraction. Example: tab left 200, width 200, scale 0.2 gives
                // width 40, left 281; offset 0.5 moves left to 381 and right to 421.
                bounds.left = tabV.getLeft()
                        + (int) (((float) tabV.getWidth() - tabV.getWidth() * mIndicatorWidthscale) / 2) + 1;
                bounds.left = (int) (bounds.left + (float) tabV.getWidth() * mLastPositionOffset);
                bounds.right = bounds.left
                        + (int) ((float) tabV.getWidth() * mIndicatorWidthscale); // 设置指示器位置和宽度
                AspLog.d("tabdebug", "bounds.left: " + bounds.left
                        + "   bounds.right: " + bounds.right);

                // The bar is mSelectedBarHeight tall and rests on the tab's bottom edge, over the
                // unselected bar image.
                bounds.top = tabV.getBottom() - mSelectedBarHeight;
                bounds.bottom = tabV.getBottom();
                mSelectedIndicatorDrawable.setBounds(bounds);
                // save and restore keep the clip limited to drawing this bar.
                canvas.save();
                canvas.clipRect(bounds);
                mSelectedIndicatorDrawable.draw(canvas);
                canvas.restore();
            }

        } catch (Exception ex) {
            // Errors, such as a missing tab at the index, are printed and the frame stays drawn
            // without the bar.
            ex.printStackTrace();
        }

    }


    /**
     * Without a host, page 0 is reported.
     */
    protected int getCurrentPage() {
        int curpage = 0;
        if (mTabHost != null && mTabHost instanceof TabHostWidgetPoor) {
            curpage = ((TabHostWidgetPoor) mTabHost).getCurrentPage();
        } else if (mTabHost != null) {
            curpage = mTabHost.getCurrentTab();
        }

        return curpage;

    }

    /**
     * A TabHostWidgetPoor reports its own page count; otherwise the count of child tabs is used.
     */
    protected int getPageCount() {
        int cnt = 0;
        if (mTabHost != null && mTabHost instanceof TabHostWidgetPoor) {
            cnt = ((TabHostWidgetPoor) mTabHost).getPageCount();
        } else {
            cnt = super.getTabCount();
        }

        return cnt;
    }


    /**
     * Only a TabHostWidgetPoor can report a dummy tab; when present, it shifts tab indexes by one
     * throughout this class.
     */
    protected boolean hasDummyTab() {
        boolean hasdmtab = false;
        if (mTabHost != null && mTabHost instanceof TabHostWidgetPoor) {
            hasdmtab = ((TabHostWidgetPoor) mTabHost).hasDummyTab();
        }

        return hasdmtab;

    }

    /**
     * Scrolls by groups of mMaxVisibleTabNum tabs and clears the pager offset, so the bar sits
     * exactly on the page's tab.
     */
    public void scrollTo(int pageno) {
        int scrolltotab;

        int pagecount = getPageCount();
        int xoffset = 0;

        mLastPosition = pageno;
        mLastPositionOffset = 0;

        // Rounds down to the start of a group: with 4 visible and 10 pages, page 5 gives tab 4.
        // The last partial group is aligned to the end instead: mod is 2, so pages 8 and 9 give
        // tab 6, showing tabs 6 to 9.
        scrolltotab = (pageno / mMaxVisibleTabNum) * mMaxVisibleTabNum;
        int mod = pagecount % mMaxVisibleTabNum;
        if (mod != 0) {
            if (pagecount > mMaxVisibleTabNum
                    && pageno > (pagecount - mod - 1)) {
                scrolltotab = pagecount - mMaxVisibleTabNum;
            }
        }
        if (scrolltotab < 0)
            scrolltotab = 0;

        // viewpager mode
        if (hasDummyTab())
            scrolltotab++;

        // The tab's left edge, less padding, becomes the scroll offset; with no view at that index
        // nothing scrolls or redraws.
        View v = super.getChildTabViewAt(scrolltotab);
        if (v != null) {
            xoffset = v.getLeft();

            xoffset -= getPaddingLeft();

            ViewGroup parent = (ViewGroup) getParent();
            if (parent instanceof HorizontalScrollView) {
                HorizontalScrollView hsv = (HorizontalScrollView) parent;
                hsv.scrollTo(xoffset, 0);
            } else {
                xoffset -= getPaddingLeft();
                // With int arguments this resolves to View.scrollTo(int, int), scrolling this
                // widget's own content.
                scrollTo(xoffset, 0);
            }

            invalidate();
        }

    }

    /**
     * Runs for each pager scroll event: stores position and offset for dispatchDraw, then scrolls
     * only when the position calls for it, and always redraws.
     */
    private void scrollTo(int position, float positionOffset) {
        int xoffset = 0, width = 0;
        boolean needscroll = false;

        mLastPosition = position;
        mLastPositionOffset = positionOffset;

        // Page 0 scrolls to the left edge of the first real tab.
        if (position == 0) {
            View v = super.getChildTabViewAt(
                    hasDummyTab() ? position + 1 : position);

            width = v.getWidth();
            xoffset = v.getLeft();
            needscroll = true;
        } else {

            // Scrolling starts at position mMaxVisibleTabNum - 2. Example: 4 visible and 8 pages,
            // position 3 becomes 1 and the strip scrolls to the left edge of page 1's tab, showing
            // tabs 1 to 4.
            if ((getPageCount() > mMaxVisibleTabNum)
                    && (position >= (mMaxVisibleTabNum - 2))) {
                final int pagecount = getPageCount();

                if ((position + 2) < pagecount) {
                    position = position - (mMaxVisibleTabNum - 2);
                    xoffset = (int) (getTabOffset(hasDummyTab() ? position + 1 : position) + width
                            * positionOffset);
                    needscroll = true;
                }

                // When position + 2 reaches the count but position + 1 does not, the same shift
                // applies; at the last page neither holds, so the strip stays where it was.
                if (!needscroll && (position + 1) < pagecount) {
                    position = position - (mMaxVisibleTabNum - 2);
                    xoffset = (int) (getTabOffset(hasDummyTab() ? position + 1 : position) + width
                            * positionOffset);
                    needscroll = true;
                }
            }
        }

        if (needscroll) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent instanceof HorizontalScrollView) {
                HorizontalScrollView hsv = (HorizontalScrollView) parent;
                hsv.scrollTo(xoffset, 0);
            } else {
                xoffset -= getPaddingLeft();
                scrollTo(xoffset, 0);
            }
        }

        // Redraws even without a scroll, since the bar moves with the offset.
        invalidate();

    }

    /**
     * Returns the first tab's left edge plus the widths of the tabs before position, which is that
     * tab's left edge when tabs sit side by side; position 0 gives 0.
     */
    private int getTabOffset(int position) {
        int xoffset = 0;
        int N = getTabCount();

        for (int k = 0; k < position && k < N; k++) {
            View v = super.getChildTabViewAt(k);
            if (k == 0) {
                xoffset = v.getLeft();
            }
            xoffset += v.getWidth();
        }

        return xoffset;
    }

    /**
     * Only onPageScrolled acts, moving tabs and bar during drags and settles; selection and state
     * changes are just logged.
     */
    final class PagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            AspLog.i(TAG, "onPageScrollStateChanged state=" + state);

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

            AspLog.i(TAG, "onPageScrolled position=" + position);

            if (mTabHost != null && mTabHost instanceof TabHostWidgetPoor) {
                scrollTo(position, positionOffset);
            }

        }

        @Override
        public void onPageSelected(int position) {

            AspLog.i(TAG, "onPageSelected selected position=" + position);

        }

    }

}
