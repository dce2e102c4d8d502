/*
 * Extends TabHost so that each tab's content lives inside a ViewPager, which lets the user swipe
 * between tabs as well as tap them. addTab wraps each TabSpec in a TabPagerSpec, which captures
 * the spec's content strategy and replaces it with an empty view. TabPagerAdapter then fetches the
 * real content and attaches it to the pager when a page becomes primary. Tab changes and page
 * selections are mirrored both ways through onTabChanged and onPageSelected, with mPageSelected
 * stopping the echo and an index shift of one when the first tab view is a DummyView. The inner
 * MyViewPager decides for each gesture whether a nested pager under the current content gets the
 * touch first, and it reports outward drags at the first or last page as unhandled.
 */
package com.zentezo.helppoor.widget.TabWidget;

import android.app.LocalActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zentezo.helppoor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elmero.uiframe.widget.DummyView;
import elmero.uiframe.widget.ViewPagerDecor;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

/**
 * 
 * 这个类扩展了TabHost ，功能list<br>
 * 1、支持localactivity：LocalActivityManager激活的activity<br>
 * 2、支持滑屏：新增了ViewPager成员，进行页面内容的显示<br>
 *
 */
public class TabHostWidgetPoor extends TabHost implements TabHost.OnTabChangeListener, OnPageChangeListener
{
    static final String TAG = TabHostWidgetPoor.class.getSimpleName();

    LayoutInflater mLayoutInflater;
    
    /**
     * Built in the constructor from the host's own attributes; setup adds it to the tab content
     * frame, and clearAllTabs adds it again.
     */
    ViewPager mViewPager;
    TabPagerAdapter mTabsAdapter;
    /**
     * Receives the forwarded pager callbacks; onPageSelected passes it a tab index, which is
     * shifted by one when a dummy tab leads.
     */
    OnPageChangeListener mOuterPageChangeListener;
    /**
     * Only the caller's listener is kept here; the constructor registers the host itself with
     * TabHost, so the pager is synced before this listener is told.
     */
    TabHost.OnTabChangeListener mOuterTabChangeListener;
    LocalActivityManager mMyLocalActivityManager;

    /**
     * Pager that shares touches with a nested pager inside its current page: mEnabled turns its
     * own interception off while a child pager may claim the gesture, and ViewPagerDecor is the
     * mark isInChildViewPager looks for.
     */
    final class MyViewPager extends ViewPager implements ViewPagerDecor
    {
        public MyViewPager(Context context)
        {
            super(context);
        }

        public MyViewPager(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        /**
         * Walks up the parent chain and returns the nearest enclosing MyViewPager; the loop exits
         * with vp null, so the final return yields null when there is none.
         */
        MyViewPager getPrevViewPager()
        {
        	ViewParent vp = null;
            for(vp = getParent(); vp != null; vp=vp.getParent())
            {
                if(vp instanceof MyViewPager)
                {
                    return (MyViewPager) vp;
                }
            }
            return (MyViewPager) vp;
        }
        
        /**
         * Tests the event point against mCurrentContentView's box shifted by this pager's scroll,
         * because pages sit at their offsets in scrolled space: content at left 720 with scrollX
         * 720 maps to left 0. Returns false when no content is current.
         */
        boolean isInContentView(MotionEvent ev)
        {
            boolean inpager = false;
            
            if(mCurrentContentView != null)
            {
                //直接判断点击点是否在当前内容视图的区域内
                View vppager = mCurrentContentView;
                float childscrollx = vppager.getLeft();
                float childscrolly = vppager.getTop();
                childscrollx -= getScrollX();
                childscrolly -= getScrollY();
                
                Rect bound = new Rect((int)(childscrollx), (int)(childscrolly),
                        (int)(childscrollx) + vppager.getWidth(), 
                        (int)(childscrolly) + vppager.getHeight());
                inpager = bound.contains((int)ev.getX(), (int)ev.getY());
            }
            return inpager;
        }
        
        boolean mIsBeingDraggedByChildren;
        /**
         * Touch point of the last ACTION_DOWN, which checkIfDragToOuter uses as the origin for
         * measuring drag distance.
         */
        float mLastX;
        float mLastY;
        boolean mBeingDragged;
        /**
         * Set when this pager itself accepted a gesture in the nested-pager branch; while it is
         * set, later events of that gesture take the plain path until UP or CANCEL.
         */
        boolean mIsBeingPressed = false;
        /**
         * Read by onInterceptTouchEvent; it is false only during the child-first dispatch pass.
         */
        boolean mEnabled = true;
        
        /**
         * Runs ViewPager's dispatch, logging and swallowing any exception, so a failure inside the
         * pager reports the event as unhandled instead of propagating.
         */
        boolean dispatchTouchEventWrap(MotionEvent ev)
        {
            boolean handle = false;
            try
            {
                handle = super.dispatchTouchEvent(ev);
            }
            catch(Exception e)
            {
                AspLog.e(TAG, "dispatchTouchEvent fatal e=" + e + ",ev=" + ev);
            }
            return handle;
        }
        
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev)
        {
            boolean handle = false;
            final int action = ev.getAction();
            
            // Child-first path: the touch lies on a nested pager inside the current content and no
            // gesture is held by this pager, so a copy is dispatched with interception off to let
            // the child pager take it.
            if(mCurrentContentView != null && this.checkTouchInChildViewPager(mCurrentContentView, ev) && !mIsBeingPressed)
            {
                mEnabled = false;
                // A copy goes out first so that the original ev can still be dispatched unchanged
                // in the second pass; the copy is recycled below.
                MotionEvent clonetouch = MotionEvent.obtain(ev);
                handle = dispatchTouchEventWrap(clonetouch);
                if(handle == false)
                {
                    AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer ation=" + action);
                }
                switch(action)
                {
                case MotionEvent.ACTION_DOWN:
                    // Nothing in the child took the DOWN. The DOWN is dispatched again with
                    // interception on, so this pager can start its own drag and record that it
                    // owns the gesture.
                    if(!handle)
                    {
                        mEnabled = true;
                        handle = dispatchTouchEventWrap(ev);
                        mIsBeingPressed = handle;
                        if(handle == false)
                        {
                            AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer2");
                        }
                    }
                    break;
                    
                case MotionEvent.ACTION_MOVE:
                    if(!handle)
                    {
                        // The child stopped handling mid-gesture, so it is sent CANCEL to end its
                        // tracking. The move is then replayed to this pager as a fresh DOWN, so
                        // its drag starts from this point.
                        clonetouch.setAction(MotionEvent.ACTION_CANCEL);
                        dispatchTouchEventWrap(clonetouch);
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        mEnabled = true;
                        handle = dispatchTouchEventWrap(ev);
                        mIsBeingPressed = handle;
                    }
                    break;
                }
                if(handle == false)
                {
                    AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer3 ation=" + action);
                }
                // The end of a gesture releases ownership, so the next DOWN is tested against the
                // nested pager again.
                if(action == MotionEvent.ACTION_CANCEL ||
                        action == MotionEvent.ACTION_UP)
                {
                    mIsBeingPressed = false;
                }
                mEnabled = true;
                clonetouch.recycle();
                clonetouch = null;
            }
            else
            {
                mEnabled = true;
                handle = dispatchTouchEventWrap(ev);
                if(action == MotionEvent.ACTION_CANCEL ||
                   action == MotionEvent.ACTION_UP)
                {
                    mIsBeingPressed = false;
                }
                // At the first or last page, a clear horizontal drag outward returns false so an
                // enclosing view can react, even though the pager has already processed the event
                // above.
                if(checkIfDragToOuter(ev))
                {
                    handle = false;
                    AspLog.w(TAG, "checkIfDragToOuter=true");
                }
            }
            
            // Reads ev.getAction() rather than action because the MOVE branch may have rewritten
            // ev to DOWN; in that case the drag origin resets to the replay point.
            if(ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                mLastX = ev.getX();
                mLastY = ev.getY();
            }
            return handle;
        }
        
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            // Never intercepts while mEnabled is false, so children see those events first.
            // Otherwise the pager intercepts paging drags as usual.
            return mEnabled && super.onInterceptTouchEvent(ev);
        }
        
        /**
         * Only a MOVE counts. It measures from the last DOWN point and reports an outward drag
         * when the horizontal distance beats both mTouchSlop and the vertical distance, going left
         * on the last page or right on the first. Example: slop 16, DOWN x=300, now x=250 on the
         * last of three pages: dx=-50, so the result is true if |dy|<50.
         */
        private boolean checkIfDragToOuter(MotionEvent ev)
        {
            boolean dragtoouter = false;
            final int action = ev.getAction();
            int curtab = this.getCurrentItem();
            boolean goleft = false, goright = false;
            if(action == MotionEvent.ACTION_MOVE)
            {
                int N = getAdapter().getCount();
                int dx = (int)(ev.getX() - mLastX);
                int dy = (int)(ev.getY() - mLastY);
                int diffx = Math.abs(dx);
                int diffy = Math.abs(dy);
                
                goleft = dx < 0;
                goright = dx > 0;
                
                if(diffx > mTouchSlop && diffx > diffy)
                {
                    if(goleft && curtab == N-1)
                    {
                        dragtoouter = true;
                    }
                    else if(goright && curtab == 0)
                    {
                        dragtoouter = true;
                    }
                }
            }
            return dragtoouter;
        }
        
        /**
         * On a copy of the event, converts the point from this pager's coordinates into child's
         * own coordinates (adding the parent's scroll, subtracting child's left and top), then
         * asks isInChildViewPager whether it hits a nested pager.
         */
        private boolean checkTouchInChildViewPager(View child, MotionEvent ev)
        {
            ViewParent vp = child.getParent();
            float childscrollx = 0;
            float childscrolly = 0;
            if(vp instanceof View)
            {
                childscrollx = ((View)vp).getScrollX();
            }
            if(vp instanceof View)
            {
                childscrolly = ((View)vp).getScrollY();
            }
            boolean inpager = false;
            MotionEvent clonetouch = MotionEvent.obtain(ev);
            childscrollx -= child.getLeft();
            childscrolly -= child.getTop();
            clonetouch.offsetLocation(childscrollx, childscrolly);
            inpager = isInChildViewPager(child, clonetouch);
            clonetouch.recycle();
            clonetouch = null;
            return inpager;
        }
        /**
         * Recursive hit test with ev in child's local coordinates. A visible ViewGroup that is a
         * ViewPagerDecor is tested against its hit rect after converting the point back to parent
         * coordinates (touchx, touchy). Other visible ViewGroups recurse into their children from
         * the last (topmost) to the first. Any other view gives false.
         */
        private boolean isInChildViewPager(View child, MotionEvent ev)
        {
            ViewParent vp = child.getParent();
            float touchx = 0, touchy = 0, childscollx = 0, childscolly = 0;
            if(vp instanceof View)
            {
                childscollx = ((View)vp).getScrollX();
            }
            
            if(vp instanceof View)
            {
                childscolly = ((View)vp).getScrollY();
            }
            
            touchx = ev.getX() - childscollx + child.getLeft();
            touchy = ev.getY() - childscolly + child.getTop();
            boolean ret = false;

            if(child != null && child instanceof ViewGroup && child.getVisibility() == View.VISIBLE)
            {
                if(!(child instanceof ViewPagerDecor))
                {
                    int N = ((ViewGroup) child).getChildCount();
                    boolean inchild = false;
                    for (int k=N-1; k>=0; k--) {
                        View chv = ((ViewGroup) child).getChildAt(k);
                        float offsetx = child.getScrollX() - chv.getLeft();
                        float offsety = child.getScrollY() - chv.getTop();
                        ev.offsetLocation(offsetx, offsety);
                        inchild = isInChildViewPager(chv, ev);
                        // Undoes the shift so the next sibling starts from child's coordinates
                        // again, because the same ev object is shared by the whole recursion.
                        ev.offsetLocation(-offsetx, -offsety);
                        if(inchild)
                        {
                            ret = true;
                            break;
                        }
                    }
                }
                else
                {
                    Rect bound = new Rect();
                    child.getHitRect(bound);
                    ret = bound.contains((int) touchx, (int) touchy);
                }
            }
            return ret;
        }
    };

    /**
     * Scaled paging touch slop taken from ViewConfiguration in the constructor; this is the pixel
     * threshold used by checkIfDragToOuter.
     */
    int mTouchSlop;

    /**
     * Fetched lazily by setPrimaryItem the first time a page change needs to hide the soft
     * keyboard.
     */
    InputMethodManager mInputMethodManager;
    
    /**
     * This class represents a call (PagerAdapter) to create a content in the mViewPager A tab
     * has one PagerSpec associated with it at most.
     */
    class TabPagerSpec
    {
        /**
         * 默认的滑屏故事线
         */
        Object mContentStrategy;
        /**
         * The wrapped spec; its content is replaced with DummyTabFactory, so TabHost's own content
         * for this tab is a bare View.
         */
        TabSpec mTabSpec;
        
        /**
         * The real page view, cached by getContentView and cleared by tabClosed; isMyView compares
         * against it.
         */
        View mContentView;
        
        View mLoadingIndicatorView;

        /**
         * Reads the spec's mContentStrategy field through ReflectHelper before calling setContent,
         * because setContent replaces that field and the real strategy would otherwise be lost.
         */
        TabPagerSpec(TabSpec tabspec)
        {
            mTabSpec = tabspec;
            mContentStrategy = ReflectHelper.getDeclaredFieldValue(mTabSpec, "android.widget.TabHost$TabSpec", "mContentStrategy");
            mTabSpec.setContent(new DummyTabFactory(getContext()));
        }
        
        /**
         * Asks the captured strategy for its view on every call and caches the result. Without a
         * strategy it returns whatever is cached, which starts as null.
         */
        View getContentView()
        {
            if(mContentStrategy != null)
            {
                mContentView = (View) ReflectHelper.callMethod(mContentStrategy, "getContentView", null, null);
            }
            return mContentView;
        }
        
        /**
         * Tells the strategy the tab closed, detaches the view from whatever parent holds it and
         * drops it, so the next getContentView fetches it again. If no content view exists, the
         * strategy is not told. The loading view is removed either way.
         */
        void tabClosed()
        {
            if(mContentView != null)
            {
                if(mContentStrategy != null)
                {
                    ReflectHelper.callMethod(mContentStrategy, "tabClosed", null, null);
                }
                
                ViewParent vp = mContentView.getParent();
                if(vp != null)
                {
                    ((ViewGroup)vp).removeView(mContentView);
                }
                
                mContentView = null;
            }
            
            detachLoadingView();
        }
        
        void attachLoadingView(View loadingView)
        {
            mLoadingIndicatorView = loadingView;
        }

        void detachLoadingView()
        {
            if(mLoadingIndicatorView != null)
            {
                //把加载视图从其父视图中移除
                ViewParent vp = mLoadingIndicatorView.getParent();
                if(vp != null)
                {
                    ((ViewGroup)vp).removeView(mLoadingIndicatorView);
                }
                
                mLoadingIndicatorView = null;
            }
        }
        
        /**
         * Lets isViewFromObject match either the content view or the loading placeholder to this
         * spec.
         */
        boolean isMyView(View view)
        {
            return mContentView == view || mLoadingIndicatorView == view;
        }
        
    }

    /**
     * @描述: 这个类把TabPagerSpec提供给ViewPager使用,包括：<br>
     * 
     * 1、实例化ViewPager中的一个realView<br>
     */
    public class TabPagerAdapter extends PagerAdapter
    {
        /**
         * The spec last made primary; setPrimaryItem compares against it so repeated calls for the
         * same page do nothing.
         */
        TabPagerSpec mCurrentPager;

        public TabPagerAdapter()
        {
        }

        /**
         * The page count follows mTabSpecs2, which addTab empties when a dummy tab is added first,
         * so with a dummy tab there is one page fewer than tabs.
         */
        @Override
        public int getCount()
        {
            final int N = mTabSpecs2.size();
            return N;
        }
        
        /**
         * Uses the width factor registered through setTabWidth for this page's spec, and otherwise
         * ViewPager's default; for example, setTabWidth(spec, 0.5f) makes that page half the pager
         * width.
         */
        @Override
        public float getPageWidth(int position)
        {
            float ret = 0;
            TabPagerSpec tabspec = mTabSpecs2.get(position);
            if(tabspec != null && mTabSpecWidthMaps != null)
            {
                Float widthfactory = mTabSpecWidthMaps.get(tabspec.mTabSpec);
                if(widthfactory == null)
                {
                    ret = super.getPageWidth(position);
                }
                else
                {
                    ret = widthfactory;
                }
            }
            else
            {
                ret = super.getPageWidth(position);
            }
            return ret;
        }

        /**
         * A spec without a captured content strategy matches no view.
         */
        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            TabPagerSpec spec = (TabPagerSpec)o;
            boolean ismine = false;
            if(spec != null && spec.mContentStrategy != null)
            {
                ismine = spec.isMyView(view);
            }
            return ismine;
        }
        
        /**
         * Returns the spec itself as the page key. Content is built here only for a
         * SlidePagerHostPoor host, by calling setPrimaryItem, and only while the spec has neither
         * a content view nor a loading view.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            TabPagerSpec tabspec = mTabSpecs2.get(position);
            if(tabspec.mContentView == null
                    && tabspec.mLoadingIndicatorView == null
                    && TabHostWidgetPoor.this instanceof SlidePagerHostPoor)
            {
                setPrimaryItem(container, position, tabspec);
            }
            return tabspec;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            TabPagerSpec tabspec = (TabPagerSpec) object;
            if(tabspec != null)
            {
                tabspec.tabClosed();
            }
        }

        /**
         * Specs still in mTabSpecs2 keep their place; any other spec (for example, after
         * clearAllTabs) gets POSITION_NONE, so the pager destroys it through destroyItem.
         */
        @Override
        public int getItemPosition(Object object)
        {
            int pos = 0;
            for (TabPagerSpec tabspec : mTabSpecs2)
            {
                if (tabspec == object)
                {
                    pos = POSITION_UNCHANGED;
                    break;
                }
            }

            if (pos != POSITION_UNCHANGED)
            {
                pos = POSITION_NONE;
            }

            return pos;
        }

        /**
         * Ignores object and resolves the spec by position. A new primary spec loses its loading
         * view and has its content moved into the pager, or brought to front if already there.
         * That content becomes mCurrentContentView, takes focus unless the tab strip has it, and
         * the keyboard of the previous focus owner is hidden.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            if(mTabSpecs2.size() == 0 || position >= mTabSpecs2.size())
            {
                return;
            }
            TabPagerSpec tabspec = mTabSpecs2.get(position);
            if (mCurrentPager != tabspec)
            {
                // While a dummy tab leads and setCurrentTab has not yet selected an index above 0,
                // page 0 is skipped and mCurrentPager stays unchanged, so a later call can still
                // make it primary.
                if(hasDummyTab() && position == 0 && !mAddTabFinished)
                {
                    AspLog.i(TAG, "setPrimaryItem mAddTabFinished=" + mAddTabFinished + ",position=" + position);
                }
                else
                {
                    // Captured before the new content takes focus, so the keyboard hide below uses
                    // the window token of the old focus owner.
                    View prevFocusedView = mViewPager.findFocus();
                    mCurrentPager = tabspec;
                    tabspec.detachLoadingView();
                    boolean hasadded = false;
                    View current = tabspec.getContentView();
                    if(current == null)
                    {
                        AspLog.e(TAG, "setPrimaryItem fatal, current=null");
                    }
                    else if(mCurrentContentView != current)
                    {
                        ViewParent vp = current.getParent();
                        if(vp != null)
                        {
                            if(vp != mViewPager)
                            {
                                ((ViewGroup)vp).removeView(current);
                            }
                            else
                            {
                                hasadded = true;
                            }
                        }
                        if(!hasadded)
                        {
                            mViewPager.addView(current, new ViewPager.LayoutParams());
                        }
                        else
                        {
                            // The view is already a pager child, so it is raised in drawing order
                            // and laid out again to show above the other pages' views.
                            current.bringToFront();
                            current.requestLayout();
                        }
                        
                        mCurrentContentView = current;
                        TabWidget tabwidget = getTabWidget();
                        //如果焦点在TabWidget上就不把焦点给内容
                        if(!tabwidget.hasFocus())
                        {
                            current.requestFocus();
                        }
                        
                        //隐藏之前获得焦点的视图弹出的输入法
                        {
                            if(mInputMethodManager == null)
                            {
                                mInputMethodManager = (InputMethodManager)
                                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            }
                            if(mInputMethodManager != null && prevFocusedView != null)
                            {
                                mInputMethodManager.hideSoftInputFromWindow(prevFocusedView.getWindowToken(), 2);
                            }
                        }
                    }
                }
            }
        }

    }
    
    /**
     * Gives TabHost a bare View with zero minimum size for any tab, so the framework's content
     * frame shows nothing of its own while the pager holds the real pages.
     */
    static public class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        public View createTabContent(String tag) {
            final View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
    
    /**
     * Creates the pager and adapter, then registers the host as the pager listener and, through
     * super, as the TabHost listener. Going through super bypasses the overriding
     * setOnTabChangedListener, so outer listeners cannot replace the host.
     */
    public TabHostWidgetPoor(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        mLayoutInflater = LayoutInflater.from(context);
        
        // 从这个TabHost导出ViewPager
        mViewPager = new MyViewPager(context, attrs);
        mViewPager.setId(R.id.innerviewpager);
        
        mTabsAdapter = new TabPagerAdapter();
        mViewPager.setAdapter(mTabsAdapter);
        mViewPager.setOnPageChangeListener(this);
        
        super.setOnTabChangedListener(this);
        
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }
    
    public TabHostWidgetPoor(Context context)
    {
        this(context, null);
    }
    
    /**
     * Resource id stored by setLoadingIndicator; it stays -1 until that is called.
     */
    int mLoadingIndicatorRes = -1;

    public void setLoadingIndicator(int resId)
    {
    	mLoadingIndicatorRes = resId;
    }
    
    @Override
    public void setOnTabChangedListener(OnTabChangeListener l)
    {
        //内部监听由本类自己处理，这里只保存外部监听
        AspLog.d(TAG, "setOnTabChangedListener=" + l);
        mOuterTabChangeListener = l;
    }

    /**
     * Runs the framework setup first so that getTabContentView returns the content frame, then
     * fills that frame with the pager.
     */
    @Override
    public void setup(LocalActivityManager localActivityManager)
    {
        mMyLocalActivityManager = localActivityManager;
        super.setup(localActivityManager);
        
        FrameLayout contentview = getTabContentView();
        contentview.addView(mViewPager, 
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Pages in order: pager position i is tab index i, or tab index i+1 when a dummy tab leads.
     */
    private List<TabPagerSpec> mTabSpecs2 = new ArrayList<TabPagerSpec>(2);
    /**
     * The content view currently shown as primary; setPrimaryItem sets it, and MyViewPager tests
     * touches against it.
     */
    View mCurrentContentView = null;
    
    /**
     * Created lazily by setTabWidth and keyed by TabSpec instance.
     */
    private Map<TabHost.TabSpec, Float> mTabSpecWidthMaps = null;
    
    /**
     * The spec is wrapped before super.addTab, so its real strategy is captured and replaced with
     * DummyTabFactory before TabHost builds content from it.
     */
    @Override
    public void addTab(TabHost.TabSpec tabSpec)
    {
        mTabSpecs2.add(new TabPagerSpec(tabSpec));
        mTabsAdapter.notifyDataSetChanged();
        
        super.addTab(tabSpec);
        
        // Keeps all pages alive: the limit is the page count minus one, so 4 pages give 3 and no
        // page is destroyed by swiping away.
        if(mTabSpecs2.size() > 1)
        {
            mViewPager.setOffscreenPageLimit(mTabSpecs2.size() - 1);
        }
        
        // A DummyView added as the very first tab gets no page; the list is emptied right away, so
        // pager positions start at the next tab.
        if(hasDummyTab())
        {
            TabWidget tabWidget = this.getTabWidget();
            if(tabWidget.getTabCount() == 1)
            {
                mTabSpecs2.clear();
                mTabsAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * True only while onPageSelected drives setCurrentTab; it tells onTabChanged not to move the
     * pager back.
     */
    boolean mPageSelected = false;
    /**
     * Set when setCurrentTab selects an index above 0 while a dummy tab is present; setPrimaryItem
     * checks it before showing page 0.
     */
    boolean mAddTabFinished = false;
    
    @Override
    public void setCurrentTab(int index)
    {
        if(hasDummyTab() && index > 0 && !mAddTabFinished)
        {
            mAddTabFinished = true;
        }
        super.setCurrentTab(index);
    }
    
    public void setOuterPageChangeListener(OnPageChangeListener listener)
    {
        mOuterPageChangeListener = listener;
    }

    /**
     * True when the tab strip's first tab view is a DummyView; false when there are no tabs.
     */
    public boolean hasDummyTab()
    {
        TabWidget tabWidget = this.getTabWidget();
        if(tabWidget.getTabCount() == 0)
        {
            return false;
        }
        
        View firstchild = tabWidget.getChildTabViewAt(0);
        if(firstchild instanceof DummyView)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Empties the page list and width factors before super clears the frame. It then adds the
     * pager back and notifies, so getItemPosition gives POSITION_NONE for old specs and the pager
     * destroys them.
     */
    @Override
    public void clearAllTabs()
    {
        mTabSpecs2.clear();
        if(mTabSpecWidthMaps != null)
        {
            mTabSpecWidthMaps.clear();
        }
        
        super.clearAllTabs();
        //super.clearAllTabs()清空了内容视图，需要把mViewPager重新加回去
        FrameLayout contentview = getTabContentView();
        contentview.addView(mViewPager, 
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mTabsAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the current page's content view once it exists, and otherwise TabHost's own current
     * view; with no pages it defers to TabHost entirely.
     */
    @Override
    public View getCurrentView()
    {
        int pos = mViewPager.getCurrentItem();
        
        View currentView = null;
        int N = mTabSpecs2.size();
        if(N <= 0)
        {
            currentView = super.getCurrentView();
        }
        else
        {
            TabPagerSpec tabspec = mTabSpecs2.get(pos);
            if(tabspec != null && tabspec.mContentView != null)
            {
                currentView = tabspec.mContentView;
            }
            else
            {
                currentView = super.getCurrentView();
            }
        }
        
        return currentView;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        AspLog.i(TAG, "onPageScrollStateChanged state=" + state);
        if (mOuterPageChangeListener != null)
        {
            mOuterPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        AspLog.i(TAG, "onPageScrolled position=" + position + ",offset=" + positionOffset + ",offsetpx=" + positionOffsetPixels);
        if (mOuterPageChangeListener != null)
        {
            mOuterPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Converts the page index to a tab index (page 0 becomes tab 1 when a dummy tab leads),
     * forwards it, then selects that tab while mPageSelected is set.
     */
    @Override
    public void onPageSelected(int position)
    {
        AspLog.i(TAG, "onPageSelected position=" + position);
        mPageSelected = true;
        
        if(this.hasDummyTab())
        {
            position++;
        }
        
        if (mOuterPageChangeListener != null)
        {
            mOuterPageChangeListener.onPageSelected(position);
        }
        
        TabWidget widget = this.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Blocks descendant focus in the tab strip during setCurrentTab so that selecting a tab
        // does not pull focus into the strip; the previous mode is restored afterwards.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);

        mPageSelected = false;
    }

    /**
     * Forwards to the outer listener first, then maps the tab index to a page index (minus one
     * with a dummy tab; the dummy tab has no page and stops here). Unless onPageSelected caused
     * the change, it jumps the pager there without animation.
     */
    @Override
    public void onTabChanged(String tabId)
    {
        AspLog.i(TAG, "onTabChanged tabId=" + tabId);
        int position = getCurrentTab();
        if(mOuterTabChangeListener != null)
        {
            mOuterTabChangeListener.onTabChanged(tabId);
        }

        if(this.hasDummyTab())
        {
            if(position == 0)
            {
                return;
            }
            
            position = position - 1;
        }
        
        if(!mPageSelected)
        {
            mViewPager.setCurrentItem(position, false);
            
            TabWidget tabwidget = getTabWidget();
            // scrollTo(int) is called on the tab widget only when ReflectHelper reports the method
            // as supported; the argument is the page index, not the tab index.
            if(ReflectHelper.methodSupported(tabwidget, "scrollTo", new Class[] { int.class }))
            {
                ReflectHelper.callMethod(tabwidget, "scrollTo", new Class[] { int.class }, new Object[] { position });
            }
        }
    }

    public int getCurrentPage()
    {
        return mViewPager.getCurrentItem();
    }

    public int getPageCount()
    {
        return mViewPager.getAdapter().getCount();
    }
    
    /**
     * Registers a page width factor for this spec, which getPageWidth reads; calling it again for
     * the same spec replaces the earlier value.
     */
    public void setTabWidth(TabHost.TabSpec tabSpec, float widthfactor)
    {
        if(mTabSpecWidthMaps == null)
        {
            mTabSpecWidthMaps = new HashMap<TabSpec, Float>();
        }
        mTabSpecWidthMaps.put(tabSpec, widthfactor);
    }
}
