/*
 * List factory for asynchronous loading. Subclasses run and stop the load in startLoader and
 * cancel, then call the constructor's listener with the ready rows and a previous-URL string, or
 * signal an empty result.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import java.util.List;

import elmero.proguard.IProguard;
import elmero.uiframe.item.AbstractListItemData;

public abstract class AsyncListDataLoader extends AbstractListDataFactory {

	protected ListItemListener mListener;
	
	public interface ListItemListener extends IProguard.ProtectMembers {
		void onListItemReady(List<AbstractListItemData> listItems, String prevUrl);
		void onEmptyListItem();
	}
	
	public AsyncListDataLoader(Activity activity, ListItemListener listener) {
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
