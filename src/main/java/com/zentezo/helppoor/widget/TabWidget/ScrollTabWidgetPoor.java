/*
 * Lays tabs out at fixed widths inside a HorizontalScrollView, so that a set number of tabs fill
 * one screen and part of the next tab shows, and draws a selection bar that slides under the
 * current tab. When the enclosing TabHost is a TabPagerHost, each added tab is wrapped in a
 * vertical LinearLayout with an indicator strip below it. A PagerListener is also registered so
 * that pager scrolling drives the two-argument scrollTo, which stores mLastPosition and
 * mLastPositionOffset for dispatchDraw. On attach the widget moves itself into a new
 * HorizontalScrollView. onMeasure sets the tab widths, the first onLayout with pages scrolls once
 * to the current page, and dispatchDraw paints the bar from the stored position. When the host
 * reports a dummy tab, that tab gets zero width and every page index is shifted by one to reach
 * its tab view.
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
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zentezo.helppoor.R;

import elmero.uiframe.widget.TabPagerHost;
import elmero.uiframe.widget.TabPagerWidget;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public class ScrollTabWidgetPoor extends TabWidget {

    private static final String TAG = TabPagerWidget.class.getSimpleName();

    /**
     * 默认的选中底边的高度
     */
    private final int INDICATOR_HEIGHT = 8;

    /**
     * 默认的显示范围
     */
    private final int MAX_VISIBLE_TAB_NUM = 4;

    /**
     * 记录上次显示的位置
     */
    private int mLastPosition = -1;

    /**
     * 记录引用的 组件的父组件TabHost, 服务于 页面选中效果
     */
    private TabHost mTabHost;

    /**
     * 设置一屏显示的最多标签个数, 缺省为 MAX_VISIBLE_TAB_NUM. 暂定范围为[2, 6]
     */
    private int mMaxVisibleTabNum = MAX_VISIBLE_TAB_NUM;

    /**
     * 选中指示条的高度，缺省为INDICATOR_HEIGHT
     */
    private int mIndicatorHeight;

    /**
     * 选中指示条的的drawable，缺省为R.drawable.uif_tab_bg_on
     */
    private Drawable mSelectedIndicatorDrawable;

    /**
     * 未选中指示条的drawable，缺省为R.drawable.uif_top_tab_normal
     */
    private Drawable mUnselectedIndicatorDrawable;

    /**
     * 选中指示条的显示时高度，缺省为INDICATOR_HEIGHT *2
     */
    private int mSelectedBarHeight;

    /**
     * 选中指示条的宽度为占tab页的比例，缺省为0.5
     */
    private float mIndicatorWidthscale = 0.5f;

    /**
     * 标记该页是否已经被调过父类的相同方法调用
     */
    private boolean mSuperCalled;

    /**
     * 右侧可见标签的比例因子，用于指示右侧是否还有更多的标签页,缺省为0.5，即右侧可见半个标签
     */
    private float mRightVisibleFactor = 0.5f;

    /**
     * 记录第一次布局完成标志，变为true就不再次滚动到当前页.
     */
    private boolean mLayouted = false;

    private float mLastMotionX;
    /**
     * Fraction of a tab width by which the selected bar is pushed right, from ViewPager's
     * positionOffset in [0, 1); set by the two-argument scrollTo and reset to 0 by init and
     * scrollTo(int).
     */
    private float mLastPositionOffset;

    public ScrollTabWidgetPoor(Context context) {
        super(context);
        init(null, 0);
    }

    public ScrollTabWidgetPoor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ScrollTabWidgetPoor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    /**
     * Pixel sizes start from 8 dp times the screen density, e.g. density 3.0 gives a 24 px strip
     * and a 48 px selected bar. XML attributes then override these values. Any exception is
     * printed and swallowed, so fields keep whatever was set before the failure.
     */
    private void init(AttributeSet attrs, int defStyle) {


        try {
            Resources res = getResources();
            float density = res.getDisplayMetrics().density;
            mIndicatorHeight = (int) (INDICATOR_HEIGHT * density);
            mSelectedBarHeight = mIndicatorHeight * 2;

            if (attrs != null) {
                TypedArray ta = getResources().obtainAttributes(attrs, R.styleable.TabPagerWidget);
                if (ta != null) {
                    mMaxVisibleTabNum = ta.getInt(R.styleable.TabPagerWidget_visibletabnum, MAX_VISIBLE_TAB_NUM);
                    // XML values below 3 are raised here and setMaxVisibleTab later caps them at
                    // 6, so a count from attributes ends up in 3 to 6.
                    if (mMaxVisibleTabNum < 3)
                        mMaxVisibleTabNum = 3;

                    // The scale is capped at 0.5. Without attributes it keeps the default 0.5.
                    mIndicatorWidthscale = ta.getFloat(R.styleable.TabPagerWidget_selectedbarwidthscale, 0.5f);
                    if (mIndicatorWidthscale > 0.5)
                        mIndicatorWidthscale = 0.5f;
                    // Each dimension falls back to the density-scaled value; the selected height
                    // defaults to twice the possibly overridden bar height, e.g. barheight 10 px
                    // gives 20 px.
                    mIndicatorHeight = ta.getDimensionPixelSize(R.styleable.TabPagerWidget_barheight, mIndicatorHeight);
                    mSelectedBarHeight = ta.getDimensionPixelSize(R.styleable.TabPagerWidget_selectedbarheight, mIndicatorHeight * 2);

                    // A drawable resource id wins. A 0 id with the attribute present is read as a
                    // colour instead.
                    int id = ta.getResourceId(R.styleable.TabPagerWidget_selectedbar, 0);
                    if (id != 0) {
                        mSelectedIndicatorDrawable = res.getDrawable(id);
                    } else if (ta.hasValue(R.styleable.TabPagerWidget_selectedbar)) {
                        // Without a resource id, the attribute is read as a colour. A missing
                        // attribute leaves the drawable unset, so the resource defaults below apply.
                        int colorValue = ta.getColor(R.styleable.TabPagerWidget_selectedbar, 0);
                        mSelectedIndicatorDrawable = new ColorDrawable(colorValue);
                    }

                    id = ta.getResourceId(R.styleable.TabPagerWidget_unselectedbar, 0);
                    if (id != 0) {
                        mUnselectedIndicatorDrawable = res.getDrawable(id);
                    } else if (ta.hasValue(R.styleable.TabPagerWidget_unselectedbar)) {
                        int colorValue = ta.getColor(R.styleable.TabPagerWidget_unselectedbar, 0);
                        mUnselectedIndicatorDrawable = new ColorDrawable(colorValue);
                    }
                    // Recycled only after every attribute has been read, because the TypedArray
                    // can't be used afterwards.
                    ta.recycle();
                }
            }

            if (mSelectedIndicatorDrawable == null) {
                mSelectedIndicatorDrawable = res.getDrawable(R.drawable.uif_tab_bg_on);
            }

            if (mUnselectedIndicatorDrawable == null) {
                int uid = R.drawable.uif_top_tab_normal;
                mUnselectedIndicatorDrawable = res.getDrawable(uid);
            }

            // 设置default值
            setMaxVisibleTab(mMaxVisibleTabNum);

            mLastPositionOffset = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 对外暴露,设置选中指示条的的drawable资源Id
     */
    public void setIndicatorDrawable(int res) {
        // Replaces only the bar painted by dispatchDraw; the unselected strips already placed in
        // wrapper ImageViews keep their drawable.
        mSelectedIndicatorDrawable = getResources().getDrawable(res);
        invalidate();
    }

    /**
     * 设置标签页的分割条样式, 避免TabWidget的setShowDividers调用
     */
    @Override
    public void setShowDividers(int showDividers) {
        // The argument is ignored: LinearLayout's setShowDividers is invoked by reflection with
        // SHOW_DIVIDER_NONE, or 0 when that field can't be read. mSuperCalled is true while the
        // reflected call runs, so a nested call into this override does nothing.
        if (!mSuperCalled) {
            Class<?> parent = LinearLayout.class;

            // When ReflectHelper reports that LinearLayout lacks the method, the call does nothing
            // at all.
            if (ReflectHelper.methodSupported(parent.getName(), "setShowDividers", new Class[]{Integer.TYPE})) {
                // 仅在LinearLayout支持该方法时调用

                Object value = ReflectHelper.getStaticFieldValue(parent, "SHOW_DIVIDER_NONE");
                Integer none = (Integer) value;
                if (none == null)
                    none = 0;

                mSuperCalled = true;
                Object[] params = new Object[1];
                params[0] = none;
                Class<?>[] signature = new Class<?>[1];
                signature[0] = Integer.TYPE;

                ReflectHelper.callDeclaredMethod(this, parent.getName(), "setShowDividers", signature, params);
                mSuperCalled = false;
            }
        }

    }

    @Override
    public void addView(View child) {
        // The host is looked up first because wrapping happens only under a TabPagerHost; any
        // other host gets the child added unchanged.
        ensureTabHost();
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            LinearLayout.LayoutParams childlp = null;
            if (lp != null) {
                // tab标签的高度恒等于父组件的高度
                childlp = new LinearLayout.LayoutParams((MarginLayoutParams) lp);
                childlp.weight = lp.weight;
                childlp.gravity = lp.gravity;

                lp.height = LayoutParams.MATCH_PARENT;
                lp.weight = 1;
            } else {
                LinearLayout.LayoutParams fullLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                fullLp.weight = 1;
                child.setLayoutParams(fullLp);
            }

            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.VERTICAL);

            // Child order is fixed: tab at index 0, strip at index 1. getChildTabViewAt and
            // getChildTabIndViewAt read these positions.
            ll.addView(child);

            ImageView iv = new ImageView(getContext());
            iv.setImageDrawable(mUnselectedIndicatorDrawable);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);

            // The strip is mIndicatorHeight tall; the selected bar drawn in dispatchDraw uses
            // mSelectedBarHeight and may reach higher.
            LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorHeight);
            ll.addView(iv, indicatorLp);


            if (childlp == null)
                childlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // 平均分配宽度
            childlp.width = 0;
            // Width 0 with a weight lets LinearLayout split the width evenly; onMeasure later
            // replaces this with a fixed width and weight 0.
            ll.setLayoutParams(childlp);

            super.addView(ll);
        } else {
            super.addView(child);
        }
    }

    /**
     * Clamps to [2, 6], e.g. 1 becomes 2 and 9 becomes 6. Nothing is remeasured here, so the value
     * applies on the next measure.
     */
    public void setMaxVisibleTab(int tabcount) {
        if (tabcount < 2)
            tabcount = 2;
        else if (tabcount > 6)
            tabcount = 6;

        mMaxVisibleTabNum = tabcount;

    }

    /**
     * Stored without limits; onMeasure adds it to the visible tab count only when there are more
     * pages than fit on one screen.
     */
    public void setRightVisibleFactor(float factor) {
        mRightVisibleFactor = factor;
    }

    /**
     * Returns the strip at wrapper index 1, or null when the host isn't a TabPagerHost or the
     * wrapper has fewer than two children. The index is a raw child index, so it counts a dummy
     * tab.
     */
    public View getChildTabIndViewAt(int index) {
        View view = null;
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
            View indview = super.getChildTabViewAt(index);
            if (indview instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) indview;
                view = ll.getChildCount() > 1 ? ll.getChildAt(1) : null;
            }
        }

        return view;
    }

    /**
     * Under a TabPagerHost this returns the caller's tab view (wrapper index 0) instead of the
     * wrapper. Code here that needs the wrapper calls super.getChildTabViewAt.
     */
    @Override
    public View getChildTabViewAt(int index) {
        View view = null;
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
            view = super.getChildTabViewAt(index);
            if (view instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) view;
                if (ll.getChildCount() > 0)
                    view = ll.getChildAt(0);
            }
        } else {
            view = super.getChildTabViewAt(index);
        }
        return view;
    }

    /**
     * 确保从 父辈组件中能够找到 Tabhost组件
     */
    private void ensureTabHost() {
        // The first TabHost ancestor is cached. When none is found the field stays null and the
        // search is repeated on the next call.
        if (mTabHost == null) {
            ViewParent viewParent = getParent();
            while (viewParent != null) {
                if (viewParent instanceof TabHost) {
                    mTabHost = (TabHost) viewParent;
                    break;
                }
                viewParent = viewParent.getParent();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility is copied onto the wrapping scroll view, so hiding the widget also hides its
        // container.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent instanceof HorizontalScrollView) {
            parent.setVisibility(visibility);
            super.setVisibility(visibility);
        } else {
            super.setVisibility(visibility);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The listener is installed on each attach and cleared on detach, so the host drives
        // scrolling only while the widget is in a window.
        ensureTabHost();
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
            ((TabPagerHost) mTabHost).setOuterPageChangeListener(new PagerListener());
        }

        ViewGroup parent = (ViewGroup) getParent();
        // The check on the parent stops a reattach from nesting a second scroll view. The scroll
        // view takes this widget's index and layout params, and fillViewport stretches the tabs
        // when they are narrower than the screen.
        if (!(parent instanceof HorizontalScrollView)) {
            int mypos = parent.indexOfChild(this);
            ViewGroup.LayoutParams oldlp = getLayoutParams();

            HorizontalScrollView hsv = new HorizontalScrollView(getContext());
            hsv.setFillViewport(true);
            hsv.setHorizontalScrollBarEnabled(false);


            // removeViewInLayout takes the view out without requesting another layout pass while
            // attaching.
            parent.removeViewInLayout(this);
            hsv.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The fixed id gives RelativeLayout rules an anchor now that the widget itself is no
            // longer a sibling.
            hsv.setId(R.id.hscrollid);

            if (oldlp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) oldlp;
            }

            parent.addView(hsv, mypos, oldlp);

            // to change the params of the content view
            View contentView = mTabHost != null ? mTabHost.findViewById(android.R.id.tabcontent) : null;
            oldlp = contentView != null ? contentView.getLayoutParams() : null;
            if (oldlp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) oldlp;
                // Each rule slot whose anchor id equals this widget's id, such as a "below" rule
                // on the tab content, is re-pointed at the scroll view that replaced it.
                int[] rules = rlp.getRules();
                if (rules != null) {
                    for (int k = 0; k < rules.length; k++) {
                        if (rules[k] == this.getId()) {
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
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
            ((TabPagerHost) mTabHost).setOuterPageChangeListener(null);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Tab left edges are known only after layout, so the first scroll to the current page
        // waits for this point and runs once, guarded by mLayouted.
        if (!mLayouted && getPageCount() > 0) {
            mLayouted = true;

            // only call one time at first time
            int curpage = getCurrentPage();
            scrollTo(curpage);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 7 pages, at most 4 visible, factor 0.5 gives 4.5 tabs; a 1080 px scroll view
        // with no padding gives 1080 / 4.5 = 240 px per tab. Weight 0 makes LinearLayout use these
        // fixed widths.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int pagecount = getPageCount();

        if (pagecount > 0) {
            float visiblecount = Math.min(pagecount, mMaxVisibleTabNum);

            if (pagecount > mMaxVisibleTabNum)
                visiblecount += mRightVisibleFactor;

            int measuredwidth;
            ViewGroup parent = (ViewGroup) getParent();
            // The scroll view's width is used because this widget, stretched by fillViewport, can
            // be wider than what is on screen.
            if (parent instanceof HorizontalScrollView) {
                measuredwidth = parent.getMeasuredWidth();
            } else {
                measuredwidth = getMeasuredWidth();
            }

            int width = measuredwidth - getPaddingLeft() - getPaddingRight();
            int childwidth = (int) (width / visiblecount);

            boolean hasDummyTab = hasDummyTab();
            // A width of 0 (e.g. the parent not yet measured) leaves the tab params untouched.
            if (childwidth > 0) {
                for (int k = 0; k < getTabCount(); k++) {
                    View v = super.getChildTabViewAt(k);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

                    if (hasDummyTab && k == 0) {
                        lp.width = 0;
                    } else {
                        lp.width = childwidth;
                    }
                    lp.weight = 0;
                }
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The bar is drawn after the children so it appears over them. The index is mLastPosition,
        // or the current page before any scroll, plus one when there is a dummy tab. Any exception
        // is printed and swallowed.
        super.dispatchDraw(canvas);

        try {
            int tabindex = mLastPosition;
            if (tabindex == -1)
                tabindex = getCurrentPage();
            if (hasDummyTab())
                tabindex++;

            View iv = getChildTabIndViewAt(tabindex);
            View tabV = super.getChildTabViewAt(tabindex);

            if (iv != null) {
                Rect bounds = new Rect();

                // The indicator is centred under the tab with a width of tab width times
                // mIndicatorWidthscale, then shifted by the paging offset so it slides toward the
                // next tab. For example, a tab at left 240 and width 240 and scale 0.5 give
                // width 120 and left 301. An offset of 0.5 moves left to 421.
                bounds.left = tabV.getLeft() + (int) ((tabV.getWidth() - tabV.getWidth() * mIndicatorWidthscale) / 2) + 1;
                bounds.left = (int) (bounds.left + tabV.getWidth() * mLastPositionOffset);
                bounds.right = bounds.left + (int) (tabV.getWidth() * mIndicatorWidthscale);
                // Example: a 48 px selected bar rises above a 24 px strip, covering the lower part
                // of the tab view too.
                bounds.top = tabV.getBottom() - mSelectedBarHeight;
                bounds.bottom = tabV.getBottom();

                // 根据每次onpageScrolled中positionOffset值修改view的bounds，以达到选中效果的外观
                mSelectedIndicatorDrawable.setBounds(bounds);
                // The clip confines the drawable to its bounds, and restore removes the clip
                // before anything else is drawn.
                canvas.save();
                canvas.clipRect(bounds);
                mSelectedIndicatorDrawable.draw(canvas);
                canvas.restore();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns the pager page under a TabPagerHost, the TabHost's current tab under a plain host,
     * and 0 with no host.
     */
    protected int getCurrentPage() {
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
            return ((TabPagerHost) mTabHost).getCurrentPage();
        } else if (mTabHost != null) {
            return mTabHost.getCurrentTab();
        }

        return 0;
    }

    /**
     * Under a plain host the page count is the tab count, including every child tab view.
     */
    protected int getPageCount() {
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
            return ((TabPagerHost) mTabHost).getPageCount();
        } else {
            return super.getTabCount();
        }
    }

    /**
     * Only a TabPagerHost can report a dummy tab; every other case returns false.
     */
    protected boolean hasDummyTab() {
        if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
            return ((TabPagerHost) mTabHost).hasDummyTab();
        }

        return false;
    }

    /**
     * 滚动到指定tab
     */
    public void scrollTo(int pageno) {
        // Pages are grouped into screens of mMaxVisibleTabNum, and the view scrolls to the first
        // tab of pageno's group. Example with 4 per screen and 10 pages: page 5 scrolls to tab 4.
        // Pages 8 and 9 fall in the short last group (mod 2, greater than 7), so the view scrolls
        // to tab 6 and the last screen is full.
        int pagecount = getPageCount();

        // The offset is reset so the bar sits exactly under pageno rather than partway to the next
        // tab.
        mLastPosition = pageno;
        mLastPositionOffset = 0;

        int scrolltotab = (pageno / mMaxVisibleTabNum) * mMaxVisibleTabNum; //小于等于pageno的最大的 无窗口最大值区间
        int mod = pagecount % mMaxVisibleTabNum;


        if (mod != 0 && pagecount > mMaxVisibleTabNum && pageno > pagecount - mod - 1) {
            // 落在最后不足一屏的区间时，让最后一屏正好占满
            scrolltotab = pagecount - mMaxVisibleTabNum;
        }

        if (scrolltotab < 0) scrolltotab = 0;

        if (hasDummyTab())
            scrolltotab++;
        View v = super.getChildTabViewAt(scrolltotab);
        if (v != null) {
            int xoffset = v.getLeft();

            xoffset -= getPaddingLeft();

            ViewGroup parent = (ViewGroup) getParent();
            if (parent instanceof HorizontalScrollView) {
                HorizontalScrollView hsv = (HorizontalScrollView) parent;
                hsv.scrollTo(xoffset, 0);
            } else {
                xoffset -= getPaddingLeft();
                scrollTo(xoffset, 0);
            }

            invalidate();
        }
    }

    /**
     * 滚动到 选中tab的下一个
     * <p/>
     * 实现原理: 保持选中tab的下一个tab一直可见, 这在左右滑动效果上最理想
     */
    private void scrollTo(int position, float positionOffset) {
        // Page 0 scrolls to the first real tab. With more pages than fit, any position from max -
        // 2 up to the second-to-last page moves the view so that the selected tab and the tab
        // after it are visible. Example with 4 per screen and 10 pages: position 3 becomes 1, so
        // the view scrolls to tab 1's left edge. Tabs 1 to 4 are then fully shown, with 4 being
        // the next tab. The last page and positions below max - 2 leave the scroll unchanged.
        int pagecount;
        boolean needscroll = false;
        int xoffset = 0;

        mLastPosition = position;
        mLastPositionOffset = positionOffset;

        int width = 0;

        if (position == 0) {
            View v = super.getChildTabViewAt(hasDummyTab() ? position + 1 : position);
            v.getWidth();
            xoffset = v.getLeft();
            needscroll = true;
        } else if (getPageCount() > mMaxVisibleTabNum && position >= mMaxVisibleTabNum - 2) {
            pagecount = getPageCount();

            if (position + 2 < pagecount) {
                position -= (mMaxVisibleTabNum - 2);

                xoffset = (int) (getTabOffset(hasDummyTab() ? position + 1 : position) + width * positionOffset);

                needscroll = true;
            }

            if (!needscroll && position + 1 < pagecount) {
                position -= (mMaxVisibleTabNum - 2);

                xoffset = (int) (getTabOffset(hasDummyTab() ? position + 1 : position) + width * positionOffset);

                needscroll = true;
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

        // 滚动后，指示条需要重新绘制
        invalidate();
    }


    /**
     * Adds child 0's left edge to the widths of the first position children, with margins not
     * counted. Example: tabs 240 px wide starting at 0, position 2 gives 480; position 0 gives 0.
     */
    private int getTabOffset(int position) {
        int N = getTabCount();
        int xoffset = 0;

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
     * Only onPageScrolled changes anything; the other two callbacks only log.
     */
    final class PagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            AspLog.i(TAG, "onPageScrollStateChanged state=" + state);
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            AspLog.i(TAG, "onPageScrolled position=" + position);
            if (mTabHost != null && (mTabHost instanceof TabPagerHost)) {
                // ViewPager reports the page at the left edge and the fraction scrolled toward the
                // next page, which becomes the bar's slide offset.
                scrollTo(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int selectedposition) {
            AspLog.i(TAG, "onPageSelected selected position=" + selectedposition);
        }
    }
}
