package elmero.uiframe.datafactory;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LayoutRecycler, used by the listbrowser to save inflated views with the key
 * of layoutid, it means all the view with the same layout will be store and
 * retrieved in this scrap.
 * 
 */
public class LayoutRecycler
{
    /**
     * Created on first addLayout, so it stays null until a view is stored.
     */
    private Map<Integer, List<View>> mRecycledLayouts;

    public void addLayout(int layoutid, View scrapview)
    {
        if (mRecycledLayouts == null)
        {
            mRecycledLayouts = new HashMap<Integer, List<View>>();
        }

        List<View> scrapViews = mRecycledLayouts.get(layoutid);
        if (scrapViews == null)
        {
            scrapViews = new ArrayList<View>();
            scrapViews.add(scrapview);
            mRecycledLayouts.put(layoutid, scrapViews);
        }
        else if (!scrapViews.contains(scrapview))
        {
            // Skips a view already in the list so it cannot be handed out twice.
            scrapViews.add(scrapview);
        }
    }

    public View getViewFromScrap(int layoutid)
    {
        View view = null;
        if (mRecycledLayouts != null)
        {
            List<View> scrapViews = mRecycledLayouts.get(layoutid);
            if (scrapViews != null && scrapViews.size() != 0)
            {
                // Removing the view means each stored view is returned only once; the oldest goes
                // first.
                view = scrapViews.remove(0);
            }
        }
        // Null when nothing is stored for this layout id.
        return view;
    }
}
