/*
 * Plain View with just the three standard constructors and no drawing or behaviour of its own.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DummyView extends View {
	public DummyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DummyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DummyView(Context context) {
		super(context);
	}

}
