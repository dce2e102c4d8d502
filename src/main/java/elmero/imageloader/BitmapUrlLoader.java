/*
 * Runs image-URL downloads on a shared DataLoader whose pool idles with zero core threads, grows
 * to mCorePoolSize when work arrives, and drops back to zero when the executor reports all tasks
 * done. A single instance is created lazily and reused. BitmapThreadPoolExecutor reports each busy
 * period to an optional LoadEventListener: the first task after an idle spell triggers
 * onLoadStart, and completion triggers onLoadCompleted. beginSubmitTasks and endSubmitTasks
 * bracket a batch by parking one worker on a semaphore until the batch is declared finished.
 */
package elmero.imageloader;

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

/**
 * 加载图片链接的DataLoader
 */
class BitmapUrlLoader extends DataLoader {
    private String TAG = "BitmapUrlLoader";
    /**
     * Created by getDefault_2 on first use; later calls return it and ignore the Context they
     * pass.
     */
    private static BitmapUrlLoader gInstance = null;
    private PowerManager.WakeLock mWakeLock;
    private ThreadPoolExecutor mThreadPoolExecutor;
    /**
     * The core size that beforeExecute restores when the pool has dropped to zero;
     * setSimultaneousCount replaces it with the size read back from the executor.
     */
    private int mCorePoolSize = 3;// 最大并发量
    /**
     * Hides DataLoader's static getDefault, so calls through this class get the shared
     * BitmapUrlLoader.
     */
    public static DataLoader getDefault(Context context) {
        return getDefault_2(context);
    }

    protected BitmapUrlLoader(Context context, String threadname_prefix) {
        super(context, threadname_prefix);
    }

    public static BitmapUrlLoader getDefault_2(Context context) {
        if(gInstance == null)
        {
            gInstance = new BitmapUrlLoader(context, "bmpurlloader");
        }
        return gInstance;
    }

    /**
     * Starts with no permits, so the placeholder task from beginSubmitTasks blocks until
     * endSubmitTasks releases one; a release with no waiting placeholder leaves a permit that lets
     * the next placeholder return at once.
     */
    private Semaphore mTaskSemaphore = new Semaphore(0);

    public interface LoadEventListener {
        void onLoadStart(BitmapUrlLoader dbloader);
        void onLoadCompleted(BitmapUrlLoader dbloader);
    }
    private LoadEventListener mLoadEventListener = null;
    public void setLoadEventListener(LoadEventListener listener) {
        mLoadEventListener = listener;
    }

    @Override
    public void cancel(String url, String postdata) {
        super.cancel(url, postdata);
        // 同时取消默认DataLoader中的同一项
        DataLoader otherLoader = DataLoader.getDefault(mContext);
        otherLoader.cancel(url, postdata);
    }

    @Override
    public void cancel(String url, HttpEntity entity) {
        super.cancel(url, entity);
        // 同时取消默认DataLoader中的同一项
        DataLoader otherLoader = DataLoader.getDefault(mContext);
        otherLoader.cancel(url, entity);
    }

    @Override
    public void cancelAll() {
        super.cancelAll();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Override
    protected ExecutorService createThreadPoolExecutor() {
        PowerManager pm = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = null;
        // With a core size of 0 and an unbounded queue, ThreadPoolExecutor queues every task and
        // starts just one worker, and the maximum is never reached. beforeExecute then raises the
        // core size so queued work spreads over up to mCorePoolSize threads, and threads above the
        // core die after 30 idle seconds.
        mThreadPoolExecutor = new BitmapThreadPoolExecutor(mWakeLock, 0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new AspThreadFactory(getThreadNamePrefix()));
        return mThreadPoolExecutor;
    }

    public void setRejectedExecutionHandler(RejectedExecutionHandler rejectHandler) {
        mThreadPoolExecutor.setRejectedExecutionHandler(rejectHandler);
    }

    public RejectedExecutionHandler getRejectedExecutionHandler() {
        return mThreadPoolExecutor.getRejectedExecutionHandler();
    }

    class BitmapThreadPoolExecutor extends WakeThreadPoolExecutor {

        public BitmapThreadPoolExecutor(PowerManager.WakeLock wakeLock,
                                        int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                        TimeUnit unit, BlockingQueue<Runnable> workQueue,
                                        ThreadFactory threadFactory) {
            super(wakeLock, corePoolSize, maximumPoolSize, keepAliveTime, unit,
                    workQueue, threadFactory);
        }

        boolean mIsStart = false;
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            // Example: after an idle spell the core is 0, so the first task sets it to 3, and the
            // executor starts extra threads for tasks still queued.
            if(this.getCorePoolSize() == 0) {
                this.setCorePoolSize(mCorePoolSize);
            }
            super.beforeExecute(t, r);
            // Checked and set under the executor's monitor so that concurrent first tasks fire
            // onLoadStart once per busy period; the listener runs on the worker thread while that
            // monitor is held.
            synchronized(this) {
                if(!mIsStart) {
                    mIsStart = true;
                    onLoadStart();
                }
            }
        }

        @Override
        protected void onAllTasksComplete() {
            // Dropping the core to 0 lets the idle workers time out after the keep-alive; clearing
            // mIsStart afterwards arms onLoadStart for the next busy period.
            this.setCorePoolSize(0);
            onLoadCompleted();
            synchronized(this) {
                if(mIsStart) {
                    mIsStart = false;
                }
            }
        }
    }
    public void setSimultaneousCount(int count) {
        if(count <= 0) {
            count = 1;
        }
        // Counts of zero or below become 1. The core size is read back after setPoolSize, not
        // taken from count. prestartCoreThread starts one idle core thread if fewer than the core
        // are running, and returns false otherwise.
        setPoolSize(mThreadPoolExecutor, count);
        mCorePoolSize = mThreadPoolExecutor.getCorePoolSize();
        boolean flag = mThreadPoolExecutor.prestartCoreThread();
        AspLog.i(TAG, "setSimultaneousCount count="+count+",prestartCoreThread="+flag);
    }

    /**
     * Returns 0 after onAllTasksComplete has lowered the core size, until the next task raises it.
     */
    public int getSimultaneousCount() {
        return mThreadPoolExecutor.getCorePoolSize();
    }

    public Future<?> submit(Runnable task) {
        if (task == null) throw new NullPointerException();
        // Wrapped with a null result and passed to execute, so the returned Future yields null on
        // success and reports the task's exception through get.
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
        // Holds one worker until endSubmitTasks; each call needs a matching endSubmitTasks or that
        // worker stays blocked. An interrupt ends the wait early and prints a stack trace.
        this.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    mTaskSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void endSubmitTasks() {
        mTaskSemaphore.release();
    }

    private void onLoadStart() {
        // Read into a local once, so a concurrent setLoadEventListener(null) cannot clear it
        // between the check and the call.
        LoadEventListener listener = mLoadEventListener;
        if(listener != null) {
            listener.onLoadStart(this);
        }
    }

    private void onLoadCompleted() {
        LoadEventListener listener = mLoadEventListener;
        if(listener != null) {
            listener.onLoadCompleted(this);
        }
    }
}
