/*
 * TabHostWidgetPoor that hides its tab widget before each measure, so pages show without the tab
 * strip.
 */
package com.zentezo.helppoor.widget.TabWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

public class SlidePagerHostPoor extends TabHostWidgetPoor
{

	public SlidePagerHostPoor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidePagerHostPoor(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Done before super.onMeasure so GONE is in place when the children are measured.
		hideTabWidget();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	void hideTabWidget()
	{
		TabWidget tabwidget = getTabWidget();
		if (tabwidget != null)
		{
			tabwidget.setVisibility(View.GONE);
		}
	}

}
