/*
 * Base for builders that produce a collection of list items; the Activity given at construction is
 * kept for subclasses to use.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import java.util.Collection;

import elmero.proguard.IProguard;

public abstract class AbstractListItemCreator implements IProguard.ProtectConstructs {

	protected Activity mActivity;
	
	public AbstractListItemCreator(Activity activity) {
		mActivity = activity;
	}
	
	public abstract Collection createListItems();
	
}
