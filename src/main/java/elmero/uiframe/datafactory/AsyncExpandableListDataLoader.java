/*
 * Expandable-list factory for asynchronous loading. Subclasses start and cancel the work through
 * startLoader and cancel, and report through the listener given at construction, either with ready
 * rows plus a previous-URL string or with an empty-result signal.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import java.util.List;

import elmero.proguard.IProguard;
import elmero.uiframe.item.AbstractExpandableListItemData;

public abstract class AsyncExpandableListDataLoader extends AbstractExpandableListDataFactory {

	protected ExpandableListItemListener mListener;

	public interface ExpandableListItemListener extends IProguard.ProtectMembers {
		void onListItemReady(List<AbstractExpandableListItemData> listItems, String prevUrl);
		void onEmptyListItem();
	}
	
	public AsyncExpandableListDataLoader(Activity activity, ExpandableListItemListener listener) {
		super(activity);
		this.mListener = listener;
	}

	public boolean showErrorMsg(String errmsg, int code)
	{
		return false;
	}
	
	public abstract void startLoader();
	
	public abstract void cancel();
	
}
