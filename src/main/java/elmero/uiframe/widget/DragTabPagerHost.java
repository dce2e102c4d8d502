/*
 * Lets a tab pager host be dragged vertically to collapse a header band of up to mReservedHeight
 * pixels before touches reach the current tab's list. onInterceptTouchEvent looks at the drag
 * direction, the current collapse offset mScrollHeight and whether the child list is at its top,
 * and decides whether to take over a vertical move. onTouchEvent then scrolls by the finger delta,
 * clamped to 0..mReservedHeight, or hands the gesture back with a synthetic up and down. Flings
 * pass through the GestureDetector into a Scroller that computeScroll steps and clamps. Each
 * offset change is reported to the optional listener.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import elmero.uiframe.R;
import elmero.uiframe.baseactivity.FrameActivityGroup;

/**
 * 功能：可拖拽的TabPagerHost
 */
@Deprecated
public class DragTabPagerHost extends TabPagerHost implements
        GestureDetector.OnGestureListener,IDragView {
	
    /**
     * Last touch point. It is set on down, up and cancel, and onTouchEvent also updates it on each
     * move it handles.
     */
    private float mLastMotionX, mLastMotionY;
    /* 顶部header可滚动区域高度 */
    private int mReservedHeight ;
    private String TAG="DragTabPagerHost";
    /**
     * Current collapse offset in pixels. Touch moves and computeScroll keep it within
     * 0..mReservedHeight; onFling briefly sets it to the fling's unclamped end.
     */
    private int mScrollHeight;
    private Scroller mScroller;
    private int mScrollY;
    private int mHeaderHeight=0;
    /**
     * Refreshed on every isChildScrollTop call from the current tab activity.
     */
    private DragListView mChildview;
	/**
	 * The default of 10 is replaced by the platform's scaled touch slop in both constructors.
	 */
	private int mTouchSlop = 10;
	/**
	 * TOUCH_STATE_SCROLLING means this view owns the gesture: the intercept returns true and
	 * onTouchEvent consumes events.
	 */
	private int mTouchState =  TOUCH_STATE_REST;
	private OnDragViewScrollListener mListener;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Receives every event from onTouchEvent; of its callbacks, only onFling acts.
	 */
	private GestureDetector mDetector=new GestureDetector(this);
	/**
	 * Null unless the context is a FrameActivityGroup, in which case isChildScrollTop always
	 * reports true.
	 */
	private FrameActivityGroup mCallerActivity;
    public DragTabPagerHost(Context context) {
        super(context);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if(context instanceof FrameActivityGroup){
        	mCallerActivity=(FrameActivityGroup) context;
        }
    }

    public DragTabPagerHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if(context instanceof FrameActivityGroup){
        	mCallerActivity=(FrameActivityGroup) context;
        }
    }
    
    public void setReservedHeight(int reversedheight){
    	this.mReservedHeight = reversedheight;
    }
    public void setResersedView(int id) {
    	// Must run after layout, since getTop is 0 before it, and the id must resolve to a
    	// descendant view.
    	mReservedHeight = findViewById(id).getTop();
    }
    /**
     * Reads the list (android.R.id.list, cast to DragListView) of the group's current activity. It
     * reports true when there is no group or no such list, which lets downward drags expand the
     * header.
     */
    private boolean isChildScrollTop() {
    	boolean istop=true;
    	if(mCallerActivity==null){
    		return istop;
    	}else{
    		mChildview=(DragListView) mCallerActivity.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
    		if(mChildview!=null){
    			istop=mChildview.isScrollTop();
    		}
    	}
    	return istop;
	}
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
    		int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	try {
    		// Layout exceptions, such as a missing container, are printed and swallowed so layout
    		// still completes.
    		mHeaderHeight = findViewById(R.id.container).getMeasuredHeight();
    		
    		if(mListener != null) {
    			mListener.onLayout(mHeaderHeight);
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
	}
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	try {
    		View header=findViewById(R.id.container);
    		int headerheight=header.getMeasuredHeight();
    		// Makes the first child taller by the header height, so scrolling up to the reserved
    		// height exposes content at the bottom. For example, a child measured at 800 with a
    		// 200 px header becomes 1000.
    		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(getChildAt(0).getMeasuredWidth(), MeasureSpec.EXACTLY),
    				MeasureSpec.makeMeasureSpec(getChildAt(0).getMeasuredHeight()+headerheight, MeasureSpec.EXACTLY));
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
	/**
	 * Debug helper; actions other than the four listed map to "unknow".
	 */
	private static String getActionString(MotionEvent event){
    	String action="unknow";
    	switch(event.getAction()){
    	case MotionEvent.ACTION_DOWN:
    		action="ACTION_DOWN";
    		break;
    	case MotionEvent.ACTION_MOVE:
    		action="ACTION_MOVE";
    		break;
    	case MotionEvent.ACTION_UP:
    		action="ACTION_UP";
    		break;
    	case MotionEvent.ACTION_CANCEL:
    		action="ACTION_CANCEL";
    		break;
    	}
    	return action;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Uses the raw action, so multi-pointer actions match none of the cases.
    	final int action = ev.getAction();
    	final float x = ev.getX();
    	final float y = ev.getY();
    	switch (action) {
    	case MotionEvent.ACTION_DOWN:
    		/* 
    		 * Remember location of down touch.
    		 * ACTION_DOWN always refers to pointer index 0.
    		 */
    		mLastMotionX = x;
    		mLastMotionY = y;
    		mTouchState = TOUCH_STATE_REST;
    		break;

    	case MotionEvent.ACTION_CANCEL:
    	case MotionEvent.ACTION_UP:
    		mTouchState = TOUCH_STATE_REST;
    		mLastMotionX = x;
    		mLastMotionY = y;
    		break;
    		
    	case MotionEvent.ACTION_MOVE:
    		// Moves do not update mLastMotionX/Y here, so the diffs are measured from the down
    		// point. For example, down at y=100 and a move to y=130 with a 5 px sideways shift
    		// gives yDiff 30 > 5; if that is above the slop, it counts as a vertical drag.
    		final int xDiff = (int)Math.abs(x - mLastMotionX);
                    
    		final int yDiff = (int)Math.abs(y - mLastMotionY);
    		//yDiff must be greater than xDiff
    		boolean mIsScrollingDragged = yDiff > xDiff && yDiff > mTouchSlop;
    		mTouchState = TOUCH_STATE_REST;
    		/* 如果上下拖动比左右拖动大,则中断获取此事件 */
    		if (  (mIsScrollingDragged && mScrollHeight > 0 && mScrollHeight < mReservedHeight)) {
    			//1、 header是部分收缩形状(正在滚动)
    			//2、 header触发事件的UINie区域在header局域性区域(如contrainer/listview上半部)
    			//3、 上次的touch事件在 1/2 header区域
    			mTouchState = TOUCH_STATE_SCROLLING;
    		}else if((mIsScrollingDragged && mScrollHeight >= mReservedHeight &&(y - mLastMotionY) >= 0 && isChildScrollTop())){
    			//1、 section header要收缩，并且手指下滑
    			//2、 Listview的第一个项目已经在UI的第一行时
    			mTouchState = TOUCH_STATE_SCROLLING;
    		}else if((mIsScrollingDragged && mScrollHeight <= 0 && (y - mLastMotionY) <= 0)){
    			//section header是展开状态时，手指向上滑将header收缩
    			mTouchState = TOUCH_STATE_SCROLLING;
    		}else{
    			mTouchState=TOUCH_STATE_REST;
    		}
    		break;
    		
    	}
    	/* 如果中断处理,则由本身处理onTouchEvent */
    	if(mTouchState==TOUCH_STATE_REST){
    		// Otherwise TabPagerHost's own interception applies, for example horizontal paging.
    		return super.onInterceptTouchEvent(ev);
    	}else{
    		return true;	
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	final int action = event.getAction();
    	final float x = event.getX();
    	final float y = event.getY();
    	switch (action) {
    	case MotionEvent.ACTION_DOWN:
    		mLastMotionX = x;
    		mLastMotionY = y;
    		mTouchState=TOUCH_STATE_REST;
    		/* 如果中断滚动,则中断 ,确保在初始化时无滚动*/
    		if (!mScroller.isFinished()) {
    			mScroller.forceFinished(true) ;
    		}
    		break;

    	case MotionEvent.ACTION_CANCEL:
    	case MotionEvent.ACTION_UP:

    		mTouchState=TOUCH_STATE_REST;
    		mLastMotionX = x;
    		mLastMotionY = y;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		// offset is positive when the finger moves down. scrolly is its negation, and a
    		// positive scrolly moves content up and collapses the header.
    		final float offset=y-mLastMotionY;
    		int scrolly = (int) (mLastMotionY - y);
    		mLastMotionX = x;
    		mLastMotionY = y;
    		// There is nothing further to collapse, or the list still needs to scroll down, so the
    		// gesture is handed back. The synthetic UP ends the current gesture, and a DOWN at the
    		// same point starts a new one that is routed again through this view.
    		if(mScrollHeight >= mReservedHeight && (offset < 0 || (offset>0&& !isChildScrollTop()))){
    			//手指向上滑时，section header直接收工
    			mTouchState=TOUCH_STATE_REST;
    			MotionEvent up = MotionEvent.obtain(MotionEvent.obtain(
    					SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
    					MotionEvent.ACTION_UP, event.getX(), event.getY(), 0));
    			dispatchTouchEvent(up);

    			MotionEvent midMotionEvent = MotionEvent.obtain(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0));					
				dispatchTouchEvent(midMotionEvent);
				
				up.recycle();
				midMotionEvent.recycle();				

    		}else if(mScrollHeight <= 0 && offset > 0){
    			mTouchState=TOUCH_STATE_REST;
    			MotionEvent up = MotionEvent.obtain(MotionEvent.obtain(
    					SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
    					MotionEvent.ACTION_UP, event.getX(), event.getY(), 0));
    			dispatchTouchEvent(up);

    			MotionEvent midMotionEvent = MotionEvent.obtain(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, event.getX(), event.getY(), 0));					
				dispatchTouchEvent(midMotionEvent);
				
				up.recycle();
				midMotionEvent.recycle();				

    		}else{
    			// Clamps to the range. At offset 250 with a reserved height of 300, an 80 px
    			// upward move is cut to 50. At offset 20, a 40 px downward move is cut to -20.
    			if(scrolly<0) {
    				if (mScrollHeight + scrolly < 0) {
    					scrolly=-mScrollHeight;
    				}
    			}else if (scrolly>0){
    				if(mScrollHeight +scrolly>mReservedHeight){
    					scrolly=mReservedHeight-mScrollHeight;
    				}
    			}
    			scrollBy(0, scrolly);
    			mScrollHeight+=scrolly;
    			mTouchState = TOUCH_STATE_SCROLLING;;
    			postInvalidate();
    		}
    		if(mListener!=null)mListener.onScoll(mScrollHeight);
    		break;
    	}
    	mScrollY = getScrollY();
    	
    	// The detector sees every event so that onFling can fire after the finger lifts.
    	mDetector.onTouchEvent(event);
    	return (mTouchState == TOUCH_STATE_REST) ? super.onTouchEvent(event)
    			: true;
    }

    @Override
    public void computeScroll() {
    	// Runs during drawing while a fling is active. The scroller's Y is clamped to
    	// 0..mReservedHeight, applied with scrollTo, and copied into mScrollHeight.
    	if (mScroller.computeScrollOffset()) {
    		mScrollY = mScroller.getCurrY();

    		if (mScrollY > mReservedHeight) {
    			mScrollY = mReservedHeight;
    		}
    		if (mScrollY < 0) {
    			mScrollY = 0;
    		}
    		scrollTo(0, mScrollY);

    		mScrollHeight = mScrollY;
    		if(mListener != null){
    			mListener.onScoll(mScrollHeight);
    		}
    	}
    }

    @Override
    public boolean onDown(MotionEvent e) {
    	return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    		float velocityY) {
    	// The net value is the negated vertical velocity, so an upward fling (negative velocityY)
    	// scrolls toward collapse. The scroller's ±5000 bounds are wider than the range, which is
    	// enforced in computeScroll.
    	int height = (-(int) velocityY) * 2;
    	height /= 2;
    	mScroller.fling(0, mScrollHeight, 0, height, 0, 0, -5000, 5000);
    	mScrollHeight = mScroller.getFinalY();
    	postInvalidate();
    	return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
    		float distanceY) {
    	return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	return false;
    }

    @Override
    public int getScrollHeight() {
    	return mScrollHeight;
    }

    @Override
    public int getReversedHeight() {
    	return mReservedHeight;
    }

    /**
     * Always reports 0; the measured header height is only passed to the listener from onLayout.
     */
    @Override
    public int getHeaderHeight() {
    	return 0;
    }

    /**
     * The listener receives header heights from onLayout and offsets from moves and flings; null
     * disables callbacks.
     */
    public void setListener(OnDragViewScrollListener mListener) {
    	this.mListener = mListener;
    }
}
