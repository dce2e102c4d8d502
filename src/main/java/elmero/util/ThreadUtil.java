/*
 * Hands Runnables to one of two static executors that live for the whole process: an unbounded
 * pool for parallel work and a single-thread queue for work that must run in order. Threads in
 * both come from AspThreadFactory and end after a minute idle.
 */
package elmero.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs small jobs off the calling thread.
 */
public class ThreadUtil {
	/** Starts a thread whenever none is idle; idle threads end after a minute. */
	private static final ThreadPoolExecutor sWorkPool = new ThreadPoolExecutor(0,
			Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
			new AspThreadFactory("ThreadUtil"));

	/** One thread taking jobs in the order queued; it ends after a minute without work. */
	private static final ThreadPoolExecutor sSerialQueue = new ThreadPoolExecutor(1, 1, 60L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new AspThreadFactory("ThreadUtilSerial"));

	static {
		// Without this the single core thread of the serial queue would never time out; with it,
		// the 60-second keep-alive also applies to that thread.
		sSerialQueue.allowCoreThreadTimeOut(true);
	}

	/** Runs r on a pool thread at once. */
	public static void queueWork(Runnable r) {
		queueWork(r, false);
	}

	/**
	 * With serial true, r waits its turn on one worker thread that runs jobs one after another
	 * in the order queued; otherwise it runs on a pool thread at once.
	 */
	public static void queueWork(Runnable r, boolean serial) {
		// A null job is ignored rather than handed to an executor.
		if (r == null)
			return;
		if (serial)
			sSerialQueue.execute(r);
		else
			sWorkPool.execute(r);
	}
}
