/*
 * A ListView that shares vertical drags with an enclosing scroll parent and keeps keyboard focus
 * steady while rows are relaid out or scrolled away. onTouchEvent reads two heights from the
 * IDragView set through setScrollParent. When the list should stop scrolling, it ends its own
 * gesture with a made-up ACTION_UP and starts the parent's with a made-up ACTION_DOWN.
 * layoutChildren and onScroll share the focused-TextView fields to restore or drop input focus,
 * and setHeaderView wraps the list in a ScrollViewGroup with the header above it.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import elmero.uiframe.R;

@Deprecated
public class DragListView extends  ListView implements AbsListView.OnScrollListener{

	private float mLastMotionX;
	private float mLastMotionY;
	private float mLastPositionY;
	private String TAG = "DragListView";
	/**
	 * Set to REST on each down, up or cancel, and recomputed on every move.
	 */
	private int mTouchState = TOUCH_STATE_REST;
	private boolean mIsFree;
	// No movement at all.
	private static final int TOUCH_STATE_REST = 0;
	// Dragging.
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * The caller's listener, which gets every callback after the list has installed itself as the
	 * real scroll listener.
	 */
	private OnScrollListener mOuterOnScrollListener;
	/**
	 * Tracks the focused TextView between scrolls so onScroll can tell when it has been scrolled
	 * off and detached.
	 */
	private TextView mFocusedTextView;
	/**
	 * Holds the input target across layoutChildren so focus can be given back after the rows are
	 * rebuilt.
	 */
	private TextView mFocusedTextView2;
	private View mHeaderView;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragListView(Context context) {
		super(context);
	}

	/**
	 * Walks the parent chain, so the view only counts if it is still attached somewhere under this
	 * list, not just once belonged to it.
	 */
	private boolean layoutInListView(View v) {
		if (v != null) {
			ViewParent p = v.getParent();
			while (p != null) {
				if (p == this) {

					return true;
				}
				p = p.getParent();
			}
		}
		return false;
	}

	/**
	 * Finds the first row whose focused descendant is the input method target, and clears focus
	 * before super relays out the rows. Afterwards it requests focus again only if that TextView
	 * is still under this list.
	 */
	@Override
	protected void layoutChildren() {
		int N = getChildCount();
		TextView focusedText = null;
		for (int k=0;k< N;k++){
			View view = getChildAt(k);
			view= view.findFocus();
			if (view instanceof TextView) {
				TextView textview = (TextView) view;
				if (textview.isInputMethodTarget()) {
					focusedText = textview;
					break;
				}
			}
		}
			
		if (focusedText != null) {		
			mFocusedTextView2 = focusedText;			
			clearFocus();
		}
		// Resets tracking so the next onScroll picks up whichever view holds focus after layout.
		mFocusedTextView = (TextView) null;
		super.layoutChildren();
		if (layoutInListView(mFocusedTextView2)) {
			mFocusedTextView2.requestFocus();
			mFocusedTextView2 = null;
		}
	}

	/**
	 * The list always registers itself, so onScroll can manage focus and the keyboard, and the
	 * caller's listener is only forwarded to.
	 */
	public void setOnScrollListener(OnScrollListener l) {
		mOuterOnScrollListener = l;

		super.setOnScrollListener(this);

	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	private ViewParent mParentview;
	/**
	 * Only a parent that is also an IDragView gives heights, and only a ViewGroup parent can
	 * receive the handed-over gesture.
	 */
	public void setScrollParent(ViewParent parent) {
		this.mParentview = parent;
		
	}

	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mTouchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_MOVE:
			// Compared with the previous move, not with the down point, because the last position
			// is updated on every move.
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			final int deltaY = (int) (y - mLastMotionY);
			int scrollHeight = 0;
			int reversedHeight = 0;
			// Without an IDragView parent both heights stay 0. Any downward move at the top then
			// reaches REST, and so does any upward move, while a move with deltaY of 0 stays
			// SCROLLING.
			if(mParentview!=null && mParentview instanceof IDragView){
				final IDragView parent = (IDragView) mParentview;
				scrollHeight = parent.getScrollHeight();
				reversedHeight = parent.getReversedHeight();
			}
			mLastMotionX = x;
			mLastMotionY = y;
			
			// REST when dragging down at the list top while scrollHeight has reached
			// reversedHeight, or when dragging up while scrollHeight is 0 or less.
			if (scrollHeight >= reversedHeight && deltaY > 0 && isScrollTop()) {
				mTouchState = TOUCH_STATE_REST;
			}else if(scrollHeight<=0 && deltaY < 0){
				mTouchState = TOUCH_STATE_REST;
			}else{
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			// Hand the gesture over to the parent: end it here and start it there
			if (mTouchState == TOUCH_STATE_REST && mParentview != null &&  mParentview instanceof ViewGroup) {
	            // The made-up ACTION_UP goes through this list's own dispatch, resetting
	            // mTouchState and ending the ListView's gesture before the parent takes over.
	            MotionEvent mMoveEvent = MotionEvent.obtain(
	                    SystemClock.uptimeMillis(),
	                    SystemClock.uptimeMillis(),
	                    MotionEvent.ACTION_UP,
	                    ev.getX(),
	                    ev.getY(),
	                    0);
	            this.dispatchTouchEvent(mMoveEvent);
	            mMoveEvent.recycle();
	            
	            Log.d(TAG, "dispatch event down event");
	            // Raw screen coordinates are made relative to the parent, for example a raw Y of
	            // 500 with the parent at screen Y 120 gives 380.
	            float Y = ev.getRawY();
	            float X = ev.getRawX();
	            int locparent[] = new int[2];
	            ((View)mParentview).getLocationOnScreen(locparent);
	            Y= Y-locparent[1];
	            X = X - locparent[0];
	            
	            MotionEvent downevent = MotionEvent.obtain(
		                    SystemClock.uptimeMillis(),
		                    SystemClock.uptimeMillis(),
		                    MotionEvent.ACTION_DOWN,
		                    X,
		                    Y,
		                    0);
	            ViewGroup vg = (ViewGroup)mParentview;
	            vg.dispatchTouchEvent(downevent);
	            downevent.recycle();
	            
	            // The handed-over move is not passed to the ListView.
	            return false;
	        }
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			mLastMotionX = x;
			mLastMotionY = y;
			break;
		}

		// Exceptions from the ListView's touch handling are swallowed, and the event then counts
		// as not consumed.
		boolean ret = false;
		try {
			ret = super.onTouchEvent(ev);
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * True with at most one child, or when the first child's top is within 3 pixels of the top
	 * list padding while position 0 is first visible; any exception gives false.
	 */
	public boolean isScrollTop() {
		try {
			if(this.getChildCount() <=1 ){
				return true;
			}
			View cc = this.getChildAt(0);
			int  top = 	cc.getTop();
			int pad = this.getListPaddingTop();
			if(Math.abs(top - pad)<3 && this.getFirstVisiblePosition() == 0){
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Covers only the four basic actions, and every other action maps to "unknow".
	 */
	private static String getActionString(MotionEvent event) {
		String actionstring = "unknow";
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			actionstring = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			actionstring = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_UP:
			actionstring = "ACTION_UP";
			break;
		case MotionEvent.ACTION_CANCEL:
			actionstring = "ACTION_CANCEL";
			break;
		}
		return actionstring;
	}

	/**
	 * Inflated against the current parent for layout params but not attached, because the other
	 * overload places it.
	 */
	public void setHeaderView(int headerviewid) {
	  	LayoutInflater inflater = LayoutInflater.from(this.getContext());
	  	setHeaderView(inflater.inflate(headerviewid, (ViewGroup)this.getParent(), false));
	}
	
	public void setHeaderView(View headerview) {
		mHeaderView = headerview;
		ViewGroup parent = (ViewGroup)this.getParent();
		// The wrapper is built only once; if the parent is already a ScrollViewGroup, the new
		// header is just stored, not added.
		if( !(parent instanceof ScrollViewGroup) ) {
			int mypos = parent.indexOfChild(this);
			android.view.ViewGroup.LayoutParams oldlp = this.getLayoutParams();
			ScrollViewGroup sv = new ScrollViewGroup(this.getContext());
			// The wrapper takes the list's old index and layout params, so the surrounding layout
			// stays the same while the header sits above the full-size list.
			parent.removeViewInLayout(this);
			if(mHeaderView!=null) {
				sv.addView(mHeaderView);
			}
			sv.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			sv.setId(R.id.scrollviewgroup);
			parent.addView(sv, mypos, oldlp);
		}
	}
	
	public View getHeaderView() {
		return mHeaderView;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(mOuterOnScrollListener!=null) {
			mOuterOnScrollListener.onScrollStateChanged(view, scrollState);
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(mOuterOnScrollListener!=null) {
			mOuterOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		
		// The listener is forwarded to first, then the focused TextView is tracked; a view that
		// has left this list is deselected, the keyboard is hidden and focus is cleared.
		View focused = this.findFocus();
		if (focused != null) {
			if (focused instanceof TextView) {
				mFocusedTextView = (TextView) focused;
			}
		}
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (mFocusedTextView != null) {
				if (!layoutInListView(mFocusedTextView)) {
					mFocusedTextView.setSelected(false);
					imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
					view.clearFocus();
					mFocusedTextView = null;
				}
			}
		}
	}

}
