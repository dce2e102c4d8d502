/*
 * Expandable-list data factory over an in-memory collection. The constructor stores the raw
 * Collection it is given without a type check, and subclasses turn it into expandable rows in
 * readItems.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import java.util.Collection;
import java.util.List;

import elmero.uiframe.item.AbstractExpandableListItemData;

public abstract class AbstractMemExpandableListDataFactory extends AbstractExpandableListDataFactory {

	protected Collection<Object> mListData = null;
	
	public AbstractMemExpandableListDataFactory(Activity activity, Collection list) {
		super(activity);
		this.mListData = list;
	}
	
	@SuppressWarnings("unchecked")
	public abstract List<AbstractExpandableListItemData> readItems();
	
}
