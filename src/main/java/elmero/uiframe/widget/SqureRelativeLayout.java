/*
 * Keeps the layout square after each global layout pass. If the measured width and height differ,
 * the layout params are set to width by width, which requests another layout. Once the view is
 * square the listener changes nothing; it is added once per instance and never removed.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SqureRelativeLayout extends RelativeLayout {

	public SqureRelativeLayout(Context context) {
		super(context);
		init();
	}
	
	public SqureRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SqureRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
        	public void onGlobalLayout() { 
        		if(getMeasuredWidth()!=getMeasuredHeight()){
	        		android.view.ViewGroup.LayoutParams lp = getLayoutParams();
	        		lp.width = getMeasuredWidth();
	        		lp.height = getMeasuredWidth();
	        		setLayoutParams(lp);
        		}
        	} 
        });
	}
}
