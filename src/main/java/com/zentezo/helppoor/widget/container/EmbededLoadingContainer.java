/*
 * Makes a LinearLayout that, when its direct parent is a ListView, stretches its height to fill
 * the ListView space left below the rows placed before it. onMeasure first measures normally. It
 * then re-measures each earlier sibling at this view's width, sums their heights, and keeps the
 * larger of its own height and the space that remains. Under any other parent it measures like a
 * plain LinearLayout.
 */
package com.zentezo.helppoor.widget.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;

import elmero.util.AspLog;

/**
 * 嵌入式载入框架. 父容器为ListView,当ListViwe的滑动位置在还没有被自己占满的时候即显示.<br>
 * <b>使用要求:</b><br>
 * 该容器必须作为ListView的子结点才有效.
 */
public class EmbededLoadingContainer extends LinearLayout {

	public EmbededLoadingContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewParent parent = getParent();
		if (parent instanceof ListView) {

			ListView listView = (ListView) parent;
			// The final width comes from the spec size, not from the width that super.onMeasure
			// measured.
			final int width = View.MeasureSpec.getSize(widthMeasureSpec);
			final int oldHeight = getMeasuredHeight();
			int usedHeight = 0;

			// Reads the ListView's measured height as it stands at the moment this child is
			// measured.
			final int containerHeight = listView.getMeasuredHeight();
			AspLog.v("view params:",
					listView.getHeight() + ","
							+ listView.getMeasuredHeight() + ","
							+ listView.getTop() + "," + listView.getBottom());

			// 遍历其父容器其余子结点,计算剩余空间
			int n = listView.indexOfChild(this);
			for (int i = 0; i < n; i++) {
				View subView = listView.getChildAt(i);
				// An unspecified height lets each row report its full natural height, and the
				// exact width matches this view's width.
				int hh = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int ww = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				subView.measure(ww, hh);
				usedHeight += subView.getMeasuredHeight();
			}

			int leftHeight = containerHeight - usedHeight;
			// Example: ListView 800, rows above 300, so 500 is left; an own height of 120 grows to
			// 500. If the rows take 750, then 50 < 120 and 120 stays.
			if (leftHeight > oldHeight) {
				setMeasuredDimension(width, leftHeight);
			}

		}

	}

}
