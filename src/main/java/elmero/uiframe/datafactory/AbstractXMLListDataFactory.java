/*
 * In-memory list factory whose subclasses load rows from a URL in readItems(String), which may
 * throw, and must supply page info. With the one-argument constructor the backing collection is
 * null, and canReplaceCache defaults to false.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import java.util.Collection;
import java.util.List;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;

public abstract class AbstractXMLListDataFactory extends
		AbstractMemListDataFactory {

	public AbstractXMLListDataFactory(Activity activity, Collection list) {
		super(activity, list);
	}

	public AbstractXMLListDataFactory(Activity activity) {
		super(activity, null);
	}

	@SuppressWarnings("unchecked")
	public abstract List<AbstractListItemData> readItems(String url) throws Exception;

	public boolean canReplaceCache() {
		return false;
	}

	public abstract PageInfo getPageInfo();
}
