/*
 * Supplies the list framework with an initial item collection that is always empty, a new list on
 * each call.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import elmero.uiframe.datafactory.AbstractListItemCreator;

public class DefaultItemCreator extends AbstractListItemCreator {
	
	
	public DefaultItemCreator(Activity callerActivity) {
		super(callerActivity);
	}
	@Override
	public Collection createListItems() {
		List<String> items = new ArrayList<String>();
		return items;
	}
}
