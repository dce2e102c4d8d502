/*
 * In-memory expandable factory whose subclasses read rows from a URL through a readItems that may
 * throw. The one-argument constructor starts with no collection, and canReplaceCache returns false
 * unless overridden.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import java.util.Collection;
import java.util.List;

import elmero.uiframe.item.AbstractExpandableListItemData;

public abstract class AbstractXMLExpandableListDataFactory extends
		AbstractMemExpandableListDataFactory {

	public AbstractXMLExpandableListDataFactory(Activity activity) {
		super(activity, null);
	}

	public AbstractXMLExpandableListDataFactory(Activity activity,
			Collection list) {
		super(activity, list);
	}

	public abstract List<AbstractExpandableListItemData> readItems(String url) throws Exception;

	public boolean canReplaceCache() {
		return false;
	}
}
