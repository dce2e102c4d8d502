/*
 * Extends LocalActivityManager so that finishing a child also removes it from the manager's
 * private activity map and array, which it reads by reflection. It records started ids in start
 * order so that dispatchDestroy can destroy every child first, then call the parent's teardown.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Binder;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import elmero.util.AspLog;
import elmero.util.ReflectHelper;

/** 
 * LocalActivityManager with a stronger destroyActivity: finished activities are also
 * removed from the manager's internal records, and all started activities are
 * destroyed on dispatchDestroy.
 * */
public class LocalActivityManagerBugFixed extends LocalActivityManager {
	private static final String TAG = "LocalActivityManagerBugFixed";
	/**
	 * Refers to the superclass's private collections; both stay null if reflection fails, and the
	 * extra cleanup is then skipped.
	 */
	private Map<String, Binder> mInnerActivities = null;
	private ArrayList<Binder> mInnerActivityArray = null;   
	private Activity mParentActivity;
	/**
	 * Started ids in start order without duplicates, since addActivityId removes an existing copy
	 * first.
	 */
	private List<String> mActivityIdList;
	
	public LocalActivityManagerBugFixed(Activity parent, boolean singleMode) {
		super(parent, singleMode);
		mParentActivity = parent;
		mActivityIdList = new ArrayList<String>();
		try {
			mInnerActivities = (Map<String, Binder>) ReflectHelper.getDeclaredFieldValue(this, LocalActivityManager.class.getName(), "mActivities");
			mInnerActivityArray =  (ArrayList<Binder>) ReflectHelper.getDeclaredFieldValue(this, LocalActivityManager.class.getName(), "mActivityArray");
		} catch (Exception e) {
			AspLog.e(TAG, "LocalActivityManager has no field mActivities or mActivityArray ?");
		}
	}
	
	private void addActivityId(String id) {
		removeActivityId(id);
		mActivityIdList.add(id);
	}
	
	private void removeActivityId(String id) {
		// Breaks right after removing, so iteration never continues on the changed list.
		for (String s : mActivityIdList) {
			if (s.equals(id)) {
				mActivityIdList.remove(s);
				break;
			}
		}
	}

	@Override
	public Window destroyActivity(String id, boolean finish) {
		if (finish) {
			removeActivityId(id);
		}
		
		Object o = null;
		if (mInnerActivities != null) {
			// The record is fetched before super.destroyActivity so that it can still be removed
			// from the array afterwards.
			o = ReflectHelper.callMethod(mInnerActivities, "get",
					new Class[]{Object.class},
					new Object[]{id});
		}
		
		Window win = super.destroyActivity(id, finish);
		if (finish) {
			/* drop the record from the internal collections as well */
			if (mInnerActivities != null) {
				mInnerActivities.remove(id);
			}
			if (mInnerActivityArray != null && o != null) {
				mInnerActivityArray.remove(o);
			}
		}
		return win;
	}

	@Override
	public void dispatchDestroy(boolean finishing) {
		/* destroyActivity may call removeActivityId(name);
		 * use copy list to prevent ConcurrentModificationException
		 * */
		List<String> cpyList = new ArrayList<String>();
		// The list is emptied into a copy because destroyActivity removes ids from it while the
		// loop runs.
		while (mActivityIdList.size() > 0) {
			cpyList.add(mActivityIdList.remove(0));
		}
		
		for (String s : cpyList) {
			destroyActivity(s, finishing);
		}
		super.dispatchDestroy(finishing);
	}

	@Override
	public Window startActivity(String id, Intent intent) {
		Window w = super.startActivity(id, intent);
		// Recorded after the super call, so a restarted id moves to the end of the list.
		addActivityId(id);
		return w;
	}
	
}
