/*
 * Runs a simple per-thread message queue: handlers append messages with enqueue, and loop() takes
 * them one at a time, first in first out, on the owning thread. The queue is guarded by its own
 * monitor, so any thread may enqueue, query, remove or quit while the owner waits in next(). The
 * thread-local slot ties each thread to at most one looper.
 */
package elmero.message;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A message loop for one thread, like android.os.Looper but usable on pool threads:
 * prepare() may be called again on a thread whose earlier looper has quit, and loop() detaches
 * the looper from the thread when it ends. Messages run in the order sent.
 */
public class MessageLooper {
	private static final ThreadLocal<MessageLooper> sThreadLocal = new ThreadLocal<MessageLooper>();

	private final LinkedList<LocalMessage> mQueue = new LinkedList<LocalMessage>();
	private boolean mQuitting = false;

	private MessageLooper() {
	}

	/**
	 * Gives the calling thread a new looper, replacing one left from an earlier task on the same
	 * (pooled) thread.
	 */
	public static void prepare() {
		sThreadLocal.set(new MessageLooper());
	}

	/** The calling thread's looper, or null. */
	public static MessageLooper myLooper() {
		return sThreadLocal.get();
	}

	/**
	 * Runs the calling thread's messages until quit() is called. An interrupt while waiting
	 * ends the loop too, with the thread's interrupt flag left set.
	 */
	public static void loop() {
		MessageLooper me = myLooper();
		if (me == null)
			throw new RuntimeException("No MessageLooper; MessageLooper.prepare() wasn't called on this thread.");
		try {
			while (true) {
				LocalMessage msg = me.next();
				if (msg == null)
					return;
				// The message is handled outside the queue lock, so a handler may send more
				// messages without blocking. An exception thrown here leaves loop() through the
				// finally block.
				msg.target.handleMessage(msg);
			}
		} finally {
			// Only the looper this loop ran is removed; a new one set by prepare() during handling
			// stays.
			if (sThreadLocal.get() == me)
				sThreadLocal.remove();
		}
	}

	/** Ends loop() after the message being handled; messages still waiting are dropped. */
	public void quit() {
		synchronized (mQueue) {
			mQuitting = true;
			mQueue.clear();
			mQueue.notifyAll();
		}
	}

	boolean enqueue(LocalMessage msg) {
		synchronized (mQueue) {
			if (mQuitting)
				return false;
			mQueue.addLast(msg);
			// Wakes the owner thread if it is waiting in next().
			mQueue.notifyAll();
			return true;
		}
	}

	boolean hasMessages(MessageHandler h, int what) {
		synchronized (mQueue) {
			for (LocalMessage msg : mQueue) {
				if (msg.target == h && msg.what == what)
					return true;
			}
			return false;
		}
	}

	void removeMessages(MessageHandler h, int what) {
		synchronized (mQueue) {
			Iterator<LocalMessage> it = mQueue.iterator();
			while (it.hasNext()) {
				LocalMessage msg = it.next();
				if (msg.target == h && msg.what == what)
					it.remove();
			}
		}
	}

	/** The next message, waiting for one; null once quit or interrupted. */
	private LocalMessage next() {
		synchronized (mQueue) {
			while (!mQuitting && mQueue.isEmpty()) {
				try {
					mQueue.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			// Checked again after waking, because quit() wakes the waiter with an empty queue.
			if (mQuitting)
				return null;
			return mQueue.removeFirst();
		}
	}
}
