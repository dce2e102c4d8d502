/*
 * Base for list items that own a child list; by default they are disabled, expandable and refuse
 * merges.
 */
package elmero.uiframe.item;

import java.util.List;

public abstract class AbstractExpandableListItemData extends AbstractListItemData {

	@Override
	public boolean isEnabled() {
		return false;
	}
	
	public boolean needExpandMe(){
		return true;
	}
	
	public boolean mergeFrom(AbstractExpandableListItemData anotherItemData){
		return false;
	}
	
	public abstract List<AbstractListItemData> getDataList();
	
	public boolean containsChild(AbstractListItemData itemdata){
		List<AbstractListItemData> itemListData = getDataList();
		// False when either the child list or the item is null.
		return itemListData != null && itemdata != null ? itemListData.contains(itemdata) : false;
	}
}
