/*
 * A TabWidget that scrolls sideways and paints a selected bar under the current tab, following a
 * pager's scrolling. On attach it finds the enclosing TabHost, registers a page listener when that
 * host is a TabPagerHost, and moves itself into a new HorizontalScrollView. addView wraps each tab
 * with a bar image below it, onMeasure sets tab widths so a set number of tabs fit, and the page
 * listener feeds scrollTo(int, float). That method and dispatchDraw share mLastPosition and
 * mLastPositionOffset, so the bar is drawn where the last scroll left it.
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
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import elmero.uiframe.R;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

/**
 * 具有indicator（tab下面的Selected bar）、可横向滚动的TabWidget
 */
public class ScrollTabPagerWidget extends TabWidget {

	private static final String TAG = TabPagerWidget.class.getSimpleName();
	/**
	 * Default bar height in dp; init multiplies it by screen density.
	 */
	private final int INDICATOR_HEIGHT = 8;
	private final int MAX_VISIBLE_TAB_NUM = 4;
	private TabHost mTabHost;
	/**
	 * -1 means no position has been recorded yet, so dispatchDraw falls back to getCurrentPage().
	 */
	private int mLastPosition = -1;
	/**
	 * Fraction of a tab width by which dispatchDraw shifts the selected bar to the right.
	 */
	private float mLastPositionOffset;
	private Drawable mSelectedIndicatorDrawable;
	private Drawable mUnselectedIndicatorDrawable;
	private int mIndicatorHeight;
	private int mSelectedBarHeight;
	private boolean mLayouted = false;
	/**
	 * Kept in the range 2 to 6 by setMaxVisibleTab.
	 */
	private int mMaxVisibleTabNum = MAX_VISIBLE_TAB_NUM;
	private float mLastMotionX;
	/**
	 * Extra fraction of a tab counted by onMeasure when pages outnumber the visible slots, so a
	 * part-tab shows at the right edge.
	 */
	private float mRightVisibleFactor = 0.5f;

	public ScrollTabPagerWidget(Context context) {
		super(context);
		init(null, 0);
	}

	public ScrollTabPagerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public ScrollTabPagerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Defaults are set before the attributes are read, so any attribute that is missing keeps
	 * them. At density 2 the bar is 16px and the selected bar 32px.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		try {
			Resources res = getResources();
			float density = res.getDisplayMetrics().density;
			mIndicatorHeight = (int) (INDICATOR_HEIGHT * density);// 先赋一个默认值，如果读取失败采用这个值
			mSelectedBarHeight = mIndicatorHeight * 2;// 先赋一个默认值，如果读取失败采用这个值
			if (attrs != null) {
				TypedArray ta = res.obtainAttributes(attrs, R.styleable.TabPagerWidget);
				if (ta != null) {
					mMaxVisibleTabNum = ta.getInt(R.styleable.TabPagerWidget_visibletabnum, 4);
					// A value below 3 is raised to 3 here; setMaxVisibleTab then caps it at 6.
					if (mMaxVisibleTabNum < 3)
						mMaxVisibleTabNum = 3;
					mIndicatorHeight = ta.getDimensionPixelSize(R.styleable.TabPagerWidget_barheight, mIndicatorHeight);
					mSelectedBarHeight = ta.getDimensionPixelSize(R.styleable.TabPagerWidget_selectedbarheight, mIndicatorHeight * 2);
					int resId = ta.getResourceId(R.styleable.TabPagerWidget_selectedbar, 0);
					if (resId != 0) {
						mSelectedIndicatorDrawable = res.getDrawable(resId);
					} else if (ta.hasValue(R.styleable.TabPagerWidget_selectedbar)) {
						// Without a resource id, the attribute is read as a colour. A missing
						// attribute leaves the drawable unset, so the fallbacks below apply.
						int colorValue = ta.getColor(R.styleable.TabPagerWidget_selectedbar, 0);
						mSelectedIndicatorDrawable = new ColorDrawable(colorValue);
					}

					resId = ta.getResourceId(R.styleable.TabPagerWidget_unselectedbar, 0);
					if (resId != 0) {
						mUnselectedIndicatorDrawable = res.getDrawable(resId);
					} else if (ta.hasValue(R.styleable.TabPagerWidget_unselectedbar)) {
						int colorValue = ta.getColor(R.styleable.TabPagerWidget_unselectedbar, 0);
						mUnselectedIndicatorDrawable = new ColorDrawable(colorValue);
					}
					ta.recycle();
				}
			}
			// Used when the attribute gave neither a resource nor a colour.
			if (mSelectedIndicatorDrawable == null) {
				mSelectedIndicatorDrawable = res.getDrawable(R.drawable.uif_tab_bg_on);
			}
			if (mUnselectedIndicatorDrawable == null) {
				mUnselectedIndicatorDrawable = res.getDrawable(R.drawable.uif_top_tab_normal);
			}
			setMaxVisibleTab(mMaxVisibleTabNum);
			mLastPositionOffset = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setIndicatorDrawable(int resid) {
		// Only the selected bar changes; bar images already created by addView keep their
		// drawable.
		mSelectedIndicatorDrawable = getResources().getDrawable(resid);
		invalidate();
	}

	/**
	 * Set for the length of the reflective call, so a call that comes back into this override does
	 * nothing.
	 */
	private boolean mSuperCalled;

	/**
	 * set the tab widget to have no dividers
	 */
	public void setShowDividers(int mode) {
		// The mode argument is not used. When LinearLayout has setShowDividers, its
		// SHOW_DIVIDER_NONE value, or 0 if that field can't be read, is passed to LinearLayout's
		// method by reflection.
		if (!mSuperCalled) {
			if (ReflectHelper.methodSupported(LinearLayout.class.getName(), "setShowDividers", new Class[] { int.class })) {
				Integer showDividerNone = (Integer) ReflectHelper.getStaticFieldValue(LinearLayout.class, "SHOW_DIVIDER_NONE");
				if (showDividerNone == null) {
					showDividerNone = 0;
				}
				mSuperCalled = true;
				ReflectHelper.callDeclaredMethod(this, LinearLayout.class.getName(), "setShowDividers", new Class[] { int.class },
						new Object[] { showDividerNone });
				mSuperCalled = false;
			}
		}
	}

	@Override
	public void addView(View child) {
		// Wrapping only happens under a TabPagerHost; with any other host, or none, the tab is
		// added as it is.
		ensureTabHost();
		if (mTabHost == null || !(mTabHost instanceof TabPagerHost)) {
			super.addView(child);
			return;
		}

		// The child's params are copied to the wrapper, keeping weight and gravity. The child is
		// then set to fill the wrapper's height with weight 1, so the bar below keeps its fixed
		// height. The cast needs LinearLayout params.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
		LinearLayout.LayoutParams childLp = null;
		if (lp != null) {
			childLp = new LinearLayout.LayoutParams((MarginLayoutParams) lp);
			childLp.weight = lp.weight;
			childLp.gravity = lp.gravity;
			lp.height = LayoutParams.MATCH_PARENT;
			lp.weight = 1.0f;
		} else {
			LinearLayout.LayoutParams defaultLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			defaultLp.weight = 1.0f;
			child.setLayoutParams(defaultLp);
		}

		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(child);
		ImageView iv = new ImageView(getContext());
		iv.setImageDrawable(mUnselectedIndicatorDrawable);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorHeight);
		ll.addView(iv, indicatorLp);

		if (childLp == null) {
			childLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		// The width starts at 0; onMeasure later sets an explicit width and clears the weight.
		childLp.width = 0;
		ll.setLayoutParams(childLp);
		super.addView(ll);
	}

	public void setMaxVisibleTab(int tabcount) {
		// For example, 8 becomes 6 and 1 becomes 2.
		if (tabcount < 2)
			tabcount = 2;
		else if (tabcount > 6)
			tabcount = 6;
		mMaxVisibleTabNum = tabcount;
	}

	public void setRightVisibleFactor(float factor) {
		this.mRightVisibleFactor = factor;
	}

	/**
	 * Returns the bar image, the wrapper's second child, at a raw child index. It returns null
	 * when the host is not a TabPagerHost or the wrapper has fewer than two children.
	 */
	public View getChildTabIndViewAt(int index) {
		if (mTabHost == null || !(mTabHost instanceof TabPagerHost))
			return null;
		View indview = super.getChildTabViewAt(index);
		if (indview instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) indview;
			return ll.getChildCount() > 1 ? ll.getChildAt(1) : null;
		}
		return null;
	}

	@Override
	public View getChildTabViewAt(int index) {
		// Callers get the tab view they added, the wrapper's first child; this class uses
		// super.getChildTabViewAt to reach the wrapper itself.
		if (mTabHost == null || !(mTabHost instanceof TabPagerHost))
			return super.getChildTabViewAt(index);
		View indview = super.getChildTabViewAt(index);
		if (indview instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) indview;
			return ll.getChildCount() > 0 ? ll.getChildAt(0) : indview;
		}
		return indview;
	}

	private void ensureTabHost() {
		// Walks up to the nearest TabHost ancestor and keeps it. If none is found the field stays
		// null and the walk is retried on the next call.
		if (mTabHost != null)
			return;
		ViewParent vp = getParent();
		while (vp != null) {
			if (vp instanceof TabHost) {
				mTabHost = (TabHost) vp;
				break;
			}
			vp = vp.getParent();
		}
	}

	public void setVisibility(int visibility) {
		ViewGroup parent = (ViewGroup) getParent();
		// Once wrapped, the scroll view is shown or hidden along with this widget, so a hidden tab
		// bar leaves no empty scroll container.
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
		ensureTabHost();
		if (mTabHost != null && mTabHost instanceof TabPagerHost) {
			((TabPagerHost) mTabHost).setOuterPageChangeListener(new PagerListener());
		}
		// 将其包装在一个HorizontalScrollView中
		ViewGroup parent = (ViewGroup) getParent();
		// After the first wrap the parent is the scroll view, so reattaching does not wrap again.
		if (parent instanceof HorizontalScrollView)
			return;
		// The scroll view takes this widget's slot index and old layout params, so the parent
		// places it where the widget was.
		int mypos = parent.indexOfChild(this);
		ViewGroup.LayoutParams oldlp = getLayoutParams();
		HorizontalScrollView hsv = new HorizontalScrollView(getContext());
		hsv.setFillViewport(true);
		hsv.setHorizontalScrollBarEnabled(false);
		parent.removeViewInLayout(this);
		hsv.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// 设置一个id
		hsv.setId(R.id.hscrollid);

		if (oldlp instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) oldlp;
		}
		parent.addView(hsv, mypos, oldlp);

		// This widget is no longer a direct child, so siblings' RelativeLayout rules that named
		// its id are pointed at the scroll view's id instead.
		if (parent instanceof RelativeLayout) {
			final int N = parent.getChildCount();
			for (int i = 0; i < N; i++) {
				View childview = parent.getChildAt(i);
				if (childview == hsv)
					continue;
				ViewGroup.LayoutParams childLp = childview.getLayoutParams();
				if (childLp instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) childLp;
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
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears the listener so the host stops sending page events to a detached widget.
		if (mTabHost != null && mTabHost instanceof TabPagerHost) {
			((TabPagerHost) mTabHost).setOuterPageChangeListener(null);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The scroll to the current page runs on the first layout that has pages, once tab
		// positions exist; mLayouted is never reset.
		if (!mLayouted && getPageCount() > 0) {
			mLayouted = true;
			int curpage = this.getCurrentPage();
			scrollTo(curpage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int pagecount = getPageCount();
		if (pagecount <= 0)
			return;

		// Example: 7 pages, 4 slots, factor 0.5 gives 4.5 visible; 900px of content width gives
		// tabs 200px wide. With 3 pages, 3 are visible at 300px each.
		float visiblecount = Math.min(pagecount, mMaxVisibleTabNum);
		if (pagecount > mMaxVisibleTabNum) {
			visiblecount += mRightVisibleFactor; // 画出浮出半截的tab效果
		}
		int measuredwidth;

		ViewGroup parent = (ViewGroup) this.getParent();
		// Inside the scroll view, the viewport's width is used instead of this widget's own width.
		if (parent instanceof HorizontalScrollView) {
			measuredwidth = parent.getMeasuredWidth();
		} else {
			measuredwidth = this.getMeasuredWidth();
		}

		int width = measuredwidth - this.getPaddingLeft() - this.getPaddingRight();
		int childwidth = (int) (width / visiblecount);

		boolean hasDummyTab = hasDummyTab();
		if (childwidth > 0) {
			// super.onMeasure has already run, so these widths take effect from the next measure
			// pass. A dummy first tab gets width 0 and does not show.
			for (int k = 0; k < this.getTabCount(); k++) {
				View childv = super.getChildTabViewAt(k);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) childv.getLayoutParams();
				if (hasDummyTab && k == 0) {
					lp.width = 0;
				} else {
					lp.width = childwidth;
				}
				lp.weight = 0.0f;
			}
		}
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		try {
			int tabindex = mLastPosition;
			if (tabindex == -1)
				tabindex = getCurrentPage();
			// Page indexes skip the dummy tab, which sits at raw child 0.
			if (hasDummyTab()) {
				tabindex += 1;
			}
			View iv = getChildTabIndViewAt(tabindex);
			View tabV = super.getChildTabViewAt(tabindex);
			if (iv != null) {
				// 获取绘制区域的坐标
				Rect bounds = new Rect();
				bounds.left = tabV.getLeft();
				bounds.left = (int) (bounds.left + tabV.getWidth() * mLastPositionOffset);
				bounds.right = bounds.left + tabV.getWidth();
				bounds.top = getBottom() - mSelectedBarHeight;
				bounds.bottom = getBottom();
				mSelectedIndicatorDrawable.setBounds(bounds);

				canvas.save();
				canvas.clipRect(bounds);
				mSelectedIndicatorDrawable.draw(canvas);
				canvas.restore();
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获得当前的页
	 */
	protected int getCurrentPage() {
		// Falls back to the plain TabHost's current tab, then to 0 when there is no host.
		if (mTabHost != null && mTabHost instanceof TabPagerHost) {
			return ((TabPagerHost) mTabHost).getCurrentPage();
		}
		if (mTabHost != null) {
			return mTabHost.getCurrentTab();
		}
		return 0;
	}

	/**
	 * 获得页总共数量
	 */
	protected int getPageCount() {
		if (mTabHost != null && mTabHost instanceof TabPagerHost) {
			return ((TabPagerHost) mTabHost).getPageCount();
		}
		return super.getTabCount();
	}

	/**
	 * 是否有哑页
	 */
	protected boolean hasDummyTab() {
		// Without a TabPagerHost there is never a dummy tab.
		if (mTabHost != null && mTabHost instanceof TabPagerHost) {
			return ((TabPagerHost) mTabHost).hasDummyTab();
		}
		return false;
	}

	public void scrollTo(int pageno) {
		int pagecount = getPageCount();
		mLastPosition = pageno;
		mLastPositionOffset = 0;
		// Pages are scrolled in groups of mMaxVisibleTabNum. With 4 slots and 10 pages, page 5
		// goes to tab 4. Page 9 falls in the last, part-filled group (mod 2, 9 > 7), so it goes to
		// tab 6 and the last group ends at the right edge.
		int scrolltotab = (pageno / mMaxVisibleTabNum) * mMaxVisibleTabNum;
		int mod = pagecount % mMaxVisibleTabNum;
		if (mod != 0 && pagecount > mMaxVisibleTabNum && pageno > pagecount - mod - 1)
			scrolltotab = pagecount - mMaxVisibleTabNum;
		if (scrolltotab < 0)
			scrolltotab = 0;

		if (hasDummyTab()) {
			scrolltotab += 1;
		}

		View v = super.getChildTabViewAt(scrolltotab);
		if (v != null) {
			// The offset is the target tab's left edge less the left padding.
			int xoffset = v.getLeft();
			xoffset -= this.getPaddingLeft();
			ViewGroup parent = (ViewGroup) getParent();
			if (parent instanceof HorizontalScrollView) {
				HorizontalScrollView hsv = (HorizontalScrollView) parent;
				hsv.scrollTo(xoffset, 0);
			} else {
				xoffset -= this.getPaddingLeft();
				scrollTo(xoffset, 0);
			}
			invalidate();
		}
	}

	private void scrollTo(int position, float positionOffset) {
		int width = 0;
		int xoffset = 0;
		boolean needscroll = false;
		// The real position is stored before position is shifted below, so dispatchDraw marks the
		// page being scrolled.
		mLastPosition = position;
		mLastPositionOffset = positionOffset;
		// Page 0 scrolls back to the first real tab.
		if (position == 0) {
			View v = super.getChildTabViewAt(hasDummyTab() ? (position + 1) : position);
			v.getWidth();
			xoffset = v.getLeft();
			needscroll = true;
		} else if (getPageCount() > mMaxVisibleTabNum && position >= mMaxVisibleTabNum - 2) {
			int pagecount = getPageCount();
			if (position + 2 < pagecount) {
				position -= (mMaxVisibleTabNum - 2);
				xoffset = (int) (getTabOffset(hasDummyTab() ? (position + 1) : position) + width * positionOffset);
				needscroll = true;
			}
			if (!needscroll && position + 1 < pagecount) {
				position -= (mMaxVisibleTabNum - 2);
				xoffset = (int) (getTabOffset(hasDummyTab() ? (position + 1) : position) + width * positionOffset);
				needscroll = true;
			}
		}

		if (needscroll) {
			ViewGroup parent = (ViewGroup) getParent();
			if (parent instanceof HorizontalScrollView) {
				HorizontalScrollView hsv = (HorizontalScrollView) parent;
				hsv.scrollTo(xoffset, 0);
			} else {
				xoffset -= this.getPaddingLeft();
				scrollTo(xoffset, 0);
			}
		}
		invalidate();
	}

	private int getTabOffset(int position) {
		// Adds the first tab's left edge to the widths of all raw children before the given
		// position. With left 0 and 200px tabs, position 3 gives 600; position 0 gives 0.
		int N = getTabCount();
		int xoffset = 0;
		for (int k = 0; k < position && k < N; k++) {
			View v = super.getChildTabViewAt(k);
			if (k == 0)
				xoffset = v.getLeft();
			xoffset += v.getWidth();
		}
		return xoffset;
	}

	/**
	 * Registered on a TabPagerHost in onAttachedToWindow. Only onPageScrolled moves the tab strip
	 * and bar; the other callbacks only log.
	 */
	final class PagerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			AspLog.i(TAG, "onPageScrollStateChanged state=" + state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			AspLog.i(TAG, "onPageScrolled position=" + position);
			if (mTabHost != null && mTabHost instanceof TabPagerHost) {
				scrollTo(position, positionOffset);
			}
		}

		@Override
		public void onPageSelected(int position) {
			AspLog.i(TAG, "onPageSelected selected position=" + position);
		}
	}
}
