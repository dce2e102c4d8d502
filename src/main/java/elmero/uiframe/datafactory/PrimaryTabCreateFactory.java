/*
 * Fills in a default layout id on the caller activity's intent before the base setup runs: the
 * secondary top-tab layout when the parent is a TabFrameActivity, the top-level one otherwise.
 * Each tab indicator is inflated from the top-bar tab layout and labelled with the tab name, or
 * with its name resource when the name is empty.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import elmero.uiframe.R;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.baseactivity.TabFrameActivity;
import elmero.uiframe.util.IntentUtil;

public abstract class PrimaryTabCreateFactory extends SimpleTabCreateFactory
{
    protected PrimaryTabCreateFactory(TabBrowserActivity activity)
    {
        super(activity);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState)
    {
        Intent intent = mCallerActivity.getIntent();
        int layoutid = IntentUtil.getLayoutID(intent);
        // An id of zero or less counts as unset, so an id the caller put on the intent is kept.
        if (layoutid <= 0)
        {
        	Activity parent = mCallerActivity.getParent();
        	if(parent != null && parent instanceof TabFrameActivity)
        		IntentUtil.setLayoutID(intent, R.layout.uif_toptab_secondary_activity);
        	else
        		IntentUtil.setLayoutID(intent, R.layout.uif_toptab_activity);
        }
        // Runs after the default is stored, so the base setup reads a set layout id.
        super.onActivityCreate(savedInstanceState);
    }

    @Override
    protected View createIndicatorView(TabCreateSpec tab, int tabpos) 
    {
    	View indicatorView = mCallerActivity.getLayoutInflater().inflate(R.layout.uif_topbar_tab, null);
		TextView textView = (TextView)indicatorView.findViewById(R.id.toptab_text);
    	// An exception while setting the label is printed and swallowed, so the indicator is still
    	// returned, possibly without text.
    	try {
            if (TextUtils.isEmpty(tab.mTabName))
            {
            	textView.setText(tab.mTabNameRes);
            }
            else
            {
            	textView.setText(tab.mTabName);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return indicatorView;
    }
}
