/*
 * Keeps a process-wide record of the scroll state of each scrolling view that reports one, and
 * tells registered listeners when scrolling starts or a fling ends. Scroll listeners feed
 * onScrollStateChanged, which updates the map under its own lock and then notifies listeners
 * outside it. Image code asks isFling about a child view, which walks up the parent chain looking
 * for a flinging ancestor. Idle views are removed from the map, so an empty map means nothing is
 * scrolling.
 */
package elmero.imageloader;

import android.view.View;
import android.view.ViewParent;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks which scrolling views (lists, recycler views) are flinging, as reported through
 * onScrollStateChanged, so image loads for their children can be held back until the fling ends.
 * Scroll states are those of AbsListView and RecyclerView: 0 idle, 1 touch scroll or drag, 2 fling
 * or settling.
 */
public class FlingObserver {

	public interface IFlingListener {
		/**
		 * A watched view started scrolling or changed scroll state; scrollstate is the new state.
		 */
		void onScrollStart(int scrollstate);

		/**
		 * A watched view stopped flinging.
		 */
		void onFlingEnd();
	}

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_FLING = 2;

	private static FlingObserver gInstance = null;

	/** Scroll state of each view that reported one; views are held weakly. */
	private final Map<View, Integer> mScrollStates = new WeakHashMap<View, Integer>();
	/**
	 * Copy-on-write, so listeners may add or remove themselves while being notified.
	 */
	private final CopyOnWriteArrayList<IFlingListener> mListeners = new CopyOnWriteArrayList<IFlingListener>();

	public static synchronized FlingObserver getInstance() {
		if (gInstance == null) {
			gInstance = new FlingObserver();
		}
		return gInstance;
	}

	private FlingObserver() {
	}

	/**
	 * Adding a listener that is already registered does nothing.
	 */
	public void addFlingListener(IFlingListener listener) {
		if (listener != null) {
			mListeners.addIfAbsent(listener);
		}
	}

	public void removeFlingListener(IFlingListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * True when view, or one of its ancestors, is flinging.
	 */
	public boolean isFling(View view) {
		synchronized (mScrollStates) {
			// No view is scrolling, so the parent walk is not needed.
			if (mScrollStates.isEmpty()) {
				return false;
			}
			Object v = view;
			// getParent can return null or a ViewParent that is not a View, such as the root's
			// parent; the instanceof test ends the walk at either.
			while (v instanceof View) {
				Integer state = mScrollStates.get(v);
				if (state != null && state == SCROLL_STATE_FLING) {
					return true;
				}
				ViewParent parent = ((View) v).getParent();
				v = parent;
			}
			return false;
		}
	}

	/**
	 * To be called from the scroll listener of a list or recycler view. Listeners get
	 * onScrollStart for every change to a non-idle state, and onFlingEnd when a fling gives way to
	 * another state.
	 */
	public void onScrollStateChanged(View view, int scrollState) {
		int oldState;
		synchronized (mScrollStates) {
			Integer old = mScrollStates.get(view);
			// A view absent from the map counts as idle: a first report of state 2 gives oldState
			// 0, so listeners get onScrollStart(2) but no onFlingEnd.
			oldState = old != null ? old : SCROLL_STATE_IDLE;
			if (scrollState == SCROLL_STATE_IDLE) {
				mScrollStates.remove(view);
			} else {
				mScrollStates.put(view, scrollState);
			}
		}
		if (oldState == scrollState) {
			return;
		}
		if (scrollState != SCROLL_STATE_IDLE) {
			for (IFlingListener l : mListeners) {
				l.onScrollStart(scrollState);
			}
		}
		if (oldState == SCROLL_STATE_FLING) {
			for (IFlingListener l : mListeners) {
				l.onFlingEnd();
			}
		}
	}
}
