/*
 * Keeps a ListView from stealing gestures that start over a nested ViewPagerDecor, yet lets the
 * list scroll when the pager declines. dispatchTouchEvent asks checkTouchInChildViewPager whether
 * the touch lies in such a pager, and that check recurses through isInChildViewPager. If it does,
 * the children get the event first, with onInterceptTouchEvent switched off through mEnabled.
 * mIsBeingPressed marks a gesture the list took over, and mLastX and mLastY hold the DOWN point
 * that checkIfDragToOuter measures moves from.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import elmero.util.AspLog;

public class ListViewExt extends ListView{
	/**
	 * Set once the list accepts a gesture the pager refused; while true the pager branch is
	 * skipped until UP or CANCEL.
	 */
	boolean mIsBeingPressed=false;
	/**
	 * False only during a trial dispatch to a pager, so onInterceptTouchEvent cannot claim the
	 * gesture.
	 */
	boolean mEnabled=true;
	private float mLastX = 0;
	private float mLastY = 0;
	private int mTouchSlop;
	private static final String TAG = "ListViewExt";

	public ListViewExt(Context context) {
		super(context);
		init();
	}

	public ListViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ListViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// A horizontal move must exceed this many pixels before checkIfDragToOuter reports it.
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
	}

	boolean dispatchTouchEventWrap(MotionEvent ev){
		boolean handle=false;
		try{
			// An exception is logged and counted as unhandled, which in the pager branch triggers
			// the fallback dispatch.
			handle=super.dispatchTouchEvent(ev);
		}catch(Exception e){
			AspLog.e(TAG, "dispatchTouchEvent fatal e="+e+",ev="+ev);
		}
		return handle;
	}

	/*
	 * Touches over a nested ViewPagerDecor are first offered to the children with
	 * interception disabled; horizontal drags elsewhere are left to the outer views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action=ev.getAction();
		if(action==MotionEvent.ACTION_DOWN){
			mLastX=ev.getX();
			mLastY=ev.getY();
		}
		
		boolean handle=false;
		
		if(checkTouchInChildViewPager(this,ev)&&!mIsBeingPressed){
			mEnabled=false;
			MotionEvent ev1=MotionEvent.obtain(ev);
			handle=dispatchTouchEventWrap(ev1);
			if(!handle)AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer ation="+action);
			switch(action){
			case MotionEvent.ACTION_DOWN:
				if(!handle){
					mEnabled=true;
					handle=dispatchTouchEventWrap(ev);
					mIsBeingPressed=handle;
					if(!handle)AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer2");
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(!handle){
					// The pager declined the move, so its children get a CANCEL. Then the caller's
					// event itself is rewritten as a DOWN and replayed with interception on, so
					// the list starts a fresh gesture.
					ev1.setAction(MotionEvent.ACTION_CANCEL);
					dispatchTouchEventWrap(ev1);
					ev.setAction(MotionEvent.ACTION_DOWN);
					mEnabled=true;
					handle=dispatchTouchEventWrap(ev);
					mIsBeingPressed=handle;
				}
			}
			if(!handle)AspLog.w(TAG, "dispatchTouchEventWrap diliver to outer3 ation="+action);
			if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){
				mIsBeingPressed=false;
			}
			mEnabled=true;
			ev1.recycle();
		}else{
			mEnabled=true;
			handle = dispatchTouchEventWrap(ev);
			if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_UP){
				mIsBeingPressed=false;
			}
			// The event was already dispatched; only the reported result changes. Example: slop
			// 16, DOWN at (100,100), MOVE to (130,110) gives dx 30 and dy 10, so false is
			// returned.
			if(checkIfDragToOuter(ev)){
				handle = false;
				AspLog.w(TAG, "checkIfDragToOuter=true");
			}
		}
		return handle;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!mEnabled)return false;
		return super.onInterceptTouchEvent(ev);
	}

	private boolean checkIfDragToOuter(MotionEvent ev) {
		boolean dragtoouter=false;
		int action=ev.getAction();
		if(action==MotionEvent.ACTION_MOVE){
			int dx=(int)(ev.getX()-mLastX);
			int dy=(int)(ev.getY()-mLastY);
			int diffx = Math.abs(dx);
			int diffy = Math.abs(dy);
			boolean goleft=dx<0;
			boolean goright=dx>0;
			if (diffx > mTouchSlop
					&& diffx > diffy) {
				if(goleft||goright){
					dragtoouter=true;
				}
			}
		}
		return dragtoouter;
	}
	
	private boolean checkTouchInChildViewPager(View child,MotionEvent ev){
		ViewParent p = child.getParent();
		float scx=0.0f;
		if(p instanceof View)scx=((View)p).getScrollX();
		float scy=0.0f;
		if(p instanceof View)scy=((View)p).getScrollY();
		
		// A copy that is recycled afterwards carries the offsets, so the caller's event is left
		// unchanged.
		MotionEvent ev1=MotionEvent.obtain(ev);
		float offsetX = scx-child.getLeft();
		float offsetY = scy-child.getTop();
		ev1.offsetLocation(offsetX, offsetY);
		boolean flag=isInChildViewPager(child,ev1);
		ev1.recycle();
		return flag;
	}
	
	private boolean isInChildViewPager(View child,MotionEvent ev){
		ViewParent p = child.getParent();
		float scx=0.0f;
		if(p instanceof View)scx=((View)p).getScrollX();
		float scy=0.0f;
		if(p instanceof View)scy=((View)p).getScrollY();
		
		float x=ev.getX()-scx+child.getLeft();
		float y=ev.getY()-scy+child.getTop();
		// Only visible ViewGroups are searched; x and y map ev into the parent's space, where
		// getHitRect reports its bounds.
		if(child!=null&&child instanceof ViewGroup && child.getVisibility() == View.VISIBLE){
			if(child instanceof ViewPagerDecor){
				Rect bound=new Rect();
				child.getHitRect(bound);
				return bound.contains((int)x, (int)y);
			}else{
				int N=((ViewGroup)child).getChildCount();
				// Children are checked last first, and each offset is undone before returning or
				// moving on, so the shared event stays in this view's coordinates.
				for(int k=N-1;k>=0;k--){
					View chv=((ViewGroup)child).getChildAt(k);
					float offsetX=child.getScrollX()-chv.getLeft();
					float offsetY=child.getScrollY()-chv.getTop();
					ev.offsetLocation(offsetX, offsetY);
					boolean flag= isInChildViewPager(chv, ev);
					if(flag){
						ev.offsetLocation(-offsetX, -offsetY);
						return true;
					}
					ev.offsetLocation(-offsetX, -offsetY);
				}
			}
		}
		return false;
	}
	
}
