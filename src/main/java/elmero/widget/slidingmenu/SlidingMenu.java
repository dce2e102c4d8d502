/*
 * Slides a content frame aside to reveal a menu frame beneath it, driven by a single number,
 * mOpenAmount. applyOpenAmount turns that number into translations of both frames. Toggles and
 * finger releases go through settleTo, which either jumps or starts a Scroller that computeScroll
 * follows frame by frame, while drags set the amount straight from the finger's travel.
 * onInterceptTouchEvent decides when a gesture belongs to the menu rather than to the children,
 * and onTouchEvent then tracks it and settles by fling velocity or by position. drawChild paints
 * the fade and shadow between the two frames.
 */
package elmero.widget.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A side menu behind the content: the content view slides aside (by dragging or toggle) to show
 * the menu view under it.
 *
 * Values of the int settings: slide style of attachToActivity 0 slides the whole window, 1 only
 * the content below the title; setMode 0 puts the menu on the left, 1 on the right; touch modes
 * 0 start a drag only at the margin (the screen edge while closed, the uncovered content while
 * open), 1 anywhere, 2 never.
 */
public class SlidingMenu extends ViewGroup {
	private static final int SLIDING_CONTENT = 1;
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int TOUCHMODE_MARGIN = 0;
	private static final int TOUCHMODE_FULLSCREEN = 1;

	/**
	 * Default width of the edge strip that can start an opening drag, scaled by density in the
	 * constructor.
	 */
	private static final int DEFAULT_MARGIN_DP = 48;
	/**
	 * Upper bound in milliseconds of a settle animation; a full-width slide takes this long.
	 */
	private static final int MAX_SETTLE_DURATION = 600;
	/**
	 * The fade's strongest alpha, reached with the menu closed: 0.33 * 255, about 84.
	 */
	private static final float FADE_DEGREE = 0.33f;

	/**
	 * Transforms the canvas of the menu or the content while the menu slides.
	 */
	public interface CanvasTransformer {
		/**
		 * @param percentOpen for the menu (behind) view how far the menu is open, 0 closed to 1
		 * open; for the content (above) view how much of it is still in place, 1 closed to 0
		 * open.
		 */
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	/**
	 * Told when the menu has closed.
	 */
	public interface OnClosedListener {
		void onClosed();
	}

	private final TransformedFrame mBehind;
	private final TransformedFrame mAbove;

	private CanvasTransformer mAboveTransformer;
	private CanvasTransformer mBehindTransformer;
	private OnClosedListener mOnClosedListener;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mTouchModeBehind = TOUCHMODE_MARGIN;
	private int mMarginThreshold;
	/** Width of the content left showing while the menu is open. */
	private int mBehindOffset = 0;
	private float mBehindScrollScale = 0.33f;
	private boolean mFadeEnabled = true;
	private Drawable mShadowDrawable;
	private final Paint mFadePaint = new Paint();

	/** How far the content is moved aside now, 0 (closed) to the menu width (open). */
	private float mOpenAmount = 0;
	/** The state the menu is in or moving to. */
	private boolean mMenuShowing = false;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private float mDownX;
	private float mDownY;
	/**
	 * mOpenAmount when the drag began; each move adds the finger's travel to it.
	 */
	private float mDragStartAmount;
	private boolean mIsBeingDragged;
	/**
	 * Set when this gesture may not become a drag: a disallowed start point or an early vertical
	 * move.
	 */
	private boolean mIsUnableToDrag;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The menu frame is added first, so the content frame draws over it; the menu stays
		// invisible until something opens it.
		mBehind = new TransformedFrame(context, false);
		mAbove = new TransformedFrame(context, true);
		addView(mBehind);
		addView(mAbove);
		mBehind.setVisibility(View.INVISIBLE);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		// At density 3 the 48 dp default is 144 px.
		mMarginThreshold = (int) (DEFAULT_MARGIN_DP * context.getResources().getDisplayMetrics().density);
		mFadePaint.setColor(Color.BLACK);
	}

	/**
	 * Creates the menu and attaches it to the activity at once.
	 */
	public SlidingMenu(Activity activity, int slideStyle) {
		this(activity, null);
		attachToActivity(activity, slideStyle);
	}

	/**
	 * Moves the activity's window content (slideStyle 0) or the content below the title
	 * (slideStyle 1) into this view, which takes its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (getParent() != null) {
			throw new IllegalStateException("This SlidingMenu appears to already be attached");
		}
		ViewGroup parent;
		if (slideStyle == SLIDING_CONTENT) {
			// Style 1 wraps only the activity's content frame; any other value wraps the whole
			// decor view, title included.
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		} else {
			parent = (ViewGroup) activity.getWindow().getDecorView();
		}
		// The existing content is taken out before this view takes its slot, because a view can
		// have only one parent; it then goes into the content frame.
		View content = parent.getChildAt(0);
		if (content != null) {
			parent.removeView(content);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (content != null) {
			setContent(content);
		}
	}

	private void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		// The menu view is detached from any earlier parent first, so addView does not fail.
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(view);
		}
		mBehind.addView(view);
	}

	/**
	 * @param offset width in pixels of the content left showing while the menu is open.
	 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		// The menu width is derived from the offset, so both measure and layout must run again.
		requestLayout();
	}

	/**
	 * @param scale how fast the menu moves while sliding, relative to the content: 0 keeps it in
	 * place, 1 moves it with the content.
	 */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		applyOpenAmount();
	}

	public void setAboveCanvasTransformer(CanvasTransformer transformer) {
		mAboveTransformer = transformer;
		mAbove.invalidate();
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mBehindTransformer = transformer;
		mBehind.invalidate();
	}

	/**
	 * Drawn along the edge of the content that faces the menu; null draws none.
	 */
	public void setShadowDrawable(Drawable d) {
		mShadowDrawable = d;
		invalidate();
	}

	/**
	 * Darkens the menu while it is not fully open.
	 */
	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
		invalidate();
	}

	/**
	 * @param mode 0: menu on the left, 1: menu on the right.
	 */
	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalStateException("SlidingMenu mode must be LEFT or RIGHT");
		}
		mMode = mode;
		requestLayout();
	}

	/**
	 * @param mode where a drag may start while the menu is closed.
	 */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/**
	 * @param mode where a drag may start while the menu is open.
	 */
	public void setTouchModeBehind(int mode) {
		mTouchModeBehind = mode;
	}

	/**
	 * @param threshold width in pixels of the edge from which a drag opens the menu in margin
	 * touch mode.
	 */
	public void setTouchmodeMarginThreshold(int threshold) {
		mMarginThreshold = threshold;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * Opens a closed menu and closes an open one, animated.
	 */
	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		// It flips the target state, not the position, so a toggle during an animation reverses it
		// from wherever it is.
		settleTo(!mMenuShowing, animate);
	}

	private int getMenuWidth() {
		// For example, 1080 - 200 = 880 px of menu; an offset wider than the view gives 0.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private float getPercentOpen() {
		int menuWidth = getMenuWidth();
		// A zero menu width, before layout or with a huge offset, counts as closed rather than
		// dividing by zero.
		return menuWidth > 0 ? mOpenAmount / menuWidth : 0;
	}

	private int getSign() {
		return mMode == LEFT ? 1 : -1;
	}

	private void setOpenAmount(float amount) {
		// Every position change goes through here, clamped to 0 to menu width, so drags and
		// animations never overshoot.
		mOpenAmount = Math.max(0, Math.min(amount, getMenuWidth()));
		applyOpenAmount();
	}

	private void applyOpenAmount() {
		int menuWidth = getMenuWidth();
		mAbove.setTranslationX(getSign() * mOpenAmount);
		// With the menu on the left, width 880 and scale 0.33, closed puts the menu at -290 px,
		// and fully open puts it at 0 with the content at 880.
		mBehind.setTranslationX(getSign() * (mOpenAmount - menuWidth) * mBehindScrollScale);
		mBehind.setVisibility(mOpenAmount > 0 ? View.VISIBLE : View.INVISIBLE);
		mAbove.invalidate();
		mBehind.invalidate();
		invalidate();
	}

	private void settleTo(boolean open, boolean animate) {
		// The state flag changes before the motion, so isMenuShowing already reports the target
		// while animating.
		mMenuShowing = open;
		int target = open ? getMenuWidth() : 0;
		mScroller.abortAnimation();
		// Without animation, before layout (width 0) or when already at the target, the amount
		// jumps and the listener check runs at once.
		if (!animate || getWidth() == 0 || (int) mOpenAmount == target) {
			setOpenAmount(target);
			onSettled();
			return;
		}
		int start = (int) mOpenAmount;
		int distance = target - start;
		// Duration scales with distance: 440 of 880 px takes 600 * 440 / 880 = 300 ms, and 50 px
		// would take 34 ms but is raised to 100.
		int duration = getMenuWidth() > 0
				? Math.max(100, MAX_SETTLE_DURATION * Math.abs(distance) / getMenuWidth())
				: MAX_SETTLE_DURATION;
		mScroller.startScroll(start, 0, distance, 0, Math.min(duration, MAX_SETTLE_DURATION));
		postInvalidateOnAnimation();
	}

	private void onSettled() {
		// The listener fires only on reaching fully closed, never on opening.
		if (!mMenuShowing && mOpenAmount == 0 && mOnClosedListener != null) {
			mOnClosedListener.onClosed();
		}
	}

	@Override
	public void computeScroll() {
		// Called during each draw; each frame takes the Scroller's x as the open amount and asks
		// for another frame until it finishes.
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			setOpenAmount(mScroller.getCurrX());
			if (mScroller.isFinished()) {
				onSettled();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize uses the spec's size for EXACTLY and AT_MOST, so the view fills what it
		// is offered.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = Math.max(0, width - mBehindOffset);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		// The content is as wide as the view, and the menu as wide as the view less the behind
		// offset.
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = mBehind.getMeasuredWidth();
		mAbove.layout(0, 0, width, height);
		if (mMode == LEFT) {
			mBehind.layout(0, 0, menuWidth, height);
		} else {
			// A right-side menu is laid against the right edge, so the translations alone slide
			// it.
			mBehind.layout(width - menuWidth, 0, width, height);
		}
		// A size change keeps the state: an open menu stays fully open.
		if (mScroller.isFinished() && !mIsBeingDragged) {
			// Skipped while animating or dragging, so a layout pass does not snap a moving menu.
			setOpenAmount(mMenuShowing ? getMenuWidth() : 0);
		}
	}

	/** Whether x lies on the part of the content that the open menu leaves uncovered. */
	private boolean isOnContent(float x) {
		if (mMode == LEFT) {
			// On the left with 880 px open in a 1080 px view, x of 880 or more is uncovered
			// content.
			return x >= mOpenAmount;
		}
		return x <= getWidth() - mOpenAmount;
	}

	private boolean canStartDragAt(float x) {
		if (mMenuShowing) {
			// Once open, margin mode allows drags only on the uncovered content; touch mode 2
			// always falls through to false.
			return mTouchModeBehind == TOUCHMODE_FULLSCREEN
					|| (mTouchModeBehind == TOUCHMODE_MARGIN && isOnContent(x));
		}
		if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (mTouchModeAbove == TOUCHMODE_MARGIN) {
			// Closed with the menu on the right and a 144 px threshold in a 1080 px view, a drag
			// must start at x of 936 or more.
			return mMode == LEFT ? x <= mMarginThreshold : x >= getWidth() - mMarginThreshold;
		}
		return false;
	}

	private void startDrag() {
		mIsBeingDragged = true;
		// Stopping the Scroller lets a finger catch a moving menu where it is, and the drag
		// continues from that amount.
		mScroller.abortAnimation();
		mDragStartAmount = mOpenAmount;
		ViewParent parent = getParent();
		if (parent != null) {
			// This stops a scrolling parent from stealing the horizontal gesture once it is
			// claimed.
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Checks a move for the start of a horizontal drag; a vertical move first rules the gesture
	 * out.
	 */
	private void checkDragStart(float x, float y) {
		float dx = x - mDownX;
		float dy = y - mDownY;
		// A move becomes a drag only past the slop and more sideways than vertical; a vertical
		// move past the slop disqualifies the rest of the gesture.
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			startDrag();
			// The drag starts from here, so the content does not jump by the slop.
			mDownX = x;
		} else if (Math.abs(dy) > mTouchSlop) {
			mIsUnableToDrag = true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			// During a drag the up or cancel is left to onTouchEvent, which settles the menu;
			// otherwise the flags are reset here.
			if (!mIsBeingDragged) {
				endDrag();
			}
			return false;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mIsBeingDragged = false;
				mIsUnableToDrag = !canStartDragAt(mDownX);
				// A touch during a settle animation grabs the menu at once.
				if (!mScroller.isFinished()) {
					startDrag();
				}
				// While the menu is open the uncovered content only takes taps and drags that
				// close the menu.
				if (mMenuShowing && isOnContent(mDownX)) {
					// Intercepting the down means the children never see it, so onTouchEvent gets
					// the whole gesture and can turn a tap into a close.
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged && !mIsUnableToDrag) {
					checkDragStart(ev.getX(), ev.getY());
				}
				break;
			default:
				break;
		}
		// Once a drag starts, returning true takes the rest of the gesture away from the children.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			boolean canDrag = canStartDragAt(mDownX);
			// A down that reaches here with no drag allowed and not on uncovered content is
			// refused, so the touch is passed on.
			if (!mIsBeingDragged && !canDrag && !(mMenuShowing && isOnContent(mDownX))) {
				return false;
			}
			mIsUnableToDrag = !canDrag;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged && !mIsUnableToDrag) {
					checkDragStart(ev.getX(), ev.getY());
				}
				if (mIsBeingDragged) {
					// On the left, a finger moving 300 px right from a closed menu opens it 300
					// px; on the right, the sign flips, so moving left opens.
					setOpenAmount(mDragStartAmount + getSign() * (ev.getX() - mDownX));
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					mVelocityTracker.computeCurrentVelocity(1000);
					// Velocity is in px per second and sign-corrected so that positive always
					// means toward open; a fast enough fling decides the direction, otherwise
					// passing halfway does.
					float velocity = getSign() * mVelocityTracker.getXVelocity();
					boolean open;
					if (Math.abs(velocity) > mMinimumVelocity) {
						open = velocity > 0;
					} else {
						open = getPercentOpen() > 0.5f;
					}
					endDrag();
					settleTo(open, true);
				} else {
					// A tap on the content left showing closes the open menu.
					boolean tapOnContent = mMenuShowing && isOnContent(mDownX);
					endDrag();
					if (tapOnContent) {
						settleTo(false, true);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					// A cancelled drag has no reliable velocity, so only position decides.
					boolean open = getPercentOpen() > 0.5f;
					endDrag();
					settleTo(open, true);
				} else {
					endDrag();
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Painted before the content frame, so the content covers everything except the part over
		// the visible menu.
		if (child == mAbove && mOpenAmount > 0) {
			drawFadeAndShadow(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * Drawn over the menu, just before the content: the fade on the uncovered menu and the shadow
	 * at the content's edge.
	 */
	private void drawFadeAndShadow(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The content's inner edge: x = 880 on the left with 880 px open, or x = 200 on the right.
		float edge = mMode == LEFT ? mOpenAmount : width - mOpenAmount;
		if (mFadeEnabled) {
			// Fully closed gives 0.33 * 255 = 84, half open gives 42, and fully open gives 0, so
			// nothing is drawn.
			int alpha = (int) (FADE_DEGREE * 255 * (1 - getPercentOpen()));
			if (alpha > 0) {
				mFadePaint.setAlpha(alpha);
				if (mMode == LEFT) {
					canvas.drawRect(0, 0, edge, height, mFadePaint);
				} else {
					canvas.drawRect(edge, 0, width, height, mFadePaint);
				}
			}
		}
		if (mShadowDrawable != null) {
			int shadowWidth = mShadowDrawable.getIntrinsicWidth();
			if (shadowWidth > 0) {
				// The shadow sits just outside the content edge on the menu side, as wide as its
				// intrinsic width.
				int e = (int) edge;
				if (mMode == LEFT) {
					mShadowDrawable.setBounds(e - shadowWidth, 0, e, height);
				} else {
					mShadowDrawable.setBounds(e, 0, e + shadowWidth, height);
				}
				mShadowDrawable.draw(canvas);
			}
		}
	}

	/**
	 * Holder of the menu or the content, drawn through its canvas transformer.
	 */
	private final class TransformedFrame extends FrameLayout {
		private final boolean mIsAbove;

		TransformedFrame(Context context, boolean isAbove) {
			super(context);
			mIsAbove = isAbove;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			CanvasTransformer transformer = mIsAbove ? mAboveTransformer : mBehindTransformer;
			if (transformer != null) {
				float percentOpen = getPercentOpen();
				// save and restore keep the transform from leaking into whatever the parent draws
				// next.
				canvas.save();
				// The content frame gets the inverted fraction, 1 closed to 0 open, and the menu
				// frame the plain one.
				transformer.transformCanvas(canvas, mIsAbove ? 1 - percentOpen : percentOpen);
				super.dispatchDraw(canvas);
				canvas.restore();
			} else {
				super.dispatchDraw(canvas);
			}
		}
	}
}
