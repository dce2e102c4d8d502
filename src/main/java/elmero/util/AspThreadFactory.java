/*
 * Creates the threads of a pool with numbered names such as prefix-1, prefix-2. Each thread is
 * reset to non-daemon and normal priority, so it does not carry over these settings from the
 * thread that created it.
 */
package elmero.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the pool threads "&lt;prefix&gt;-1", "&lt;prefix&gt;-2", ... so they can be told apart in
 * logs and traces.
 */
public class AspThreadFactory implements ThreadFactory {
	private final String mNamePrefix;
	/**
	 * Starts at 1. getAndIncrement is atomic, so threads created at the same time never share a
	 * number.
	 */
	private final AtomicInteger mCount = new AtomicInteger(1);

	public AspThreadFactory(String namePrefix) {
		mNamePrefix = namePrefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		// A new Thread takes its daemon flag and priority from the thread creating it, so the next
		// lines reset both.
		Thread t = new Thread(r, mNamePrefix + "-" + mCount.getAndIncrement());
		// Non-daemon threads keep the process alive until their work ends.
		if (t.isDaemon())
			t.setDaemon(false);
		if (t.getPriority() != Thread.NORM_PRIORITY)
			t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}
}
