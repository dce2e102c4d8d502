/*
 * Shows the "no match" row as an expandable-list group by passing getView and updateView on to a
 * NoMatchListItemData that uses the default message. The group has no child items.
 */
package elmero.uiframe.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class NoMatchExpandableListItemData extends AbstractExpandableListItemData 
{
	NoMatchListItemData mListItemData = null;
	Context mContext = null;

	public NoMatchExpandableListItemData(Context context) 
	{
		super();
		mContext = context;
		mListItemData = new NoMatchListItemData(context);
	}

	public List<AbstractListItemData> getDataList()
	{
		return null; 
	}
	public View getView(int position, ViewGroup parent)
	{
		return mListItemData.getView(position, parent);
	}

	public void updateView(View view, int position, ViewGroup parent)
	{
		mListItemData.updateView(view, position, parent);
	}
}
