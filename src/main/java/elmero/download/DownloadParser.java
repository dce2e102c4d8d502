/*
 * Drives one resumable HTTP download task whose progress lives in a database row addressed by
 * mTaskUri. beforeExecute prepares the local file and the row state. handleSuccessResponse checks
 * the Content-Range reply and streams bytes into the file at the range start. afterExecute then
 * decides whether to fetch the next fragment, retry, defer or finish. Each fragment is fetched by
 * a cloned parser whose mRootParser points at the root, so cancellation, the RetryControl,
 * mScheduleLater and the file length are shared through the root; the root blocks on that
 * RetryControl until a fragment opens it, then installs the file or rebuilds an APK from a bspatch
 * delta.
 */
package elmero.download;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.download.db.DownloadDBTool;
import elmero.download.util.InstallHelper;
import elmero.download.util.Utils;
import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.util.AspLog;
import elmero.util.BSDiffUtils;
import elmero.util.FileUtil;
import elmero.util.NetworkManager;
import elmero.util.PackageUtil;

/**
 * 任务由DownloadParser分解成多个分片，每个分片任务是对服务器端文件里某一段数据的下载。
 * 分片的状态控制，监听返回的错误码，监听无网络连接，返回异常的，等，都由DownloadParser进行控制，
 * 这些状态影响最终一个任务的完成，错误，等。
 */
public class DownloadParser extends DownloadBaseParser {

    /**
     * Watchdog run by a Timer while writeDataToFile reads. Each tick either publishes the last
     * known offset as progress, or, once no data has been reported for longer than mExpiredTime
     * ms, aborts the request and closes the stream so that a blocked read returns.
     */
    static class ResponseTimerTask extends TimerTask {
        HttpRequestBase mHttpRequest;
        InputStream mInputStream;
        /**
         * Wall-clock millis of the last tellAlive call. It starts at construction time, so the
         * first expiry window counts from creation.
         */
        long mLastAliveTime;
        long mExpiredTime;
        /**
         * Offset recorded by the last tellAlive call, reported as progress on every healthy tick.
         */
        long mLastOffset;
        /**
         * Guards handleExpire so that the abort and the close run at most once, even if run fires
         * again before the cancel takes effect.
         */
        boolean mHandledExpired;
        String TAG = "";

        DownloadParser mParser;

        ResponseTimerTask(DownloadParser parser, HttpRequestBase request,
                InputStream is, long expiredtime) {
            mParser = parser;
            TAG = mParser.TAG;
            mInputStream = is;
            mHttpRequest = request;
            mExpiredTime = expiredtime;
            mLastAliveTime = System.currentTimeMillis();
        }

        /**
         * Called by the read loop after each non-empty read. It pushes the expiry deadline forward
         * and records the offset that the next tick will report.
         */
        void tellAlive(long offset) {
            mLastOffset = offset;
            mLastAliveTime = System.currentTimeMillis();
        }

        boolean isExpired() {
            // With mExpiredTime 20000 and the last tellAlive at t=1000, the task expires on any
            // tick after t=21000. Exactly 20000 ms later is not yet expired, because the
            // comparison is strict.
            return (System.currentTimeMillis() - mLastAliveTime) > mExpiredTime;
        }

        void handleExpire() {
            // Stops further ticks first, so the timer does not keep reporting progress for a
            // request that is being torn down.
            cancel();

            if (mHttpRequest != null) {
                try {
                    AspLog.w(TAG, "Server not response , cancel request it");
                    // Aborting the request unblocks a read waiting on the socket. A failure here
                    // is only logged, because closing the stream below still runs.
                    if (!mHttpRequest.isAborted()) {
                        mHttpRequest.abort();
                    }
                } catch (Exception e) {
                    AspLog.w(TAG,
                            "Server not response , cancel request fail, reason="
                                    + e);
                }
            }

            try {
                AspLog.w(TAG, "Server not response , close inputstream ");
                if (mInputStream != null) {
                    // Closing the stream makes the pending is.read in writeDataToFile throw or
                    // return, which ends the write loop there.
                    mInputStream.close();
                }
            } catch (Exception e) {
                AspLog.w(TAG,
                        "Server not response , close inputstream fail, reason="
                                + e);
            }
        }

        @Override
        public void run() {
            // Once expired, the task is cancelled and handled a single time; no progress is
            // reported on that tick.
            if (isExpired()) {
                cancel();
                if (!mHandledExpired) {
                    mHandledExpired = true;
                    handleExpire();
                }
            } else {
                // On a healthy tick, mLastOffset is reported with status 2, so listeners see
                // movement while the reader is busy. The parser's updateProgress drops the call
                // once the task is cancelled.
                mParser.updateProgress(mParser.mDownloadId,
                        mParser.mDownloadParams, mLastOffset,
                        mParser.mFileLength, 2);
            }
        }
    }

    /**
     * Outcome of the last response for one parser. The response handlers set it, and afterExecute2
     * and onTaskExit read it to choose between the next fragment, a retry, a fatal failure or a
     * later reschedule. doParse resets it to success before each response.
     */
    static class ErrorControl {

        boolean mSuccess = true;
        boolean mNeedRetry = false;
        boolean mFatalError = false;
        /**
         * Stored by setError; the two-argument form fills in MAX_SLEEP_TIME.
         */
        int mSleepTime = 0;

        /**
         * Clears both failure flags but keeps mSleepTime from the last error.
         */
        void setSuccess() {
            mSuccess = true;
            mNeedRetry = false;
            mFatalError = false;
        }

        /**
         * needRetry and isFatalError are independent. With both false, afterExecute2 matches none
         * of its error branches, so the task stops without a retry or a reschedule.
         */
        void setError(boolean needRetry, boolean isFatalError, int sleeptime) {
            mSuccess = false;
            mNeedRetry = needRetry;
            mFatalError = isFatalError;
            mSleepTime = sleeptime;
        }

        void setError(boolean needRetry, boolean isFatalError) {
            setError(needRetry, isFatalError, MAX_SLEEP_TIME);
        }

        boolean success() {
            return mSuccess;
        }

        boolean needRetry() {
            return mNeedRetry;
        }

        boolean fatalError() {
            return mFatalError;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append('{');
            sb.append("succ=" + mSuccess).append(",needrty=" + mNeedRetry)
                    .append(",fatal=" + mFatalError)
                    .append(",sleeptime=" + mSleepTime);
            sb.append('}');

            return sb.toString();
        }
    }

    /**
     * Marks failures while writing the local file, as opposed to reading the network. This lets
     * downloadData treat a full disk as fatal, while other exceptions stay retryable.
     */
    static class WriteIOException extends IOException {
        WriteIOException() {
            super();
        }

        WriteIOException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * afterExecute2 retries while the shared count is at most 14. redownloadCurrentFragement
     * increments the count before each retry, so a task gets up to 15 retries.
     */
    static final int MAX_RETRY_COUNT = 14;
    /**
     * Minimum gap, in ms, between progress updates sent from the write loop.
     */
    static final int MAX_UPDATE_INTERNAL_TIME = 1200;
    static final int MAX_SLEEP_TIME = 3 * 1000;
    /**
     * The response handlers give up and write state 255 once the shared count exceeds this value,
     * that is, on a failure seen after the 15th retry.
     */
    static final int MAX_FAIL_RETRY_LIMIT = 14;
    
    /**
     * Copied into fragment parsers by copyFrom and replaced by the Content-Range length in
     * handleSuccessResponse. A length of 0 is never treated as complete by downloadCompleted.
     */
    protected long mFileLength; // 本文件的：总字节数， 需要下载的字节数，本地文件字节数距离完整文件还需要下载的字节数
    protected String mLocalFile;
    protected String mFileName;
    protected int mDownloadId;

    protected DownloadDelegate mDownloadDelegate;
    protected DownloadService mDownloadService;
    protected DownloadParams mDownloadParams;
    /**
     * Always written on the root through setScheduleLater, so any fragment can request a
     * reschedule. Only the root reads it, in onTaskExit.
     */
    protected boolean mScheduleLater; // 是否需要重新把任务扔到队列中；在线程执行结束，把这个值也传过去
    protected String mUpdateEventName;
    protected String mUpdateEventTag;
    protected Uri mTaskUri;
    /**
     * This app's uid, compared with DownloadParams.callingUid in installApk. It stays 0 if the
     * application info is null.
     */
    private int mMyUid;
    // 所有的子任务共享一个属性
    private DownloadParser mRootParser = null;

    /**
     * Each parser, root or fragment, has its own instance. The outcome is therefore read by the
     * same parser that handled the response.
     */
    private ErrorControl mErrorControl;
    /**
     * Only the root's instance is used: getRetryControl on a fragment returns the root's. This
     * gives one retry counter and one block/open handshake for the whole task.
     */
    private RetryControl mRetryControl;
    /**
     * Local file size when this parser was built. afterExecute2 compares it with the current size
     * on the cancel path.
     */
    private long mFileWriteOffset;

    /**
     * Loads filelength, localfile, fileName and _id from the task row. This requires the row to
     * exist with those columns set, since the values are unboxed directly.
     */
    public DownloadParser(DownloadDelegate delegate, Uri taskuri,
            DownloadParams params) {
        super(delegate.mDownloadService);

        mDownloadDelegate = delegate;
        TAG = DownloadDelegate.TAG;
        mDownloadService = mDownloadDelegate.mDownloadService;
        mTaskUri = taskuri;

        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        mFileLength = values.getAsLong("filelength");
        mLocalFile = values.getAsString("localfile");
        mFileName = values.getAsString("fileName");
        mDownloadId = values.getAsInteger("_id");

        // A report URL already set in params wins, and the stored one is only a fallback. params
        // is changed in place and is the same object every clone receives.
        if (TextUtils.isEmpty(params.reportUrl)) {
            params.reportUrl = values
                    .getAsString("report_url");
        }
        mDownloadParams = params;
        mDownloadParams.localFileName = mLocalFile;

        mRetryControl = null;
        mErrorControl = new ErrorControl();

        mRootParser = null;
        // Snapshot of the file size at construction; see mFileWriteOffset.
        mFileWriteOffset = getFileCurrentLength();

        ApplicationInfo appinfo = mDownloadService.getApplicationInfo();
        mMyUid = 0;
        if (appinfo != null) {
            mMyUid = appinfo.uid ;
        }
        
    }

    /**
     * Builds a new parser for the same task, re-reading the row and sharing this parser's
     * DownloadParams object and the given RetryControl. Callers then attach it to the root with
     * copyFrom.
     */
    protected DownloadParser cloneWith(RetryControl ctl) {
        DownloadParser p = new DownloadParser(mDownloadDelegate, mTaskUri,
                mDownloadParams);
        p.mRetryControl = ctl;
        return p;
    }

    // copy those must be needed by a fragment thread
    void copyFrom(DownloadParser root) {
        // Linking to the root makes cancelled, getRetryControl, createRetryControl and
        // setScheduleLater act on the root. The length is copied because the clone's value, read
        // from the row, may differ from the root's in-memory value.
        mRootParser = root;
        mFileLength = root.mFileLength;
    }

    /**
     * Resets startoffset to 0 in the row only when a file existed and was removed. The block data
     * is deleted in both cases.
     */
    public void deleteOldFile() {
        File file = new File(mLocalFile);
        if (file.exists()) {
            file.delete();
            ContentValues values = DownloadDBTool.getContentValues(
                    mDownloadService, mTaskUri);
            values.put("startoffset", 0);
            syncTaskDataToDB(values);
        }

        // delete block data
        DownloadBlocks.deleteBlkFile(mDownloadService, mLocalFile);
    }

    /**
     * Always creates the control on the root and at most once, so every fragment ends up sharing a
     * single instance.
     */
    void createRetryControl() {
        if (mRootParser == null) {
            if (mRetryControl == null) {
                mRetryControl = new RetryControl();
            }
        } else {
            mRootParser.createRetryControl();
        }
    }

    RetryControl getRetryControl() {
        return mRootParser == null ? mRetryControl : mRootParser
                .getRetryControl();
    }

    /**
     * Sets only this parser's field. On a fragment, getRetryControl ignores it and keeps returning
     * the root's instance.
     */
    public void setRetryControl(RetryControl xRty) {
        mRetryControl = xRty;
    }

    public ErrorControl getErrorControl() {
        return mErrorControl;
    }

    void setUpdateEvent(String eventname, String notifytag) {
        mUpdateEventName = eventname;
        mUpdateEventTag = notifytag;
    }

    void setScheduleLater(boolean timer) {
        if (mRootParser == null) {
            mScheduleLater = timer;
        } else {
            mRootParser.mScheduleLater = timer;
        }
    }

    /**
     * Runs before each request. It returns early if cancelled. Type 1 tasks are gated on the
     * delegate's timing check. Other types ensure that the file and its folder exist, then write
     * state 2 and report the current file size as progress.
     */
    @Override
    protected void beforeExecute(String url, Object reqData) {
        super.beforeExecute(url, reqData);

        if (cancelled()) {
            return;
        }

        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        if (values != null) {

            // Type 1 tasks return here whether or not they may continue, so the file creation and
            // the state-2 write below run only for other types.
            if (mDownloadParams.getType() == 1) {
                // 静默下载类型 ，需要判断当前下载时间是否满足条件
                if (! mDownloadDelegate.canContinueDownload(4, mDownloadParams.getType())) {
                    // The row is set to state 11 before scheduleLaterDownload, which requeues a
                    // state-11 row through the delegate without rewriting its state.
                    values.put("state", 11);

                    syncTaskDataToDB(values);
                    
                    // 下次再下载
                    scheduleLaterDownload();
                    
                    // The cancel comes after the reschedule because scheduleLaterDownload does
                    // nothing once the parser is cancelled.
                    cancel();
                }
                return ;
            }
            
            
            File file = new File(mLocalFile);

            // The state is 2 unless the file cannot be created. An existing file's length becomes
            // the resume offset reported as progress, for example 300000 for a partly downloaded
            // file.
            int state = 2;
            long offset = 0;
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure to create the file cancels the whole task.
                    cancel();
                    state = 255;
                }
            } else {
                offset = file.length();
            }

            values.put("state", state);
            syncTaskDataToDB(values);

            updateProgressNow(mDownloadId, mDownloadParams, offset,
                    mFileLength, state);
        } else {
            // A missing row means the task was deleted, so the request is cancelled.
            cancel();
        }
    }

    /**
     * Runs afterExecute2, swallowing any exception it throws. The finally block handles a
     * cancelled task whose row still reads state 0 or 11.
     */
    @Override
    protected void afterExecute(String url, Object reqdata) {
        try {
            afterExecute2(url, reqdata);
        } catch (Exception e) {
            return;
        } finally {
            // change task state to pause
            if (cancelled()) {
                ContentValues values = DownloadDBTool.getContentValues(
                        mDownloadService, mTaskUri);
                if (values != null) {
                    int state = values
                            .getAsInteger("state");
                    // Only state 0 and state 11 are candidates for state 3; any other state, such
                    // as 255 or 4, is left untouched.
                    if (state == 0
                            || state == 11
                            ) {
                        AspLog.w(TAG,
                                "##### afterExecute change state to PAUSE, uri="
                                        + mTaskUri);

                        values.put("state", 3);
                        syncTaskDataToDB(values);
                    }
                }
            }
        }
    }

    /**
     * Decides what follows a finished request. The row is read and the real file size is taken as
     * the offset. In state 2 the task either completes, is flagged fatal on a length overrun,
     * waits for Wi-Fi, fetches the next fragment, retries within budget, or asks for a later
     * schedule. A fragment that launches another one returns early, so only the root and the last
     * fragment reach onTaskExit.
     */
    private void afterExecute2(String url, Object reqData) {
        super.afterExecute(url, reqData);

        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        int state = 2;

        DataLoader loader = DataLoader.getDefault(mDownloadService);

        // The size of the file on disk, not any in-memory counter, is the source of truth for
        // progress and resume.
        long offset = getFileCurrentLength();
        if (values == null || cancelled()) {
            AspLog.i(
                    TAG,
                    "afterExecute2 uri="
                            + mTaskUri
                            + ",roottask="
                            + (mRootParser == null) + ", state="
                            + state
                            + ",offset="
                            + offset
                            + ",filelength="
                            + mFileLength
                            + " errctrl="
                            + mErrorControl
                            + ",retryControl="
                            + getRetryControl());

            if (values != null && offset != mFileWriteOffset) {
                values.put("startoffset", offset);
                syncTaskDataToDB(values);
            }

        } else {
            state = values.getAsInteger("state");

            AspLog.i(
                    TAG,
                    "afterExecute uri=" + mTaskUri + ",roottask="
                            + (mRootParser == null) + ", state=" + state
                            + ",offset=" + offset + ",filelength="
                            + mFileLength + " errctrl=" + mErrorControl
                            + ",retryControl=" + getRetryControl());

            // authentic holds the network-type setting that is passed to waitForWifiToDownload.
            int nettype = values
                    .getAsInteger("authentic");
            // filelength and startoffset are placed into values first, so any state write below
            // also saves the latest length and offset.
            values.put("filelength", mFileLength);
            values.put("startoffset", offset);

            if (state == 2) {
                // Completion means the size on disk equals a nonzero mFileLength, for example
                // 1048576 bytes on disk with mFileLength 1048576.
                if (downloadCompleted(offset)) {

                    AspLog.i(TAG, "afterExecute uri=" + mTaskUri
                            + ",detected download completed,reporturl="
                            + mDownloadParams.reportUrl);

                    if (!TextUtils.isEmpty(mDownloadParams.reportUrl)) {
                        // Makes sure the root has a RetryControl before handing it to
                        // ReportParser.
                        createRetryControl();

                        ReportParser parser = new ReportParser(
                                mDownloadService, this, getRetryControl());
                        IHttpHeaderMaker headermaker = mDownloadService
                                .getHeaderMaker(-1, 0, mDownloadParams.resType,
                                        mDownloadParams.resSubtype,
                                        mDownloadParams.getReferer());

                        // The service's header maker is wrapped in ReportHttpHeader for the report
                        // request. It is built with offset -1 and length 0 rather than a byte
                        // range.
                        headermaker = new ReportHttpHeader(headermaker);
                        loader.loadUrl(mDownloadParams.reportUrl, (String) null,
                                headermaker, (AbstractDataParser) parser);
                    } else {
                        // Without a report URL, the success event is recorded directly, with the
                        // download url as its tag. onTaskExit fires it to the listeners.
                        setUpdateEvent(
                                "event_downloadreport_successed",
                                url);
                    }
                } else if (offset >= mFileLength && mFileLength != 0) {
                    // The file is larger than a nonzero mFileLength, for example 1050000 bytes for
                    // a 1048576-byte file. This cannot be resumed, so it is fatal with no retry.
                    state = 255;
                    mErrorControl.setError(false, true);
                    values.put("state", state);
                    syncTaskDataToDB(values);
                    AspLog.e(TAG, "Fatal error uri=" + mTaskUri
                            + " offset=" + offset
                            + ",mFileLength=" + mFileLength);
                } else if (mDownloadDelegate.waitForWifiToDownload(nettype, mDownloadParams.type)) {
                    // Waiting for Wi-Fi parks the row in state 11 and asks the root to reschedule.
                    values.put("state", 11);
                    syncTaskDataToDB(values);
                    
                    // 等待下次机会下载
                    setScheduleLater(true);
                } else { // still have more data to download
                    // Read once, so the retry-budget check below uses the root's shared counter.
                    final RetryControl retryControl = getRetryControl();
                    if (mErrorControl.success()
                            && NetworkManager.isNetworkAvailable(mDownloadService)) {
                        // The last response succeeded but the file is still short, so the next
                        // range is requested from offset.
                        downloadFragement(url, offset);
                        // A fragment returns right after launching the next one and skips
                        // onTaskExit.
                        if (mRootParser != null) {
                            // 子线程负责下载每个分片
                            return;
                        }

                    } else if (NetworkManager
                            .isNetworkAvailable(mDownloadService) &&
                            mErrorControl.needRetry() && (retryControl == null || retryControl.mRetryCount <= MAX_RETRY_COUNT)) {

                        // Retry path: the error is retryable, the network is up, and at most
                        // MAX_RETRY_COUNT retries have been made. For example, a count of 14 still
                        // retries, while 15 falls through to the branches below.
                        redownloadCurrentFragement(url, offset);
                        if (mRootParser != null) {
                            // 子线程负责下载每个分片
                            return;
                        }
                    } else if (mErrorControl.fatalError()) {

                        // A fatal outcome, such as a full disk or an order URL, writes state 255
                        // with no retry.
                        values.put("state", 255);
                        syncTaskDataToDB(values);

                        AspLog.e(TAG, "uri=" + mTaskUri
                                + " write ERROR in afterExecute tag1");
                    } else if (mErrorControl.needRetry()) {
                        // The error is retryable, but there is no network or the budget is spent,
                        // so a later reschedule is requested instead.
                        setScheduleLater(true);
                    }
                }
            } else if (state == 255) {
                // The row already reads 255 from a response handler; a retryable outcome still
                // asks for a reschedule.
                if (mErrorControl.needRetry()) {
                    setScheduleLater(true);
                }
            }
        }

        if (values != null) {
            // Re-read from values so that onTaskExit receives any state written above, not the one
            // read at the start.
            state = values.getAsInteger("state");
        }
        onTaskExit(state);

        AspLog.i(TAG, "afterExecute uri=" + mTaskUri + ",roottask="
                + (mRootParser == null) + " exit.");
    }

    /**
     * On the root, this waits for the fragments and reloads the row. Unless the task is cancelled
     * or interrupted, it then completes: it fires the listeners and either rebuilds the APK from a
     * patch (type 7, subtype 3) or writes state 4 with the package name and version and installs.
     * An incomplete file may request a reschedule. On a fragment, it only opens the shared
     * RetryControl in finally.
     */
    void onTaskExit(int state) {
        final RetryControl retry = getRetryControl();

        try {

            if (mRootParser == null) {
                if (retry != null) {
                    AspLog.i(TAG, "afterExecute uri=" + mTaskUri
                            + ",wait for child task to completed");

                    // Waits on the shared RetryControl. Fragments call open in the finally below,
                    // and cancel also calls open on the instance it holds.
                    retry.block();
                }

                ContentValues values = DownloadDBTool.getContentValues(
                        mDownloadService, mTaskUri);
                if (values != null) {

                    // The length is reloaded because handleSuccessResponse may have stored a new
                    // one in the row while the fragments ran.
                    mFileLength = values
                            .getAsLong("filelength");

                    AspLog.i(TAG, "afterExecute uri=" + mTaskUri
                            + ",root task completed ,cancel=" + cancelled()
                            + ",values=" + values);

                    // Thread.interrupted clears the interrupt flag as it checks it.
                    if (Thread.interrupted() || cancelled()) {
                        // cancel old task
                    } else {
                        if (values != null) {
                            long offset = getFileCurrentLength();
                            int failcount = values
                                    .getAsInteger("failcount");
                            if (downloadCompleted(offset)) {
                                final int restype = values.getAsInteger("resource_type");
                                final int ressubtype = values.getAsInteger("resource_subtype");
                                
                                mDownloadService.onNotifyDownloadListeners(
                                        mUpdateEventName,
                                        mUpdateEventTag);

                                // This resource type and subtype pair is handled as a bspatch
                                // delta, so the downloaded file is a patch rather than an
                                // installable APK.
                                if (restype == 7 &&
                                    ressubtype == 3) {
                                    
                                    // Finish is reported before assembleApk, which sets the final
                                    // state and installs on its own.
                                    mDownloadDelegate.reportDownloadStatus(mDownloadId, mDownloadParams, "finish", mDownloadParams.starttime);
                                    
                                    assembleApk();
                                } else {

                                    state = 4;
                                    values.put("state", state);
                                    String packagename = null;
                                    // A failure to read the package info is logged and tolerated.
                                    // State 4 is still written; only packagename and versioncode
                                    // are left out.
                                    try {
                                        PackageInfo info = PackageUtil
                                                .archievePackageInfo(
                                                        mDownloadService,
                                                        mLocalFile);
                                        packagename = info.applicationInfo.packageName;
                                        int versioncode = info.versionCode;
                                        AspLog.d(TAG,
                                                "achievePackageInfo packageName = "
                                                        + packagename
                                                        + " versionCode = "
                                                        + versioncode);
                                        values.put(
                                                "packagename",
                                                packagename);
                                        values.put(
                                                "versioncode",
                                                versioncode);
                                    } catch (Exception e) {
                                        AspLog.w(TAG,
                                                "achievePackageInfo file="
                                                        + mLocalFile
                                                        + " fail reason=" + e);
                                    }

                                    syncTaskDataToDB(values);

                                    updateProgress(mDownloadId,
                                            mDownloadParams, offset,
                                            mFileLength, state);

                                    mDownloadDelegate.reportDownloadStatus(mDownloadId, mDownloadParams, 
                                            "finish", mDownloadParams.starttime);

                                    // Installs only when the archive parsed to a package name, or
                                    // when the file name ends in .apk.
                                    if (!cancelled()
                                            && (!TextUtils.isEmpty(packagename) || mLocalFile
                                                    .endsWith(".apk"))) {
                                        installApk();
                                    }
                                }
                            } else if (!cancelled()) {
                                // The file is not complete; a retryable error raises the shared
                                // reschedule flag.
                                if (mErrorControl.needRetry()) {
                                    AspLog.i(TAG, "afterExecute offset="
                                            + offset + ", filelength="
                                            + mFileLength + ",failcount="
                                            + failcount + ",scheduleLater ...");
                                    setScheduleLater(true);
                                }

                                // Progress uses the state passed in, which afterExecute2 read from
                                // the row.
                                updateProgress(mDownloadId, mDownloadParams,
                                        offset, mFileLength, state);

                            }

                            // A reschedule needs both the shared flag, which any parser may have
                            // set, and a retryable outcome on the root's own ErrorControl.
                            if (!cancelled() && mScheduleLater
                                    && mErrorControl.needRetry()) {
                                scheduleLaterDownload();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if the code above threw, so an exiting fragment always opens the shared
            // gate when one exists, releasing the root.
            if (mRootParser != null && retry != null) {
                AspLog.i(TAG, "uri=" + mTaskUri + ",afterExecute child task completed");
                retry.open();
            }
        }
    }

    /**
     * Requests the range that starts at offset, using a new clone attached to the top parser. The
     * header maker gets offset and mFileLength to build the range. Progress is pushed with status
     * 2 just before and just after the load call.
     */
    void downloadFragement(String url, long offset) {
        // Creates the shared RetryControl before cloning, so the clone is built with the root's
        // instance.
        createRetryControl();

        // Thread.interrupted clears the interrupt flag as it checks it.
        if (cancelled() || Thread.interrupted()) {
            return;
        }

        DataLoader loader = DataLoader.getDefault(mDownloadService);
        DownloadParser parser = cloneWith(getRetryControl());
        // Always links to the top parser, so fragments never chain through each other and the
        // cancel and retry lookups stay one level deep.
        if (mRootParser != null) {
            parser.copyFrom(mRootParser);
        } else {
            parser.copyFrom(this);
        }
        updateProgressNow(mDownloadId, mDownloadParams, offset, mFileLength,
                2);
        loader.loadUrl(url, (String) null, mDownloadService.getHeaderMaker(offset,
                mFileLength, mDownloadParams.resType,
                mDownloadParams.resSubtype, mDownloadParams.getReferer()),
                (AbstractDataParser) parser);

        updateProgressNow(mDownloadId, mDownloadParams, offset, mFileLength,
                2);
    }

    /**
     * Linear backoff: the shared count is incremented, then the thread sleeps (count-1)*5000 ms.
     * The first retry sleeps 0 ms, the third 10000 ms, and the 15th 70000 ms. failcount in the row
     * is then bumped and the same range is requested again.
     */
    void redownloadCurrentFragement(String url, long offset) {

        if (cancelled()) {
            return;
        }

        createRetryControl();
        RetryControl retry = getRetryControl();
        ++retry.mRetryCount;
        AspLog.i(TAG, "will redownloadCurrentFragement after "
                + (retry.mRetryCount - 1) * 5 * 1000 + " ms");
        if (retry.mRetryCount > 0) {
            try {
                // The sleep blocks this download thread. Catching InterruptedException clears the
                // interrupt flag, so the check below then relies on cancelled.
                Thread.sleep((retry.mRetryCount - 1) * 5 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);

        if (Thread.interrupted() || cancelled()) {
            return;
        }

        if (values != null) {
            int failcount = values
                    .getAsInteger("failcount");
            // failcount grows by one per retry. downloadData resets it to 0 when a successful
            // response starts writing.
            values.put("failcount", failcount + 1);
            syncTaskDataToDB(values);
            downloadFragement(url, offset);
        }
    }

    /**
     * Hands the task back to the delegate's queue. Rows in state 0, 2 or 255 are first rewritten
     * to 11 if the delegate says to wait for Wi-Fi, or to 255 otherwise. A state-11 row is
     * requeued as is, and any other state is neither changed nor requeued.
     */
    void scheduleLaterDownload() {
        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        if (!cancelled() && values != null) {
            // 根据下载状态设置
            int state = values.getAsInteger("state");
            AspLog.i(TAG, "scheduleLaterDownload state=" + state);
            final boolean needSchedule = (state == 0
                    || state == 2 || state == 255);

            if (!needSchedule) {
                if (state == 11) {
                    updateProgress(mDownloadId, mDownloadParams,
                            getFileCurrentLength(), mFileLength, state);
                    mDownloadDelegate.scheduleLaterDownload(mTaskUri);
                }

                return;
            }

            int nettype = values
                    .getAsInteger("authentic");
            // For example, a row in state 2 whose network setting requires Wi-Fi is stored as 11
            // before the requeue; without that wait it is stored as 255.
            if (mDownloadDelegate.waitForWifiToDownload(nettype, mDownloadParams.getType())) {
                state = 11;
            } else {
                state = 255;
            }

            values.put("state", state);
            syncTaskDataToDB(values);
            updateProgress(mDownloadId, mDownloadParams, getFileCurrentLength(),
                    mFileLength, state);
            mDownloadDelegate.scheduleLaterDownload(mTaskUri);
        }
    }
    

    /**
     * Installs only when the type is 0 and callingUid is 0 or equals this app's uid. Otherwise,
     * type 1 tasks call deleteDupOldVersion and other tasks do nothing here.
     */
    void installApk() {
        if (mDownloadParams != null && ( (mDownloadParams.callingUid != 0 && mDownloadParams.callingUid != mMyUid) || mDownloadParams.type != 0 ) ) {
            if (mDownloadParams.type == 1) {
                deleteDupOldVersion();
            }
        } else {
            final File apkfile = new File(mLocalFile);
            // The directory is set to 0755 and the file to 0555, so other uids, such as the
            // package installer, can read the APK.
            FileUtil.setPermissions(apkfile.getParent(), 0755, -1, -1);
            FileUtil.setPermissions(mLocalFile, 0555, -1, -1);
            try {
                InstallHelper.installPackage(mDownloadService, mLocalFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void deleteDupOldVersion() {
    }

    /**
     * Clears only this parser's cancel flag. A linked root's flag is untouched, so cancelled may
     * still return true on a fragment.
     */
    @Override
    public void onPrepare() {
        super.onPrepare();
        mBeCancelled = false;
    }

    /**
     * A reply that the base parser classifies as an order page is treated as a wrong download URL.
     * The task gets state 255 and a fatal, non-retryable error, and type 1 tasks skip the toast.
     */
    @Override
    protected void handleOrderSuccess(String orderurl, String downloadurl,
            String reporturl, String filename, int app_type) {
        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        RetryControl retryControl = getRetryControl();
        AspLog.w(TAG, "Error! handleOrderSuccess values=" + values
                + ", cancel=" + cancelled() + " retry=" + retryControl);

        if (values != null && !cancelled()) {

            String strerror = mDownloadService.getString(elmero.uiframe.R.string.text_urlerror);
            strerror = strerror + downloadurl + ",不可以用订购地址";

            if (mDownloadParams.getType() != 1) {
                mDownloadDelegate.showToastMessage(99, strerror);
            }

            values.put("state", 255);
            syncTaskDataToDB(values);

            AspLog.e(TAG, "Download url is wrong, it can't be order url!");
            mErrorControl.setError(false, true);
        }
    }

    /**
     * Same outcome as handleOrderSuccess, with the order URL placed in the message.
     */
    @Override
    protected void handleOrderFail(String orderurl, String errorurl,
            String reason) {
        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        RetryControl retryControl = getRetryControl();
        AspLog.w(TAG, "Error! handleOrderFail values=" + values + ", cancel="
                + cancelled() + " retry=" + retryControl);

        if (values != null && !cancelled()) {

            String strerror = mDownloadService.getString(elmero.uiframe.R.string.text_urlerror);
            strerror = strerror + orderurl + ",不可以用订购地址";

            if (mDownloadParams.getType() != 1) {
                mDownloadDelegate.showToastMessage(99, strerror);
            }

            values.put("state", 255);
            syncTaskDataToDB(values);

            AspLog.e(TAG, "Download url is wrong, it can't be order url!");
            mErrorControl.setError(false, true);
        }
    }

    /**
     * A missing response stays retryable until the shared count exceeds MAX_FAIL_RETRY_LIMIT.
     * After that it writes state 255 with setError(false, false), so afterExecute2 neither retries
     * nor reschedules.
     */
    @Override
    protected void handleNoResponse(String url, HttpResponse httpresp,
            String postdata) {
        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        RetryControl retryControl = getRetryControl();
        AspLog.w(TAG, "handleNoResponse values=" + values + ", cancel="
                + cancelled() + " retry=" + retryControl);

        if (values == null || cancelled()) {
            return;
        }

        
        
        // With no RetryControl yet, as on the root's first request, the failure is always
        // retryable.
        if (retryControl != null && retryControl.mRetryCount > MAX_FAIL_RETRY_LIMIT) {

            String strerror = mDownloadService.getString(R.string.download_noresponse);
            if (mDownloadParams.getType() != 1) {
                mDownloadDelegate.showToastMessage(99, strerror);
            }

            values.put("state", 255);
            syncTaskDataToDB(values);

            AspLog.e(TAG, "write ERROR in doParser tag1");
            mErrorControl.setError(false, false);
        } else {
            mErrorControl.setError(true, false);
        }
    }

    /**
     * Uses the same budget rule as handleNoResponse. The response's status code, or 500 when there
     * is no status line, is appended to the message.
     */
    @Override
    protected void handleErrorResponse(String url, HttpResponse httpresp,
            String postdata) {
        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        RetryControl retryControl = getRetryControl();
        
        AspLog.w(TAG, "handleErrorResponse values=" + values + ", cancel="
                + cancelled() + " retry=" + retryControl);

        if (values == null || cancelled()) {
            return;
        }
        
        if (retryControl != null
                && retryControl.mRetryCount > MAX_FAIL_RETRY_LIMIT) {

            int code = 500;

            StatusLine statusline = httpresp.getStatusLine();
            if (statusline != null) {
                code = statusline.getStatusCode();
            }

            String strerror = mDownloadService.getString(R.string.download_errorreponsecode)
                    + code;
            if (mDownloadParams.getType() != 1) {
                mDownloadDelegate.showToastMessage(99, strerror);
            }

            values.put("state", 255);
            syncTaskDataToDB(values);

            AspLog.e(TAG, "write ERROR in doParser tag2");
            mErrorControl.setError(false, false);
        } else {
            mErrorControl.setError(true, false);
        }
    }

    /**
     * Checks a successful reply before writing. It needs a Content-Range and adopts its length,
     * also on the root; it may switch the task to Wi-Fi-only, rejects HTML bodies, discards local
     * data on a length change or a gap, rejects empty ranges and checks free space. Every
     * rejection goes through handleErrorLength, so it is retried within budget.
     */
    @Override
    protected void handleSuccessResponse(String url, HttpResponse httpresp,
            InputStream is, String postdata) {
        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        RetryControl retryControl = getRetryControl();

        Header[] headers = httpresp.getAllHeaders();
        AspLog.h(TAG, "download", headers);
        ContentRange contentRange = ContentRange.parseFrom(httpresp);
        AspLog.i(TAG, "handleSuccessResponse values=" + values + ", cancel="
                + cancelled() + " retry=" + retryControl + " " + contentRange);

        // the task is not be deleted
        if (values == null || cancelled()) {
            return;
        }

        // Without a parsable Content-Range, the length and offset cannot be checked, so the
        // response is rejected.
        if (contentRange == null) {
            AspLog.e(TAG,
                    "handleSuccessResponse fatal! contentRange=null, It is impossible!");
            // fatal error
            handleErrorLength(url, values);
            return;
        }

        int download_nettype = values
                .getAsInteger("authentic");

        String contenttype = "";

        Header header = null;
        if (httpresp != null) {
            header = httpresp.getFirstHeader("Content-Type");
        }
        if (header != null) {
            contenttype = header.getValue();
        }

        if (contenttype == null) {
            contenttype = "";
        }

        // Kept to detect a change in the server's file length below.
        long oldfilelength = mFileLength;
        mFileLength = contentRange.getContentLength();
        if (mRootParser != null) {
            mRootParser.mFileLength = mFileLength;
        }
        boolean deleteold_file = false;

        // The local size before this response is written, used by the Wi-Fi check and the discard
        // checks below.
        long currentfilelength = getFileCurrentLength();

        // 判断是否有支持wifi下载相关的逻辑内嵌
        if (download_nettype == 6) {
            // 只在wifi下下载时：在运营商网络下，超过限定大小的文件需要等待wifi再下载
            if (currentfilelength == 0
                    && Utils.isOnlyForWiFiChecked(mDownloadService)) {
                
                // Only on the first bytes of a download: type 1 tasks, and tasks with a known old
                // length whose new length exceeds the configured limit, get authentic 4. Others
                // get 16, and onlywifi is set to match.
                if (mDownloadParams.type == 1
                        || ( oldfilelength > 0 
                        && mFileLength > Utils.getDownloadLimitedSize(mDownloadService) )
                        ) {

                    values.put("authentic", 4);
                    values.put("filelength", mFileLength);
                    mDownloadParams.onlywifi = true;
                    syncTaskDataToDB(values);

                    // If the delegate says to wait, the request is aborted and the task parks in
                    // state 11 with a retryable error.
                    if (mDownloadDelegate.waitForWifiToDownload(4, mDownloadParams.type) ) {
                        // 在3G的情况下，并且是只在WIFI下下载，则需要等到下一次机会下载
                        handleWaitWiFiState(url, values, getHttpRequest());
                        return;
                    }
                } else {
                    values.put("authentic", 16);
                    values.put("filelength", mFileLength);
                    mDownloadParams.onlywifi = false;
                    syncTaskDataToDB(values);
                }
            }

        }

        AspLog.i(TAG, mFileName + " downloadFileLength: " + mFileLength);

        // An HTML body is treated as an error page rather than file data, and is retried through
        // handleErrorLength.
        if (contenttype.lastIndexOf("text/html") > -1) {
            // There are some uncertain reason to download file fail,so we try to download again
            AspLog.e(TAG, "download fail, reason is :filelength=" + mFileLength
                    + ",contenttype=" + contenttype);
            handleErrorLength(url, values);
            return;
        }

        // 文件长度发生变化,将下载的数据丢弃,重新下
        if (mFileLength != oldfilelength && mFileLength > 0) {
            // The file is truncated only when the old length was known and local data exists; a
            // first response with an old length of 0 only records the length. For example, with an
            // old length of 1000000, a new one of 1200000 and 400000 bytes local, the file is
            // zeroed.
            if (oldfilelength > 0 && currentfilelength > 0) {
                deleteold_file = true;
                Utils.zeroFileLength(mLocalFile);
            }
            values.put("filelength", mFileLength);
            syncTaskDataToDB(values);
        }

        // range starts beyond the local data, we must discard the old file
        if (!deleteold_file && currentfilelength > 0
                && contentRange.getRangeStart() > currentfilelength) {
            // Writing here would leave a gap between the local data and the returned range, for
            // example 5000 local bytes and a range starting at 8000. So the file is zeroed.
            Utils.zeroFileLength(mLocalFile);
            deleteold_file = true;
        }

        // 0 length file returned?
        if (contentRange.getRangeLength() == 0 || deleteold_file) {
            // After a truncation, the response is dropped rather than written; the retry then
            // requests again from the new, empty local size.
            handleErrorLength(url, values);
            return;
        }

        // file size is valid, start to download
        if (!DownloadDBTool.storageEnough(mLocalFile, mFileLength, mContext)) {
            // Storage is checked against the full mFileLength, not just the remaining bytes.
            reportNoEnoughSpace(url, values);
            return;
        }

        downloadData(url, is, contentRange, values);
    }

    /**
     * Parks the task in state 11 and marks the outcome retryable, so afterExecute2 can reschedule
     * it.
     */
    void handleWaitWiFiState(String url, ContentValues values,
            HttpRequestBase httpreq) {
        AspLog.w(TAG, "handleSuccessResponse-->handleWaitWiFiState");

        values.put("state", 11);

        syncTaskDataToDB(values);

        if (mErrorControl != null) {
            mErrorControl.setError(true, false);
        }

        if (httpreq != null) {
            // Aborting releases the connection, since the body will not be read.
            httpreq.abort();
        }
    }

    /**
     * Retryable while there is no RetryControl or the count is at most MAX_FAIL_RETRY_LIMIT. After
     * that it writes state 255 with the no-length message and a non-retryable, non-fatal error.
     */
    void handleErrorLength(String url, ContentValues values) {
        RetryControl retryControl = getRetryControl();
        AspLog.w(TAG, "handleErrorLength values=" + values + ", cancel="
                + cancelled());
        if (retryControl == null || retryControl.mRetryCount <= MAX_FAIL_RETRY_LIMIT) {
            mErrorControl.setError(true, false);
        } else {
            String strerror = mDownloadService.getString(R.string.download_nolength);
            if (mDownloadParams.getType() != 1) {
                mDownloadDelegate.showToastMessage(99, strerror);
            }

            values.put("state", 255);
            syncTaskDataToDB(values);

            AspLog.e(TAG, "write ERROR in doParser tag3");
            mErrorControl.setError(false, false);
        }
    }

    /**
     * The message depends on whether external storage is mounted. failreason and reasoncode 1 are
     * stored with state 255, and the error is fatal.
     */
    void reportNoEnoughSpace(String url, ContentValues values) {
        AspLog.w(TAG, "reportNoEnoughSpace values=" + values + ", cancel="
                + cancelled());
        String strerror;
        if (FileUtil.isExternalStorageMounted()) {
            strerror = mDownloadService.getString(R.string.download_outofextstorage);
        } else {
            strerror = mDownloadService.getString(R.string.download_outofrootstorage);
        }
        if (mDownloadParams.getType() != 1) {
            mDownloadDelegate.showToastMessage(99, strerror);
        }

        values.put("state", 255);
        values.put("failreason", "存储空间不够");
        values.put("reasoncode", 1);
        syncTaskDataToDB(values);

        AspLog.e(TAG, "write ERROR in doParser tag4");
        mErrorControl.setError(false, true);
    }

    /**
     * Resets the retry budget and failcount because a usable response arrived, then writes the
     * body from the range start. The final state, offset and length are saved in finally.
     * FileNotFoundException and WriteIOException are fatal. Any other exception, such as a read
     * failure after the watchdog closes the stream, is retryable and keeps state 2.
     */
    void downloadData(String url, InputStream is, ContentRange contentRange,
            ContentValues values) {
        FileOutputStream outputStream = null;
        int state = 255;

        if (cancelled()) {
            state = 3;
        } else {
            state = 2;
        }

        RetryControl retryControl = getRetryControl();
        if (retryControl != null) {
            retryControl.mRetryCount = 0;
        }

        values.put("failcount", 0);
        syncTaskDataToDB(values);

        try {
            // Append mode is used unless the range starts at 0, in which case the file is
            // truncated. For example, start 0 overwrites the file, while start 524288 keeps the
            // existing bytes.
            outputStream = new FileOutputStream(mLocalFile,
                    contentRange.getRangeStart() != 0);
            writeDataToFile(url, is, outputStream, contentRange);
        } catch (FileNotFoundException ioe) {
            state = 255;

            mErrorControl.setError(false, true);

            String strerror = mDownloadService.getString(R.string.download_writefilefailed);
            if (mDownloadParams.getType() != 1) {
                mDownloadDelegate.showToastMessage(99, strerror);
            }
            AspLog.e(TAG, "write ERROR in doParser tag5, reason=" + ioe);
        } catch (WriteIOException ioe) {
            state = 255;

            mErrorControl.setError(false, true);

            // 在内存写满了，本地会抛出IO异常
            String strerror = mDownloadService.getString(R.string.download_writefilefailed);
            if (mDownloadParams.getType() != 1) {
                mDownloadDelegate.showToastMessage(99, strerror);
            }
            AspLog.e(TAG, "write ERROR in doParser tag7, reason=" + ioe);
        } catch (Exception ioe) {
            // Network or read failures are retryable, and the state written in finally stays 2 so
            // the next request resumes.
            mErrorControl.setError(true, false);
            AspLog.e(TAG, "write ERROR in doParser tag6, reason=" + ioe);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    AspLog.e(TAG, "close outputStream  in doParser , reason="
                            + e);
                }
            }

            // The offset is taken from the file after the close, so it reflects what was actually
            // written.
            if (!cancelled()) {
                long fileoffset = getFileCurrentLength();
                values.put("state", state);
                values.put("startoffset", fileoffset);
                values.put("filelength", mFileLength);

                syncTaskDataToDB(values);
                updateProgress(mDownloadId, mDownloadParams, fileoffset,
                        mFileLength, state);
            }

        }
    }

    /**
     * Resets ErrorControl to success, then runs the base parser's dispatch with the thread
     * priority lowered for type 1 downloads. Normal priority is restored in finally, even if the
     * dispatch throws.
     */
    public void doParse(String url, HttpResponse httpresp, InputStream is,
            String postData) {

        if (mErrorControl != null) {
            mErrorControl.setSuccess();
        }

        if (cancelled()) {
            // A cancelled parser handles no response; the handlers are never reached.
            updateCancelledTask();
            return;
        }

        Thread thread = Thread.currentThread();
        /** 先设置线程优先级再继续执行;为了让线程优先级真正起作用,写这 */
        if (mDownloadParams.type == 1) {
            thread.setPriority(Thread.MIN_PRIORITY);
        } else {
            thread.setPriority(Thread.NORM_PRIORITY);
        }

        try {
            super.doParse(url, httpresp, is, postData);
        } catch (Exception e) {
            AspLog.e(TAG, "doParse occured fail,reason=" + e);
        } finally {
            // The thread may be pooled, so its priority is always put back to normal.
            thread.setPriority(Thread.NORM_PRIORITY);
        }
    }

    /**
     * Copies the body in 8 KB reads. It stops when the file reaches mFileLength, the stream ends,
     * or the task is cancelled or interrupted. A ResponseTimerTask ticking every 100 ms reports
     * progress and aborts the request after 20 s without data. The loop also stops after 20 s of
     * zero-byte reads.
     */
    void writeDataToFile(String url, InputStream is, FileOutputStream os,
            ContentRange contentRange) throws IOException {
        byte[] buff = new byte[8 * 1024];
        int readBytes = 0;
        FileChannel fc = os.getChannel();
        // Positions the channel explicitly, so the tracked offset starts at the range start even
        // when the stream was opened in append mode.
        fc.position(contentRange.getRangeStart());
        long fileoffset = fc.position();
        long lastrcvtime = System.currentTimeMillis();

        long lastupdatetime = 0;

        Timer timer = null;
        ResponseTimerTask responseTimer = null;

        // Silence limit shared by the watchdog and the zero-byte polling below.
        final long MAX_TIMEOUT = 1000 * 20;
        final long MIN_TIMEOUT_DELAY = 100;
        final long MAX_TIMEOUT_DELAY = 100;

        AspLog.i(TAG, "writeDataToFile startoffset=" + fileoffset
                + ",endoffset=" + contentRange.mRangeEnd);

        try {
            String timername = Thread.currentThread().getName() + "_timer";
            timer = new Timer(timername);
            responseTimer = new ResponseTimerTask(this, getHttpRequest(), is,
                    MAX_TIMEOUT);
            // First tick after 100 ms, then one every 100 ms.
            timer.schedule(responseTimer, MIN_TIMEOUT_DELAY, MAX_TIMEOUT_DELAY);
            responseTimer.tellAlive(fileoffset);

            while (!cancelled() && 
                    !downloadCompleted(fileoffset) &&
                    !Thread.interrupted()) {
                readBytes = is.read(buff);
                if (readBytes < 0 || cancelled() || Thread.interrupted()) {
                    AspLog.w(TAG, "writeDataToFile exit , readBytes=" + readBytes
                            + ",cancel=" + mBeCancelled
                            + ",interrupted=" + Thread.interrupted());
                    break;
                }
                // A zero-byte read is polled again after 100 ms, until MAX_TIMEOUT has passed
                // since the last data arrived.
                if (readBytes == 0) {
                    long nowtime = System.currentTimeMillis();
                    if ((nowtime - lastrcvtime) > MAX_TIMEOUT) {
                        // 在等待20秒后还无数据，则超时返回
                        AspLog.e(
                                TAG,
                                "writeDataToFile wait for " + MAX_TIMEOUT
                                        + "ms still no response,cancel it.");
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        AspLog.e(TAG,
                                "writeDataToFile ,current thread is interrupted.");
                        break;
                    }
                } else if (readBytes > 0 && !cancelled()) {
                    // Bytes still missing before mFileLength; each write is capped at this amount.
                    long leftbytes = this.mFileLength - fileoffset;
                    // The watchdog is given the offset from before this chunk is added.
                    responseTimer.tellAlive(fileoffset);

                    try {
                        if (readBytes > leftbytes) {
                            AspLog.e(TAG,
                                    "writeDataToFile data length greater than filesize"
                                            + " fileoffset=" + fileoffset + ""
                                            + ",filesize=" + mFileLength);
                            // Writes only what is left, so the file never grows past mFileLength.
                            // For example, with 3000 bytes left and 8192 read, 3000 are written
                            // and the file ends exactly at mFileLength.
                            os.write(buff, 0, (int) leftbytes);
                            fileoffset = fileoffset + leftbytes;
                        } else {
                            os.write(buff, 0, readBytes);
                            fileoffset = fileoffset + readBytes;
                        }
                        // Flushes each chunk, so the size on disk used for resume and progress
                        // matches fileoffset.
                        os.flush();
                    } catch (IOException e) {
                        // 当写文件失败的时候，比如本地内存写满，外部内存写满，包装成WriteIOException让后面更新数据库
                        throw new WriteIOException(e);
                    }

                    lastrcvtime = System.currentTimeMillis();

                }

                if (!downloadCompleted(fileoffset)) {
                    // Throttles progress to one update per 1200 ms. lastupdatetime starts at 0, so
                    // the first chunk always reports.
                    if ((lastrcvtime - lastupdatetime) > MAX_UPDATE_INTERNAL_TIME) {
                        lastupdatetime = lastrcvtime;
                        updateProgress(mDownloadId, mDownloadParams,
                                fileoffset, mFileLength,
                                2);
                    }
                }
            }

        } finally {
            AspLog.i(TAG,
                    "writeDataToFile finished current offset=" + fc.position()
                            + ",fileoffset=" + fileoffset);
            // Stops the watchdog and its timer thread on every exit path, so no tick reports after
            // the loop ends.
            responseTimer.cancel();
            timer.purge();
            timer.cancel();

        }
    }

    boolean downloadCompleted(long currentOffset) {
        // A zero length is never complete, so a download with an unknown length keeps going
        // instead of finishing at offset 0.
        return currentOffset == mFileLength && currentOffset > 0;
    }

    /**
     * Sets the flag on this parser and on its root, so cancelled then returns true on every
     * fragment linked to that root.
     */
    void setCancel() {
        mBeCancelled = true;
        DownloadParser root = mRootParser;
        while (root != null) {
            root.mBeCancelled = true;
            root = mRootParser.mRootParser;
        }
    }

    /**
     * Marks a state-0 row as 255 with a cancel reason, then sets the cancel flags. It opens this
     * parser's own RetryControl so that a root blocked in onTaskExit wakes, cancels the base
     * loader, and pauses 100 ms once if the run task is still active.
     */
    @Override
    public void cancel() {

        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);
        if (values != null) {
            int state = values.getAsInteger("state");
            // The row is written before setCancel because syncTaskDataToDB writes nothing once
            // cancelled.
            if(state == 0) {
                values.put("state", 255);
                values.put("failreason", 6);
                values.put("failreason",
                        "取消下载");

                syncTaskDataToDB(values);
            }
        }

        setCancel();
        // mRetryControl is set only on the root and on clones, so this wakes a root waiting on its
        // control.
        if (mRetryControl != null) {
            mRetryControl.open();
        }
        super.cancel();
        Future<?> task = getRunTask();
        // A single 100 ms pause, not a wait for the task to finish.
        if (task != null && !task.isDone() && !task.isCancelled()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    boolean cancelled() {
        // True if this parser, or any parser up its root chain, was cancelled.
        return mBeCancelled ? mBeCancelled : (mRootParser != null ? mRootParser
                .cancelled() : false);
    }

    void updateCancelledTask() {
        DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
    }

    protected long getFileCurrentLength() {
        // A missing file counts as 0 bytes, so a deleted file restarts the download from the
        // beginning.
        File file = new File(mLocalFile);
        return file.exists() ? file.length() : 0;
    }

    // 保存所有Task的更新都在此保存到数据库
    synchronized void syncTaskDataToDB(ContentValues values) {
        // Writes are dropped once cancelled. The method is synchronized on this parser instance,
        // so it only orders writes made through the same parser, not across fragments.
        if (values != null && !cancelled()) {
            DownloadDBTool.updateByUri(mDownloadService, mTaskUri, values);
        }
    }

    /**
     * Rebuilds the full APK from the downloaded bspatch delta and the installed package's source
     * file. Progress is driven to full at state 9, then space, source and patch are checked. On
     * any failure, tryInstallPatchApk is tried first, and only if that fails is state 255 stored
     * with a reason code. On success, the rebuilt file replaces the local file, state becomes 4
     * and installApk runs.
     */
    void assembleApk() {

        ContentValues values = DownloadDBTool.getContentValues(
                mDownloadService, mTaskUri);

        if (values == null) {
            // task not exist
            AspLog.e(TAG, "assembleAPK fail, task not exist!");
            return;
        }

        int state = values.getAsInteger("state");

        // auto completed download state
        if (state == 0) {
            // A state-0 row is pushed to 2 at full progress, and a state-3 row goes through 0 then
            // 2, so listeners see these transitions before state 9.
            updateProgress(mDownloadId, mDownloadParams, mFileLength,
                    mFileLength, 2);

        } else if (state == 3) {
            // update to 0 percent
            updateProgress(mDownloadId, mDownloadParams, mFileLength,
                    mFileLength, 0);
            updateProgress(mDownloadId, mDownloadParams, mFileLength,
                    mFileLength, 2);
        }

        updateProgress(mDownloadId, mDownloadParams, mFileLength, mFileLength,
                9);
        state = 9;
        values.put("state", state);
        syncTaskDataToDB(values);

        // check storage enough
        long realfilelength = values
                .getAsLong("realfilelength");
        // Space is checked against the row's realfilelength rather than mFileLength.
        if (!DownloadDBTool.storageEnough(mLocalFile, realfilelength, mContext)) {
            AspLog.e(TAG, "assembleAPK fail, not enough space!");
            if (!tryInstallPatchApk(values)) {
                reportNoEnoughSpace("", values);
                updateProgress(mDownloadId, mDownloadParams, mFileLength,
                        mFileLength, 255);
                values.put("state", 255);
                syncTaskDataToDB(values);
            }

            return;
        }

        // get old apk file, if the old apk file not found, installed failed
        String packagename = values
                .getAsString("packagename");
        // The installed package's source path is the base the patch is applied to. An empty result
        // means the package is not installed, so no base exists.
        String sourcefile = PackageUtil.getPackageSourceDir(mDownloadService,
                packagename);

        if (TextUtils.isEmpty(sourcefile)) {
            AspLog.e(TAG,
                    "assembleAPK fail, sourcefile not found! packagename="
                            + packagename);

            if (!tryInstallPatchApk(values)) {
                values.put("state", 255);
                values.put("failreason", "应用已被卸载，不能升级");
                values.put("reasoncode", 4);
                syncTaskDataToDB(values);

                if (mErrorControl != null) {
                    mErrorControl.setError(false, true);
                }

                updateProgress(mDownloadId, mDownloadParams, mFileLength,
                        mFileLength, 255);
            }

            return;
        }

        // The local file must be a valid patch before bspatch runs.
        if (!BSDiffUtils.isPatchFile(mLocalFile)) {
            AspLog.e(TAG, "assembleAPK fail, invalid patchfile !");

            if (!tryInstallPatchApk(values)) {
                values.put("state", 255);
                values.put("failreason", "增量包有错，不能升级");
                values.put("reasoncode", 3);
                syncTaskDataToDB(values);

                if (mErrorControl != null) {
                    mErrorControl.setError(false, true);
                }

                updateProgress(mDownloadId, mDownloadParams, mFileLength,
                        mFileLength, 255);
            }

            return;
        }

        // An unused file name is chosen for the output, so the patch never overwrites an existing
        // file.
        String newfile = mDownloadDelegate.findNewDownloadTag(mLocalFile);
        newfile = mDownloadDelegate.findNotUsedDownloadTag(newfile);
        // 更新patchfile,bspatch可以自动根据本地文件构成新文件
        boolean bsresult = BSDiffUtils.bspatch(sourcefile, mLocalFile, newfile);

        // If the rebuild fails, the downloaded file may still be a full APK, so the direct install
        // is tried before failing with reason code 5.
        if (!bsresult) { // assamble file failed
            AspLog.e(TAG, "assembleAPK fail, recovery fail with patch!");

            if (!tryInstallPatchApk(values)) {
                values.put("state", 255);
                values.put("failreason", "增量还原出错，不能升级");
                values.put("reasoncode", 5);
                syncTaskDataToDB(values);

                if (mErrorControl != null) {
                    mErrorControl.setError(false, true);
                }

                updateProgress(mDownloadId, mDownloadParams, mFileLength,
                        mFileLength, 255);
            }

            return;
        }

        // 还原成功，增加版本号信息
        String packageName = null;

        try {
            // Stores the version code of the rebuilt APK. A parse failure is logged, and the
            // rename and install still go ahead.
            PackageInfo info = PackageUtil.archievePackageInfo(mDownloadService,
                    newfile);
            int versioncode = info.versionCode;
            AspLog.d(TAG, "achievePackageInfo in assamble packageName = "
                    + packageName + " versionCode = " + versioncode);
            values.put("versioncode", versioncode);
        } catch (Exception e) {
            AspLog.w(TAG, "achievePackageInfo file=" + mLocalFile
                    + " fail reason=" + e);
        }

        // 把新文件改名为下载文件
        File file = new File(newfile);
        File lfile = new File(mLocalFile);

        // The rebuilt file takes the patch's path, so installApk installs from mLocalFile.
        file.renameTo(lfile);

        state = 4;
        values.put("state", state);
        syncTaskDataToDB(values);
        updateProgress(mDownloadId, mDownloadParams, mFileLength, mFileLength,
                state);

        installApk();
    }

    /**
     * Fallback when the rebuild cannot proceed. If the downloaded file itself parses as a package,
     * it is treated as a full APK: it is marked state 4, installed, and true is returned.
     * Otherwise nothing is written and false is returned.
     */
    private boolean tryInstallPatchApk(ContentValues values) {
        AspLog.w(TAG, "tryInstallPatchApk file=" + mLocalFile);

        int versioncode;
        try {
            PackageInfo info = PackageUtil.archievePackageInfo(mDownloadService,mLocalFile);
            versioncode = info.versionCode;
        } catch (Exception e) {
            return false;
        }

        values.put("versioncode", versioncode);
        values.put("state", 4);
        syncTaskDataToDB(values);
        updateProgress(mDownloadId, mDownloadParams, mFileLength,
                mFileLength, 4);
        installApk();

        return true;
    }

    /*
     * 任务被取消后不再刷新进度
     */
    protected void updateProgressNow(int downloadid, DownloadParams params,
            long currentSize, long totalSize, int status) {
        // Skips the update when there is no run task, when that task is cancelled, or when this
        // parser is cancelled.
        Future<?> task = getRunTask();
        if (task != null && !task.isCancelled() && !cancelled()) {
            mDownloadDelegate.updateProgressNow(downloadid, params,
                    currentSize, totalSize, status);
        }
    }

    /*
     * 任务被取消后不再刷新进度
     */
    protected void updateProgress(int downloadid, DownloadParams params,
            long currentSize, long totalSize, int status) {
        // Same gate as updateProgressNow, but it calls the delegate's updateProgress instead.
        Future<?> task = getRunTask();
        if (task != null && !task.isCancelled() && !cancelled()) {
            mDownloadDelegate.updateProgress(downloadid, params, currentSize,
                    totalSize, status);
        }
    }
}
