/*
 * Turns a ViewPager into a self-advancing carousel. startAutoScroll posts scrollTask, which moves
 * one page through scrollOnce and posts itself again while isAutoScroll holds. stopAutoScroll
 * clears the flag and the pending post. dispatchTouchEvent pauses a running scroll on touch down,
 * restarts it on up or cancel, and reports taps; page changes reach ScrollLisener through an
 * internal listener.
 */
package com.zentezo.helppoor.widget.scrollview.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager that moves to the next page every interval while auto scroll is on. A touch pauses
 * it until the finger lifts; a tap that does not move is reported as a click on the current page.
 */
public class AutoScrollViewPager extends ViewPager {

	/**
	 * Told the position of each page that becomes the current one.
	 */
	public interface ScrollLisener {
		void onScroll(int position);
	}

	/**
	 * Told the position of the page that was tapped.
	 */
	public interface ClickListener {
		void onClick(int position);
	}

	private static final long DEFAULT_INTERVAL = 1500;

	private long interval = DEFAULT_INTERVAL;
	private boolean isCycle = true;
	private boolean isBorderAnimation = true;
	/** 0: the pager's own behaviour when a finger drags past the first or last page. */
	private int slideBorderMode = 0;

	private boolean isAutoScroll = false;
	private boolean isStopByTouch = false;
	private float downX;
	private float downY;
	private int touchSlop;

	private ScrollLisener mScrollListener;
	private ClickListener mClickListener;

	/**
	 * Runs on the UI thread through the view's own queue; removeCallbacks with this same object is
	 * what cancels it.
	 */
	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			scrollOnce();
			// Checked after the move, so a scrollOnce that stopped auto scroll at the last page
			// ends the chain.
			if (isAutoScroll) {
				postDelayed(this, interval);
			}
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
		init(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mScrollListener != null) {
					mScrollListener.onScroll(position);
				}
			}
		});
	}

	public void setListener(ScrollLisener listener) {
		mScrollListener = listener;
	}

	public void setClickListener(ClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Time between two automatic moves, in milliseconds.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setSlideBorderMode(int slideBorderMode) {
		this.slideBorderMode = slideBorderMode;
	}

	/**
	 * Whether the automatic move goes back to the first page after the last one; otherwise it
	 * stops there.
	 */
	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	/**
	 * Whether the jump from the last page back to the first is animated.
	 */
	public void setBorderAnimation(boolean isBorderAnimation) {
		this.isBorderAnimation = isBorderAnimation;
	}

	public void startAutoScroll() {
		isAutoScroll = true;
		// Removed first so that calling start twice keeps a single chain instead of doubling the
		// speed.
		removeCallbacks(scrollTask);
		postDelayed(scrollTask, interval);
	}

	public void stopAutoScroll() {
		isAutoScroll = false;
		removeCallbacks(scrollTask);
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		// With no adapter or a single page nothing moves, but the task keeps reposting while auto
		// scroll is on.
		if (count <= 1) {
			return;
		}
		// Example with 3 pages while on page 2: next is 3, which is not below count, so the pager
		// cycles to 0 or stops.
		int next = getCurrentItem() + 1;
		if (next < count) {
			setCurrentItem(next, true);
		} else if (isCycle) {
			setCurrentItem(0, isBorderAnimation);
		} else {
			stopAutoScroll();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			if (isAutoScroll) {
				// Remembers that the pause came from the finger, so that only such a pause is
				// resumed on release.
				isStopByTouch = true;
				stopAutoScroll();
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap is an up within touchSlop of the down point on both axes; a drag gives no
			// click.
			if (mClickListener != null && Math.abs(ev.getX() - downX) < touchSlop
					&& Math.abs(ev.getY() - downY) < touchSlop) {
				mClickListener.onClick(getCurrentItem());
			}
			// fall through: lifting the finger resumes a paused auto scroll
		case MotionEvent.ACTION_CANCEL:
			// Cancel also resumes, so that a touch taken over by a parent does not leave scrolling
			// stopped.
			if (isStopByTouch) {
				isStopByTouch = false;
				startAutoScroll();
			}
			break;
		default:
			break;
		}
		// Always passed on, so the pager still handles swipes after this bookkeeping.
		return super.dispatchTouchEvent(ev);
	}
}
