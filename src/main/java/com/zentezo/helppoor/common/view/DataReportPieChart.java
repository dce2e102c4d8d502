/*
 * Draws a pie from a list of PieDataEntity and maps taps back to list positions. onDraw computes
 * the centre, radius and slice angles from the current padding and values, storing the pie
 * rectangle and radius in fields; getSliceAt reuses those fields, so hit-testing matches the last
 * frame drawn. Both walk the list in the same order from the same start angle, which keeps slice
 * indices equal to list positions.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentezo.helppoor.entity.PieDataEntity;

import elmero.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据报表饼图
 * One slice per PieDataEntity, sized by its share of the sum of all values and drawn in its
 * colour, with its label and percentage written inside. A tap on a slice reports its index.
 */
public class DataReportPieChart extends View {

    /**
     * Told the index of the slice that was tapped.
     */
    public interface OnItemPieClickListener {
        void onClick(int position);
    }

    /**
     * Android measures angles clockwise from three o'clock, so -90 starts the first slice at
     * twelve o'clock.
     */
    private static final float START_ANGLE = -90f;

    private List<PieDataEntity> mDataList = new ArrayList<PieDataEntity>();
    private OnItemPieClickListener mListener;
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mPieRect = new RectF();
    private float mRadius;

    public DataReportPieChart(Context context) {
        this(context, null);
    }

    public DataReportPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlicePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(UIUtil.dip2px(context, 12));
    }

    public void setDataList(List<PieDataEntity> dataList) {
        // The list is kept, not copied; changes made to it later show only after the next
        // invalidate.
        mDataList = dataList != null ? dataList : new ArrayList<PieDataEntity>();
        invalidate();
    }

    public void setOnItemPieClickListener(OnItemPieClickListener listener) {
        mListener = listener;
    }

    private float getTotal() {
        float total = 0;
        for (PieDataEntity entity : mDataList) {
            total += entity.getValue();
        }
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = getTotal();
        // An empty list or a non-positive total draws nothing and leaves mPieRect and mRadius as
        // they were, so taps still hit-test against the previous pie.
        if (mDataList.isEmpty() || total <= 0) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        // The pie fits the smaller padded side: a 300 by 200 view with no padding gets radius 100
        // centred at (150, 100).
        mRadius = Math.min(width, height) / 2;
        mPieRect.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);

        float startAngle = START_ANGLE;
        for (PieDataEntity entity : mDataList) {
            // Values 30, 50 and 20 give a total of 100 and sweeps of 108, 180 and 72 degrees.
            float sweep = entity.getValue() / total * 360f;
            mSlicePaint.setColor(entity.getColor());
            canvas.drawArc(mPieRect, startAngle, sweep, true, mSlicePaint);

            // Label and percentage, two lines, at the middle of the slice, 3/5 of the way out.
            double middle = Math.toRadians(startAngle + sweep / 2);
            float tx = cx + (float) (Math.cos(middle) * mRadius * 0.6);
            float ty = cy + (float) (Math.sin(middle) * mRadius * 0.6);
            float lineHeight = mTextPaint.getTextSize();
            canvas.drawText(entity.getLabel(), tx, ty, mTextPaint);
            // The second line prints the raw value with a percent sign, so 30 reads "30.0%"
            // whatever the total is.
            canvas.drawText(String.format("%.1f%%", entity.getValue()), tx, ty + lineHeight, mTextPaint);
            startAngle += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP;
                // without a listener the default handling applies instead.
                return true;
            case MotionEvent.ACTION_UP:
                int position = getSliceAt(event.getX(), event.getY());
                if (position >= 0) {
                    mListener.onClick(position);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The index of the slice under the point, or -1 when the point is outside the pie.
     */
    private int getSliceAt(float x, float y) {
        float total = getTotal();
        float dx = x - mPieRect.centerX();
        float dy = y - mPieRect.centerY();
        if (total <= 0 || dx * dx + dy * dy > mRadius * mRadius) {
            return -1;
        }
        // Angle of the point measured clockwise from the first slice's start.
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE;
        // Folds the angle into 0..360: a point straight up gives atan2 -90 and angle 0, while one
        // to the left gives 180 + 90 = 270, which with sweeps 108, 180 and 72 (ends 108, 288, 360)
        // lands in slice 1.
        angle = (angle % 360f + 360f) % 360f;
        float end = 0;
        for (int i = 0; i < mDataList.size(); i++) {
            end += mDataList.get(i).getValue() / total * 360f;
            if (angle < end) {
                return i;
            }
        }
        // Catches angles past the last cumulative end, as when rounding leaves that end just below
        // 360; such taps go to the last slice.
        return mDataList.size() - 1;
    }
}
