/*
 * Draws a background circle, a wave-topped fill clipped to it and the progress text. The
 * constructor reads radius, colours, text size, progress and maximum from layout attributes, with
 * defaults when absent. onMeasure asks for the circle's diameter plus padding, and onDraw rebuilds
 * the wave path every frame from the current values, so setProgress only stores the number and
 * invalidates.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zentezo.helppoor.R;

import elmero.util.UIUtil;

/**
 * 水波进度
 * A circle filled from the bottom up to progress / maxProgress, the surface drawn as a wave, with
 * the progress written in the middle as a whole percentage. Sizes and colours come from the
 * WaveProgressView attributes.
 */
public class WaveProgressView extends View {

    private float mWaveRadius;
    private float mProgress;
    private float mMaxProgress;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCirclePath = new Path();
    private final Path mWavePath = new Path();
    private final Rect mTextBounds = new Rect();

    public WaveProgressView(Context context) {
        this(context, null);
    }

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveProgressView);
        mWaveRadius = a.getDimension(R.styleable.WaveProgressView_wave_radius, UIUtil.dip2px(context, 40));
        mCirclePaint.setColor(a.getColor(R.styleable.WaveProgressView_radius_color, 0xFFE5E5E5));
        mWavePaint.setColor(a.getColor(R.styleable.WaveProgressView_progress_color, 0xFF01CA62));
        mTextPaint.setColor(a.getColor(R.styleable.WaveProgressView_progress_text_color, 0xFF333333));
        mTextPaint.setTextSize(a.getDimension(R.styleable.WaveProgressView_progress_text_size,
                UIUtil.dip2px(context, 14)));
        mProgress = a.getFloat(R.styleable.WaveProgressView_progress, 0);
        mMaxProgress = a.getFloat(R.styleable.WaveProgressView_maxProgress, 100);
        // The TypedArray is recycled once all attributes are read, so no attribute may be read
        // after this line.
        a.recycle();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mWavePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Progress in the same unit as maxProgress (100 unless the layout says otherwise).
     */
    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (mWaveRadius * 2);
        // resolveSize gives the wanted size unless the parent's spec is exact or smaller, so a
        // 40dp radius asks for 80dp plus padding each way.
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The drawn radius is the attribute radius, shrunk when the view ends up too small to hold
        // it.
        float radius = Math.min(mWaveRadius, Math.min(width, height) / 2);
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;

        canvas.drawCircle(cx, cy, radius, mCirclePaint);

        // Out-of-range ratios (above 1, below 0 or not a number) are drawn as full or empty.
        float ratio = mMaxProgress > 0 ? mProgress / mMaxProgress : 0;
        if (!(ratio > 0)) {
            ratio = 0;
        } else if (ratio > 1) {
            ratio = 1;
        }
        if (ratio > 0) {
            float left = cx - radius;
            float bottom = cy + radius;
            // With radius 40 at progress 25 of 100, the ratio is 0.25, so the surface sits 20
            // above the bottom of the circle.
            float level = bottom - ratio * radius * 2;
            // Two crests across the circle, their height a tenth of the radius, flattened near
            // empty and full so the wave stays inside the circle.
            float amplitude = radius / 10 * (float) Math.sin(Math.PI * ratio);
            float waveLength = radius;
            mWavePath.reset();
            mWavePath.moveTo(left, level);
            // Each pass adds one wavelength as two half-length curves, a crest (negative y is up)
            // then a trough; a diameter of twice the radius takes two passes, and any overshoot is
            // cut by the clip.
            for (float x = left; x < cx + radius; x += waveLength) {
                mWavePath.rQuadTo(waveLength / 4, -amplitude, waveLength / 2, 0);
                mWavePath.rQuadTo(waveLength / 4, amplitude, waveLength / 2, 0);
            }
            // Closing down the right side and along the bottom turns the wave line into a filled
            // shape; its square corners are trimmed by the circle clip.
            mWavePath.lineTo(cx + radius, bottom);
            mWavePath.lineTo(left, bottom);
            mWavePath.close();

            mCirclePath.reset();
            mCirclePath.addCircle(cx, cy, radius, Path.Direction.CW);
            // save and restore confine the clip to the wave, so the text below draws unclipped.
            canvas.save();
            canvas.clipPath(mCirclePath);
            canvas.drawPath(mWavePath, mWavePaint);
            canvas.restore();
        }

        // The text uses the raw progress truncated, not the clamped ratio, so 42.9 shows "42%" and
        // 150 shows "150%" over a full circle.
        String text = (int) mProgress + "%";
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        canvas.drawText(text, cx, cy + mTextBounds.height() / 2f, mTextPaint);
    }
}
