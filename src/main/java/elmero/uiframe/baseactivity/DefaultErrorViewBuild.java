/*
 * Builds a standalone error page from a layout, fills in the message and code, and wires one click
 * listener to both the button and the page. The same listener either asks a TitleBarActivity to
 * refresh or navigates back, depending on btn_goback.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import elmero.uiframe.R;
import elmero.util.AspLog;
import elmero.util.Utils;

public class DefaultErrorViewBuild {
	static public View buildErrorView(final Activity activity,final String  errmsg, int code, final boolean btn_goback) {
    	LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.uif_default_errorpage, null);
        TextView errmsgview = (TextView)v.findViewById(R.id.errmsg);
        TextView errcodeview = (TextView)v.findViewById(R.id.errcode);
		// The code line appears only if the label string is non-empty, e.g. the label followed by
		// 404; otherwise it stays invisible and keeps its space.
		String errcode      = activity.getString(R.string.text_loadingcode);
		if(!TextUtils.isEmpty(errcode))
		    errcodeview.setText(activity.getString(R.string.text_loadingcode) + code);
		else
			errcodeview.setVisibility(View.INVISIBLE);	
        if(!TextUtils.isEmpty(errmsg))
        	errmsgview.setText(errmsg);
        else {
            // An explicit message wins; otherwise -100 maps to poor network, -101 to timeout, 404
            // or 503 to a loading error, and anything else to generic network-error text.
            switch (code) {
			case -100:
				errmsgview.setText(R.string.text_networkpoor);
				break;
			case -101:
				errmsgview.setText(R.string.text_networktimeout);
				break;
			case 404:
			case 503:			
				errmsgview.setText(R.string.text_loadingerror);
				break;
			default:
	             if(TextUtils.isEmpty(errmsg))
	                    errmsgview.setText(R.string.text_networkerror);
	                else{
		            if(AspLog.isPrintLog)
		                errmsgview.setText(errmsg);
		            else
		                errmsgview.setText(R.string.text_networkerror);
	            }
			}
        }
        Button button = (Button)v.findViewById(R.id.refresh);
        // In refresh mode the button is GONE, so refresh comes from tapping anywhere on the page,
        // which shares the listener.
        if(button != null && !btn_goback)
            button.setVisibility(View.GONE);
        if(btn_goback)
        	button.setText(R.string.goback);
        View.OnClickListener listener = new View.OnClickListener() {
			
			public void onClick(View v) {
				// Clicks do nothing unless the activity is a TitleBarActivity.
				if(activity instanceof TitleBarActivity) {
					if(!btn_goback)
						((TitleBarActivity)activity).doRefresh();
					else if(!activity.isTaskRoot()) {
						// Only the button's own id passes, so in go-back mode taps on the page
						// background are ignored.
						if(v.getId() == R.id.refresh) {
							Activity root = Utils.getRootActivity(activity);
							// A top-level activity finishes itself; an embedded one sends a back
							// down/up key pair to the root activity so the host handles
							// navigation.
							if(activity.getParent() == null) {
								//如果不是嵌入的Activity就finish
								activity.finish();
							}else {
								KeyEvent backEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
								root.dispatchKeyEvent(backEvent);
								KeyEvent backEvent1 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
								root.dispatchKeyEvent(backEvent1);
							}
						}
					}
				}
			}
		};
        button.setOnClickListener(listener);
        v.setOnClickListener(listener);
        return v;
    }
}
