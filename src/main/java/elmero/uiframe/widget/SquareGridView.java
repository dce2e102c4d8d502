/*
 * Sizes a grid so that each cell is as tall as its column is wide. It uses the width from the
 * previous measure pass and caches the computed height until that width changes, then never
 * reports less than the height the parent offers.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SquareGridView extends EmbededGridView {

	public SquareGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareGridView(Context context) {
		super(context);
	}

	@Override
	protected void measueMe(int widthMeasureSpec, int heightMeasureSpec){
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Cached, and measured again after the width, columns or spacing change; zero columns
		// would throw ArithmeticException.
		if (getMeasuredWidth() != mLastWidth) {
			mLastWidth = getMeasuredWidth();
			mMeasuredHeight = 0;
		}
		if (mMeasuredHeight == 0) {
			int ItemCount = this.getCount();
			int ColumnCount = getColumnCount();
			int RowCount = ItemCount/ColumnCount;
			if (ItemCount%ColumnCount != 0) RowCount++;
			// Example: width 400, no padding, 3 columns, spacing 5 gives (400 - 10) / 3 = 130; 7
			// items make 3 rows, so the height is 130 + 3 * 130 = 520, including one extra unit.
			mUnitWidth = getMeasuredWidth()  - getListPaddingLeft() - getListPaddingRight() - (ColumnCount - 1) * mHorizontalSpacing;
			mUnitWidth /= ColumnCount;
			mMeasuredHeight = mUnitWidth;
			for (int k = 0; k < RowCount; k++)
				mMeasuredHeight += mUnitWidth;
		}
		setMeasuredDimension(widthSize, Math.max(MeasureSpec.getSize(heightMeasureSpec), mMeasuredHeight));
	}		
}
