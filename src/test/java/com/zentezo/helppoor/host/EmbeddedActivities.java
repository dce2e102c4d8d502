/*
 * Replaces LocalActivityManager's handling of embedded activities with a table of per-id records
 * and one group state. The host calls dispatchCreate, startActivity, the resume, pause and stop
 * dispatches, and dispatchDestroy. Each call sets groupState, then moveToState steps the affected
 * records through CREATED, STARTED and RESUMED with their ActivityController. launch builds an
 * activity under the group activity as parent, using any saved bundle, and performDestroy runs
 * whatever teardown is left. In single mode, read from the real manager, only the resumed record
 * follows the group's resume and pause.
 */
package com.zentezo.helppoor.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host setting (robolectric.properties): LocalActivityManager, which embeds the activities of a
 * tab screen in its window, starts them through ActivityThread.startActivityNow, which the
 * Robolectric host cannot run. This shadow keeps the platform's states and rules (single mode
 * pauses the previous activity; the same intent under the same id reuses the activity; another
 * one replaces it) and drives each embedded activity with Robolectric's ActivityController, with
 * the group as its parent. The embedded windows are not added to the window manager: the caller
 * (TabHost) places their decor views, as on a device.
 */
@Implements(LocalActivityManager.class)
public class EmbeddedActivities {

	/**
	 * Ordered numbers, so moveToState and performDestroy can compare states with >= and <=;
	 * DESTROYED sits above all.
	 */
	private static final int INITIALIZING = 0;
	private static final int CREATED = 1;
	private static final int STARTED = 2;
	private static final int RESUMED = 3;
	private static final int DESTROYED = 5;

	/**
	 * One per id: the intent that built the activity, its controller, window and state, plus a
	 * bundle kept while it is stopped or waiting to be relaunched.
	 */
	private static final class Record {
		final String id;
		Intent intent;
		ActivityController<? extends Activity> controller;
		Activity activity;
		Window window;
		Bundle instanceState;
		int state = INITIALIZING;

		Record(String id) {
			this.id = id;
		}
	}

	/**
	 * The real manager, read only for its mParent and mSingleMode fields.
	 */
	@RealObject
	private LocalActivityManager realManager;

	/**
	 * LinkedHashMap keeps start order, so resume, stop, save and destroy visit records in the
	 * order they were added.
	 */
	private final Map<String, Record> records = new LinkedHashMap<String, Record>();
	/**
	 * Set only in single mode: the record last started, which the group resumes and pauses.
	 */
	private Record resumed;
	private int groupState = INITIALIZING;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// dispatchCreate must run first; until then groupState is still INITIALIZING.
		if (groupState == INITIALIZING) {
			throw new IllegalStateException("Activities can't be added until the containing group has been created.");
		}
		Record r = records.get(id);
		boolean adding = r == null;
		if (adding) {
			r = new Record(id);
		}
		// Starting another id while the group is resumed pauses the current one first, so only one
		// record is resumed at a time.
		if (singleMode() && resumed != null && resumed != r && groupState == RESUMED) {
			moveToState(resumed, STARTED);
		}
		if (adding) {
			records.put(id, r);
		} else if (r.activity != null) {
			// filterEquals ignores extras. The same intent without CLEAR_TOP keeps the existing
			// activity, swaps in the new intent and brings it to the group's state.
			boolean sameIntent = r.intent != null && r.intent.filterEquals(intent);
			if (sameIntent && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
				r.intent = intent;
				moveToState(r, groupState);
				if (singleMode()) {
					resumed = r;
				}
				return r.window;
			}
			// Any other intent, or CLEAR_TOP, destroys the old activity with finish, which drops
			// its saved bundle, and builds a new one below.
			performDestroy(r, true);
		}
		r.intent = intent;
		// Resetting a DESTROYED record makes moveToState launch it instead of returning early.
		r.state = INITIALIZING;
		moveToState(r, groupState);
		if (singleMode()) {
			resumed = r;
		}
		return r.window;
	}

	private void moveToState(Record r, int desired) {
		// A destroyed record comes back only through startActivity, which resets its state first.
		if (r.state == DESTROYED) {
			return;
		}
		// A new record is always created and started, then resumed if asked. Even when the group
		// is only CREATED, the record ends at STARTED.
		if (r.state == INITIALIZING) {
			launch(r);
			r.state = STARTED;
			if (desired == RESUMED) {
				r.controller.resume();
				r.state = RESUMED;
			}
			return;
		}
		if (r.state == CREATED && desired >= STARTED) {
			// performRestart(true) also starts the activity
			r.controller.restart();
			r.state = STARTED;
		}
		// The steps fall through, so one call can cover several. CREATED to RESUMED restarts and
		// then resumes; RESUMED to CREATED pauses, saves and then stops.
		if (r.state == STARTED && desired == RESUMED) {
			r.controller.resume();
			r.state = RESUMED;
		}
		if (r.state == RESUMED && desired <= STARTED) {
			r.controller.pause();
			r.state = STARTED;
		}
		if (r.state == STARTED && desired == CREATED) {
			// State is saved once before stopping and kept for a later launch; an existing bundle
			// is not overwritten.
			if (r.instanceState == null) {
				r.instanceState = new Bundle();
				r.controller.saveInstanceState(r.instanceState);
			}
			r.controller.stop();
			r.state = CREATED;
		}
	}

	private void launch(Record r) {
		Class<? extends Activity> cls;
		try {
			// The intent must name an explicit component, since the class is loaded by that name.
			cls = Class.forName(r.intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no activity class for " + r.intent, e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, r.intent);
		Activity activity = controller.get();
		// Activity.isChild() reads the field; Robolectric answers getParent() from its shadow.
		setField(activity, "mParent", parent());
		Shadows.shadowOf(activity).setParent(parent());
		// The record's id goes into mEmbeddedID before create runs.
		setField(activity, "mEmbeddedID", r.id);
		Bundle state = r.instanceState;
		// Uses the saved bundle, or null on a first launch. The chain creates, starts and
		// post-creates; resuming is left to moveToState.
		controller.create(state).start().postCreate(state);
		r.controller = controller;
		r.activity = activity;
		r.window = activity.getWindow();
		// The bundle is used up by this launch, so a later stop saves fresh state.
		r.instanceState = null;
	}

	private Window performDestroy(Record r, boolean finish) {
		Window win = r.window;
		// Tears down only what ran: pause if resumed, stop if at least started, then destroy. A
		// record that never launched skips the controller.
		if (r.controller != null && r.state != DESTROYED) {
			if (r.state == RESUMED) {
				r.controller.pause();
			}
			if (r.state >= STARTED) {
				r.controller.stop();
			}
			r.controller.destroy();
		}
		r.controller = null;
		r.activity = null;
		r.window = null;
		// Without finish the saved bundle survives for a relaunch under the same id.
		if (finish) {
			r.instanceState = null;
		}
		r.state = DESTROYED;
		return win;
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		Record r = records.get(id);
		Window win = null;
		if (r != null) {
			win = performDestroy(r, finish);
			// Only finishing removes the record; otherwise it stays, DESTROYED, with its bundle.
			if (finish) {
				records.remove(id);
			}
		}
		return win;
	}

	@Implementation
	protected Activity getCurrentActivity() {
		// resumed is set only in single mode, so in multiple mode this is always null.
		return resumed != null ? resumed.activity : null;
	}

	@Implementation
	protected String getCurrentId() {
		return resumed != null ? resumed.id : null;
	}

	@Implementation
	protected Activity getActivity(String id) {
		Record r = records.get(id);
		return r != null ? r.activity : null;
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
		// Each saved entry becomes a record holding only its bundle. The next startActivity for
		// that id launches with that state.
		if (state != null) {
			for (String id : state.keySet()) {
				Bundle saved = state.getBundle(id);
				if (saved != null && !records.containsKey(id)) {
					Record r = new Record(id);
					r.instanceState = saved;
					records.put(id, r);
				}
			}
		}
		groupState = CREATED;
	}

	@Implementation
	protected Bundle saveInstanceState() {
		Bundle state = null;
		for (Record r : records.values()) {
			// A resumed activity has not saved yet, so it saves now; stopped ones saved before
			// stopping. Records with no bundle are left out, and the result is null when none has
			// one.
			if (r.instanceState == null && r.state == RESUMED) {
				r.instanceState = new Bundle();
				r.controller.saveInstanceState(r.instanceState);
			}
			if (r.instanceState != null) {
				if (state == null) {
					state = new Bundle();
				}
				state.putBundle(r.id, r.instanceState);
			}
		}
		return state;
	}

	@Implementation
	protected void dispatchResume() {
		groupState = RESUMED;
		if (singleMode()) {
			if (resumed != null) {
				moveToState(resumed, RESUMED);
			}
		} else {
			// Walks a copy so the map cannot change under the loop while lifecycle calls run.
			for (Record r : new ArrayList<Record>(records.values())) {
				moveToState(r, RESUMED);
			}
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		// The group drops to STARTED; in multiple mode only resumed records are paused.
		groupState = STARTED;
		if (singleMode()) {
			if (resumed != null) {
				moveToState(resumed, STARTED);
			}
		} else {
			for (Record r : new ArrayList<Record>(records.values())) {
				if (r.state == RESUMED) {
					moveToState(r, STARTED);
				}
			}
		}
	}

	@Implementation
	protected void dispatchStop() {
		// In both modes every record is stopped, and its state is saved if it has none.
		groupState = CREATED;
		for (Record r : new ArrayList<Record>(records.values())) {
			moveToState(r, CREATED);
		}
	}

	@Implementation
	protected void removeAllActivities() {
		dispatchDestroy(true);
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		// Walks a copy; afterwards all records and the resumed pointer are dropped, whether or not
		// finishing.
		List<Record> all = new ArrayList<Record>(records.values());
		for (Record r : all) {
			performDestroy(r, finishing);
		}
		records.clear();
		resumed = null;
		groupState = DESTROYED;
	}

	private Activity parent() {
		return (Activity) getField(realManager, "mParent");
	}

	private boolean singleMode() {
		// Read from the real manager's field on every call.
		return (Boolean) getField(realManager, "mSingleMode");
	}

	/**
	 * Any reflection failure, a missing field included, surfaces as IllegalStateException.
	 */
	private static Object getField(Object target, String name) {
		try {
			Field f = declared(target.getClass(), name);
			return f.get(target);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setField(Object target, String name, Object value) {
		try {
			declared(target.getClass(), name).set(target, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field declared(Class<?> c, String name) throws NoSuchFieldException {
		// Walks from the class up toward Object, so a field declared in a superclass such as
		// Activity is found on a subclass instance.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}
}
