/*
 * Lets one direct child slide vertically inside a RelativeLayout by rewriting its top margin,
 * between its original margin and minus a reserved height that defaults to the anchor view's
 * offset. dispatchTouchEvent sees every event first: it records finger movement and decides
 * whether a vertical move may drag, which is when no scrollable view is under the finger or that
 * view is already at its top. On release it animates the child to whichever end matches the last
 * direction. onInterceptTouchEvent and onTouchEvent claim the gesture and move the child, and
 * switchTouchEvent restarts the gesture mid-way so the ViewGroup picks a new target; all of them
 * share the per-gesture flags.
 */
package elmero.uiframe.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import elmero.uiframe.webview.WapWebView;
import elmero.util.AspLog;

/**
 * 可拖动子View的RelativeLayout，根据触摸点下的子View能否滚动，
 * 决定自己拖动还是把事件交给子View。
 */

@SuppressWarnings("deprecation")
public class DragRelativeLayout extends RelativeLayout {
    private String TAG = "DragRelativeLayout";

    /**
     * Holds 10 only until init replaces it with the device's scaled touch slop; canScroll uses it
     * as the tolerance for a list being at its top.
     */
    private int mTouchSlop = 10;
    
    private View mDragedView;//设置被拖动的view
    private View mAnchorView;//设置当 mDragedView 到达这个View时
    private float mLastMotionX = 0;
    private float mLastMotionY = 0;
    /**
     * Integer.MIN_VALUE until a dragged view is chosen; afterwards it is the largest top margin
     * the child may be given.
     */
    private int mOrigDragTopMargin = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means unset; the first dispatched event replaces it with the anchor's
     * offset, which is 0 when there is no anchor. The child's top margin may go no lower than
     * minus this value.
     */
    private int mReservedHeight = Integer.MIN_VALUE;
    
    private DragListener mDragListener;
    
    public DragRelativeLayout(Context context) {
        super(context);
        init();
    }


	public DragRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public DragRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
        int N = getChildCount();
        // Fills in a default only when setDragedView was not called earlier; with no children
        // nothing is chosen and later moves do nothing.
        if(mDragedView == null && N > 0)
        {
            mDragedView = getChildAt(0);
            RelativeLayout.LayoutParams lp = (LayoutParams) mDragedView.getLayoutParams();
            mOrigDragTopMargin = lp.topMargin;
        }
    }

    /**
     * 设置接口
     * 
     * @param listener
     */
    public void setDragListener(DragListener listener) {
    	mDragListener = listener;
	}


    /**
     * 遍历所有父亲的容器，找到如果是直接子View，则采用这个子View，
     * 否则采用直接父节点的子View。
     * 
     * @param dragview
     */
	public void setDragedView(View dragview) {
    	// Walks up from the given view until the parent is this layout, so the view kept is the
    	// direct child containing it; passing a list inside a child FrameLayout selects that
    	// FrameLayout. If the chain ends first, the current dragged view is kept.
    	if(dragview!=null)
    	{
    		ViewParent vp = dragview.getParent();
    		while(vp!=null)
    		{
    			if(vp==this)
    			{
                    mDragedView = dragview;
                    RelativeLayout.LayoutParams lp = (LayoutParams) mDragedView.getLayoutParams();
                    mOrigDragTopMargin = lp.topMargin;
    				break;
    			}
    			
    			if(!(vp instanceof View))
    			{
    				break;
    			}
    			dragview = (View)vp;
    			vp = dragview.getParent();
    		}
    	}
    }
	
	public void setAnchorView(View anchorview)
	{
		mAnchorView = anchorview;
	}
	
	/**
	 * Setting this before the first touch keeps the anchor offset from being used.
	 */
	public void setReservedHeight(int reservedheight)
	{
		mReservedHeight = reservedheight;
	}
	
	private int getYOffsetInView(View view)
	{
		if(view!=null)
		{
			// Adds the tops of the view and of each ancestor below this layout, ignoring scroll
			// offsets; a null view, or one not under this layout, gives 0.
			int y_off = view.getTop();
			ViewParent vp = view.getParent();
			while(vp!=null)
			{
				if(vp==this)
				{
					return y_off;
				}
				ViewGroup vg = (ViewGroup)vp; 
				y_off += vg.getTop();
				vp = vp.getParent();
				if(vp instanceof ViewGroup)
				{
				}
				else
				{
					break;
				}
			}
		}
		
		return 0;
	}

	
	/**
	 * 在整个view的尺寸中，anchorview的y坐标
	 * 
	 * @return
	 */
	private int getAnchorTop()
	{
		return getYOffsetInView(mAnchorView);
	}
	
	/**
	 * 在整个view的尺寸中，dragview的y坐标
	 * 
	 * @return
	 */
	private int getDragTop()
	{
		return getYOffsetInView(mDragedView);
	}
	
	/**
	 * Set once switchTouchEvent has restarted the gesture, so that the final UP is delivered as
	 * CANCEL.
	 */
	boolean mTargetChanged;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		int action = ev.getAction();
		// Read before the event is handled, so every branch below compares against the position
		// left by earlier events.
		int drag_top = getDragTop();
		if(mReservedHeight==Integer.MIN_VALUE)
		{
			mReservedHeight = getAnchorTop();
		}
		float x = ev.getX();
		float y = ev.getY();
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			mTargetChanged = false;
			if(mAnimator!=null)
			{
				mAnimator.cancel();
				mAnimator = null;
			}
			mLastMotionX = x;
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeSwitchTarget = false;
			mLastMotionX = x;
			mLastMotionY = y;
			// A child that got a synthetic DOWN mid-gesture receives CANCEL instead of a normal
			// release, so it treats the gesture as aborted.
			if(mTargetChanged && action==MotionEvent.ACTION_UP)
			{
				action = MotionEvent.ACTION_CANCEL;
				ev.setAction(action);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moved up; a last y of 300 and a y of 290 give 10.
			mMoveStepY = (int)(mLastMotionY-y); 
			mGoUp = mMoveStepY>0;

			final float xDiff = Math.abs(x - mLastMotionX);
			final float yDiff = Math.abs(y - mLastMotionY);
			float distanceToDiscard = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
			boolean can_intercep = false;
			if(distanceToDiscard>0)
			{
				can_intercep = true;
			}
			// A move is vertical when it moved at all and |dy| >= |dx|; it stays a drag candidate
			// only if canScroll also returns true.
			mMoveUpDown = can_intercep&&yDiff>=xDiff;
			mMoveLeftRight = can_intercep&&yDiff<xDiff;
			if(mMoveUpDown)
			{
				mMoveUpDown = canScroll((int)x, (int)y);
			}
			
			mLastMotionX = x;
			mLastMotionY = y;
			break;
		}
		
		// A release between the two rest positions animates for 200 ms toward -mReservedHeight if
		// the last move went up, else toward 0, calling moveToY each frame; drag_top -80 with
		// reserved 200 after an upward move animates from -80 to -200.
		if((action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL) //手松开了，要把它弹回去
				&&drag_top!=0
				&&drag_top!=-mReservedHeight)
		{
			if(mAnimator!=null)
			{
				mAnimator.cancel();
			}
			if(mGoUp)
			{
				mAnimator = ValueAnimator.ofInt(drag_top, -mReservedHeight);
			}
			else
			{
				mAnimator = ValueAnimator.ofInt(drag_top, 0);
			}
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Integer move_dist = (Integer)animation.getAnimatedValue();
					moveToY(move_dist);
				}});
			mAnimator.setDuration(200);
			mAnimator.start();
		}
		else if(drag_top<0
				&&(mReservedHeight+drag_top)>0)//这个时候拖到anchor view了，只能由onInterceptTouchEvent拦截处理
		{
			// Partly dragged: while the move is vertical, onInterceptTouchEvent claims events at
			// once.
			mBeSwitchTarget = false;
			mBeIntercepted = mMoveUpDown;
		}
		else if(action==MotionEvent.ACTION_MOVE
				&&mMoveUpDown)
		{
			if(drag_top==0)//还在刚开始位置，手一上滑，就交给底下view处理
			{
				// At rest, an upward vertical move restarts the gesture once, so the new DOWN lets
				// the ViewGroup choose its target again.
				if(mGoUp&&!mBeIntercepted)
				{
					if(!mBeSwitchTarget)
					{
						mBeSwitchTarget = true;
						switchTouchEvent(ev);
						return true;
					}
				}
			}
			else//这个时候会判断子View是否可滑，如果可滑，则交个子View
			{
				// Elsewhere the flag is cleared so onInterceptTouchEvent decides from direction
				// and position; returning true swallows this MOVE, with only the synthetic cancel
				// and down dispatched.
				mBeIntercepted = false;
				if(onInterceptTouchEvent(ev))
				{
					if(!mBeSwitchTarget)
					{
						mBeSwitchTarget = true;
						switchTouchEvent(ev);
						return true;//表示我要自己处理了
					}
				}
			}
		}

		final boolean handled = super.dispatchTouchEvent(ev);
		return handled;
	}

	boolean mBeSwitchTarget;
	boolean mGoUp;
	boolean mMoveUpDown;
	boolean mMoveLeftRight;
	
	boolean mBeIntercepted;
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once set, each later event of the gesture is claimed until onTouchEvent sees UP or
		// CANCEL.
		if(mBeIntercepted)
		{
			return true;
		}

        int action = ev.getAction();
        int drag_top = getDragTop();
        
        switch(action)
        {
        case MotionEvent.ACTION_DOWN:
        {
        	break;        	
        }
        case MotionEvent.ACTION_MOVE:
        {
        	if(mMoveUpDown)
        	{
            	// Upward moves are claimed until the child reaches -mReservedHeight, downward ones
            	// while it is above rest; with reserved 200, drag_top -150 claims (200-150>0) but
            	// -200 does not.
            	if(mGoUp)//看是否还没拖到anchorview
            	{
            		if((mReservedHeight+drag_top)>0)
        			{
            			mBeIntercepted = true;
            			return mBeIntercepted;
        			}
            	}
            	else
            	{
            		if(drag_top<0)
            		{
            			mBeIntercepted = true;
            			return mBeIntercepted;
            		}
            	}
        	}
        }
        	break;
        }
        
        boolean ans = super.onInterceptTouchEvent(ev);
        return ans;
	}
	
	int mMoveStepY;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int action = event.getAction();
        int drag_top = getDragTop();
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_CANCEL: 
			mBeIntercepted = false;
			break;
		case MotionEvent.ACTION_MOVE:
			boolean stop_scroll = false;
        	// Reaching an end hands the gesture back: upward at or past -mReservedHeight, or a
        	// downward step at or below the rest position.
        	if(mGoUp)//看是否已经拖到anchorview
        	{
        		if((mReservedHeight+drag_top)<=0)
    			{
        			stop_scroll = true;
    			}
        	}
        	else
        	{
        		if(mMoveStepY<0)//下滑
        		{
            		if(drag_top>=0)
            		{
            			stop_scroll = true;
            		}
        		}
        	}
        	if(stop_scroll)
        	{//传给本Dragedview所在的level
        		switchTouchEvent(event);
        		break;
        	}

			// Otherwise the child follows the finger; a zero step moves nothing.
			if(mMoveStepY!=0)
			{
				moveYDelta(mMoveStepY);
			}
			break;
		}
		// Returning true keeps this layout as the target for the gesture's later events.
		return true;//非常关键,自己处理
	}
	
	private void switchTouchEvent(MotionEvent ev) 
	{
		// Sends a CANCEL then a fresh DOWN at the same point through normal ViewGroup dispatch,
		// ending the current target and letting dispatch choose again with a new
		// onInterceptTouchEvent call; both events are recycled afterwards.
		MotionEvent upevent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				  MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0); 
		super.dispatchTouchEvent(upevent);
		MotionEvent downevent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, ev.getX(), ev.getY(), 0);  
		super.dispatchTouchEvent(downevent); 
		upevent.recycle();
		downevent.recycle();
		
		mTargetChanged = true;
	}
	
	ValueAnimator mAnimator;
	private void moveToY(int posY)
	{
		// Absolute positioning for the release animation, clamped to [-mReservedHeight,
		// mOrigDragTopMargin]; the listener gets minus the margin.
		if(mDragedView!=null) 			
		{			
			RelativeLayout.LayoutParams lp = (LayoutParams) mDragedView.getLayoutParams();
			lp.topMargin = (posY);
			if(lp.topMargin>mOrigDragTopMargin)
			{
				lp.topMargin = mOrigDragTopMargin;
			}
			else if((lp.topMargin+mReservedHeight)<0)
			{
				lp.topMargin= -mReservedHeight;
			}

			if(mDragListener!=null)
			{
				mDragListener.onScoll(-lp.topMargin);
			}
			mDragedView.requestLayout();
		}
	}

	private void moveYDelta(int delta)
	{
		if(mDragedView!=null)
		{
			RelativeLayout.LayoutParams lp = (LayoutParams) mDragedView.getLayoutParams();
			// Moves 1.5 times the finger step, truncated toward zero: margin 0 and step 10 give
			// -15, and with reserved 200 no clamp applies, so the listener gets 15.
			lp.topMargin = (int) (lp.topMargin - delta * 1.5);
			if(lp.topMargin>mOrigDragTopMargin)
			{
				lp.topMargin = mOrigDragTopMargin;
			}
			else if((lp.topMargin+mReservedHeight)<0)
			{
				lp.topMargin= -mReservedHeight;
			}

			if(mDragListener!=null)
			{
				mDragListener.onScoll(-lp.topMargin);
			}
			mDragedView.requestLayout();
		}
	}
	

	private Rect mTempRect;
	/**
	 * 找到触摸点所在的最可能滚动的view，最后找到的最下面的一层，这个一般是比较复杂的。
	 * 
	 * @param parent
	 * @param x
	 * @param y
	 * @return
	 */
	private View findCanScrollView(View parent, int x, int y) 
	{
		// One Rect serves every recursion level; it is read only before recursing, so reuse does
		// not disturb a caller.
		if(mTempRect==null)
		{
			mTempRect = new Rect();
		}
		Rect nep_rect = mTempRect;
		if(parent.getVisibility()!=View.VISIBLE)
		{
			return null;
		}
		boolean can_scroll = false;
		can_scroll = parent instanceof AbsListView
				|| parent instanceof RecyclerView
				|| parent instanceof ScrollView
				|| parent instanceof ScrollingView
				|| parent instanceof ScrollViewGroup
				|| parent instanceof WebView;
		
		parent.getHitRect(nep_rect);
		// The hit rect is in the parent's coordinates; shifting by -left,-top gives
		// (0,0,width,height), matching x and y, which are local to this view.
		nep_rect.offset(-parent.getLeft(), -parent.getTop());
		if(!nep_rect.contains(x,y))
		{
			return null;
		}
		// The outermost scroll-capable view on the path is returned without looking inside it.
		if(can_scroll) //parent本身可以滚动，则这个作为对象返回
		{
			return parent;
		}
		if(parent instanceof ViewGroup) //parent是容器，其x,y在自身的区域，还有scrollX 及 scrollY偏移
		{
			int N = ((ViewGroup) parent).getChildCount();
			// Child coordinates add this view's scroll and subtract the child's position; x 50,
			// scrollX 0 and child left 20 give 30.
			int scroll_x = x + parent.getScrollX();
			int scroll_y = y + parent.getScrollY();
			// Every child of a ViewPager is searched; only the page under the point matches.
			if(parent instanceof ViewPager) //找到触摸点所在的页面
			{
				ViewPager vpager = (ViewPager)parent;
				for(int k=N-1;k>=0;k--)
				{
					View child = vpager.getChildAt(k);
					int l = scroll_x - child.getLeft();
					int t = scroll_y - child.getTop();
					View find_view = findCanScrollView(child, l , t);
					if(find_view!=null)
					{
						return find_view;
					}
				}
			}
			else if(N>0)  //从最上层的子View开始查找
			{
				// Children are tried from last to first, so where siblings overlap the one drawn
				// on top wins.
				for(int k=N-1;k>=0;k--)
				{
					View child = ((ViewGroup) parent).getChildAt(k);
					int l = scroll_x - child.getLeft();
					int t = scroll_y - child.getTop();
					View find_view = findCanScrollView(child, l , t);
					if(find_view!=null)
					{
						return find_view;
					}
				}
			}
		}
		return null;
	}
	
	private boolean canScroll(int x, int y)
	{
		boolean can_goup = false;
		try {
			View can_scroll_view = findCanScrollView(this, x, y);
			// No scroll-capable view under the point means nothing competes, so dragging is
			// allowed.
			if(can_scroll_view==null)
			{
				return true;
			}

			//判断不能滑过头
			if(can_scroll_view instanceof AbsListView)
			{
				// A list is at its top when the first visible position is 0 and that item's top is
				// within touch slop of the top padding; an empty list makes getChildAt(0) null,
				// and the exception is caught below so the result is true.
				int child_top = ((AbsListView) can_scroll_view).getChildAt(0).getTop();
				int pad = ((AbsListView) can_scroll_view).getListPaddingTop();
				boolean top_match = Math.abs(child_top - pad) < mTouchSlop;
				can_goup = top_match&&(((AbsListView) can_scroll_view).getFirstVisiblePosition()==0);
		        return can_goup;
			}
			else if(can_scroll_view instanceof RecyclerView)
			{
				// Tested before ScrollingView because RecyclerView implements it; layout managers
				// other than the two shown leave position 0, so only the item offset decides.
				RecyclerView recycler = (RecyclerView)can_scroll_view;
				int position = 0;
				RecyclerView.LayoutManager lm = recycler.getLayoutManager();
				if(lm instanceof LinearLayoutManager)
				{
					position = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
				}
				else if(lm instanceof StaggeredGridLayoutManager)
				{
					StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) lm;
					// Staggered grids use the smallest first-visible position over all spans;
					// spans reporting 4 and 0 give 0.
					int[] pos_info = sglm.findFirstVisibleItemPositions(new int[sglm.getSpanCount()]);
					int size = pos_info.length;
					int minPosition = Integer.MAX_VALUE;

					for (int i = 0; i < size; i++) {
						minPosition =  Math.min(minPosition, pos_info[i]);
					}
					position = minPosition;
				}

				int child_top = ((RecyclerView) can_scroll_view).getChildAt(0).getTop();
				int pad = ((RecyclerView) can_scroll_view).getPaddingTop();
				boolean top_match = Math.abs(child_top - pad) < mTouchSlop;
				can_goup = top_match && position == 0;
		        return can_goup;
			}
			else if(can_scroll_view instanceof ScrollView)
			{
	            can_goup = 0 == ((ScrollView) can_scroll_view).getScrollY();
		        return can_goup;
			}
			else if(can_scroll_view instanceof ScrollingView)
			{
				ScrollingView scrollingView = (ScrollingView) can_scroll_view;
				can_goup = scrollingView.computeVerticalScrollOffset() == 0;
				return can_goup;
			}
			else if(can_scroll_view instanceof ScrollViewGroup)
			{
	            can_goup = 0 == ((ScrollViewGroup) can_scroll_view).getScrollHeight();
		        return can_goup;
			}
			else if(can_scroll_view instanceof WebView)
			{
				WebView webview = (WebView)can_scroll_view;
				can_goup = webview.getScrollY()==0;
				// For a WapWebView at scrollY 0 the answer comes from isUpOverScroll, and its
				// over-scroll flags are reset after each read.
				if(can_goup&&webview instanceof WapWebView)//wap网页上滑，下滑的特殊处理
				{
					can_goup = ((WapWebView) webview).isUpOverScroll();
					((WapWebView) webview).resetOverScrollFlags();
				}
		        return can_goup;
			}

		}
		catch (Exception e)
		{
			// Any failure is logged and falls through to true, allowing the drag.
			AspLog.e(TAG, "canScroll fail, reason="+e);
		}
        return true;
	}
	
	public interface DragListener
	{
		/**
		 * Receives minus the dragged view's top margin after every move.
		 */
		void onScoll(int scoll_dist);
	}
}
