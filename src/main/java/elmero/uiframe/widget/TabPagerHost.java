/*
 * Hosts tab content in a ViewPager that sits inside the TabHost content frame, so tabs can be
 * swiped as well as tapped. Each added TabSpec is wrapped in a TabPagerSpec. The wrapper keeps the
 * spec's real content strategy and gives TabHost an empty view, so TabPagerAdapter can build the
 * real view lazily when a page becomes primary. onTabChanged moves the pager, and onPageSelected
 * moves the tab. The mPageSelected flag stops the two from feeding back into each other. A leading
 * DummyView tab has no page, so page indices are tab indices minus one when it is present.
 */
package elmero.uiframe.widget;

import android.app.LocalActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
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
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elmero.uiframe.R;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public class TabPagerHost extends TabHost implements
		OnTabChangeListener, ViewPager.OnPageChangeListener {
	static final String TAG = TabPagerHost.class.getSimpleName();
	int mLoadingIndicatorRes = -1;
	View mCurrentContentView = null;
	
	/**
	 * Owns no list of its own and reads mTabSpecs2 for its count and pages.
	 */
	TabPagerAdapter mTabsAdapter;
	/**
	 * One entry per page, in tab order, but without the dummy tab. With the dummy present, tab n
	 * maps to entry n-1.
	 */
	private List<TabPagerSpec> mTabSpecs2 = new ArrayList<TabPagerSpec>(2);   
	/**
	 * Created lazily by setTabWidth. It stays null until a width is set, and getPageWidth then
	 * uses the default width.
	 */
	private Map<TabSpec, Float> mTabSpecWidthMaps = null;
	
	ViewPager mViewPager; 
	OnTabChangeListener mOuterTabChangeListener;
	ViewPager.OnPageChangeListener mOuterPageChangeListener;
	LayoutInflater mLayoutInflater;
	LocalActivityManager mMyLocalActivityManager;
	int mTouchSlop;
	InputMethodManager mInputMethodManager;
	
	/**
	 * True only while onPageSelected is calling setCurrentTab, so onTabChanged leaves the pager
	 * where it already is.
	 */
	boolean mPageSelected = false;
	/**
	 * Set once a tab past index 0 is selected with the dummy present. Until then setPrimaryItem
	 * refuses to build page 0.
	 */
	boolean mAddTabFinished = false;
	
	public TabPagerHost(Context context) {
		this(context, null);
	}
	
	/**
	 * The host is registered as the base tab listener and as the pager listener. Client listeners
	 * are kept separately, so they are chained and never replace these internal hooks.
	 */
	public TabPagerHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mLayoutInflater = LayoutInflater.from(context);
		
		mViewPager = new MyViewPager(context, attrs);
		mViewPager.setId(R.id.innerviewpager);
		mTabsAdapter = new TabPagerAdapter();
		mViewPager.setAdapter(this.mTabsAdapter);
		mViewPager.setOnPageChangeListener(this);
		
		super.setOnTabChangedListener(this);
		
		final ViewConfiguration configuration =  ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
	}

	public void setLoadingIndicator(int resid) {
		mLoadingIndicatorRes = resid;
	}
	
	/**
	 * Only stores the outer listener. The base listener stays this host, and onTabChanged forwards
	 * to the stored one.
	 */
	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		AspLog.d(TAG, "setOnTabChangedListener=" + l);
		this.mOuterTabChangeListener = l;
	}

	/**
	 * Must run before addTab, because the pager only enters the tab content frame here.
	 */
	@Override
	public void setup(LocalActivityManager activityGroup) {
		mMyLocalActivityManager = activityGroup;
		super.setup(activityGroup);
		FrameLayout contentview = this.getTabContentView();
		contentview.addView(mViewPager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * The TabPagerSpec is built before super.addTab, so its constructor can swap the spec's
	 * content for an empty view first. The offscreen limit of size-1 keeps every page alive; for
	 * example, 3 specs gives a limit of 2. If the only tab so far is the dummy, its entry is
	 * dropped again so the dummy never gets a page.
	 */
	@Override
	public void addTab(TabSpec tabSpec) { 
		this.mTabSpecs2.add(new TabPagerSpec(tabSpec));
		this.mTabsAdapter.notifyDataSetChanged();
		super.addTab(tabSpec);
		
		if(this.mTabSpecs2.size() > 1)
			this.mViewPager.setOffscreenPageLimit(this.mTabSpecs2.size() - 1);
		
		if(hasDummyTab()) {
			
			TabWidget tabWidget = this.getTabWidget();
			
			if(tabWidget.getTabCount() == 1) {				
				mTabSpecs2.clear();
				mTabsAdapter.notifyDataSetChanged();
			}
		}
	}   
	
	/**
	 * Any selection of a real tab while the dummy is present unlocks page 0 in setPrimaryItem.
	 */
	@Override
	public void setCurrentTab(int index) {
		if (this.hasDummyTab() && index > 0 && !mAddTabFinished) {
			mAddTabFinished = true;
		}
		super.setCurrentTab(index);
	}
	
	public void setOuterPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.mOuterPageChangeListener = listener;
	}
	
	/**
	 * A dummy tab is detected only by the first tab indicator being a DummyView.
	 */
	public boolean hasDummyTab() {
		boolean result = false;
		TabWidget tabWidget = this.getTabWidget();
		
		if(tabWidget.getTabCount() != 0) {   
			View view = tabWidget.getChildTabViewAt(0);		
			
			if(view instanceof DummyView)
				result = true;
		}
		
		return result;
	}
	
	/**
	 * The base clear empties the content frame, which also removes the pager. It is added back
	 * here so later addTab calls still show pages.
	 */
	@Override
	public void clearAllTabs() {
		this.mTabSpecs2.clear();
		if(mTabSpecWidthMaps != null)
			mTabSpecWidthMaps.clear();
		super.clearAllTabs();
		FrameLayout contentview = this.getTabContentView();
		contentview.addView(mViewPager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mTabsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Uses the pager's current item as an index into mTabSpecs2. It falls back to TabHost's own
	 * view when there are no pages or the page's content has not been built.
	 */
	@Override
	public View getCurrentView() {
		int position = mViewPager.getCurrentItem();
		int N = this.mTabSpecs2.size();
    	
		View currentView = null;
    	if (N <= 0) {
    		currentView = super.getCurrentView();
    	} else {
    		TabPagerSpec tabspec = this.mTabSpecs2.get(position);
    		if (tabspec == null || tabspec.mContentView == null) {
    			currentView = super.getCurrentView();
    		} else {
    			currentView = tabspec.mContentView;
    		}
    	} 
    	
    	return currentView;
	}
	
	/**
	 * Supplies the empty placeholder content that TabHost shows, while the real content lives in
	 * the pager.
	 */
	public static class DummyTabFactory implements TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
	
	@Override
	public void onPageScrollStateChanged(int state) {
		AspLog.i(TAG, "onPageScrollStateChanged state=" + state);
		if(this.mOuterPageChangeListener != null)
			this.mOuterPageChangeListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		AspLog.i(TAG, "onPageScrolled position=" + position + ",offset=" + positionOffset
				+ ",offsetpx=" + positionOffsetPixels);
		if(this.mOuterPageChangeListener != null)
			this.mOuterPageChangeListener.onPageScrolled(position, positionOffset, 
					positionOffsetPixels);
	}

	/**
	 * Converts the page index to a tab index by adding one when the dummy exists. Descendant focus
	 * on the tab widget is blocked during setCurrentTab so switching tabs cannot pull focus into
	 * the widget, and the previous focusability is restored afterwards.
	 */
	@Override
	public void onPageSelected(int position) {
		AspLog.i(TAG, "onPageSelected position=" + position);
		mPageSelected = true;
		
		if(this.hasDummyTab())
			position += 1;
		
		if(this.mOuterPageChangeListener != null)
			this.mOuterPageChangeListener.onPageSelected(position);
		TabWidget widget = this.getTabWidget();
		
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		this.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
		mPageSelected = false;
	}
	
	/**
	 * The outer listener is notified before the index is mapped. With the dummy present, tab 0
	 * leaves the pager alone, and tab 3 moves the pager to page 2 without animation. The
	 * reflective scrollTo only runs on tab widgets that declare it.
	 */
	@Override
	public void onTabChanged(String tabId) {
		AspLog.i(TAG, "onTabChanged tabId=" + tabId);
		int position = this.getCurrentTab();
		if(this.mOuterTabChangeListener != null)
			this.mOuterTabChangeListener.onTabChanged(tabId);
		if(this.hasDummyTab()) {
			if(position == 0)
				return;
			else
				position -= 1;
		}
		if(!mPageSelected) {
			mViewPager.setCurrentItem(position, false);
			//scroll the tab widget to the selected position, if it supports scrollTo(int)
			TabWidget tabwidget = this.getTabWidget();
			if(ReflectHelper.methodSupported(tabwidget, "scrollTo", new Class[] {int.class}))
				ReflectHelper.callMethod(tabwidget, "scrollTo", new Class[] {int.class},
						new Object[]{position});
		}
	}
	
	/**
	 * Wraps a TabSpec with the content strategy that TabHost would have used, plus the views
	 * currently shown for the page.
	 */
	class TabPagerSpec {
		TabSpec mTabSpec; 
		Object mContentStrategy;
		View mContentView;
		View mLoadingIndicatorView;
		TabPagerSpec(TabSpec tabspec) {
			this.mTabSpec = tabspec;
			// The hidden field must be read before setContent, because setContent replaces it with
			// the DummyTabFactory strategy.
			mContentStrategy = ReflectHelper.getDeclaredFieldValue(mTabSpec, "android.widget.TabHost$TabSpec",
					"mContentStrategy");
			mTabSpec.setContent(new DummyTabFactory(TabPagerHost.this.getContext()));
		}
		
		/**
		 * Asks the saved strategy for its view on every call and caches the result in
		 * mContentView. It returns null when the strategy could not be read.
		 */
		View getContentView() {
			View view = null;
			if(mContentStrategy != null) {
				mContentView = (View)ReflectHelper.callMethod(mContentStrategy, 
						"getContentView", null, null);
				view = mContentView;
			}
			
			return view;
		}
		
		/**
		 * Lets the strategy release its content, then detaches the view from whatever parent holds
		 * it, so the view can be built and added again later.
		 */
		void tabClosed() {
			if(mContentView != null) {
				if (mContentStrategy != null)
					ReflectHelper.callMethod(mContentStrategy,
							"tabClosed", null, null);
				ViewParent vp = mContentView.getParent();
				if (vp != null)
					((ViewGroup)vp).removeView(mContentView);
				mContentView = null;
			}
			detachLoadingView();
		}
		
		void attachLoadingView(View loadingView) {
			mLoadingIndicatorView = loadingView;
		}
		
		void detachLoadingView() {
			if(mLoadingIndicatorView != null) {
				ViewParent vp = mLoadingIndicatorView.getParent();
				if (vp != null)
					((ViewGroup)vp).removeView(mLoadingIndicatorView);
				mLoadingIndicatorView = null;
			}
		}
		
		/**
		 * A page owns both its real content view and its loading indicator view, which lets the
		 * pager match either view to this spec.
		 */
		boolean isMyView(View view) {
			return mContentView == view || mLoadingIndicatorView == view;
		}
	};
	
	public class TabPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			int N = mTabSpecs2.size();
			return N;
		}

		/**
		 * The per-tab factor comes from setTabWidth, and a tab without one gets the default width.
		 * For example, a factor of 0.5f makes that page half as wide as the pager.
		 */
		@Override
		public float getPageWidth(int position) {
			TabPagerSpec tabspec = mTabSpecs2.get(position);
			float f = 0.0f;
			if (tabspec != null && mTabSpecWidthMaps != null) {
				Float widthfactory = mTabSpecWidthMaps.get(tabspec.mTabSpec);
				if( widthfactory == null )
				    f = super.getPageWidth(position);
				  else
				    f = widthfactory.floatValue();
			} else {
				f = super.getPageWidth(position);
			}
			return f;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			TabPagerSpec tabspec = (TabPagerSpec)object;
			if (tabspec != null && tabspec.mContentStrategy != null)
				return tabspec.isMyView(view);
			return false;
		}

		/**
		 * Returns the spec itself as the page key and creates no view here. Only a SlidePagerHost
		 * builds the view eagerly, through setPrimaryItem.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TabPagerSpec tabspec = mTabSpecs2.get(position);
			   
			if(tabspec.mContentView == null && tabspec.mLoadingIndicatorView == null) {
				if(TabPagerHost.this instanceof SlidePagerHost)
					this.setPrimaryItem(container, position, tabspec);
			}
			return tabspec;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			TabPagerSpec tabspec = (TabPagerSpec)object;
			if(tabspec != null)
				tabspec.tabClosed();
		}
		
		/**
		 * The spec last made primary, which lets setPrimaryItem return early when the same page is
		 * reported again.
		 */
		TabPagerSpec mCurrentPager;
		
		/**
		 * A spec still present in mTabSpecs2 keeps its position. Removed specs get POSITION_NONE,
		 * so the pager destroys them after notifyDataSetChanged.
		 */
		@Override
		public int getItemPosition(Object object) {
			for (TabPagerSpec tabspec : mTabSpecs2) {
				if (tabspec == object)
					return POSITION_UNCHANGED;
			}
			return POSITION_NONE;
		}
		
		/**
		 * Builds the page's view on first use and adds it to the pager. If the view sits in
		 * another parent, it is moved. If it is already in the pager, it is brought to the front
		 * instead. Focus goes to the new page unless the tab widget holds it, and the keyboard is
		 * hidden using the window of the previously focused view.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			if (mTabSpecs2.size() == 0 || position >= mTabSpecs2.size())
				return;
			TabPagerSpec tabspec = mTabSpecs2.get(position);
			
			if(mCurrentPager ==	tabspec)
				return;
			
			if(TabPagerHost.this.hasDummyTab() && position == 0) {
				if(!mAddTabFinished) {	
					AspLog.i(TAG, "setPrimaryItem mAddTabFinished=" + mAddTabFinished + ",position=" 
							+ position);
					return;
				}
			}
			View prevFocusedView = mViewPager.findFocus();
			mCurrentPager = tabspec;
			tabspec.detachLoadingView();
			View current = tabspec.getContentView();
			if(current == null) {
				AspLog.e(TAG, "setPrimaryItem fatal, current=null");
				return;
			}
			
			if(mCurrentContentView == current)
				return;
			ViewParent vp = current.getParent();
			boolean hasadded = false; 
			if (vp != null) {
				if (vp != mViewPager) {
					((ViewGroup)vp).removeView(current);
				} else {
					hasadded = true;
				}
			}
			if (!hasadded) {
				ViewPager.LayoutParams params = new ViewPager.LayoutParams();
				mViewPager.addView(current, params);
			} else {
				current.bringToFront();
				current.requestLayout();
			}
			mCurrentContentView = current;
			TabWidget tabwidget = TabPagerHost.this.getTabWidget();
			if(!tabwidget.hasFocus())
				current.requestFocus();
			//hide soft keyboard
			if (mInputMethodManager == null)
				mInputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if (mInputMethodManager != null && prevFocusedView != null)
				mInputMethodManager.hideSoftInputFromWindow(prevFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Sets the page width factor used for the given tab's page.
	 */
	public void setTabWidth(TabSpec tabSpec, float widthfactor) {
		if (this.mTabSpecWidthMaps == null) {
			this.mTabSpecWidthMaps = new HashMap<TabSpec, Float>();
		}
		this.mTabSpecWidthMaps.put(tabSpec, widthfactor);
	}
	
	public int getCurrentPage() {
		return this.mViewPager.getCurrentItem();
	}
	
	public int getPageCount() {
		return this.mViewPager.getAdapter().getCount();
	}
	
	/**
	 * Routes touches between this pager and pagers nested inside the current page, so the inner
	 * pager scrolls first and the outer one takes over at its edges.
	 */
	final class MyViewPager extends ViewPager implements ViewPagerDecor {

		boolean mBeingDragged;
		boolean mIsBeingDraggedByChildren;
		float mLastX;
		float mLastY;
		/**
		 * True while this pager has taken a gesture for itself. In that state every event is
		 * intercepted until UP or CANCEL.
		 */
		boolean mIsBeingPressed = false;
		/**
		 * Turned off for one dispatch so the event reaches nested pagers without being
		 * intercepted.
		 */
		boolean mEnabled = true;

		public MyViewPager(Context context) {
			super(context);
		}

		public MyViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		/**
		 * Walks up the parents to the nearest enclosing MyViewPager and returns null when there is
		 * none.
		 */
		MyViewPager getPrevViewPager() {
			ViewParent parent = this.getParent();
			while (parent != null) {
				if (parent instanceof MyViewPager) {
					parent = (MyViewPager)parent;
					break;
				}
				parent = parent.getParent();
			}
			return (MyViewPager)parent;
		}
		
		/**
		 * Shifts the current content view's bounds by this pager's scroll, so they can be compared
		 * with event coordinates.
		 */
		boolean isInContentView(MotionEvent ev) {
			if (mCurrentContentView == null)
				return false;
			View child = mCurrentContentView;
			float oldX = ev.getX();
			float oldY = ev.getY();
			float newX = child.getLeft() - this.getScrollX();
			float newY = child.getTop() - this.getScrollY();
			Rect bound = new Rect((int)newX, (int)newY, (int)newX + child.getWidth(),
					(int)newY + child.getHeight());
			return bound.contains((int)oldX, (int)oldY);	
		}
		
		/**
		 * Swiping is refused when there is one page or fewer. The DOWN position is saved for
		 * checkIfDragToOuter.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			int action = ev.getAction();
			boolean intercept = true;
			if (!mIsBeingPressed) {
				if (!mEnabled) {
					intercept = false;
				} else {
					if (action == MotionEvent.ACTION_DOWN) {
						mLastX = ev.getX();
						mLastY = ev.getY();
					}
					PagerAdapter adapter = this.getAdapter();
					if (adapter == null) {
						intercept = false;
					} else {
						int N = adapter.getCount();
						if (N <= 1) {
							intercept = false;
						} else {
							intercept = super.onInterceptTouchEvent(ev);
						}
					}
				}
			}
			return intercept;
		}
		
		boolean dispatchTouchEventWrap(MotionEvent ev) {
			boolean handle = false;
			try {
				handle = super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				AspLog.e(TAG, "dispatchTouchEvent fatal e=" + e + 
						",ev=" + ev);
			}
			return handle;
		}

		/**
		 * When the touch lands on a nested pager, the event first goes down with interception off.
		 * If nothing handles a DOWN, it is sent again with interception on, and this pager keeps
		 * the gesture if it takes it. If nothing handles a MOVE, the children get a CANCEL and
		 * this pager restarts the gesture as a DOWN at the current point.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			int action = ev.getAction();
			boolean handle = false;
			if(mCurrentContentView != null && 
					checkTouchInChildViewPager(mCurrentContentView,  ev) && !mIsBeingPressed){
				mEnabled = false;
				MotionEvent cloneEv = MotionEvent.obtain(ev);
				handle = dispatchTouchEventWrap(cloneEv);
				if (!handle) {
					AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer ation=" + action);
				}
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (!handle) {
						mEnabled = true;
						handle = dispatchTouchEventWrap(ev);
						mIsBeingPressed = handle;
						if (!handle) {
							AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer2");
						}
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					if (!handle) {
						cloneEv.setAction(MotionEvent.ACTION_CANCEL);
						dispatchTouchEventWrap(cloneEv);
						ev.setAction(MotionEvent.ACTION_DOWN);
						mEnabled = true;
						handle = dispatchTouchEventWrap(ev);
						mIsBeingPressed = handle;
					}
					break;
				}
				if (!handle) {
					AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer3 ation=" + action);
				}
				if (action == MotionEvent.ACTION_CANCEL ||
						action == MotionEvent.ACTION_UP) {
					mIsBeingPressed = false;
				}
				mEnabled = true;
				cloneEv.recycle();
			}
			else {
				mEnabled = true;
				handle = dispatchTouchEventWrap(ev);
				if (action == MotionEvent.ACTION_CANCEL ||
						action == MotionEvent.ACTION_UP) {
					mIsBeingPressed = false;
				}
				// Dragging past the first or last page reports the event as unhandled, so an
				// enclosing handler can take the drag.
				if (checkIfDragToOuter(ev)) {
					AspLog.w(TAG, "checkIfDragToOuter=true");
					handle = false;
				}
			}
			return handle;
		}
		
		/**
		 * Example with a slop of 16 and 3 pages on the last page: a DOWN at x=100 and a MOVE to
		 * x=60 with 5px of vertical travel gives dx=-40. That is leftward, wider than the slop and
		 * wider than dy, so the result is true.
		 */
		private boolean checkIfDragToOuter(MotionEvent ev) {
			boolean dragtoouter = false;
			boolean goleft;
			boolean goright = true;
			int action = ev.getAction();
			int curtab = getCurrentItem();
			
			if(action == MotionEvent.ACTION_MOVE) {
				final int N = this.getAdapter().getCount();
				int dx = (int)(ev.getX() - mLastX);
				int dy = (int)(ev.getY() - mLastY);
				int diffx = Math.abs(dx);
				int diffy = Math.abs(dy);
			
				if ( dx < 0 )
				  goleft  = true;
				else
				  goleft = false;
				
				if ( dx > 0 )
				  goright  = true;
				else
				  goright = false;
			
				if(diffx > mTouchSlop && diffx > diffy) {
				  if(goleft && curtab == N - 1)
					  dragtoouter = true;
				  else if(goright && curtab == 0)
						dragtoouter = true;
				}	
			}
			return dragtoouter;
		}

		/**
		 * Moves the event into the child's local coordinates by adding the parent's scroll and
		 * subtracting the child's offset. For example, with a pager scrolled to 720 and a page at
		 * left 720, a touch at x=100 stays at 100.
		 */
		private boolean checkTouchInChildViewPager(View child, MotionEvent ev) {
			ViewParent parent = child.getParent(); 
			float scx;
			if (parent instanceof View) {
				scx = ((View)parent).getScrollX();
			} else {
				scx = 0;
			}
			float f;
			if (parent instanceof View) {
				f = ((View)parent).getScrollY();
			} else {
				f = 0;
			}
			MotionEvent cloneEv = MotionEvent.obtain(ev);
			float offsetX = scx - child.getLeft(); 
			float offsetY = f - child.getTop();
			cloneEv.offsetLocation(offsetX, offsetY);
			boolean flag = isInChildViewPager(child, cloneEv);
			cloneEv.recycle();
			return flag;
		}
		
		/**
		 * Converts back to parent coordinates to hit-test against a ViewPagerDecor. For any other
		 * visible ViewGroup it searches the children from the topmost down and undoes each offset
		 * before returning. Views that are not ViewGroups never match.
		 */
		private boolean isInChildViewPager(View child, MotionEvent ev) {
			ViewParent parent = child.getParent(); 
			float scx;
			if (parent instanceof View) {
				scx = ((View)parent).getScrollX();
			} else {
				scx = 0;
			}
			float scy;
			if (parent instanceof View) {
				scy = ((View)parent).getScrollY();
			} else {
				scy = 0;
			}
			
			float x = ev.getX() - scx + child.getLeft();
			float y = ev.getY() - scy + child.getTop();
			boolean ret = false;

			if (child != null && child instanceof ViewGroup
					&& child.getVisibility() == View.VISIBLE) {
				if (child instanceof ViewPagerDecor) {
					Rect bound = new Rect();
					child.getHitRect(bound);
					ret = bound.contains((int)x, (int)y);
				} else {
					final int N = ((ViewGroup)child).getChildCount();
					for (int k = N - 1; k >= 0; --k) {
						View chv = ((ViewGroup)child).getChildAt(k);
						float offsetX = child.getScrollX() - chv.getLeft();
						float offsetY = child.getScrollY() - chv.getTop();
						ev.offsetLocation(offsetX, offsetY);
						if (this.isInChildViewPager(chv, ev)) {
							ev.offsetLocation(-offsetX, -offsetY);
							return true;
						}
						ev.offsetLocation(-offsetX, -offsetY);
					}
				}
			}
			
			return ret;
		}
	}
}
