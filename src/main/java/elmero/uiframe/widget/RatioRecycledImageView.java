/*
 * Image view whose layout height follows mScale. A positive ratio sets height to measured width
 * times the ratio, and -1 or -2 is written into the layout height as is; these are the values of
 * MATCH_PARENT and WRAP_CONTENT.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * mScale > 0 ：ImageView的高度=width * mScale
 *  -1 ：强制撑满父窗口
 *  -2 ：严格包裹，图片知道之后再调整布局
 */
public class RatioRecycledImageView extends RecycledImageView {

	/**
	 * Starts at -3 so the constructors' setHWRatio(-1.0) differs from it and requests a layout.
	 */
	double mScale = -3.0;

	public RatioRecycledImageView(Context context) {
		super(context);
		setHWRatio(-1.0);
	}

	public RatioRecycledImageView(Context context, double scale) {
		super(context);
		setHWRatio(scale);
	}

	public RatioRecycledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHWRatio(-1.0);
	}

	public RatioRecycledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHWRatio(-1.0);
	}
	
	public void setHWRatio(double hwscale){
		if(hwscale!=mScale)
		{
			mScale = hwscale;
			requestLayout();
		}
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup.LayoutParams lp = getLayoutParams();

		if(mScale > 0)
		{
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			if(width <= 0)
				return;

			// For example, width 400 and ratio 0.75 give 300; it measures again only when the
			// height changes.
			height = (int)(width * mScale);
			if (height != lp.height) { 
				lp.height = height;
				setLayoutParams(lp);

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if ((int)mScale == -1 || (int)mScale == -2)
		{
			// The int cast truncates, so a ratio of -1.5 is treated as -1.
			int height = (int)mScale;
			if (height != lp.height) { 
				lp.height = height;
				setLayoutParams(lp);

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
	
}
