/*
 * Downloads one file over HTTP by splitting it into byte-range blocks that are fetched in
 * parallel, and keeps the task's database row (state, failcount, filelength, startoffset,
 * authentic) in step through DownloadDBTool. The first thread to enter beforeExecute becomes the
 * main control thread; child loads run on a DownloadUrlLoader and share this parser's callbacks
 * but skip its bookkeeping. On the root response, handleSuccessResponse learns the length from
 * Content-Range, builds a DownloadControl and submits one load per block, and the main thread then
 * waits through acquire(1). afterExecute runs on the main thread: it re-sends the root request
 * until data arrives, re-submits unfinished blocks in rounds, writes a final state and calls
 * onTaskExit, which reports, installs or schedules a later attempt. mDownloadUrlLoader is created
 * lazily under the instance lock, and is taken and cleared under that same lock when it is shut
 * down.
 */
package elmero.download;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.concurrent.Semaphore;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.download.db.DownloadDBTool;
import elmero.download.util.Utils;
import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.util.AspLog;
import elmero.util.FileUtil;
import elmero.util.PackageUtil;

/**
 * Serves as the write listener of its DownloadControl, which feeds onProgressChanged and onEvent,
 * and as the event listener of the child loader, which calls onDownloadCompleted.
 */
public class MultiThreadDownloadParser extends DownloadParser implements DownloadControl.WriteEventListener,DownloadUrlLoader.DownloadEventListener{

	private static String 			TAG = MultiThreadDownloadParser.class.getSimpleName();
	/**
	 * Number of child loads the loader may run at once; the constructor caps it at 6, while every
	 * DownloadControl built here is passed 6 whatever this value is.
	 */
	private int 					THREAD_NUM = 3;
	/**
	 * Stays null until a length is known, either from a partial file found at construction or from
	 * the first valid response; it is rebuilt when the server reports a different length.
	 */
	private DownloadControl 		mDownloadControl;
	/**
	 * The block the root request is filling. Until real blocks exist it is a placeholder ending at
	 * 1024*1024. Its ErrorControl and retry count drive every error handler below.
	 */
	private DownloadBlock			mCurrentBlock;
    private DownloadUrlLoader       mDownloadUrlLoader;//子类下并行下载
	/**
	 * Counts the re-submission rounds in the second phase of afterExecute_1; that loop stops once
	 * it reaches 14.
	 */
	private int mRetryCount = 0;
	/**
	 * Time of the last progress update pushed by onProgressChanged, used to throttle updates.
	 */
	private long mLastUpdateTime = 0L;
	/**
	 * Set only after handleSuccessResponse has accepted a response; this ends the root retry loop
	 * in afterExecute_1.
	 */
	private boolean mGotData;
	/**
	 * Starts with zero permits and is shared with every DownloadControl this parser builds.
	 */
	private Semaphore mSemaphore;
	private Timer 			  mTimer;
	/**
	 * The first thread seen by beforeExecute; isMainThread compares thread ids against it.
	 */
	private Thread	mMainControlThread;
	//构造函数
	protected MultiThreadDownloadParser(DownloadDelegate downloadDelegate, int threadnum,Uri task,DownloadParams params) {
		super(downloadDelegate, task, params);
		// A non-empty local file means an earlier run left data behind. DownloadControl is then
		// rebuilt from the stored block names so progress resumes; an empty file starts from the
		// placeholder block.
		File dwnfile = new File(mLocalFile);
		long filelength = dwnfile.length();
		THREAD_NUM =threadnum;
		// For example, a threadnum of 8 becomes 6, while 3 is kept as it is.
		if(THREAD_NUM>6){
			THREAD_NUM=6;
		}
		
		// No permits at the start, so the first acquire must wait for a release.
		mSemaphore = new Semaphore(0);
		mTimer = DataLoader.getTimer();
		if(filelength>0){
			//存在文件,需要恢复
			mDownloadControl = new DownloadControl(mLocalFile, filelength, DownloadBlocks.createBlockName(mDownloadService, mLocalFile), 6, mSemaphore,mDownloadParams.type, this,this);
			mDownloadControl.attachTimer(mTimer);
			mCurrentBlock = getFirstNotCompleteBlock();
			if(mCurrentBlock==null){
				//文件刚开始下载,还没有获得fileLength
				mCurrentBlock = new DownloadBlock();
				mCurrentBlock.setEndOffset(1024*1024);
			}
		}else{
			mCurrentBlock = new DownloadBlock();
			mCurrentBlock.setEndOffset(1024*1024);
		}
	}

	/**
	 * 获取多线程下载的httpRequest头
	 */
	public IHttpHeaderMaker getHeaderMaker(DownloadBlock blk){
		// With a null block the header maker is built from offset 0 and the whole mFileLength;
		// otherwise it is built from the block itself. Both forms pass the resource type, subtype
		// and referer.
		return (blk==null)?mDownloadService.getHeaderMaker(0,mFileLength,mDownloadParams.resType,mDownloadParams.resSubtype,mDownloadParams.getReferer())
				:mDownloadService.getHeaderMaker(blk, mDownloadParams.resType, mDownloadParams.resSubtype,mDownloadParams.getReferer());
	}
	/**
	 * 获取多线程下载控制对象
	 * @return
	 */
	public DownloadControl getMultiThreadDownloadControl(){
		return mDownloadControl;
	}
	/**
	 * 获取当前正在下载的块
	 * @return 当前块下载对象
	 */
	public DownloadBlock getCurrentDownloadBlock(){
		return mCurrentBlock;
	}
	/**
	 * Returns null while no DownloadControl exists, which callers treat as "use a placeholder
	 * block".
	 */
	public DownloadBlock getFirstNotCompleteBlock(){
		return mDownloadControl==null?null:mDownloadControl.getFirstNotCompleteBlock();
	}
	/**
	 * Marks the task cancelled and stops its run task. The loader is then detached under the lock
	 * so that only one caller, this or afterExecute, gets a non-null reference to cancel and shut
	 * down. Finally the control is stopped and all its resources are released.
	 */
	@Override
	public void cancel(){
		super.cancel();
		cancelRunTask();
		DownloadUrlLoader downloadurl;
		synchronized (this){
			downloadurl = mDownloadUrlLoader;
			mDownloadUrlLoader = null;	
		}
		if (downloadurl!=null){
			downloadurl.cancelAll();
			downloadurl.shutdownNow();
		}
		if(mDownloadControl!=null){
			mDownloadControl.stop();
			mDownloadControl.releaseAll();
		}
	}
	/**
	 * Removes this parser as the loader's listener before shutting the loader down, so the loader
	 * no longer reports to this parser; the field itself is left as it is.
	 */
	protected void finalize() throws Throwable{
		DownloadUrlLoader downloadurl;
		synchronized (this){
			downloadurl = mDownloadUrlLoader;
		}
		AspLog.i(TAG, "call finalize downloadurl="+downloadurl);
		if (downloadurl!=null){
			downloadurl.setDownloadEventListener(null);
			downloadurl.shutdownNow();
		}
		super.finalize();
	}
	/**
	 * Before a main control thread has been recorded, the current thread is compared with itself,
	 * so every thread counts as main.
	 */
	private boolean isMainThread(){
		long mainthreadid = 0;
		if(mMainControlThread!=null){
			mainthreadid = mMainControlThread.getId();
		}else{
			mainthreadid = Thread.currentThread().getId();
		}
		long curthreadid =Thread.currentThread().getId();
		return mainthreadid==curthreadid;
	}
	/**
	 * The loader is created at most once while the field is non-null. It is named "DOWN" plus the
	 * download id, limited to THREAD_NUM parallel loads, and reports to this parser. cancel and
	 * afterExecute clear the field, so a later call builds a new loader.
	 */
	public DownloadUrlLoader ensureChildDownloadUrlLoader(){
		synchronized (this){
			if (mDownloadUrlLoader==null){
			mDownloadUrlLoader = DownloadUrlLoader.createDownloadUrlLoader("DOWN"+mDownloadId, mDownloadService);
		   mDownloadUrlLoader.setSimultaneousCount(THREAD_NUM);
		   mDownloadUrlLoader.setDownloadEventListener(this);
			}	
		return mDownloadUrlLoader;
		}
	}
	@Override
	protected void beforeExecute(String url,Object reqData) {
		// Names each thread for logging. For example, the root thread of a type 1 task gets
		// "rootdown_silent@tid(..)..." and a child thread gets "childdown_silent_<id>_<retry>".
		// Only the main control thread goes on to the database work.
		Thread curthread = Thread.currentThread();
		if(mMainControlThread==null){
			mMainControlThread = Thread.currentThread();
		}		
		String threadname;
		String downloadtype = mDownloadParams.type==1?"silent":"normal";
		if(isMainThread()){
			threadname = String.format("rootdown_%s@tid(%d).thread(%d)_%d", downloadtype,android.os.Process.myTid(),curthread.getId(),mDownloadId);
		}else{
			if(mCurrentBlock==null){
				threadname = String.format("childdown_%s_%d", downloadtype,mDownloadId);
			}else{
				threadname = String.format("childdown_%s_%d_%d", downloadtype,mDownloadId,mCurrentBlock.getRetryCount());
			}
		}
		curthread.setName(threadname);
		// Cancellation is checked only after renaming, so even a cancelled run gets a readable
		// thread name.
		if(cancelled()) return;//如果任务取消
		if(!isMainThread()) {
			AspLog.i(TAG, "beforeExecute current thread isn't main control thread, just return.");
			return;//如果当前任务不是主任务
		}		
		
		//取数据库一条完整的记录
		ContentValues values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
		if (values != null) {
			int download_nettype = values.getAsInteger("authentic");
			// For type 1 tasks, a refusal from canContinueDownload writes state 11 and schedules a
			// later run instead of starting now.
			if(mDownloadParams.getType()==1){
				if(!mDownloadDelegate.canContinueDownload(4, 1)){
					//手机在3g网络,下次再下
					values.put("state", 11);
					syncTaskDataToDB(values);
					scheduleLaterDownload();
					cancelRunTask();
					return;
				}
			}else{
				// delegate的判断
				boolean bcontinue = mDownloadDelegate.waitForWifiToDownload(download_nettype, mDownloadParams.type);
				if(bcontinue){
					AspLog.i(TAG,threadname+ " downloadblock is wating for WLAN to continue(beforeExecute in root)");
					values.put("state", 11);
					syncTaskDataToDB(values);
					scheduleLaterDownload();
					cancelRunTask();
					return;
				}

				// State 2 is written before the download starts, or 255 if the target file cannot
				// be created. Progress is then pushed at once with the bytes already read.
				int state = 2;
				File file = new File(mLocalFile);
				File parent = file.getParentFile();
				// The parent directories and an empty file are created up front, so the later
				// writes and the storage check have a file to work with.
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						state = 255;
						AspLog.e(TAG, "createNewFile file="+mLocalFile + ",reason=" + e);
						this.cancel();
					}
				}
				long cursize = 0;
				if(mDownloadControl!=null){
					cursize = mDownloadControl.getReadLength();
				}
				values.put("state", state);
				syncTaskDataToDB(values);
				updateProgressNow(mDownloadId, mDownloadParams, cursize, mFileLength, state);
			}
		} else {
			this.cancel();
		}
	}

	/**
	 * 下载多线程结束收尾工作
	 */
	@Override
	protected void afterExecute(String url,Object reqData) {
		// Exceptions from afterExecute_1 are swallowed so that the cleanup below always runs.
		try{
			afterExecute_1(url,reqData);
		}catch(Exception e){
			//异常忽略,收尾工作在finally中完成
		}finally{
      // Only the main thread stops the control, joins its threads and closes it (close(false)),
      // then settles the row. If cancelled while at state 0 or 11, the row becomes 3 (PAUSE). If
      // not cancelled and still at 2 or 0, it becomes 255 (ERROR). Progress uses the size recorded
      // for the local file.
      if(isMainThread()){
          if(mDownloadControl!=null){
              try {
                  mDownloadControl.stop();
                  mDownloadControl.jointMe();
                  mDownloadControl.close(false);
              } catch (Exception e) {
              }
          }
          int state = 255;
          ContentValues values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
          if(values!=null){
              state = values.getAsInteger("state");
          }
          long cursize = DownloadDBTool.getDownloadStartOffset(mLocalFile);
          if(cancelled()){
              if(values!=null&&(state==0
                      ||state==11)){
                  state = 3;
                  AspLog.w(TAG, "##### afterExecute change state to PAUSE, uri=" + mTaskUri);
                  values.put("state", state);
                  syncTaskDataToDB(values);
                  updateProgress(mDownloadId,mDownloadParams, cursize, mFileLength,state);
              }
          }else{
              if(values!=null&&(state==2||state==0)){
                  AspLog.w(TAG, "##### afterExecute change state to ERROR, uri=" + mTaskUri);
                  state = 255;
                  values.put("state",state);
                  syncTaskDataToDB(values);
                  updateProgress(mDownloadId,mDownloadParams, cursize, mFileLength,state);
              }
          }
          // The loader is taken and cleared under the lock, which matches cancel, so it is shut
          // down only once.
          DownloadUrlLoader downloadurl;
          synchronized (this){
              downloadurl = mDownloadUrlLoader;
              mDownloadUrlLoader = null;
          }
          if (downloadurl!=null){
              downloadurl.setDownloadEventListener(null);
              downloadurl.shutdownNow();
          }
      }
		}	
	}
	/**
	 * Two phases. The first runs while no DownloadControl exists, meaning the root request never
	 * produced usable data, and keeps re-sending that request. The second re-submits unfinished
	 * blocks in rounds. Either way the task ends in onTaskExit with the state reached.
	 */
	private void afterExecute_1(String url,Object reqData){
		if(cancelled()) return; //如果任务取消
		if(!isMainThread()){
			AspLog.i(TAG, "afterExecute current thread isn't main control thread, just return.");
			return;//如果当前任务不是主任务
		}
		ContentValues values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
		if(values==null){
			AspLog.w(TAG, "afterExecute task cancelled value=null");
			return;
		}
		int download_nettype = values.getAsInteger("authentic");
		int state = values.getAsInteger("state");
		IHttpHeaderMaker mkhead;
        if(mDownloadControl==null){//很可能还未接收到数据,是没有办法建立子线程的
            //支持断点续传,断开重试
            while(!mGotData&&!cancelled()&&!Thread.interrupted()){
                values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
                if(values==null){
                	AspLog.w(TAG, "afterExecute task cancelled value=null,in while loop");
                	return;
                }
                ErrorControl errctrl = null;
                if(mCurrentBlock!=null){
                	errctrl = mCurrentBlock.getErrorControl();
                }
                AspLog.w(TAG, "afterExecute ErrorControl="+errctrl);
                // Without an ErrorControl there is nothing to decide a retry on, so the method
                // stops.
                if(errctrl==null) return;          
                boolean fatalerror = errctrl.fatalError();
                // On a fatal error, or when no retry is wanted: if the error is not fatal and the
                // delegate asks to wait for Wi-Fi, state 11 is written and a later run is
                // scheduled; otherwise state 255 is written.
                if(fatalerror||!errctrl.needRetry()){
                	boolean b = false;
                	if(!fatalerror) {
                		// delegate判断
                      b = mDownloadDelegate.waitForWifiToDownload(download_nettype, mDownloadParams.type);
                	}
                	if(b){
                		state = 11;
                		values.put("state", state);
                		syncTaskDataToDB(values);
                		setScheduleLater(true);
                	}else{
                		// 出错问题
                  state = 255;
                  values.put("state", state);
                  syncTaskDataToDB(values);
                	}
                    break;
                }else{
                	
                    if(!mDownloadDelegate.waitForWifiToDownload(download_nettype, mDownloadParams.type)){

                       // Retries continue while the block has been retried fewer than 14 times and
                       // the network is up. The wait is retrycount*3000 ms with a floor of 2, so
                       // retries 0 and 1 wait 6000 ms and retry 5 waits 15000 ms.
                       if(mCurrentBlock.getRetryCount()<14&&mDownloadService.isNetworkAvailable()){
                    	    //如果网络还可用
                    	    try{
                    	    	int retrycount = mCurrentBlock.getRetryCount();
                    		    if(retrycount<2){
                    		    	retrycount=2;
                    		    }
                    	        Thread.sleep(retrycount*3000);
                    	    } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return;
                            }
                    	    if(!Thread.interrupted()&&!cancelled()&&values!=null){
                    	        // A control is built here from the current block's size so that
                    	        // acquire below has a semaphore holder; a placeholder block is
                    	        // used again if none is found unfinished.
                    	        if(mDownloadControl==null){
                    	            mDownloadControl = new DownloadControl(mLocalFile, mCurrentBlock.getBlockSize(), DownloadBlocks.createBlockName(mDownloadService, mLocalFile), 6, mSemaphore,mDownloadParams.type, this,this);
                                mDownloadControl.attachTimer(mTimer);
                                mCurrentBlock = getFirstNotCompleteBlock();
                    	        }
                        if(mCurrentBlock==null){
                            mCurrentBlock = new DownloadBlock();
                            mCurrentBlock.setEndOffset(1024*1024);
                        }
                            	if(mCurrentBlock!=null){
                            		// The retry count and the row's failcount both go up by one,
                            		// and the error is marked with the same retriable flags the
                            		// error handlers use.
                            		int retrycount = mCurrentBlock.getRetryCount();
                                	mCurrentBlock.setRetryCount(retrycount+1);
                            	}
                            	int failcount = values.getAsInteger("failcount");
                                values.put("failcount",failcount+1);
                                syncTaskDataToDB(values);
                                errctrl.setError(true, false);
                                mkhead = getHeaderMaker(mCurrentBlock);
                    	        DownloadUrlLoader downloadurl = ensureChildDownloadUrlLoader();
                    	        // Re-sends the root request through the child loader with this
                    	        // parser, so handleSuccessResponse runs again on a loader thread;
                    	        // the main thread then waits in acquire(1).
                    	        downloadurl.loadUrl(url,(String) null,mkhead, this);	
                    	        mDownloadControl.acquire(1);
                    	    }else{
                                return;
                            }

                           continue;                   
                        }else{                
                            // Retries are used up or there is no network, so the task is marked
                            // 255, scheduled for later, and ends here.
                            state = 255;
                            values.put("state", state);
                            syncTaskDataToDB(values);
                            setScheduleLater(true);
                            onTaskExit(state);
                            return;
                        }
                    }else{
                    	// The delegate asked to wait for Wi-Fi, so the state 11 path is taken,
                    	// although here it is not written to the row.
                    	state = 11;
                        setScheduleLater(true);
                        break;
                    }                   
                }
            }
            if(!isMainThread()) return;
            if(cancelled()) return;
        }
		// Any block writers still running are stopped and joined before the rounds start. Without
		// a control there are no blocks, so the task ends with the current state.
		if(mDownloadControl!=null&&!cancelled()){
			mDownloadControl.stop();
			mDownloadControl.jointMe();
		}else{
			//download control==null
			onTaskExit(state);
			return;
		}		
		//下载分块
		DataLoader downloadurl = DataLoader.getDefault(mDownloadService);
		// Each round re-reads the row and, if no Wi-Fi wait is needed and the network is up, waits
		// (mRetryCount+1)*3000 ms, so the third round waits 9000 ms. It then submits one
		// ChildDownloadParser for each unfinished block between beginSubmitTasks and
		// endSubmitTasks.
		while(!cancelled()&&!mDownloadControl.isAllComplete()&&!mDownloadControl.isBlockFatal()&&mRetryCount<14&&!Thread.interrupted()){
		  values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
                if(values==null){
                	AspLog.w(TAG, "afterExecute2 task cancelled value=null");
                	return;		
			}
			boolean b = mDownloadDelegate.waitForWifiToDownload(download_nettype, mDownloadParams.type);
			if(!b&&mDownloadService.isNetworkAvailable()){
				try {
					Thread.sleep((mRetryCount+1)*3000);
				} catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
				if(cancelled()) break;
				DownloadBlock[] blks = mDownloadControl.getReadBlocks();
				int downsum=0;
				DownloadUrlLoader childdownloadurl = ensureChildDownloadUrlLoader();
				childdownloadurl.setSimultaneousCount(THREAD_NUM);
				childdownloadurl.beginSubmitTasks();
				if(blks!=null){
					int length = blks.length;
					for(int i=0;i<length;i++){
						DownloadBlock blk = blks[i];
						if(!blk.isComplete()){
							downsum++;
							ChildDownloadParser childParser = new ChildDownloadParser(this,mDownloadControl,mDownloadParams,blk,childdownloadurl);
                mkhead = getHeaderMaker(blk);
							childdownloadurl.loadUrl(url,(String) null,mkhead, childParser);	
						}
					}
				}
				childdownloadurl.endSubmitTasks();
				// A round that found no unfinished block ends the loop; otherwise failcount goes
				// up and the main thread waits in acquire(1) before stopping and joining the
				// writers.
				if(downsum>0){
					mRetryCount++;
					if(!Thread.interrupted()&&!cancelled()&&values!=null){
					//如果网络状态允许,可以继续下载或者不用等待Wi-Fi环境
						int failcount = values.getAsInteger("failcount");
			            values.put("failcount",failcount+1);
				        syncTaskDataToDB(values);
						AspLog.w(TAG, "after download retry step1");
						mDownloadControl.acquire(1);
						mDownloadControl.stop();
						mDownloadControl.jointMe();
					}else{
						mDownloadControl.stop();
						mDownloadControl.jointMe();
						AspLog.w(TAG, "after download retry step2");
						break;
					}
				}else{
					break;
				}				
			}else{
				break;
			}
		}
		// The loader is detached under the lock and shut down before the results are written.
		DownloadUrlLoader downloadurl2;
		synchronized (this){
			  downloadurl2 = mDownloadUrlLoader;
		      mDownloadUrlLoader = null;
		    }
		if(downloadurl2!=null){
			    downloadurl2.setDownloadEventListener(null);
	            downloadurl2.shutdownNow();
		}
		// Length and written bytes are stored so a later run can resume from startoffset.
		values.put("filelength", mFileLength);
		values.put("startoffset", mDownloadControl.getWroteLength());
		syncTaskDataToDB(values);
		if(cancelled()) return;
		// When every block is complete and a report URL is set, the report is sent through
		// ReportParser with a fresh RetryControl, which onTaskExit later blocks on. Without a
		// report URL, the success event is set directly.
		if(mDownloadControl.isAllComplete()){
			AspLog.i(TAG, "afterExecute uri="+mTaskUri+",detected download completed,reporturl="+mDownloadParams.reportUrl);
			if(!TextUtils.isEmpty(mDownloadParams.reportUrl)){
				createRetryControl();
				ReportParser parser = new ReportParser(mDownloadService, this, getRetryControl());
				IHttpHeaderMaker makeHttpHead = new ReportHttpHeader(mDownloadService.getHeaderMaker(-1,0,mDownloadParams.resType,mDownloadParams.resSubtype,mDownloadParams.getReferer()));
				downloadurl.loadUrl(mDownloadParams.reportUrl, (String) null, makeHttpHead, parser);
			}else{
				setUpdateEvent("event_downloadreport_successed", url);				
			}
		}else{
		  // When the file is not complete: a Wi-Fi wait writes 11 and schedules later, a fatal
		  // block writes 255, and anything else just schedules a later run.
		  boolean b = mDownloadDelegate.waitForWifiToDownload(download_nettype, mDownloadParams.type);
			if(b){
				state = 11;
				values.put("state", state);
				syncTaskDataToDB(values);
				setScheduleLater(true);
			}else if(mDownloadControl.isBlockFatal()){
				state = 255;
				values.put("state", state);
				syncTaskDataToDB(values);
				AspLog.e(TAG, "uri="+mTaskUri+" write ERROR in afterExecute tag1");			
			}else{
				setScheduleLater(true);
			}
		}
		onTaskExit(state);
	}

	@Override
	void onTaskExit(int state){
		try{
		// A completion report names the event told to the listeners below once it is answered.
		RetryControl retry = getRetryControl();
		if(retry!=null) retry.block();
		ContentValues values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
		if(state==2){
			state = 255;
			values.put("state",state);
			syncTaskDataToDB(values);
			AspLog.w(TAG, "onTaskExit state change to ERROR.uri="+mTaskUri);
		}
		if(values==null||cancelled()) return ;
		mFileLength = values.getAsLong("filelength");	
		AspLog.i(TAG, "afterExecute uri="+mTaskUri+",root task completed ,cancel="+cancelled()+",values="+values);
		long cursize = 0;
		if(mDownloadControl!=null){
			cursize = mDownloadControl.getWroteLength();
		}
		if(Thread.interrupted()||cancelled()){
			return;
		}	
		if(values!=null){					
		    int failcount = values.getAsInteger("failcount");
			  // When every block is complete, the control is closed with close(true) and listeners
			  // get mUpdateEventName. Resource type 7 with subtype 3 is assembled with
			  // assembleApk; every other type is marked 4, inspected and installed.
			  if(mDownloadControl!=null&&mDownloadControl.isAllComplete()){
					mDownloadControl.close(true);
					int restype= values.getAsInteger("resource_type");
					int ressubtype= values.getAsInteger("resource_subtype");
					mDownloadService.onNotifyDownloadListeners(mUpdateEventName, mUpdateEventTag);
					if(restype==7&&ressubtype==3){
						assembleApk();					
						mDownloadDelegate.reportDownloadStatus(mDownloadId,mDownloadParams,"finish",mDownloadParams.starttime);
					}else{
						values.put("state",4);
						String packageName = null;
						try {
				      // Reads the package info from the downloaded file; if that fails, only the
				      // package fields are skipped and the state 4 is still written.
				      PackageInfo appInfo = PackageUtil.archievePackageInfo(mDownloadService, mLocalFile);
				      packageName = appInfo.applicationInfo.packageName;
				      int versionCode = appInfo.versionCode;
				      AspLog.d(TAG, "achievePackageInfo packageName = "+packageName + " versionCode = "+versionCode);
							values.put("packagename",packageName);
							values.put("versioncode",versionCode);
						} catch (Exception e) {
                            AspLog.w(TAG, "achievePackageInfo file=" + mLocalFile + " fail reason=" + e);
                        }
						syncTaskDataToDB(values);
						updateProgress(mDownloadId,mDownloadParams, cursize, mFileLength,4);
						//通知安装
						mDownloadDelegate.reportDownloadStatus(mDownloadId,mDownloadParams,"finish",mDownloadParams.starttime);
						if(cancelled()) return;
						// Installation runs when a package name was read, or when the file name
						// ends in ".apk" even though parsing failed.
						if(!TextUtils.isEmpty(packageName)||mLocalFile.endsWith(".apk")){
							// QQ清理大师下载完成，通知关闭界面
							if("kvpioneer.safecenter".equalsIgnoreCase(packageName)){
								// The broadcast is limited to this app's own package through
								// setPackage.
								Intent it = new Intent("finishActivity");
								it.setPackage(mContext.getPackageName());
								mContext.sendBroadcast(it);
							}
							installApk();
					  }
				  }				
			}else{
          if(cancelled()){

              return;
          }
          // For an incomplete file, a later run is scheduled only when the control says a retry is
          // needed; progress is reported with the state passed in.
          if(mDownloadControl!=null&&mDownloadControl.needRetry()){
            AspLog.i(TAG, "afterExecute offset=" + cursize + ", filelength=" + mFileLength +",failcount="+failcount+",scheduleLater ...");
              setScheduleLater(true);
          }
          updateProgress(mDownloadId,mDownloadParams, cursize, mFileLength,state);
			}
			// mScheduleLater may also have been set earlier, by afterExecute_1.
			if(!cancelled()&&mScheduleLater){
				scheduleLaterDownload();		
			}			
		}
		}catch(Exception e){
			e.printStackTrace();	
		}finally{
			if(mDownloadControl!=null){
				mDownloadControl.close(false);
			}
		}		
	}
	@Override
	protected long getFileCurrentLength(){
		return (mDownloadControl!=null)?mDownloadControl.getWroteLength():0;
		}
	@Override
	protected void handleSuccessResponse(String url, HttpResponse httpresp,InputStream is, String postdata){
		// Handles the root response, or one re-sent from afterExecute_1 on a loader thread. A
		// response is rejected with handleErrorLength when it has no Content-Range, has a
		// text/html type, reports a zero range length or shows a changed length. It is rejected
		// with reportNoEnoughSpace when storage is short.
		final ContentValues values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
        Header[] headers = httpresp.getAllHeaders();
		 String threadname = Thread.currentThread().getName();
         AspLog.h(TAG, threadname, headers);
		//增加headerlog
	    ContentRange contentRange = ContentRange.parseFrom(httpresp);
	    AspLog.i(TAG, threadname+" handleSuccessResponse values="+values+", cancel="+cancelled()+" "+contentRange);
	    ErrorControl errctrl = mCurrentBlock.getErrorControl();
	    if(values!=null&&!cancelled()){
	  
  		if(contentRange==null){
				//不支持断点续传
  			//多线程下载,已经默认服务器端是支持断点续传的
  			AspLog.e(TAG, threadname+" handleSuccessResponse fatal! contentRange=null, It is impossible!");
  			handleErrorLength(url,values);
  		}else{
  			Header header;
          	if(httpresp!=null){
          		header = httpresp.getFirstHeader("Content-Type");
          	}else{
          		header = null;
          	}
  			 String contenttype= header!=null?header.getValue():"";
  	      if(contenttype==null){
  	      	   contenttype ="";
  	      	}
  	      AspLog.i(TAG, threadname+" "+mFileName+" downloadFileLength: " + mFileLength);
  	      // A Content-Type containing "text/html" is treated like a missing range and sent to
  	      // handleErrorLength.
  	      if(contenttype.lastIndexOf("text/html")>-1){
  				AspLog.e(TAG, threadname+" download fail, reason is :filelength=" + mFileLength +",contenttype="+contenttype);		
  				handleErrorLength(url,values);
  			}else{
  				int download_nettype = values.getAsInteger("authentic");
  				boolean filelength_changed=false;
  				long oldFileLength = mFileLength;
  				// The total length is taken from Content-Range; currentFileLength is what the
  				// local file already holds.
  				mFileLength = contentRange.getContentLength();
  				long currentFileLength = DownloadDBTool.getDownloadStartOffset(mLocalFile); //实际下载文件有多大
  				// Applies only to a row with authentic 6 and nothing on disk, when the Wi-Fi-only
  				// setting is on. A task that is not type 1 and whose old length is unknown, or
  				// whose new length is within the limited size, switches to authentic 16, but only
  				// when no length was known. Every other case becomes authentic 4 with onlywifi
  				// true.
  				if(download_nettype==6&&currentFileLength==0){
  					boolean WifiOnly = Utils.isOnlyForWiFiChecked(mDownloadService);
  					if(WifiOnly){
  	            if(mDownloadParams.type!=1&&(oldFileLength<=0||mFileLength<=Utils.getDownloadLimitedSize(mDownloadService))){
  	                  if(oldFileLength<=0){
  	                    values.put("authentic", 16);
  	              	    values.put("filelength", mFileLength);
  	                    mDownloadParams.onlywifi=false;
  	                    syncTaskDataToDB(values);       	                	
  	                  }
  	          	}else{
  	          	  //只在Wifi下载
  	                  	     values.put("authentic", 4);
  	          	             values.put("filelength", mFileLength);
  	                         mDownloadParams.onlywifi=true;
  	                         syncTaskDataToDB(values);
  	                      // If the delegate now asks to wait for Wi-Fi, the wait handler takes
  	                      // over and no block is submitted.
  	                      if(mDownloadDelegate.waitForWifiToDownload(4, mDownloadParams.type)){
  	                 	    // 等待Wifi改了状态的
  	        		        handleWaitWiFiState(url, values,getHttpRequest());
  	        		        return;
  	                      }
  	          	   }					
  					
  					}
  				  
  				}
				  // Example: the row says 5000000 bytes, the server now says 5200000, and 1000000
				  // bytes are on disk. The file is zeroed, the new length is stored, and the
				  // response is rejected so the next try starts over. With no old length, the new
				  // one is simply stored.
				  if(mFileLength!=oldFileLength&&mFileLength>0){
					if(oldFileLength>0&&currentFileLength>0){
						//文件长度有变化
						// 文件有修改，清空文件
						Utils.zeroFileLength(mLocalFile);
					  filelength_changed=true;
					}
					values.put("filelength", mFileLength);
          syncTaskDataToDB(values);
				  }
				if(contentRange.getRangeLength()==0||filelength_changed){
					handleErrorLength(url,values);
					return;
				}
				if(!DownloadDBTool.storageEnough(mLocalFile, mFileLength, mContext)){
									   			reportNoEnoughSpace(url,values);
				    return;
				} 
				// From here the response counts as accepted, which ends the root retry loop in
				// afterExecute_1.
				mGotData= true;
					  //没有出错
						//开始分块下载
				errctrl.success();
				// An existing control is kept only when its length matches the server's; otherwise
				// it is rebuilt on the same block names.
				if (mDownloadControl == null) {
					mDownloadControl = new DownloadControl(mLocalFile,
							mFileLength, DownloadBlocks
									.createBlockName(mDownloadService,
											mLocalFile), 6, mSemaphore,mDownloadParams.type, this,this);
					mDownloadControl.attachTimer(mTimer);
				} else {
					long downloadlength = mDownloadControl.getFileLength();
					if (downloadlength != mFileLength) {
						mDownloadControl = new DownloadControl(mLocalFile,
								mFileLength,
								DownloadBlocks.createBlockName(
										mDownloadService, mLocalFile), 6, mSemaphore,
								mDownloadParams.type, this,this);
						mDownloadControl.attachTimer(mTimer);
					}
				}
				DownloadBlock[] blks = mDownloadControl.getReadBlocks();
				// The block whose range matches this response becomes current, so its data can
				// come from the stream that is already open instead of a new request.
				mCurrentBlock = mDownloadControl.findMatchBlock(contentRange);
				int downsum=0;	
				int nettype = values.getAsInteger("authentic");
				// A good response resets failcount to 0.
				if(!Thread.interrupted()&&!cancelled()&&values!=null){					
                    values.put("failcount", 0);
                    syncTaskDataToDB(values);
                  }
				DownloadUrlLoader downloadurl = ensureChildDownloadUrlLoader();
				downloadurl.beginSubmitTasks();
				final String url1 = url;
				if (mCurrentBlock != null) {					
					// If a Wi-Fi wait is required, the submission batch is closed empty and the
					// wait handler takes over.
					boolean b = mDownloadDelegate.waitForWifiToDownload(nettype, mDownloadParams.type);
					if(b){
						//等待wifi环境，挂起,就不再提交
						 handleWaitWiFiState(url, values, getHttpRequest());
						 downloadurl.endSubmitTasks();
						 return;
					}else{
					downsum++;
					// Runs on the loader: it consumes this response's stream into the current
					// block. If the block is still unfinished afterwards and no Wi-Fi wait
					// applies, a ChildDownloadParser requests the rest using that block's header.
					downloadurl.submit(new Runnable(){
						@Override
						public void run() {
							mDownloadControl.downloadData(mCurrentBlock,
									getHttpRequest(), httpresp, is,contentRange);
							if (!mCurrentBlock.isComplete()) {
								boolean b = mDownloadDelegate.waitForWifiToDownload(nettype, mDownloadParams.type);
								if(!b){
                  ChildDownloadParser childParser = new ChildDownloadParser(MultiThreadDownloadParser.this,mDownloadControl,mDownloadParams,mCurrentBlock,downloadurl);
                  IHttpHeaderMaker mkhead = getHeaderMaker(mCurrentBlock);
                  downloadurl.loadUrl(url1,(String) null,mkhead, childParser);	
								}else{
                  AspLog.i(TAG, "waitForWifiDownload return true, just return it.");
								}
							}
						}				
					});
					 }
				}
				if(blks!=null){
					int length = blks.length;
					for (int i = 0; i < length; i++) {
						DownloadBlock blk = blks[i];
						// Every other block from getReadBlocks gets its own ranged request through
						// a ChildDownloadParser.
						if (!blk.equals(mCurrentBlock)) {
							downsum++;
							ChildDownloadParser childParser = new ChildDownloadParser(this,mDownloadControl,mDownloadParams,blk,downloadurl);
	            IHttpHeaderMaker mkhead = getHeaderMaker(blk);
							downloadurl.loadUrl(url1,(String) null,mkhead, childParser);							
						}
					}
				}
				downloadurl.endSubmitTasks();
				// Only the main control thread waits for the blocks; when the root request was
				// re-sent from a loader thread, this call returns at once.
				if(downsum>0&&isMainThread()){
				   mDownloadControl.acquire(1);					
				}
			    }
				}
		}
	}
	@Override
	void handleWaitWiFiState(String url, ContentValues values, HttpRequestBase httpreq){
		ErrorControl errorControl=null;
		if(mCurrentBlock!=null){
			errorControl = mCurrentBlock.getErrorControl();
		}
		super.handleWaitWiFiState(url, values, httpreq);
		if(errorControl!=null){
			errorControl.setError(true,false);
		}
	}
	@Override
	protected void handleNoResponse(String url, HttpResponse httpresp,String postdata){
		String threadname = Thread.currentThread().getName();
		 ContentValues values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
		 ErrorControl errctrl=null;
		 if(mCurrentBlock!=null){
				errctrl = mCurrentBlock.getErrorControl();
			}
		 int trycount=0;
		 if(mCurrentBlock!=null){
			 trycount = mCurrentBlock.getRetryCount();
		 }
		 AspLog.w(TAG,threadname+" handleNoResponse values="+values+", cancel="+cancelled()+" retry="+trycount);
		    if(values!=null&&errctrl!=null&&!cancelled()){			     
		    	boolean netavail = mDownloadService.isNetworkAvailable();
		    	if(trycount>14){
		    		String msg = mDownloadService.getString(R.string.download_noresponse);
	                if(mDownloadParams.getType()!=1){
	                    mDownloadDelegate.showToastMessage(99, msg);
	                }
		            values.put("state", 255);
		            syncTaskDataToDB(values);
		            AspLog.e(TAG, threadname+" write ERROR in doParser tag1, networkavail="+netavail);
		            errctrl.setError(false, true);
		    	}else{
		    		errctrl.setError(true, false);
		    	}		
		    }
	}

	@Override
	protected void handleErrorResponse(String url, HttpResponse httpresp,String postdata) {
		 String threadname = Thread.currentThread().getName();
		 ContentValues values =DownloadDBTool.getContentValues(mDownloadService, mTaskUri);
		 int trycount=0;
		 if(mCurrentBlock!=null){
			 trycount = mCurrentBlock.getRetryCount();
		 }
		 AspLog.w(TAG, threadname+" handleErrorResponse values="+values+", cancel="+cancelled()+" retry="+trycount);
		 ErrorControl errctrl=null;
		 if(mCurrentBlock!=null){
			errctrl = mCurrentBlock.getErrorControl();
		 }
			
	    if(values!=null&&errctrl!=null&&!cancelled()){			     
		        StatusLine statusLine = httpresp.getStatusLine();
		        int responseCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		        if (statusLine != null) {
		          			responseCode = statusLine.getStatusCode();
  		        }
		        boolean netavail = mDownloadService.isNetworkAvailable();
				if(trycount>2||responseCode==HttpStatus.SC_FORBIDDEN||responseCode==HttpStatus.SC_INTERNAL_SERVER_ERROR||responseCode==HttpStatus.SC_SERVICE_UNAVAILABLE){
					String msg = mDownloadService.getString(R.string.download_errorreponsecode)+responseCode;
		            if(mDownloadParams.getType()!=1){
		            	mDownloadDelegate.showToastMessage(99, msg);
		            }
		            values.put("state", 255);
		            syncTaskDataToDB(values);
		            AspLog.e(TAG, threadname+" write ERROR in doParser tag2 ,netavail="+netavail);
		            errctrl.setError(false, true);
				}else{
		    	    errctrl.setError(true, false);
				}		
		    }
	}

	@Override
	void handleErrorLength(String url, ContentValues values){
		String threadname = Thread.currentThread().getName();
		ErrorControl errctrl = null;
		if(mCurrentBlock!=null){
			errctrl =mCurrentBlock.getErrorControl();
		}
		int trycount=0;
		if(mCurrentBlock!=null){
		  trycount = mCurrentBlock.getRetryCount();
		}
		AspLog.w(TAG, threadname+" handleErrorResponse values="+values+", cancel="+cancelled()+" retry="+trycount);
		if(values!=null&&errctrl!=null&&!cancelled()){	    	  
			AspLog.w(TAG, "handleErrorLength values="+values+", cancel="+cancelled());				
			if(trycount>14){	    		  
		          String msg = mDownloadService.getString(R.string.download_nolength);
		          if(mDownloadParams.getType()!=1){
		          	mDownloadDelegate.showToastMessage(99, msg);
		          }
		          values.put("state", 255);
		          syncTaskDataToDB(values);
		          AspLog.e(TAG, threadname+" write ERROR in doParser tag3");
		          errctrl.setError(false, true);
			}else{
	    	    errctrl.setError(true, false);
		   }
		} 
	}
	@Override
	void reportNoEnoughSpace(String url, ContentValues values){
		String threadname = Thread.currentThread().getName();
		AspLog.w(TAG, threadname+" reportNoEnoughSpace values="+values+", cancel="+cancelled());
		ErrorControl errctrl = null;
		if(mCurrentBlock!=null){
			errctrl = mCurrentBlock.getErrorControl();
		}
  	  String msg;
        if (FileUtil.isExternalStorageMounted()) {
        	msg = mDownloadService
                    .getString(R.string.download_outofextstorage);
        } else {
        	msg = mDownloadService
                    .getString(R.string.download_outofrootstorage);
        }
        if(mDownloadParams.getType()!=1){
             mDownloadDelegate.showToastMessage(99, msg);
        }
        values.put("state", 255);
        values.put("failreason", "存储空间不够");
		values.put("reasoncode", 1);
		syncTaskDataToDB(values);
		AspLog.e(TAG, threadname+" write ERROR in doParser tag4");
		if(errctrl!=null){
	     errctrl.setError(false, true);
		}
		
	}
	
	@Override
	public void onProgressChanged(long totalprogress,boolean immediately) {
		if(cancelled()) return; //如果任务取消
		if(immediately||(System.currentTimeMillis()-mLastUpdateTime)>1200){
			mLastUpdateTime = System.currentTimeMillis();
			updateProgress(mDownloadId, mDownloadParams, totalprogress, mFileLength, 2);
		}
		
	}

	@Override
	public void onEvent(elmero.download.DownloadControl.WEvent event) {
		String threadname = Thread.currentThread().getName();
		AspLog.i(TAG, threadname+" onEvent event="+event.type);
	}

	@Override
	public void onDownloadStart(DownloadUrlLoader downLoaderManager) {		
	}

	@Override
	public void onDownloadCompleted(DownloadUrlLoader downLoaderManager) {
		if(mDownloadControl!=null){
		    mDownloadControl.stop();
		    mDownloadControl.jointMe();
		}
		mDownloadControl.release();
	}	
}
