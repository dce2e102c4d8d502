/*
 * Runs tasks on a thread pool while holding an Android wake lock. beforeExecute acquires the lock
 * if it is not already held, and afterExecute counts each finished task and releases the lock once
 * the finished count reaches the pool's task count, then calls onAllTasksComplete. The submit
 * overrides wrap every task in MyFutureTask so both hooks can recover the original Runnable. When
 * that Runnable is a DataLoader.UrlLoadThread, its own beforeExecute and afterExecute run around
 * it. mLockGuard serializes the lock checks and the counter across worker threads.
 */
package elmero.loader.thread;

import android.os.PowerManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import elmero.loader.dataloader.DataLoader;
import elmero.util.AspLog;

public class WakeThreadPoolExecutor extends ThreadPoolExecutor{
	String TAG = getClass().getSimpleName();
	PowerManager.WakeLock mWakeLock;
	/**
	 * Guards the wake lock check-and-acquire, the check-and-release, and mFinishedCount, which
	 * worker threads change concurrently.
	 */
	private final Object mLockGuard = new Object();
	/**
	 * Number of tasks that have passed through afterExecute; it is compared with getTaskCount() to
	 * decide when to release the lock.
	 */
	private long mFinishedCount = 0;
	
	public WakeThreadPoolExecutor(PowerManager.WakeLock wl, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		mWakeLock = wl;
	}
	
	public WakeThreadPoolExecutor(PowerManager.WakeLock wl, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler){
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
		mWakeLock = wl;
	}

	public WakeThreadPoolExecutor(PowerManager.WakeLock wl, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory){
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		mWakeLock = wl;
	}

	public WakeThreadPoolExecutor(PowerManager.WakeLock wl, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler){
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
		mWakeLock = wl;
	}
	


	@Override
	public Future<?> submit(Runnable task) {
	    if (task == null) throw new NullPointerException();
	    // Wrapping in MyFutureTask keeps the submitted Runnable reachable, so the execute hooks
	    // can unwrap it.
	    FutureTask<Object> ftask = new MyFutureTask<Object>(task, null);
	    execute(ftask);
	    return ftask;
	}


	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		if (task == null) throw new NullPointerException();
	    FutureTask<T> ftask = new MyFutureTask<T>(task, result);
	    execute(ftask);
	    return ftask;
	}


	@Override
	public <T> Future<T> submit(Callable<T> task) {
		if (task == null) throw new NullPointerException();
	    // Callable tasks leave mRunnable null, so they never get the UrlLoadThread hooks.
	    FutureTask<T> ftask = new MyFutureTask<T>(task);
	    execute(ftask);
	    return ftask;
	}

	protected static final class MyFutureTask<V> extends FutureTask<V>
	{
		public V mResult = null;
		public Runnable mRunnable = null;
		public Callable<V> mCallable = null;
		
		public MyFutureTask(Runnable runnable, V result) {
			super(runnable, result);
			mRunnable = runnable;
			mResult = result;
		}
		
		public MyFutureTask(Callable<V> callable) {
			super(callable);
			mCallable = callable;
		}
		
		@Override
		public void run() {
			// A task cancelled before a worker picked it up is skipped, but the executor's before
			// and after hooks still run for it and it is still counted.
			if(!isCancelled())
				super.run();
			else
				AspLog.i("WakeThreadPoolExecutor", "Task "+getClass().getSimpleName()+" isCancelled!");
		}
	}
	
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		synchronized(mLockGuard){
		// The isHeld check keeps at most one acquisition from this executor outstanding, however
		// many tasks run at once.
		if(mWakeLock != null && !mWakeLock.isHeld()){
			mWakeLock.acquire();
			AspLog.i(TAG, "wakelock acquire.");
		}
		}
		
    	Runnable rt = null;
    	// Only tasks passed through the submit methods here are MyFutureTask; a Runnable given
    	// straight to execute() gets no UrlLoadThread hooks.
    	if(r instanceof MyFutureTask){
    		MyFutureTask<?> myfutureTask = (MyFutureTask)r;
    		rt = myfutureTask.mRunnable;
    	}
    	if(rt != null && rt instanceof DataLoader.UrlLoadThread){
    		DataLoader.UrlLoadThread loadThread = (DataLoader.UrlLoadThread)rt;
    		if(loadThread!=null){
    			loadThread.beforeExecute();
    		}
    	}
		super.beforeExecute(t, r);
	}
	
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
    	try{
	    	super.afterExecute(r, t);
	    	
	    	Runnable rt = null;
	    	if(r instanceof MyFutureTask){
	    		MyFutureTask<?> myfutureTask = (MyFutureTask)r;
	    		rt = myfutureTask.mRunnable;
	    	}
	    	if(rt != null && rt instanceof DataLoader.UrlLoadThread){
	    		DataLoader.UrlLoadThread loadThread = (DataLoader.UrlLoadThread)rt;
	    		if(loadThread!=null){
	    			loadThread.afterExecute();
	    		}
	    	}
	    	
	    	AspLog.i(TAG, "afterExecute actcount="+this.getActiveCount()+",taskcount="+this.getTaskCount()+",completeCount="+this.getCompletedTaskCount());
	    }catch(Exception e){
	    	// Exceptions from the hooks are logged, not rethrown, so the finally block below still
	    	// counts the task.
	    	AspLog.i(TAG, "afterExecute exception e="+e);
	    }finally{
	    	synchronized(mLockGuard){
	    	// Counting in finally makes sure every finished task is counted, even when the hook
	    	// code fails.
	    	mFinishedCount++;
	    	if(allCompleted() && mWakeLock!=null){
	    		if(mWakeLock.isHeld()){
	       			mWakeLock.release();
	       			AspLog.i(TAG, "all tasks are completed, release wakelock.");
	       			// The hook runs only when the lock was held and is released here.
	       			onAllTasksComplete();
	         	}
	        }
	    	}
	    }
    }
    
    /**
     * Subclass hook; it is called on the worker thread that finished the last task, while
     * mLockGuard is held.
     */
    protected void onAllTasksComplete(){
    	
    }
    
    private boolean allCompleted(){
    	// getTaskCount() includes tasks still waiting in the queue, so while any are queued this
    	// stays false and the lock is kept.
    	long taskCount = this.getTaskCount();
    	// Example: with 5 tasks taken and 5 finished in afterExecute, none is left.
    	return taskCount <= mFinishedCount;
    }

}
