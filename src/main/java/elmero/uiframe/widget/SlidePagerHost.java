/*
 * Hides the inherited tab widget before every measure pass by setting it to GONE, so the pager is
 * measured without tabs.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

public class SlidePagerHost extends TabPagerHost{

	public SlidePagerHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidePagerHost(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		hideTabWidget();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	void hideTabWidget() {
		TabWidget tabwidget = getTabWidget();
		if (tabwidget != null) {
			tabwidget.setVisibility(View.GONE);
		}
	}
}
