/*
 * Adapter over AbstractListItemData rows. It is built either from a List passed straight to
 * SimpleListAdapter or from an array that is copied into a new list.
 */
package elmero.uiframe.datafactory;

import java.util.ArrayList;
import java.util.List;

import elmero.uiframe.item.AbstractListItemData;

public class AbstractListItemBaseAdapter extends SimpleListAdapter<AbstractListItemData> {

	public AbstractListItemBaseAdapter(
			List<AbstractListItemData> listitemdatalist) {
		super(listitemdatalist);
	}

	public AbstractListItemBaseAdapter(AbstractListItemData[] list) {
		// Starts the adapter empty, then adds the copied rows through addDataList with false. A
		// null array throws NullPointerException in the loop.
		super(null);
		List<AbstractListItemData> mlist = new ArrayList<AbstractListItemData>();
		for (AbstractListItemData m : list) {
			mlist.add(m);
		}
		this.addDataList(mlist, false);
	}
}
