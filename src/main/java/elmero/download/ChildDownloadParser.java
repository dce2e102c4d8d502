/*
 * Downloads one block of a multi-part file for a parent DownloadParser, sharing its service,
 * delegate, params and task URI. Each HTTP round trip runs beforeExecute, then one of the handle
 * callbacks, then afterExecute. The callbacks record the outcome in the block's ErrorControl.
 * afterExecute then reads the block state to retry, pause for WLAN or mark success. Received data
 * goes to DownloadControl.downloadData.
 */
package elmero.download;

import android.content.ContentValues;
import android.net.Uri;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.download.db.DownloadDBTool;
import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.util.AspLog;

/**
 * 子下载解析器。 这里实现停止、等待等功能，相当于一层保护层。
 */
public class ChildDownloadParser extends DownloadBaseParser {
	static final String TAG = "ChildDownloadParser";
	// 3次用于wifi没规律正常，可以重试3次的情况。
	final int MAX_RETRY_COUNT = 3;
	// 父解析器
	private DownloadParser mDownloadParser;
    // 下载管理器
    private DownloadService mDownloadService;
    // app的代理
    private DownloadDelegate mDownloadDelegate;
    // 下载器:类似http句柄，直接管理下载动作
    private DownloadUrlLoader mDownloadUrlLoader;
    // 下载控制:用于管理整个下载过程的类。 该类中存放着很多下载区域列表，仅此一份。
    private DownloadControl mDownloadControl;
    // 保存该次下载状态的参数
    private DownloadParams mDownloadParams;
	// 自身的下包块，该类只要派下载范围就可以
    private DownloadBlock mDownloadBlock;
    // 创建ChildDownloadParser的线程，用于给下载线程命名
    private Thread mOwnerThread;
	// 数据库用, task的uri参数
	private Uri mTaskUri;
    // 下载网络类型，比如2G，3G和Wifi
    private int mDownloadNetType;

	/**
	 * Reads the task row once to get the network type used by the WLAN-wait checks. If the row is
	 * missing, the type stays 6. The creating thread is kept only to name download threads.
	 */
	protected ChildDownloadParser(DownloadParser mainparser, DownloadControl control, DownloadParams downloadparams, DownloadBlock blk, DownloadUrlLoader downloader) {
		super(mainparser.mDownloadService);
		mDownloadParser = mainparser;
        mDownloadService = mDownloadParser.mDownloadService;
        mDownloadDelegate = mDownloadParser.mDownloadDelegate;
		mDownloadUrlLoader = downloader;
		mDownloadControl = control;
		mDownloadParams = mDownloadParser.mDownloadParams;
		mDownloadBlock = blk;
        mTaskUri = mDownloadParser.mTaskUri;
        ContentValues values = DownloadDBTool.getContentValues(mDownloadService,mTaskUri);
        mDownloadNetType = 6;
    	if( values != null ){
    		mDownloadNetType = values.getAsInteger("authentic"); // 初始化网络类型
    	}
		mOwnerThread = Thread.currentThread();
	}
	
	/**
	 * 返回downloadblock对象
	 * @return
	 */
	public DownloadBlock getDownloadBlock() {
		return mDownloadBlock;
	}
	
	/**
	 * 自身或下载控制被取消时返回true。
	 * @return
	 */
	boolean cancelled() {
		// Either flag stops work, so cancelling the shared control halts any child parser that
		// uses it.
		return mBeCancelled || mDownloadControl.isCancel();
	}
	
	public void onPrepare() {
		super.onPrepare();
		// Only the local flag is reset; a cancel set on the shared control still makes cancelled()
		// true.
		mBeCancelled = false;
	}

	public void cancel() {
		super.cancel();
		// cancelRunTask stops the current request; the flag then keeps cancelled() true for later
		// callbacks.
		cancelRunTask();
		mBeCancelled = true;
	}
	
	@Override
	protected void beforeExecute(String requestURL, Object userdata) {
		super.beforeExecute(requestURL, userdata);
        Thread curthread = Thread.currentThread();
        // Example: a silent download (type 1) created on thread 12 and reading block 2 names its
        // thread childdown_silent@tid(12)_2.
        String threadname = String.format("childdown_%s@tid(%d)_%d", mDownloadParams.type==1?"silent":"normal", mOwnerThread.getId(),mDownloadControl.getReadBlockIndex(mDownloadBlock));
        curthread.setName(threadname);
        
        // If the delegate asks to wait for WLAN, the request is cancelled before it is sent.
        if(mDownloadDelegate.waitForWifiToDownload(mDownloadNetType, mDownloadParams.type)){
			AspLog.i(TAG, threadname+" downloadblock is wating for WLAN to continue(beforeExecute in child)");
			cancelRunTask(); 
		}
	}
	
	
	@Override
	protected void afterExecute(String requestURL, Object userdata) {
		DownloadParser.ErrorControl errctrl = mDownloadBlock.getErrorControl();
		String threadname = Thread.currentThread().getName();
		// A control-wide cancel resets the retry count and skips all retry and error bookkeeping.
		if(mDownloadControl.isCancel() ){
			AspLog.i(TAG, threadname+" downloadblock is cancel." );
			mDownloadBlock.setRetryCount(0);
			return;
		}
		
        // An incomplete block is handled in order. A WLAN wait shuts down the whole loader. No
        // network records an error. A non-fatal error retries. A fatal one is left as recorded.
        if (!mDownloadBlock.isComplete()){
        	if(mDownloadDelegate.waitForWifiToDownload(mDownloadNetType, mDownloadParams.type)){
				AspLog.i(TAG, threadname+" downloadblock is wating for WLAN to continue.");
				mDownloadUrlLoader.shutdownNow(); 		// 停止下载器
			}else if(!mDownloadService.isNetworkAvailable()  ){	// 无网络
				AspLog.i(TAG, threadname+" downloadblock is wating for Network to continue.");
				errctrl.setError(true,false);
			}else if(!errctrl.fatalError()){			// 无致命错误
				// Retry counts 0, 1 and 2 each reload the URL with headers built again from the
				// block. At count 3 an error is recorded instead, so there are at most four
				// attempts before a reset.
				if(mDownloadBlock.getRetryCount()<MAX_RETRY_COUNT){
					AspLog.i(TAG, threadname+" downloadblock is trying again, count=" + mDownloadBlock.getRetryCount() );
					IHttpHeaderMaker mkheader = mDownloadService.getHeaderMaker(mDownloadBlock, mDownloadParams.resType, mDownloadParams.resSubtype,mDownloadParams.getReferer() );
					mDownloadBlock.setRetryCount(mDownloadBlock.getRetryCount()+1);
					mDownloadUrlLoader.loadUrl(requestURL, (String)null, mkheader, (AbstractDataParser)this);
				}else{
					AspLog.i(TAG, threadname+" downloadblock tried fail, count=" + mDownloadBlock.getRetryCount()  );
					errctrl.setError(true,false);
				}
			}else{
				AspLog.i(TAG, threadname+" downloadblock download fail, count=" + mDownloadBlock.getRetryCount()  );
			}
        }else{
        	AspLog.i(TAG, threadname+" downloadblock is complete." );
        	// Success also resets the retry count, so a later round for this block starts from
        	// zero.
        	errctrl.setSuccess();	// 如果complete， 成功
        	mDownloadBlock.setRetryCount(0);
        }
	}
	
	
    @Override
    protected void handleSuccessResponse(String requestURL, HttpResponse httpResponse,  InputStream is ,String actmethod) {
    	ContentValues values = null;
		String threadname =Thread.currentThread().getName(); 
        Header[] headers = httpResponse.getAllHeaders();
        AspLog.h(TAG, threadname, headers);
        // The content range is read from the response headers; null is treated as a length error.
        ContentRange c_r = ContentRange.parseFrom(httpResponse);
        DownloadParser.ErrorControl errctl = mDownloadBlock.getErrorControl();
        errctl.setSuccess(); // 应该跟在cancel后，明显告诉errctrl不错误。
    	AspLog.i(TAG, threadname+" handleSuccessResponse values="+values + ", cancel="+ cancelled() + " "+ c_r );
    	if (!cancelled()) {
    		// do/while(false) lets each failed check break to the end after recording one error.
    		do {
    			if (c_r == null) {
    	        	AspLog.e(TAG, threadname+ " handleSuccessResponse fatal! contentRange=null, It is impossible!");
        			handleErrorLength(requestURL,values);
        			break;
    			}
        		Header hContentType = httpResponse != null ? httpResponse.getFirstHeader("Content-Type") : null;
    			String contenttype = hContentType!=null?hContentType.getValue():"";
    			if( contenttype == null ){
    				contenttype = "";
    			}
    			// A text/html content type is rejected as a length error before any data is
    			// written.
    			if( contenttype.lastIndexOf("text/html") > -1 ){
    	        	AspLog.e(TAG, threadname+threadname+" download fail, reason is contenttype="+contenttype);
        			handleErrorLength(requestURL,values);
        			break;
    			}
    			
			   // The range start must lie between the block's start and current offsets. Example:
			   // for a block starting at 1000 and now at 1500, a start of 1000 to 1500 passes,
			   // while 900 or 1600 fails.
			   if(c_r.mRangeStart < mDownloadBlock.getStartOffset() || c_r.mRangeStart > mDownloadBlock.getCurrentOffset()) {
				   AspLog.e(TAG, threadname+"  "+c_r+" is out of DownloadBlock "+mDownloadBlock );
				   handleErrorLength(requestURL,values);
				   break;
        		}
        		
        		// Space is checked against the whole file length, not just this block.
        		if(!DownloadDBTool.storageEnough(mDownloadControl.getFileName(), mDownloadControl.getFileLength(), mContext)) {
        			reportNoEnoughSpace(requestURL,values);
        			break;
        		}
        		
        		values = DownloadDBTool.getContentValues(mDownloadService,mTaskUri);
        		// The task's failcount is cleared only if the thread is not interrupted, not
        		// cancelled and the row exists. Thread.interrupted also clears the interrupt flag.
        		if( !Thread.interrupted()  && !cancelled() && values!=null ){            
        			values.put("failcount", 0);
        			mDownloadParser.syncTaskDataToDB(values);
        		}
				// The WLAN wait is checked again just before writing, in case the network changed
				// after beforeExecute.
				if( !mDownloadDelegate.waitForWifiToDownload(mDownloadNetType, mDownloadParams.type ) ){
					mDownloadControl.downloadData(mDownloadBlock, getHttpRequest(), httpResponse, is, c_r);				
				}else{
					handleWaitWiFiState(requestURL,values,getHttpRequest());
				}
    		} while (false);
    	}
    }

	void handleWaitWiFiState(String requestURL, ContentValues values, HttpRequestBase request )
    {
		String threadname =Thread.currentThread().getName(); 
		AspLog.w(TAG, threadname+" handleWaitWiFiState values="+values + ", cancel="+ cancelled() );
		mDownloadBlock.getErrorControl().setError(true,false);
    }

	/**
	 * Records an error with flags (true,false) on the block; requestURL and values only feed the
	 * log line.
	 */
	void handleErrorLength(String requestURL,ContentValues values ) {
    	String threadname =Thread.currentThread().getName(); 
    	AspLog.w(TAG, threadname+" handleErrorLength values="+values + ", cancel="+ cancelled() );
    	mDownloadBlock.getErrorControl().setError(true,false);
	}

	/**
	 * Unlike a length error, a shortage of space uses the flag pair (false,true).
	 */
	void reportNoEnoughSpace(String requestURL,ContentValues values) {
		String threadname =Thread.currentThread().getName(); 
		AspLog.w(TAG, threadname+" reportNoEnoughSpace values="+values + ", cancel="+ cancelled() );
		mDownloadBlock.getErrorControl().setError(false,true);
	}

    @Override
    protected void handleNoResponse(String requestURL, HttpResponse httpResponse, String actmethod  ){
    	String threadname =Thread.currentThread().getName(); 
		AspLog.w(TAG, threadname+" handleNoResponse cancel="+ cancelled() );
		mDownloadBlock.getErrorControl().setError(true,false);
    }
    
    @Override
    protected void handleErrorResponse(String requestURL, HttpResponse httpResponse, String actmethod  ){
    	String threadname =Thread.currentThread().getName(); 
		AspLog.w(TAG, threadname+" handleErrorResponse cancel="+ cancelled() );
		mDownloadBlock.getErrorControl().setError(false,true);
    }

	@Override
	protected void handleOrderSuccess(String sorceurl, String dwnurl,String rpturl, String filename, int apptype) {
		AspLog.w(TAG, Thread.currentThread().getName()+" handleOrderSuccess dwnurl="+dwnurl+",rpturl="+rpturl+",filename="+filename+",apptype="+apptype );
		DownloadParser.ErrorControl ec = mDownloadBlock.getErrorControl();
		ec.setError(false, true);
	}

	@Override
	protected void handleOrderFail(String sorceurl, String errurl,String reason) {
		AspLog.w(TAG, Thread.currentThread().getName()+" handleOrderFail ordurl="+sorceurl+",errurl="+errurl+",reason="+reason );
		DownloadParser.ErrorControl ec = mDownloadBlock.getErrorControl();
		ec.setError(false, true);
	}
}
