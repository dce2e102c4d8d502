/*
 * Fills in a default layout id on the caller activity's intent before the base setup runs: the
 * top-level tab layout when the activity has no parent, the secondary one otherwise. Indicators
 * come from the top-bar tab layout, labelled with the tab name or, when it is empty, its name
 * resource, and styled with a secondary-tab background, white text and a divider after every tab
 * but the last.
 */
package elmero.uiframe.datafactory;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import elmero.uiframe.R;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.util.IntentUtil;

public abstract class SecondaryTabCreateFactory extends SimpleTabCreateFactory
{
    @Override
    public void onActivityCreate(Bundle savedInstanceState)
    {
        Intent intent = mCallerActivity.getIntent();
        int layoutid = IntentUtil.getLayoutID(intent);
        if (layoutid <= 0)
        {
        	// if has father group, use the secondary tab layout
        	// otherwise use the top-level tab layout
        	if(mCallerActivity.getParent() == null)
        		IntentUtil.setLayoutID(intent, R.layout.uif_toptab_activity);
        	else
        		IntentUtil.setLayoutID(intent, R.layout.uif_toptab_secondary_activity);
        }
        // Called only after the default id is on the intent, so the base setup sees it.
        super.onActivityCreate(savedInstanceState);
    }
    
    protected SecondaryTabCreateFactory(TabBrowserActivity activity)
    {
        super(activity);
    }

    @Override
    protected View createIndicatorView(TabCreateSpec tab, int tabpos) 
    {
    	View indicatorView = mCallerActivity.getLayoutInflater().inflate(R.layout.uif_topbar_tab, null);
		TextView textView = (TextView)indicatorView.findViewById(R.id.toptab_text);
        // Unlike the primary factory there is no try block here, so a failure to set the label
        // propagates to the caller.
        if (TextUtils.isEmpty(tab.mTabName))
        {
        	textView.setText(tab.mTabNameRes);
        }
        else
        {
        	textView.setText(tab.mTabName);
        }

		indicatorView.findViewById(R.id.tabcontent).setBackgroundResource(R.drawable.uif_selector_topbar_secondary_tab);
		// 0xffffffff is fully opaque white in ARGB.
		textView.setTextColor(0xffffffff);

		createDivder(indicatorView, tabpos);

        return indicatorView;
    }
    
    protected void createDivder(View indicatorView, int tabpos)
    {
    	// With mTabCount of 3, positions 0 and 1 show a divider and position 2 does not; the
    	// divider is only ever made visible, so the last tab keeps whatever state the layout gives
    	// it.
    	if(tabpos < mTabCount - 1)
    	{
	    	View dividerview = indicatorView.findViewById(R.id.divider);
	    	// The null check lets indicator layouts without a divider view pass through unchanged.
	    	if(dividerview != null)
	    		dividerview.setVisibility(View.VISIBLE);
    	}
    }
}
