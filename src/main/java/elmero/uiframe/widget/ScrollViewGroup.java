/*
 * Lets a header child scroll off and back in above a list child by scrolling the whole group by 0
 * up to mReservedHeight pixels; mScrollHeight tracks how far it has scrolled. onLayout places the
 * header above the list and extends the list's bottom by the reserved height.
 * onInterceptTouchEvent decides when a vertical drag belongs to the group. onTouchEvent then moves
 * the group and, at either end, hands the gesture back by sending itself or its parent a synthetic
 * up and down pair. Flings run on mScroller: onFling starts one from the group's own gesture, and
 * onScroll starts one from the list's fling taken through reflection. computeScroll clamps each
 * fling step, and every change of offset is reported to the listener.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.Scroller;

import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public class ScrollViewGroup extends ViewGroup implements GestureDetector.OnGestureListener,
		AbsListView.OnScrollListener,IDragView {
	private String TAG = "ScrollViewGroup";
	private Scroller mScroller = null;
	private VelocityTracker mVelocityTracker = null;
	/**
	 * TOUCH_STATE_REST leaves events to the children; TOUCH_STATE_SCROLLING makes this group
	 * intercept and consume them.
	 */
	private int mTouchState = 0x0;
	/**
	 * Set on down in onInterceptTouchEvent and not updated there on move, so intercept differences
	 * are measured from the down point; onTouchEvent updates it on every move.
	 */
	private float mLastMotionY;
	private float mLastMotionX;
	/** 头部区域当前已滚动的高度 */
	private int mScrollHeight;
	private int mScrollY = 0;
	/** snap速度 */
	private static final int SNAP_VELOCITY = 500;
	private static final int TOUCH_STATE_REST = 0x0;
	private static final int TOUCH_STATE_SCROLLING = 0x1;
	private GestureDetector mDetector = null;
	/**
	 * Y of the down seen by onTouchEvent; the touch slop is checked against this point, not the
	 * last one.
	 */
	private float mStartMotionY;
	/**
	 * Second child cast in onLayout; it stays null until a layout with two children has run, and
	 * both onInterceptTouchEvent and onScroll use it.
	 */
	private ListView mListView;
	private OnDragViewScrollListener mListener = null;
	private int mTouchSlop = 10;
	/**
	 * Upper bound of mScrollHeight and also the extra height given below the list, so the list
	 * still fills the view once the header has scrolled away.
	 */
	private int mReservedHeight;
	private int mReversedId;
	/** Value given through setReservedHeight or setResersedView, or -1 when none was given. */
	private int mConfiguredReservedHeight = -1;
	/**
	 * Measured height of the first child, or 0 while that child is not visible.
	 */
	private int mHeaderHeight;
	
	public ScrollViewGroup(Context context) {
		super(context);
		mScroller = new Scroller(context);
		 // The detector gets every event from onTouchEvent, so onFling can start a fling on
		 // release.
		 mDetector = new GestureDetector(this);
			mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public ScrollViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mDetector = new GestureDetector(this);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout only happens with exactly two children; with any other count nothing is placed
		// and the fields keep their earlier values.
		if (getChildCount() == 2) {
			View topview = getChildAt(0);
			mHeaderHeight = topview.getMeasuredHeight();
			mListView = (ListView)getChildAt(1);
			// Set on every layout with two children, from setReservedHeight or setResersedView
			// when one was given, else 1050.
			mReservedHeight = mConfiguredReservedHeight >= 0 ? mConfiguredReservedHeight : 1050;
			int startx = getPaddingLeft();
			int starty = getPaddingTop();

			View bottomview = getChildAt(1);

			if (topview.getVisibility() == View.VISIBLE) {
				topview.layout(startx, starty, startx
						+ topview.getMeasuredWidth(), starty
						+ mHeaderHeight);
				if(mListener!=null){
					mListener.onLayout(mHeaderHeight);
				}
				// Example: with padding top 0, measured height 800 and reserved height 1050, the
				// list spans from the header's bottom to 1850, so it stays filled after a full
				// scroll.
				bottomview.layout(startx, starty
						+ mHeaderHeight, startx
						+ bottomview.getMeasuredWidth(), starty
						+ getMeasuredHeight()+mReservedHeight);
			} else {
				mHeaderHeight = 0;
				if(mListener!=null){
					mListener.onLayout(mHeaderHeight);
				}
				// A hidden header leaves no room to scroll; the next layout restores the
				// configured or default value.
				mReservedHeight = 0;

				bottomview.layout(startx, starty, startx
						+ bottomview.getMeasuredWidth(), starty
						+ getMeasuredHeight());
			}

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		if (count == 2) {
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				// Each child gets the exact width and an unspecified height, so the header reports
				// its natural height for onLayout.
				child.measure(MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED));

			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	private static String getActionString(MotionEvent evt) {
		String actionString;
		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			actionString = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			actionString = "ACTION_UP";
			break;
		case MotionEvent.ACTION_CANCEL:
			actionString = "ACTION_CANCEL";
			break;
		case MotionEvent.ACTION_MOVE:
			actionString = "ACTION_MOVE";
			break;
		default:
			actionString = "unknow";

		}
		return actionString;
	}

	/**
	 * Takes over a vertical move in three cases: the header is partly scrolled; the group is fully
	 * scrolled, the finger moves down and the list is at its top; or the group is not scrolled and
	 * the finger moves up. Down, up and cancel reset the state, so children see the start of every
	 * gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.d(TAG, "onInterceptTouchEvent--" + getActionString(ev));
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			int xDiff = (int) Math.abs(x - mLastMotionX);
			int yDiff = (int) Math.abs(y - mLastMotionY);
			// Vertical means the y movement beats both the x movement and the slop, e.g. slop 16,
			// dx 5, dy 20 gives true.
			boolean isVertical = yDiff > xDiff && yDiff > mTouchSlop;
			Log.d(TAG, "scrollheight=" + mScrollHeight + ",yDiff=" + yDiff);
			/*
			 * 向下滑动或者向上滑动是都拦截事件，由plugin处理，
			 */
			if (isVertical
					&& mScrollHeight > 0
					&& mScrollHeight < mReservedHeight) {
					 
				mTouchState = TOUCH_STATE_SCROLLING;
				Log.d(TAG, "scroll in top area");
			} else {
				if(isVertical&&mScrollHeight==mReservedHeight&&(y-mLastMotionY)>0&& ((DragListView)mListView).isScrollTop()){
					Log.d(TAG, "scroll to top");

					mTouchState = TOUCH_STATE_SCROLLING;
				}else{ 
					if(isVertical&&mScrollHeight == 0
					&&(y-mLastMotionY)<0){

					mTouchState = TOUCH_STATE_SCROLLING;
				}else{		
					mTouchState = TOUCH_STATE_REST;	
				}
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mTouchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		/*
		 * The only time we want to intercept motion events is if we are in the
		 * drag mode.
		 */
		return mTouchState == TOUCH_STATE_REST ? false : true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent--" + getActionString(event));
		// Obtained lazily and recycled on up or cancel, so each gesture starts with a fresh
		// tracker.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		int action = event.getAction();
		float y = event.getY();
		Log.d(TAG, "y--" + y);
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			mTouchState = TOUCH_STATE_SCROLLING;
			mStartMotionY = y;
			mLastMotionY = y;
			// Stops any running fling so the finger takes over at the current offset.
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			int velocityY = (int) velocityTracker.getYVelocity();
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_MOVE:
			float yDiff = y - mLastMotionY;
			// Positive when the finger moves up, the direction in which scrollBy raises the scroll
			// offset; e.g. last 500, now 480 gives 20.
			int deltaY = (int) (mLastMotionY - y);
			Log.v(TAG, "deltay = " + deltaY);

			mLastMotionY = y;
			if (Math.abs(y - mStartMotionY) > mTouchSlop) {
				// Fully scrolled and moving up: the group can go no further, so it sends itself a
				// fresh up and down; on that down, onInterceptTouchEvent resets to rest and the
				// list can receive the gesture.
				if (yDiff < 0&&mScrollHeight>=mReservedHeight) {// 移动到listview

					mTouchState = TOUCH_STATE_REST;
					Log.v(TAG, "scroll to listview");
					MotionEvent upEvent = MotionEvent.obtain(
							MotionEvent.obtain(SystemClock.uptimeMillis(),
									SystemClock.uptimeMillis(),
									MotionEvent.ACTION_UP, event.getX(),
									event.getY(), 0));
					this.dispatchTouchEvent(upEvent);
					MotionEvent downevent = MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, event.getX(),
							event.getY(), 0);
					
					this.dispatchTouchEvent(downevent);
					upEvent.recycle();
					downevent.recycle();

				} else if(mScrollHeight<=0 && yDiff>0){
					// Not scrolled and moving down: the restarted down goes to the parent instead,
					// which lets an enclosing view take the drag.
					mTouchState = TOUCH_STATE_REST;
					Log.v(TAG, "scroll to listview");
					MotionEvent upEvent = MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							MotionEvent.ACTION_UP, event.getX(),
							event.getY(), 0);
					this.dispatchTouchEvent(upEvent);
					MotionEvent downevent = MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, event.getX(),
							event.getY(), 0);
					ViewGroup view = (ViewGroup)this.getParent();
					if(view!=null){
						view.dispatchTouchEvent(downevent);

					}
					upEvent.recycle();
					downevent.recycle();

				}else{
					// Clamps the step to stay within 0..mReservedHeight, e.g. height 30 and delta
					// -50 gives -30; height 1040, reserved 1050 and delta 20 gives 10.
					int tempdeltay = deltaY;
					if (deltaY < 0) {
						if (mScrollHeight + deltaY < 0) {
							tempdeltay = 0 - mScrollHeight;
						} else {
							tempdeltay = deltaY;
						}
					} else if (deltaY > 0) {
						if (mScrollHeight + deltaY > mReservedHeight) {
							tempdeltay = mReservedHeight - mScrollHeight;
						}
					}
					scrollBy(0, tempdeltay);
					// Kept in step with scrollBy so mScrollHeight matches the group's scroll
					// offset.
					mScrollHeight = mScrollHeight + tempdeltay;
					
					if(mListener!=null){
						mListener.onScoll(mScrollHeight);
					}
				}
			}
			mTouchState = TOUCH_STATE_SCROLLING;
			break;

		}
		mScrollY = getScrollY();
		mDetector.onTouchEvent(event);
		return mTouchState != TOUCH_STATE_REST ? true : super.onTouchEvent(event);
	}

	/***
	 * 第二个子View（ListView或ScrollView）是否已处于顶部
	 */

	private boolean canScroll() {
		try {
			boolean canscroll = false;
			if (this.getChildCount() > 1) {
				View childView = (View) this.getChildAt(1);
				if (childView instanceof ListView) {
					// The list counts as at its top when its first visible position is 0 and its
					// first child sits within 3 pixels of the list's top padding; any exception,
					// such as an empty list with no child 0, yields false.
					int top = ((ListView) childView).getChildAt(0).getTop();
					int pad = ((ListView) childView).getListPaddingTop();
					if ((Math.abs(top - pad) < 3&&((ListView) childView).getFirstVisiblePosition() == 0))
						canscroll = true;
					else
						canscroll = false;

				} else if (childView instanceof ScrollView) {
					if (((ScrollView) childView).getScrollY() == 0)
						canscroll = true;
					else
						canscroll = false;
				}
			}
			return canscroll;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void computeScroll() {
		// Runs each frame while the scroller is active and clamps its y to 0..mReservedHeight,
		// e.g. 1200 becomes 1050 with the default reserve. postInvalidate requests the next frame.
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
			if(mListener!=null){
				mListener.onScoll(mScrollHeight);
			}
			postInvalidate();
		}

	}

	@Override
	public int getScrollHeight() {
		AspLog.v(TAG, "scrollheight = " + mScrollHeight);
		return mScrollHeight;
	}

	@Override
	public int getReversedHeight() {
		AspLog.v(TAG, "reservedheight = " + mReservedHeight);
		return mReservedHeight;
	}
	
	@Override
	public int getHeaderHeight() {
		AspLog.v(TAG, "headerheight = " + mHeaderHeight);
		return mHeaderHeight;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Finger velocity is negated because moving down must lower the offset. The wide ±5000 bounds
	 * leave limiting to computeScroll. mScrollHeight takes the final y at once, and computeScroll
	 * overwrites it each frame.
	 */
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float velcityx,
			float velcityy) {
		Log.v(TAG, "onfling------");
		// Truncates and negates; the *2/2 leaves the value as it is, e.g. 1200.7 becomes -1200.
		velcityy = -(int)velcityy*2/2;
		mScroller.fling(0, mScrollHeight, 0, (int)velcityy, 0, 0, -5000, 5000);
		mScrollHeight = mScroller.getFinalY();
		postInvalidate();
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	public void setListener(OnDragViewScrollListener listener){
		mListener = listener;
	}
	
	/**
	 * Also stored as the configured value, so later layouts keep it instead of the default.
	 */
	public void setReservedHeight(int reversedheight) {
		mReservedHeight = reversedheight;
		mConfiguredReservedHeight = reversedheight;

	}

	public void setResersedView(int id) {
		View v = findViewById(id);
		// Reads the view's top at call time, relative to its parent; findViewById returns null for
		// an id it cannot find.
		mReservedHeight = v.getTop();
		mConfiguredReservedHeight = mReservedHeight;
	}


	/**
	 * When the list reaches its first item at the top, reads AbsListView's internal fling runnable
	 * and its OverScroller through ReflectHelper; the null checks cover either value being absent.
	 * If that fling still moves faster than 5 while the group is fully scrolled, the list's fling
	 * is stopped and its velocity, negated, becomes an upward fling of the group, which brings the
	 * header back.
	 */
	@Override
	public void onScroll(AbsListView listview, int firstvisibleitemcount, int visibleitemcount, int totalitemcount) {

		if (firstvisibleitemcount == 0 && ((DragListView)mListView).isScrollTop()) {
			Object flingrunnable = ReflectHelper.getDeclaredFieldValue(mListView,
					AbsListView.class.getName(), "mFlingRunnable");
			OverScroller scroller = null;
			if (flingrunnable != null) {
				scroller = (OverScroller) ReflectHelper.getDeclaredFieldValue(flingrunnable, "mScroller");
			}
			float velocityy = 0;
			if (scroller != null&&ReflectHelper.methodSupported(scroller,
					"getCurrVelocity", null)) {
				velocityy = scroller.getCurrVelocity();
				
			}

			if(scroller!=null&&velocityy>5&&mScrollHeight==mReservedHeight){

				scroller.forceFinished(true);
				velocityy = -(int)velocityy;
				mScroller.fling(0, mScrollHeight, 0, (int)velocityy, 0, 0, -5000, 5000);
				postInvalidate();
			}
		}
	}

	/**
	 * Only logs the idle and fling states.
	 */
	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			Log.w(TAG, "idle state");
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			Log.w(TAG, "fling state");
		} 
	}

}
