/*
 * Recycler counterpart of the in-memory list factory. It stores the raw Collection it is given as
 * is, with no type check, and subclasses map it to list item rows in readItems.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import java.util.Collection;
import java.util.List;

import elmero.uiframe.item.AbstractListItemData;

public abstract class AbstractMemRecyclerDataFactory extends AbstractRecyclerDataFactory {

	protected Collection<Object> mListData = null;
	
	public AbstractMemRecyclerDataFactory(Activity activity, Collection list) {
		super(activity);
		this.mListData = list;
	}
	
	@SuppressWarnings("unchecked")
	public abstract List<AbstractListItemData> readItems();
	
}
