/*
 * Adds no behaviour: both constructors pass straight to PullRefreshLayout, so it acts exactly like
 * that layout.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.util.AttributeSet;

/** @deprecated 
 */
@Deprecated
public class NLPullRefreshView extends PullRefreshLayout {

	public NLPullRefreshView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	public NLPullRefreshView(Context context) {
		super(context);
	}
}
