/*
 * Keeps a copy of the group row that owns the topmost visible item pinned over the top of an
 * expandable list. The copy sits inside a FrameLayout panel that is added to the list's own
 * FrameLayout parent. Touches and adapter data changes call drawFirstVisibleGroupView, and so do
 * redraws once the panel exists. That method picks the group of the first visible item, fetches
 * its group view from the adapter into the panel, and scrolls the panel so the next group row
 * pushes it up. The panel, the pinned view, the pinned group index and the panel's scroll offset
 * persist between calls, and setAdapter resets all of them.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import elmero.uiframe.item.AbstractExpandableListItemData;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

public class IPhoneStyleListView extends ExpandableListView {

	/**
	 * Forwards both adapter notifications to the owning list, so a change or an invalidation
	 * clears the pinned group index and redraws the panel.
	 */
	static class MyDataSetObserver extends DataSetObserver {
		IPhoneStyleListView mOwner;

		MyDataSetObserver(IPhoneStyleListView owner) {
			mOwner = owner;
		}
		
		@Override
		public void onChanged() {
			super.onChanged();
			mOwner.onDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			super.onInvalidated();
			mOwner.onInvalidated();
		}
		
	}
	
	private View		mBuddyGroupView;
	private FrameLayout	mParentView;
	private FrameLayout	mPanelView;
	/**
	 * Group index currently pinned in the panel; -1 means none, which forces the next pass to
	 * fetch a group view again.
	 */
	private int 		mCurrentGroupPos = -1;
	/**
	 * Vertical scroll offset last applied to the panel, kept so the panel is only scrolled when
	 * the offset changes.
	 */
	private int 		mCurrentY;
	private DataSetObserver mDataSetObserver;
	
	public IPhoneStyleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IPhoneStyleListView(Context context) {
		super(context);
		init();
	}

	public IPhoneStyleListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	void init() {
		mDataSetObserver = new MyDataSetObserver(this);
		
		mBuddyGroupView = null;
		mParentView = null;
		mPanelView = null;
		mCurrentGroupPos = -1;
		mCurrentY = 0;
	}

	/**
	 * Removes the pinned view and the panel from their parents and clears all pinned state, so a
	 * new adapter starts with an empty panel. The parent is re-read only when it is a FrameLayout;
	 * otherwise the previous mParentView is kept.
	 */
	void reInit() {
		if ( mBuddyGroupView != null ){
			ViewGroup vp = (ViewGroup)mBuddyGroupView.getParent();
			if ( vp != null ) {
				vp.removeView(mBuddyGroupView);
			}
		}
		
		if ( mPanelView != null ) {
			ViewGroup vp = (ViewGroup)mPanelView.getParent();
			if ( vp != null ) {
				vp.removeView(mPanelView);
			}
		}
		
		mBuddyGroupView = null;
		ViewParent parent = getParent();
		if ( parent instanceof FrameLayout ) {
			mParentView = (FrameLayout)super.getParent();
		}
		mPanelView = null;
		mCurrentGroupPos = -1;
		mCurrentY = 0;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The panel can only be added to a FrameLayout parent; with any other parent mParentView
		// stays null and the pinning logic returns early.
		ViewParent parent = getParent();
		if ( parent instanceof FrameLayout ) {
			mParentView = (FrameLayout)super.getParent();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The panel is first created by the touch or data-change paths, so ordinary redraws only
		// keep it up to date after that.
		if ( mPanelView != null ) {
			drawFirstVisibleGroupView();
		}
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		// The observer is moved from the old adapter to the new one, so notifications from a
		// replaced adapter no longer reach this list.
		ExpandableListAdapter oldAdapter = getExpandableListAdapter();
		if ( oldAdapter != null ) {
			oldAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		
		reInit();
		super.setAdapter(adapter);
		
		if ( adapter != null ) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		drawFirstVisibleGroupView();
		return super.onTouchEvent(event);
	}

	@Override
	public void scrollTo(int x, int y) {
		// The panel lives in the parent, not in the list, so the same scroll is applied to it
		// explicitly.
		if ( mPanelView != null ) {
			mPanelView.scrollTo(x, y);
		}
		super.scrollTo(x, y);
	}

	@Override
	public void setVisibility(int visibility) {
		// Because the panel is a sibling rather than a child, it must be shown or hidden alongside
		// the list by hand.
		if ( mPanelView != null ) {
			mPanelView.setVisibility(visibility);
		}
		super.setVisibility(visibility);
	}
	
    /**
     * Refreshes the pinned view's contents through the group item's updateView, only when a group
     * is pinned and its index is still within the adapter's group count.
     */
    public void updatePannelView() {
        final ExpandableListAdapter adapter = getExpandableListAdapter();
        if (mBuddyGroupView != null && adapter != null && mCurrentGroupPos != -1 &&
            mCurrentGroupPos < adapter.getGroupCount()) {
            Runnable action = new Runnable() {
                public void run() {
                    // The position is checked again because a posted runnable may run after the
                    // data set or the pinned group has changed.
                    int pos = mCurrentGroupPos;
                    if ( pos == -1 || pos >= adapter.getGroupCount() ) {
                        return;
                    }
                    Object obj = adapter.getGroup(pos);
                    if ( obj instanceof AbstractExpandableListItemData ) {
                        ((AbstractExpandableListItemData)obj).updateView(mBuddyGroupView, pos, IPhoneStyleListView.this );
                    }
                }
            };
            
            Context context = getContext();
            // Runs at once on the UI thread; otherwise the work is posted to the main looper,
            // where views are touched.
            if (Utils.isUIThread(getContext())) {
                action.run();
            } else {
                Handler handler = new Handler(context.getMainLooper());
                handler.post(action);
            }
        }
    }
	
	/**
	 * Requires mParentView to be non-null; it is only reached after
	 * drawFirstVisibleGroupViewException has checked that.
	 */
	private void createGroupPanelViewIfNeed() {
		if ( mPanelView == null ) {
			mPanelView = new FrameLayout(getContext());
			ViewGroup.LayoutParams lp0 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mPanelView.setLayoutParams(lp0);
			
			mParentView.addView(mPanelView);
			mPanelView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Scans on-screen children from index frompos, treating a negative value as 0. Returns the
	 * first child whose flat position maps to a group row, or null if there is none.
	 */
	private View getNextGroupView(int frompos) {
		int childcount = getChildCount();
		if ( frompos < 0 ) {
			frompos = 0;
		}
		for( int k=frompos; k<childcount; k++ ) {
			View view = getChildAt(k);
			int pos = getPositionForView(view);
	    	long listpos = getExpandableListPosition(pos);
	    	int type = getPackedPositionType(listpos);
	    	if ( type == ExpandableListView.PACKED_POSITION_TYPE_GROUP ) {
	    		return view;
	    	}
		}
		return null;
	}
	
	/**
	 * Wraps the pinning logic so that any exception raised during a draw or a touch is logged
	 * instead of propagating.
	 */
	private void drawFirstVisibleGroupView() {
		try {
			drawFirstVisibleGroupViewException();
		} catch ( Exception e ) {
			AspLog.e(getClass().getSimpleName(), "drawFirstVisibleGroupView error, reason=" + e );
		}
	}
	
	private void drawFirstVisibleGroupViewException() {
		int childcount = getChildCount();
		int headercount = getHeaderViewsCount();
        ExpandableListAdapter adapter = getExpandableListAdapter();
		
		if ( childcount < 1 || mParentView == null || adapter == null ) {
			return;
		}
		
		ViewParent parent = getParent();
		// If the list has moved to another parent, the panel and pinned view belong to the old
		// one, so they are dropped and rebuilt in the new parent. A non-FrameLayout parent fails
		// the cast here, and the wrapper logs the exception.
		if ( parent != mParentView ) {
			mParentView = (FrameLayout)parent;
			mPanelView = null;
			mBuddyGroupView = null;
		}

		int bottom = 0;
		View topview = null;
		int k;
		// Starts after any header views still on screen and stops at the first child whose bottom
		// is below the list top. The loop leaves k one past that child, which is where the
		// next-group search later begins.
		for ( k=Math.max(0, headercount - getFirstVisiblePosition()); bottom<=0&&k<childcount; k++ ) {
			topview = getChildAt(k);
			bottom = topview.getBottom();
		}
		
		if ( bottom <= 0 ) {
			return ;
		}
		
		int firstpos = getPositionForView(topview);
		
    	long listpos = getExpandableListPosition(firstpos);
    	int group = getPackedPositionGroup(listpos);
    	int child = getPackedPositionChild(listpos);
    	
    	// A group without children gets no pinned header, so the panel is hidden, but the group
    	// index is still recorded.
    	if ( adapter.getChildrenCount(group) <= 0 ) {
    		//doesn't has children
    		if ( mPanelView != null ) {
	    		if ( mBuddyGroupView != null ) {
	    			mPanelView.removeViewInLayout(mBuddyGroupView);
	    		}
	    		mPanelView.setVisibility(View.GONE);
    		}
    		mCurrentGroupPos = group;
    	}
    	else {
			
			createGroupPanelViewIfNeed();
			
			if ( group != mCurrentGroupPos ) {
				//replace view
				mCurrentGroupPos = group;
				if ( mBuddyGroupView != null ) {
					mPanelView.removeViewInLayout(mBuddyGroupView);
				}
				// The previous pinned view is passed as the convert view so the adapter can reuse
				// it, and null is passed as the parent because the result goes into the panel.
				View groupview = adapter.getGroupView(group, true, mBuddyGroupView, null);
				// A view that already has a parent cannot be added to the panel, so the panel is
				// hidden and nothing is added.
				if ( groupview.getParent() != null ) {
					//can't add, wait for next time.
					mPanelView.setVisibility(View.GONE);
					return ;
				}
				
				mBuddyGroupView = groupview;
				
				float alpha = 0.85f;		//set Opacity
				
				// setAlpha is looked up by reflection. Where View lacks it, an AlphaAnimation from
				// 0.85 to 0.85, filled before and after, holds the same opacity.
				if ( ReflectHelper.methodSupported(View.class.getName(), "setAlpha", new Class[]{float.class}) ) {
					ReflectHelper.callMethod(mPanelView, "setAlpha", new Class[]{float.class}, new Object[]{Float.valueOf(alpha)});
				}
				else {
					AlphaAnimation alphaAnim = new AlphaAnimation( alpha, alpha );
			        alphaAnim.setFillBefore(true);
			        alphaAnim.setFillAfter(true);
					mPanelView.setAnimation(alphaAnim);
					alphaAnim.start();
				}
				
				
				mPanelView.addView(groupview);
			}
			
			if ( mPanelView.getVisibility() != View.VISIBLE ) {
				mPanelView.setVisibility(View.VISIBLE);
			}
			
			if ( group != -1 ) {
				int toY = 0;
				if ( child == -1 ) {
					toY = 0;
				}
				else {
					// With a child on top, the next group row pushes the header up. For example,
					// with a panel height of 60 and the next group's top at 40, toY is 20 and the
					// panel content scrolls 20 pixels up. A next group lower than the panel height
					// leaves toY at 0.
					int height = mPanelView.getHeight();
					View view = getNextGroupView(k);
					if ( view != null ) {
				    	
						int top = view.getTop();
						if ( top > height ) {
							toY = 0;
						}
						else {
							toY = height - top;
						}
					}
				}
				
				if ( mCurrentY != toY ) {
					mCurrentY = toY;
					
					mPanelView.scrollTo(0, toY);
					
					//top view is group and don't need to scroll
					if ( child == -1 ) {
						// Once the top item is the group row itself and it sits exactly at the
						// list top, the real row is fully visible, so the duplicate panel is
						// hidden.
						if ( toY == 0 ) {
							if ( topview.getTop() == 0 ) {
								mPanelView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
    	}
	}
	
	/**
	 * Clearing the pinned index makes the next pass fetch a fresh group view from the adapter
	 * instead of keeping the old one.
	 */
	private void onInvalidated() {
		mCurrentGroupPos = -1;
		
		drawFirstVisibleGroupView();
	}
	
	private void onDataSetChanged() {
		onInvalidated();
	}
}
