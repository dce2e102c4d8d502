/*
 * List data factory that keeps a caller-supplied Collection as its source, which may be null, and
 * leaves subclasses to build list rows from it in readItems.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import java.util.Collection;
import java.util.List;

import elmero.uiframe.item.AbstractListItemData;

public abstract class AbstractMemListDataFactory extends AbstractListDataFactory {

	protected Collection<Object> mListData = null;
	
	public AbstractMemListDataFactory(Activity activity, Collection list) {
		super(activity);
		this.mListData = list;
	}
	
	@SuppressWarnings("unchecked")
	public abstract List<AbstractListItemData> readItems();
	
}
