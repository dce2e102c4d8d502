/*
 * The container panel set to vertical orientation, with children gravity-aligned to the top and
 * start.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;

public class VerticalContainerPanelItem extends HorizontalContainerPanelItem
{
	
	public VerticalContainerPanelItem(Activity activity, AbstractListItemData[] abstractListItemDatas)
	{
		super(activity, abstractListItemDatas);
		mOrientation = LinearLayout.VERTICAL; 
		mMyGravity = Gravity.TOP | Gravity.START;
	}
}
