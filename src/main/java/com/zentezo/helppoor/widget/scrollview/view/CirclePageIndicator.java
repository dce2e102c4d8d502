/*
 * Draws a row of dots, one per page of the attached ViewPager, with a filled dot marking the
 * current page. setViewPager registers this view as the pager's page change listener.
 * onPageScrolled and onPageSelected update mCurrentPage, mPageOffset and mSnapPage, and each
 * update invalidates so that onDraw repaints from those fields. A listener set through
 * setOnPageChangeListener gets every event after the indicator's own handling. onMeasure sizes the
 * view from the page count and radius.
 */
package com.zentezo.helppoor.widget.scrollview.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.view.PageIndicator;

/**
 * One dot per page of a ViewPager, the current page drawn filled. Colours, sizes and layout come
 * from the CirclePageIndicator attributes, defaulting to the default_circle_indicator resources.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private float mRadius;
	/**
	 * Fill of every page dot; onDraw skips it when it is fully transparent.
	 */
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Ring drawn at the full radius around each page dot when its width is above zero.
	 */
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private int mSnapPage;
	/**
	 * Fraction, 0 to 1, of the way from mCurrentPage to the next page during a scroll.
	 */
	private float mPageOffset;
	/**
	 * The last ViewPager.SCROLL_STATE_* value, which tells a settled selection from one made
	 * mid-drag.
	 */
	private int mScrollState;
	/** LinearLayout.HORIZONTAL or LinearLayout.VERTICAL */
	private int mOrientation;
	private boolean mCentered;
	/** When set, the filled dot jumps to the new page instead of following the drag. */
	private boolean mSnap;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final Resources res = getResources();
		final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
		final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
		final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
		final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
		final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
		final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
		final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
		final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

		// Attributes from XML or defStyle override the resource defaults; the array must be
		// recycled, as at the end.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
		mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
		mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
		mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, defaultSnap);
		Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		a.recycle();
	}

	public void setRadius(float radius) {
		mRadius = radius;
		requestLayout();
		invalidate();
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		requestLayout();
	}

	public void setSnap(boolean snap) {
		mSnap = snap;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Attaching the same pager again is ignored, so the listener is never added twice.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs a pager attached first; mCurrentPage is set here too, so the dot moves before the
		// pager reports.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Called on every frame of a drag or settle, so the filled dot follows the finger when
		// snap is off.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// In snap mode the dot jumps at once; otherwise a selection made mid-scroll is left to
		// onPageScrolled, and only a selection while idle updates it here.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	private int getPageCount() {
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int count = getPageCount();
		if (count == 0) {
			return;
		}
		if (mCurrentPage >= count) {
			// Pages were removed: the pager moves to the last page, and drawing waits for the
			// redraw that setCurrentItem requests.
			setCurrentItem(count - 1);
			return;
		}

		// "long" runs along the row of dots, "short" across it.
		int longSize;
		int longPaddingBefore;
		int longPaddingAfter;
		int shortPaddingBefore;
		if (mOrientation == LinearLayout.HORIZONTAL) {
			longSize = getWidth();
			longPaddingBefore = getPaddingLeft();
			longPaddingAfter = getPaddingRight();
			shortPaddingBefore = getPaddingTop();
		} else {
			longSize = getHeight();
			longPaddingBefore = getPaddingTop();
			longPaddingAfter = getPaddingBottom();
			shortPaddingBefore = getPaddingLeft();
		}

		// Dots are 2 radii wide with 1 radius between them, so they sit 3 radii apart.
		final float step = mRadius * 3;
		final float shortOffset = shortPaddingBefore + mRadius;
		float longOffset = longPaddingBefore + mRadius;
		if (mCentered) {
			// Centres the row between the paddings: width 300, no padding, radius 10 and 5 pages
			// give step 30 and a first centre of 10 + 150 - 75 = 85, then 115, 145, 175 and 205.
			longOffset += (longSize - longPaddingBefore - longPaddingAfter) / 2.0f - (count * step) / 2.0f;
		}

		float pageFillRadius = mRadius;
		if (mPaintStroke.getStrokeWidth() > 0) {
			// The stroke is centred on the radius, so shrinking the fill by half its width makes
			// the fill end where the ring starts: radius 10 and stroke 2 give fill 9, ring 9 to
			// 11.
			pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
		}

		for (int i = 0; i < count; i++) {
			float along = longOffset + i * step;
			float cx = mOrientation == LinearLayout.HORIZONTAL ? along : shortOffset;
			float cy = mOrientation == LinearLayout.HORIZONTAL ? shortOffset : along;
			if (mPaintPageFill.getAlpha() > 0) {
				canvas.drawCircle(cx, cy, pageFillRadius, mPaintPageFill);
			}
			// The fill radius differs only when there is a stroke, so a zero-width ring is never
			// drawn.
			if (pageFillRadius != mRadius) {
				canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
			}
		}

		float current = (mSnap ? mSnapPage : mCurrentPage) * step;
		if (!mSnap) {
			// Follows the drag: page 1 at offset 0.5 with step 30 puts the filled dot 45 along,
			// halfway between dots 1 and 2.
			current += mPageOffset * step;
		}
		float along = longOffset + current;
		float cx = mOrientation == LinearLayout.HORIZONTAL ? along : shortOffset;
		float cy = mOrientation == LinearLayout.HORIZONTAL ? shortOffset : along;
		canvas.drawCircle(cx, cy, mRadius, mPaintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The long axis gets the row length and the short axis a single dot, whichever way the row
		// runs.
		if (mOrientation == LinearLayout.HORIZONTAL) {
			setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec));
		}
	}

	/**
	 * Size along the row: every dot and the gaps between them, plus padding.
	 */
	private int measureLong(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// An exact size from the parent wins over the computed one.
			return specSize;
		}
		final int count = getPageCount();
		int padding = mOrientation == LinearLayout.HORIZONTAL
				? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
		// Five pages at radius 10 with no padding: 100 for the dots, 40 for the gaps, plus 1, so
		// 141.
		int result = (int) (padding + count * 2 * mRadius + (count - 1) * mRadius + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			// Under AT_MOST the row is cut to the space offered; an UNSPECIFIED parent gets the
			// full length.
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * Size across the row: one dot, plus padding.
	 */
	private int measureShort(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		int padding = mOrientation == LinearLayout.HORIZONTAL
				? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
		// Radius 10 with no padding gives 21.
		int result = (int) (2 * mRadius + padding + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}
}
