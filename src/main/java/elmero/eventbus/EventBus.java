/*
 * A static registry of subscriptions, shared by every bus instance. postEvent first collects the
 * matching subscriptions, then delivers to each on the main thread. When called from another
 * thread it posts through a main-looper Handler that is made on first use. Before each callback,
 * isAlive checks again that the subscription is still listed and its owner activity is still
 * usable, since it may have ended between post and delivery.
 */
package elmero.eventbus;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide event bus. Events are plain objects; postEvent hands one to every live
 * subscription made for its class (subscriptions are made through ManagedEventBus).
 */
public class EventBus {

	/** One subscriber's interest in one event class, ended with its owner activity. */
	static final class Subscription {
		final EventBus bus;
		final Activity owner;
		final Object subscriber;
		final Class<?> eventClass;
		final EventThread thread;
		final ObserverCallback callback;

		Subscription(EventBus bus, Activity owner, Object subscriber, Class<?> eventClass,
				EventThread thread, ObserverCallback callback) {
			this.bus = bus;
			this.owner = owner;
			this.subscriber = subscriber;
			this.eventClass = eventClass;
			this.thread = thread;
			this.callback = callback;
		}
	}

	/**
	 * Copy-on-write, so iterating while others add or remove never throws
	 * ConcurrentModificationException; each loop walks a snapshot.
	 */
	static final List<Subscription> sSubscriptions = new CopyOnWriteArrayList<Subscription>();

	private static Handler sMainHandler;

	/**
	 * Delivers event to every live subscription whose event class it is an instance of, on the
	 * subscription's thread.
	 */
	public static void postEvent(Object event) {
		if (event == null)
			return;
		List<Subscription> targets = new ArrayList<Subscription>();
		for (Subscription s : sSubscriptions) {
			// isInstance also matches subclasses, so a subscription for Object receives every
			// event.
			if (s.eventClass.isInstance(event))
				targets.add(s);
		}
		for (Subscription s : targets) {
			deliver(s, event);
		}
	}

	/**
	 * Whether the subscription may still receive events: it has not been dropped, and its owner
	 * activity (if any) is neither finishing nor destroyed. A dead one is dropped.
	 */
	static boolean isAlive(Subscription s) {
		// contains compares by identity here, because Subscription does not override equals.
		if (!sSubscriptions.contains(s))
			return false;
		if (s.owner != null && (s.owner.isFinishing() || s.owner.isDestroyed())) {
			sSubscriptions.remove(s);
			return false;
		}
		return true;
	}

	private static void deliver(final Subscription s, final Object event) {
		// EventThread.MAIN_THREAD is the only delivery thread
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (isAlive(s))
				s.callback.handleBusEvent(s.bus, event);
		} else {
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					if (isAlive(s))
						s.callback.handleBusEvent(s.bus, event);
				}
			});
		}
	}

	private static synchronized Handler getMainHandler() {
		if (sMainHandler == null)
			sMainHandler = new Handler(Looper.getMainLooper());
		return sMainHandler;
	}
}
