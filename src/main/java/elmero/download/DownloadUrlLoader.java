/*
 * Download executors built on DataLoader, each backed by a thread pool that holds a partial wake
 * lock. Three lazily created shared instances and any number of child instances differ only in
 * thread-name prefix, log tag and keep-alive time. setSimultaneousCount sets the pool's core size
 * and records it. The inner executor sets the core size back to zero when all tasks finish and
 * restores the recorded value when the next task starts. The start and finish events are passed to
 * an optional DownloadEventListener. beginSubmitTasks and endSubmitTasks use a shared semaphore to
 * keep one placeholder task occupying a worker while a batch is being submitted.
 */
package elmero.download;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;

import elmero.loader.dataloader.DataLoader;
import elmero.loader.thread.WakeThreadPoolExecutor;
import elmero.util.AspLog;
import elmero.util.AspThreadFactory;

public class DownloadUrlLoader extends DataLoader {

	/**
	 * Created on first call to getDefaultDownloadLoader and reused after that.
	 */
	private static DownloadUrlLoader gDownloadInstance = null;

	private static DownloadUrlLoader gSilentDownloadLoader = null;
	private static DownloadUrlLoader gOrderLoader = null;
	private String TAG = "DownloadUrlLoader";
	// 由父类构造时调用createThreadPoolExecutor赋值，因此不能有初始化语句
	private ThreadPoolExecutor mThreadPoolExecutor;

	/**
	 * Core size recorded by setSimultaneousCount; it stays 0 until that method is called.
	 */
	private int mCorePoolSize = 0;

	protected DownloadUrlLoader(Context context, String threadNamePrefix) {
		super(context, threadNamePrefix);
	}

	public static DownloadUrlLoader getDefaultDownloadLoader(Context context) {
		if (gDownloadInstance == null) {
			gDownloadInstance = new DownloadUrlLoader(context, "download");
			gDownloadInstance.TAG = "DownloadLoader";
		}

		return gDownloadInstance;
	}

	public static DownloadUrlLoader getDefaultSilentDownloadLoader(Context context) {
		if (gSilentDownloadLoader == null) {
			gSilentDownloadLoader = new DownloadUrlLoader(context, "slientdef");
			gSilentDownloadLoader.TAG = "SilentDownloadLoader";
			// The shared silent and order loaders, and each child loader, keep idle threads for 10
			// seconds instead of the 30 given at pool creation.
			gSilentDownloadLoader.mThreadPoolExecutor.setKeepAliveTime(10L, TimeUnit.SECONDS);
		}
		return gSilentDownloadLoader;
	}

	public static DownloadUrlLoader getDefaultOrderLoader(Context context) {
		if (gOrderLoader == null) {
			gOrderLoader = new DownloadUrlLoader(context, "orderdef");
			gOrderLoader.TAG = "OrderDownloadLoader";
			gOrderLoader.mThreadPoolExecutor.setKeepAliveTime(10L, TimeUnit.SECONDS);
		}
		return gOrderLoader;
	}

	public static DownloadUrlLoader createDownloadUrlLoader(String logTag, Context context) {
		DownloadUrlLoader child = new DownloadUrlLoader(context, "childdef");
		child.TAG = logTag;
		child.mThreadPoolExecutor.setKeepAliveTime(10L, TimeUnit.SECONDS);
		return child;
	}

	@Override
	public void cancel(String url, String postData) {
		super.cancel(url, postData);
		DataLoader dl = DataLoader.getDefault(mContext);
		dl.cancel(url, postData);
	}

	/***
	 * 主要用于post提交数据的请求取消。
	 */
	@Override
	public void cancel(String url, HttpEntity httpEntity) {
		super.cancel(url, httpEntity);
		DataLoader dl = DataLoader.getDefault(mContext);
		dl.cancel(url, httpEntity);
	}

	@Override
	public void cancelAll() {
		super.cancelAll();
		// After cancelling, any wake lock the pool still holds is released so the device can
		// sleep.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	private PowerManager.WakeLock mWakeLock;

	@Override
	protected ExecutorService createThreadPoolExecutor() {

		// The wake lock is created here because this method runs during the parent constructor,
		// before any field initialisers of this class.
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		String tag = this.getClass().getName();
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);

		// Core size 0 with an unbounded queue and no thread limit. Tasks run only once
		// setSimultaneousCount raises the core size.
		mThreadPoolExecutor = new DownloadThreadPoolExecutor(
				mWakeLock, 0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new AspThreadFactory(getThreadNamePrefix()));
		return mThreadPoolExecutor;
	}

	public void setRejectedExecutionHandler(RejectedExecutionHandler handler) {
		mThreadPoolExecutor.setRejectedExecutionHandler(handler);
	}

	public RejectedExecutionHandler getRejectedExecutionHandler() {
		return mThreadPoolExecutor.getRejectedExecutionHandler();
	}

	/**
	 * @param count
	 *            设置最大并发数。小于等于0时按1处理
	 */
	public void setSimultaneousCount(int count) {
		// Example: 0 or -3 becomes 1, so at least one download can run.
		if (count <= 0) {
			count = 1;
		}
		setPoolSize(mThreadPoolExecutor, count);
		// The core size is read back from the executor instead of using count, so beforeExecute
		// later restores whatever setPoolSize actually applied.
		mCorePoolSize = mThreadPoolExecutor.getCorePoolSize();

		// Starts one idle core thread now if fewer than the core size exist; the log records
		// whether a thread was started.
		boolean b = mThreadPoolExecutor.prestartCoreThread();
		AspLog.i(TAG, "setSimultaneousCount count=" + count + ",prestartCoreThread=" + b);
	}

	/**
	 * @return 获取最大并发数
	 */
	public int getSimultaneousCount() {
		return mThreadPoolExecutor.getCorePoolSize();
	}

	/**
	 * 下载事件侦听器
	 * 
	 * 包括：开始、结束。
	 */
	public interface DownloadEventListener {
		/**
		 * 下载开始后
		 */
		void onDownloadStart(DownloadUrlLoader loader);

		/**
		 * 下载完成后
		 */
		void onDownloadCompleted(DownloadUrlLoader loader);
	}

	private DownloadEventListener mDownloadEventListener;

	public void setDownloadEventListener(DownloadEventListener listener) {
		mDownloadEventListener = listener;
	}

	private void onDownloadStart() {
		if (mDownloadEventListener != null) {
			mDownloadEventListener.onDownloadStart(this);
		}
	}

	private void onDownloadCompleted() {
		if (mDownloadEventListener != null) {
			mDownloadEventListener.onDownloadCompleted(this);
		}
	}

	/**
	 * Runs the wake-lock thread pool and, on top of that, sends start and finish events.
	 */
	class DownloadThreadPoolExecutor extends WakeThreadPoolExecutor {

		private boolean mIsStart = false;

		public DownloadThreadPoolExecutor(PowerManager.WakeLock wakeLock, int corePoolSize, int maximumPoolSize,
				long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
			super(wakeLock, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			// After onAllTasksComplete has set the core size to 0, the first new task restores the
			// recorded size so downloads can run in parallel again.
			if (getCorePoolSize() == 0) {
				setCorePoolSize(mCorePoolSize);
			}

			super.beforeExecute(t, r);
			synchronized (this) {
				// Together with the reset in onAllTasksComplete, this flag makes onDownloadStart
				// fire once for each run of tasks, not once per task.
				if (!mIsStart) {
					mIsStart = true;
					onDownloadStart();
				}
			}
		}

		@Override
		protected void onAllTasksComplete() {
			// 全部下载任务完成后置corePoolSize=0，让线程池中的线程空闲回收
			setCorePoolSize(0);
			// The listener is notified before mIsStart is cleared, so a task started during the
			// callback does not trigger a second onDownloadStart.
			onDownloadCompleted();
			synchronized (this) {
				if (mIsStart) {
					mIsStart = false;
				}
			}
		}
	}

	/*
	 * beginSubmitTasks提交一个阻塞在该信号量上的任务，直到endSubmitTasks释放信号。
	 */
	private Semaphore mTaskSemaphore = new Semaphore(0);

	public Future<?> submit(Runnable task) {
		if (task == null)
			throw new NullPointerException();
		// Wraps the task with a null result, so get() on the returned Future returns null once the
		// task finishes. A null task throws NullPointerException.
		FutureTask<Object> ftask = new FutureTask<Object>(task, null);
		mExecutorService.execute(ftask);
		return ftask;
	}

	public void shutdownNow() {
		mExecutorService.shutdownNow();
	}

	public void shutdown() {
		mExecutorService.shutdown();
	}

	public void beginSubmitTasks() {
		// Each call queues one blocker, and each endSubmitTasks releases one permit. Calls must
		// pair up, or blockers wait forever or spare permits remain.
		submit(new Runnable() {
			@Override
			public void run() {
				try {
					// If interrupted, the stack trace is printed and the blocker ends without
					// consuming a permit.
					mTaskSemaphore.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 要结束submit，首先要保证beginSubmitTasks启动。
	 * 否则此时释放的信号，将在下次子线程向线程池提交一个runnable()请求是获得执行。
	 * 将导致不可预料的问题
	 */
	public void endSubmitTasks() {
		mTaskSemaphore.release();
	}

}
