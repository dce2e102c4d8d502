/*
 * Adds subscribing to EventBus and ties each subscription to the activity the bus was made with.
 * The constructor keeps the context only if it is an Activity. The first such bus registers one
 * application-wide lifecycle callback that drops an activity's subscriptions when it is destroyed.
 * EventBus.isAlive also skips subscriptions whose activity is finishing.
 */
package elmero.eventbus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * An EventBus handle whose subscriptions live as long as the Activity it was made with: they end
 * when that activity is finishing or destroyed, so nobody needs to unsubscribe. Made with any
 * other Context, its subscriptions last for the whole process.
 */
public class ManagedEventBus extends EventBus {
	/**
	 * Set once the callback is registered, so later buses do not register it again. It is read and
	 * written under the class lock.
	 */
	private static boolean sLifecycleWatched = false;

	private final Activity mActivity;

	public ManagedEventBus(Context context) {
		mActivity = context instanceof Activity ? (Activity) context : null;
		if (mActivity != null)
			watchLifecycle(mActivity.getApplication());
	}

	/**
	 * Calls callback with every event of eventClass posted from now on, on the given thread. A
	 * subscriber subscribing again to the same event class replaces its earlier subscription.
	 */
	public void subscribeEvent(Object subscriber, Class<?> eventClass, EventThread thread,
			ObserverCallback callback) {
		if (subscriber == null || eventClass == null || callback == null)
			return;
		// Removing while iterating is allowed because the list is copy-on-write and the loop walks
		// a snapshot.
		for (Subscription s : sSubscriptions) {
			// Matched by identity of subscriber and class. For example, the same object
			// subscribing twice to Foo.class keeps only the newest callback.
			if (s.subscriber == subscriber && s.eventClass == eventClass)
				sSubscriptions.remove(s);
		}
		sSubscriptions.add(new Subscription(this, mActivity, subscriber, eventClass, thread,
				callback));
	}

	/** Drops the subscriptions owned by activity when it is destroyed. */
	private static synchronized void watchLifecycle(Application app) {
		if (sLifecycleWatched || app == null)
			return;
		sLifecycleWatched = true;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				for (Subscription s : sSubscriptions) {
					if (s.owner == activity)
						sSubscriptions.remove(s);
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}
}
