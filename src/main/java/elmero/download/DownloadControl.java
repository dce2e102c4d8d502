/*
 * Downloads one file in byte ranges ("blocks") and writes them to disk through a single writer
 * thread. Worker threads call downloadData with an open HTTP stream for a block. Each chunk they
 * read is copied, together with a snapshot of the block, into a bounded queue. The writer thread
 * is started on the first chunk; it seeks and writes into the RandomAccessFile, advances its own
 * copy of the block, and saves block progress to a record file at most once a second. A timer task
 * aborts a stream that stays silent for 20 seconds, and a semaphore limits how many workers
 * download at once. The expected order is: construct, optionally attachTimer, downloadData from
 * the workers, then stop, jointMe and close.
 */
package elmero.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.util.AspLog;

public class DownloadControl implements Runnable{
	
	public static final int MAX_THREAD_NUM = 6;

	static final String TAG = "DownloadControl";
	private RandomAccessFile mRandomAccessFile;
	private ArrayBlockingQueue<WData> mWritingDataQueue;
	private DownloadBlocks mDownloadBlocks;
	/**
	 * Reader-side block state, advanced by worker threads as soon as bytes arrive, even if those
	 * bytes are still queued.
	 */
	private DownloadBlock[] mReadBlocks;
	/**
	 * Writer-side copy of the same blocks, advanced only after bytes reach the file; index k
	 * refers to the same range in both arrays, and this copy is what gets saved to the record
	 * file.
	 */
	private DownloadBlock[] mWriteBlocks;
	private DownloadParser mMainDownloadParser;
	private WriteEventListener mWriteEventListener;
	private Thread mWritingDataThread;
	private long mFileLength;
	private String mDownloadFileName;
	/**
	 * Once true, queueData and writeData drop incoming chunks.
	 */
	private boolean mStopped;
	/**
	 * True while bytes are on disk but their block offsets have not yet been saved to the record
	 * file.
	 */
	private boolean mNeedSyncBlocks;
	private long mLastSyncTime = 0;
	private Timer mTimer;
	private int mDownloadType;
	private final int BLOCK_SYNC_TIME = 1*1000;
	private Semaphore mSemaphore;
	/**
	 * Threads currently blocked in acquire, kept so releaseAll can interrupt them.
	 */
	private List<Thread> mAcquiringThreads;
	
	/**
	 * onProgressChanged gets the reader-side total; mergefile is true when the writer thread
	 * reports it and false when a worker reports it.
	 */
	public interface WriteEventListener{
		void onProgressChanged(long totallength, boolean mergefile);
		void onEvent(WEvent wevent);
	}
	
	static class WEvent{
		
		public String reason;
		public int blockindex;
		public int type;
	}
	
	/**
	 * Copies the block state and the first length bytes, because the worker reuses its 8192-byte
	 * buffer and keeps advancing its block. If bdata is null or shorter than length, mData stays
	 * null and the writer treats the entry as a progress report only.
	 */
	static class WData{
		
		DownloadBlock mReadBlock;
		byte[] mData;
		
		WData(DownloadBlock readblk,byte[] bdata,int length){
			
			if ( readblk != null )
				mReadBlock = readblk.cloneFrom();
			else
				mReadBlock = null;
			
			if ( bdata != null && bdata.length >= length){
				
				mData = new byte[length];
				System.arraycopy(bdata, 0, mData, 0, length);
			}
		}
	}
	
	/**
	 * Marker entry that makes the writer thread clear the queue and exit.
	 */
	static class WExitData extends WData{

		WExitData() {
			super(null, null, 0);
		}
	}
	
	/**
	 * Entry with no block and no data; the writer only reports progress for it.
	 */
	static class NopData extends WData{

		NopData() {
			super(null, null, 0);
		}
	}
	
	
	/**
	 * Watchdog for one response stream, run every 100 ms on a Timer; it expires once mExpiredTime
	 * passes since the last tellAlive.
	 */
	static class ResponseTimerTask2 extends TimerTask{

		DownloadControl mControl;
		InputStream mInputStream;
		HttpRequestBase mHttpRequest;
		NopData mNopData;
		long mLastOffset;
		long mExpiredTime;
		long mLastAliveTime;
		boolean mHandledExpired;
		ResponseTimerTask2( DownloadControl control,
				HttpRequestBase request,InputStream is,long expiredtime){
			
			super();
			
			mControl = control;
			mInputStream = is;
			mHttpRequest = request;
			mExpiredTime = expiredtime;
			mLastAliveTime = System.currentTimeMillis();
			mNopData = new NopData();
		}
		
		void tellAlive(long offset){
			
			mLastOffset = offset;
			mLastAliveTime = System.currentTimeMillis();
		}
		
		/**
		 * With mExpiredTime 20000, a stream last marked alive 20001 ms ago counts as expired.
		 */
		boolean isExpired(){
			
			return (System.currentTimeMillis() - mLastAliveTime)>mExpiredTime;
		}
		
		
		/**
		 * Aborts the request and closes the stream so that the worker's pending read on it can
		 * end. Each field is nulled before use, so a second call finds nothing to close.
		 */
		void handleExpire(){
			
			HttpRequestBase httpreq = mHttpRequest;
			if ( httpreq != null ){
				
				mHttpRequest = null;
				try{
			
					AspLog.w(TAG, "Server not response , cancel request it");
					if ( !httpreq.isAborted() )
						httpreq.abort();
				}catch(Exception e){
					
					AspLog.w(TAG, "Server not response , cancel request fail, reason="+e);
				}
			}
			
			try{
				
				AspLog.w(TAG, "Server not response , close inputstream ");
				InputStream is = mInputStream;
				mInputStream = null;
				if ( is != null )
					is.close();
			
			}catch(Exception e){
				
				AspLog.w(TAG, "Server not response , close inputstream fail, reason="+e);
			}
			
			
		}
		
		/**
		 * mHandledExpired makes the abort happen once; cancel then stops further runs. offer does
		 * not block, so the timer thread never waits on a full queue, and a full queue just skips
		 * this tick's progress entry.
		 */
		public void run() {
			
			DownloadControl control = mControl;
			if ( isExpired() ){

				if ( !mHandledExpired ){
					
					mHandledExpired = true;
					handleExpire();
				}
					
				cancel();
				
			}else{
				
				if ( control != null && !control.mStopped && control.mWritingDataThread != null ){
					
					// While the stream is alive and the writer runs, this empty entry lets the writer
					// thread report progress every 100 ms, whenever the queue has room for it.
					control.mWritingDataQueue.offer(mNopData);
				}
			}
		}

		/**
		 * Drops the references so a cancelled task keeps no request, stream or controller alive.
		 */
		@Override
		public boolean cancel() {
			
			mControl = null;
			mHttpRequest = null;
			mInputStream = null;
			return super.cancel();
		}
	}
	
	/**
	 * If the download file is missing, any old record file is deleted because its offsets would
	 * describe data that no longer exists. Exceptions while opening are only printed, which leaves
	 * mRandomAccessFile null; in that case run writes nothing and writeData drops every chunk.
	 */
	public DownloadControl(String downloadfile, long filelength, String recordfile, int blocknum, Semaphore semphore, int downloadtype,DownloadParser maindownloadparser, WriteEventListener listener){
		
		try {
			mDownloadFileName = downloadfile;
			mFileLength = filelength;
			mDownloadType = downloadtype;
			mAcquiringThreads = new ArrayList<Thread>();
	
			File tmpf = new File(downloadfile);
			if ( !tmpf.exists() ){
			
				File tmpf1 = new File(recordfile);
				if ( tmpf1.exists() )
					tmpf1.delete();
			}
			
			mRandomAccessFile = new RandomAccessFile(downloadfile, "rw");
			if ( filelength > 0 ){
				mRandomAccessFile.setLength(filelength);
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}

		// Capacity is 15 entries per block; for example, 3 blocks give 45 entries of up to 8192
		// bytes each. blocknum must be at least 1, because ArrayBlockingQueue rejects a capacity
		// below 1.
		mWritingDataQueue = new ArrayBlockingQueue<DownloadControl.WData>( blocknum*15 , true );
		mDownloadBlocks = new DownloadBlocks(recordfile,blocknum);
		long recfilelength = mDownloadBlocks.getFileLength();
		if ( filelength > 0 ){
		
			if ( recfilelength != filelength ){
				//记录文件中的长度与当前不一致时，重置记录。
				mDownloadBlocks.reset();
			}
			//有新的文件大小，更新到记录文件中。
			mDownloadBlocks.setFileLength(filelength);
			
		}else{
		
			AspLog.i(TAG, "filelength=0");
		}
		mReadBlocks = mDownloadBlocks.readFromStorage();
		// Both arrays start from the same stored offsets, so resumed downloads begin where the
		// last saved writer state ended.
		mWriteBlocks = DownloadBlock.cloneFrom(mReadBlocks);
		mMainDownloadParser = maindownloadparser;
		mWriteEventListener = listener;
		mSemaphore = semphore;
	}
	
	/**
	 * A shared timer set here is reused by every downloadData call; without it, each call creates
	 * and cancels its own Timer.
	 */
	public void attachTimer(Timer timer){
		
		mTimer = timer;
	}
	
	/**
	 * Returns the live array itself, not a copy.
	 */
	public DownloadBlock[] getReadBlocks(){
		
		synchronized (this) {
			
			return mReadBlocks;
		}
	}
	
	public int getTotalRetryCount(){
		
		DownloadBlock[] readblocks = null;
		int k = 0;
		synchronized (this) {
		
			readblocks = mReadBlocks;
		}
		
		if ( readblocks == null )
			return 0;
		
		for( DownloadBlock blk : readblocks ){
			
			k += blk.getRetryCount();
		}
		
		return k;
	}
	
	/**
	 * A missing block array counts as fatal.
	 */
	public boolean isBlockFatal(){
		
		DownloadBlock[] readblocks = null;
		synchronized (this) {
		
			readblocks = mReadBlocks;
		}
		
		if ( readblocks != null ){
			
			for( DownloadBlock blk : readblocks ){
				
				DownloadParser.ErrorControl errctl = blk.getErrorControl();
				if ( errctl.fatalError() )
					return true;
			}
			
			return false;
			
		}else{
			
			return true;
		}
	}
	
	/**
	 * True when at least one block asks for a retry and no block has a fatal error.
	 */
	public boolean needRetry(){
		
		synchronized (this) {
		
			DownloadBlock[] readblocks = null;
			synchronized (this) {
			
				readblocks = mReadBlocks;
			}
			
			if ( readblocks != null ){
				
				int k=0;
				for( DownloadBlock blk : readblocks ){
					
					DownloadParser.ErrorControl errctl = blk.getErrorControl();
					if ( errctl.needRetry() ){
						
						k++;
					}
				}
				
				if ( k>0 && !isBlockFatal() )
					return true;
			}
		}
		
		return false;
	}

	//线程启动后，每个线程都匹配是不是自己的DownloadBlock。
	public DownloadBlock findMatchBlock(ContentRange contentRange){
		
		DownloadBlock[] readblocks = null;
		synchronized (this) {
		
			readblocks = mReadBlocks;
		}
		
		if ( readblocks == null )
			return null;
		
		int N = readblocks.length;
		DownloadBlock blk;
		
		if ( contentRange != null ){
		
			long rangstart = contentRange.mRangeStart;
			for( int k = 0; k < N; k++){
				
				blk = readblocks[k];
				if ( blk != null 
						&& rangstart >= blk.getStartOffset()
						&& rangstart <= blk.getCurrentOffset()
						&& rangstart <  blk.getEndOffset() ){
					
					return blk;
				}
			}
		}else{
			
			//没有指定范围时，取第一个未完成的分块。
			for( int k = 0; k < N; k++){
				
				blk = readblocks[k];
				if ( blk != null && !blk.isComplete() )
					return blk;
			}
			
		}
		return null;
	}
	
	public DownloadBlock getFirstNotCompleteBlock() {
		
		DownloadBlock[] readblocks = null;
		synchronized (this) {
		
			readblocks = mReadBlocks;
		}
		
		if( readblocks == null )
			return null;
		
		for(DownloadBlock blk : readblocks){
			
			if( blk != null && !blk.isComplete() )
				return blk;
		}
		
		return null;
	}
	
	/**
	 * Counts bytes received by workers, including bytes still waiting in the queue.
	 */
	public long getReadLength(){
		
		DownloadBlock[] readblocks = null;
		synchronized (this) {
		
			readblocks = mReadBlocks;
		}
		
		long totalprogress = 0;
		if(readblocks == null)
			return totalprogress;
		
		int N = readblocks.length;
		for(int k=0;k<N;k++){
		
			DownloadBlock blk = readblocks[k];
			if (blk != null)
				totalprogress += blk.getWroteLength();
		}
		return totalprogress;
	}
	
	/**
	 * Reads offsets back from the record file, so it can lag behind the writer by up to one sync
	 * interval.
	 */
	public long getWroteLength(){
		
		DownloadBlock[] writeblocks = mDownloadBlocks.readFromStorage();
		long totalprogress = 0;
		if(writeblocks == null)
			return totalprogress;
		
		int N = writeblocks.length;
		for(int k=0;k<N;k++){
		
			DownloadBlock blk = writeblocks[k];
			if (blk != null)
				totalprogress += blk.getWroteLength();
		}
		return totalprogress;
		
	}
	
	public String getFileName(){
		
		return mDownloadFileName;
	}
	
	/**
	 * A length of 0 means unknown, so the length stored in the record file is used instead.
	 */
	public long getFileLength(){
		
		DownloadBlocks blocks;
		long filelength;
		synchronized (this) {
			
			blocks = mDownloadBlocks;
			filelength = mFileLength;
		}
		
		if(filelength == 0){
		
			if(blocks == null) {
			
				return 0;
			}
		
			return blocks.getFileLength();
		}else{
		
			return filelength;
		}
	}
	
	// 关闭下载文件，必要时同步并删除记录文件。
	public void close(boolean deleteBlkFile){
		
		RandomAccessFile accessfile;
		DownloadBlocks downloadblocks;
		synchronized (this) {
			
			accessfile = mRandomAccessFile;
			downloadblocks = mDownloadBlocks;
		}
		
		if ( accessfile != null ) {
			
			try {
				
				accessfile.close();
				
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		if ( downloadblocks != null ){
			
			if ( mNeedSyncBlocks ){
				
				downloadblocks.syncToStorage(mWriteBlocks);
				mNeedSyncBlocks = false;
				downloadblocks.flush();
			}
			downloadblocks.close();
			if ( deleteBlkFile )
				downloadblocks.deleteFile();
		}
		
		
		synchronized (this) {
			
			mRandomAccessFile = null;
			mDownloadBlocks = null;
		}
	}
	
	/**
	 * Uses the writer-side blocks, so it is true only once every block's bytes have been written
	 * to the file.
	 */
	public boolean isAllComplete() {
		
		DownloadBlock[] blks = null;
		synchronized (this) {
			
			blks = mWriteBlocks;
		}
		
		if ( blks == null )
			return false;
		
		for( DownloadBlock blk : blks ){
			
			if ( !blk.isComplete() )
				return false;
		}
		return true;
	}
	
	/**
	 * Writer thread loop. It ends on a WExitData entry or an interrupt seen between entries, then
	 * saves block state. An interrupt while waiting in take ends through the catch, without the
	 * flush.
	 */
	public void run() {
		
		RandomAccessFile mRandomAccessFile = this.mRandomAccessFile;
		try{
		
			if ( mRandomAccessFile != null ){
			
				while(!Thread.interrupted()){
					
					WData wdata = mWritingDataQueue.take();
					if ( wdata == null )
						break;
					
					if ( wdata instanceof WExitData || Thread.interrupted() ){
						
						mWritingDataQueue.clear();
						break;
					}
					
					writeData( wdata );
				} 
				
				flush();
			}
			
		}catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * put blocks while the queue is full, which holds workers to the writer's pace.
	 */
	private void queueData(WData data){
	
		synchronized (this) {
			if ( mStopped ){
				return ;
			}
		}
		
		try {
			mWritingDataQueue.put(data);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a worker thread. The queued entry gets its own block snapshot, so later offset
	 * changes by the worker do not alter it. The writer thread is created under the lock, so only
	 * one is started.
	 */
	private void writeData(DownloadBlock readBlock,byte[] bdata,int length){
	
		synchronized (this) {
			
			if ( mRandomAccessFile == null || mStopped ){
				return ;
			}
		}
		
		DownloadBlock block = readBlock.cloneFrom();
		WData wdata = new WData(block, bdata, length);
		queueData(wdata);
		
		synchronized (this) {
			
			if ( mWritingDataThread == null ){
			
				mWritingDataThread = new Thread(this);
				mWritingDataThread.setName("wdatathread");
				mWritingDataThread.start();
			}
		}
	}
	
	/**
	 * Matches by equals against the reader-side blocks; returns -1 when nothing matches or there
	 * are no blocks.
	 */
	public int getReadBlockIndex(DownloadBlock readblock){
		
		DownloadBlock[] readblocks;
		synchronized (DownloadControl.this) {
			
			readblocks = mReadBlocks;
		}
		
		if (readblocks != null){
			
			int N = readblocks.length;
			for ( int k = 0; k < N; k++){
				
				if ( readblock.equals( readblocks[k] ) )
					return k;
			}
			return -1;
			
		}else{
			
			return -1;
		}
	}
	
	/**
	 * Runs on the writer thread and maps the entry to the writer block with the same index. Data
	 * is written only if it starts between that block's start and its current offset, so bytes are
	 * never placed past a gap. For example, with the writer at 8192, a chunk at 8192 is written
	 * and a chunk at 16384 is dropped.
	 */
	private void writeData(WData wdata) {

		final String threadname = Thread.currentThread().getName();
		int readIndex = -1;
		DownloadBlock rblk,wblk;
		
		if ( wdata.mData == null || wdata.mReadBlock == null ){
			
			// 不带数据的条目（如定时器的空数据）只用来通知进度。
			if ( mWriteEventListener != null )
				mWriteEventListener.onProgressChanged(getReadLength(),true);
			return;
			
		}else{
			readIndex = getReadBlockIndex(wdata.mReadBlock);
		}
		
		synchronized (DownloadControl.this) {
			
			if( mWriteBlocks != null && readIndex >= 0 && readIndex <= (mWriteBlocks.length-1) )
				wblk = mWriteBlocks[readIndex];
			else
				return;
		}

		rblk = wdata.mReadBlock;
		if ( !wblk.equals(rblk) ){
			
			AspLog.e(TAG, threadname + " rblk="+rblk+" not equal to wblk="+wblk);
			return;
		}
		
		if ( rblk.getCurrentOffset() >= wblk.getStartOffset()
				&& rblk.getCurrentOffset() <= wblk.getCurrentOffset() ){
		
		}else{
			
			AspLog.e(TAG, threadname
					+ " writeData error blk=" + wblk + ",rblk=" + rblk);
			return;
		}
		
		// Trims data that would run past the block end. For example, with end 10000, offset 8192
		// and 8192 bytes, only 1808 bytes are written.
		long datalength = wdata.mData.length;
		long currpos = rblk.getCurrentOffset() + datalength;
		// 超过了能写的最大字节。
		if ( currpos > wblk.getEndOffset() ){
			
			datalength = wblk.getEndOffset() - rblk.getCurrentOffset();
		}

		RandomAccessFile accfile;
		synchronized (DownloadControl.this) {
			
			accfile = mRandomAccessFile;
		}
		
		
		if ( accfile != null ){
			
			try {
				accfile.seek( rblk.getCurrentOffset() );
				accfile.write( wdata.mData, 0, (int) datalength);
				wblk.setCurrentOffset( rblk.getCurrentOffset() + datalength );

				mNeedSyncBlocks = true;
				
				long currtime = System.currentTimeMillis();
				// Record-file writes happen at most once per BLOCK_SYNC_TIME; anything newer is
				// saved later by flush or close.
				if ( ( currtime - mLastSyncTime ) > BLOCK_SYNC_TIME ){
					mDownloadBlocks.syncToStorage(mWriteBlocks);
					mLastSyncTime = currtime;
					mNeedSyncBlocks = false;
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Aborts the request and consumes the entity so the connection is let go; failures are only
	 * logged.
	 */
	private void abortHttpConnection(HttpRequestBase reqbase,
			HttpResponse httpresp) {
		
		if (reqbase != null && !reqbase.isAborted()) {
			try {
				reqbase.abort();
			} catch (Exception e) {
				AspLog.e(TAG, "abortHttpConnection fail1, reason=" + e);
			}
		}

		if (httpresp != null) {
			try {
				HttpEntity entity = httpresp.getEntity();
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (Exception e) {
				AspLog.e(TAG, "abortHttpConnection fail2, reason=" + e);
			}
		}
	}
	
	/**
	 * Download type 1 runs at minimum thread priority. Normal priority is restored in finally
	 * because the thread may be reused.
	 */
	public void downloadData(DownloadBlock blk,HttpRequestBase reqbase,HttpResponse httpresp,InputStream is,ContentRange contentRange){
	
		Thread thread = Thread.currentThread();
		try{
			if ( mDownloadType == 1 )
				thread.setPriority(Thread.MIN_PRIORITY);
			else
				thread.setPriority(Thread.NORM_PRIORITY);
			downloadDataInPriority(blk,reqbase,httpresp,is,contentRange);
		}finally{
			thread.setPriority(Thread.NORM_PRIORITY);
		}
	}
	
	/**
	 * Reads the stream into an 8192-byte buffer until the block completes, the main parser is
	 * cancelled, the thread is interrupted, or the stream ends. Each chunk goes through writeData,
	 * then the reader-side offset advances. A range start outside the block is rejected at once,
	 * and the connection is aborted.
	 */
	public void downloadDataInPriority(DownloadBlock blk,HttpRequestBase reqbase,HttpResponse httpresp,InputStream is,ContentRange contentRange) {
	
		int buffsize = 8192;
		byte[] buf = new byte[buffsize];
		long currtime = 0;
		long lastrcvtime = System.currentTimeMillis();
		DownloadParser.ErrorControl errctrl = blk.getErrorControl();
		
		if ( contentRange.mRangeStart <  blk.getStartOffset()
				|| contentRange.mRangeStart >  blk.getEndOffset() ){
			
			AspLog.e(TAG, contentRange + " is out of DownloadBlock " + blk);
			
			abortHttpConnection(reqbase, httpresp);
			errctrl.setError(false, true);
			return;
		}
			
		AspLog.i(TAG, "writeDataToFile startoffset="+blk.getCurrentOffset()+",endoffset="+contentRange.mRangeEnd);
		Timer timer = null;
		TimerTask timerTask = null;
		boolean newtimer = false;
		
		try {
			
			ResponseTimerTask2 timerTask2;
			int readBytes;
			long leftbytes;
			
			String timername = Thread.currentThread().getName()+"_timer";
			
			timer = mTimer;
			if ( timer == null ){
				timer = new Timer(timername);
				newtimer = true;
			}
			// 每100ms检查一次，20秒没有数据就中断请求。
			timerTask = (timerTask2 = new ResponseTimerTask2(this, reqbase, is , 20000L));
			timer.schedule((TimerTask) timerTask2, // task
					100, // delay
					100); // period
			
			timerTask2.tellAlive(blk.getCurrentOffset());
			while (!isCancel() && !blk.isComplete() && !Thread.interrupted()) {
				
				readBytes = is.read(buf);
				if (readBytes < 0 || isCancel() || Thread.interrupted()) {
					AspLog.w(TAG, "writeDataToFile exit , readBytes=" + readBytes + ",cancel=" + !isCancel() + ",interrupted=" + Thread.interrupted());
					errctrl.setError( readBytes < 0 , false );
					break;
				}
				
				// A zero-byte read sleeps 100 ms and counts as silence; 20000 ms of zero-byte
				// reads ends the loop with an error.
				if (readBytes == 0) {
					
					// server not response
					
					currtime = System.currentTimeMillis();
					if (currtime - lastrcvtime > 20000L) {
						AspLog.e(TAG , "writeDataToFile wait for 20000ms still no response,cancel it.");
						//超时，记录错误后退出。
						errctrl.setError(true , false);
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						AspLog.e(TAG, "writeDataToFile ,current thread is interrupted.");
						break;
					}
				} else if (readBytes > 0 && !isCancel()) {
					
					errctrl.setSuccess();
					leftbytes = blk.getLeftBytes();
					long curroffset = blk.getCurrentOffset();
					
					timerTask2.tellAlive( curroffset );
					
					// Only the bytes left in the block are kept. For example, with 3000 bytes left
					// and 8192 read, 3000 are queued and the block completes, which ends the loop.
					if ( readBytes > leftbytes ){
					
						AspLog.e(TAG,
								"writeDataToFile data length greater than filesize fileoffset="
										+ curroffset + ",blocksize="
										+ blk.getBlockSize());
						writeData(blk, buf, (int)leftbytes);
						curroffset += leftbytes;
						blk.setCurrentOffset(curroffset);
					} else {
						
						writeData(blk, buf, readBytes);
						curroffset += readBytes;
						blk.setCurrentOffset(curroffset);
					}
					
					if ( mWriteEventListener != null )
						mWriteEventListener.onProgressChanged(getReadLength(),false);
					
					lastrcvtime = System.currentTimeMillis();
				}
			}
			
		} catch (Exception e) {
			AspLog.e(TAG, "downloadData error,reason=" + e);
			errctrl.setError(true , false);
			
		}finally{
			
			AspLog.i(TAG, "writeDataToFile finished blk="+blk);
			// purge removes the cancelled task from a shared timer; only a timer created here is
			// cancelled.
			if ( timerTask != null )
				timerTask.cancel();
			if ( timer != null )
				timer.purge();
			if ( newtimer && timer != null ){
				timer.cancel();
				timer = null;
			}
			
			abortHttpConnection(reqbase, httpresp);
		}
		
	}

	
	//通知写线程退出；无法放入退出标记时直接中断写线程。
	public void stop(){
	
		ArrayBlockingQueue<WData> wdataqueue = mWritingDataQueue;
		if ( wdataqueue != null ){
		
			if ( !mStopped ){
			
				mStopped = wdataqueue.offer(new WExitData());
			}
		}
		
		if ( !mStopped ){
			
			Thread wthread = mWritingDataThread;
			if ( wthread != null ){
				
				wthread.interrupt();
			}
			mStopped = true;
		}
	}
	
	/**
	 * With no main parser everything counts as cancelled, so the read loop does not run.
	 */
	public boolean isCancel(){
		
		if ( mMainDownloadParser != null ){
			
			return mMainDownloadParser.cancelled();
		}
		return true;
	}
	
	//等待写数据线程结束。
	public void jointMe(){
		
		Thread wthread;
		synchronized ( this ) {
		
			wthread = mWritingDataThread;
			mWritingDataThread = null;
		}
		
		if ( wthread != null && Thread.currentThread().getId() != wthread.getId() ) {
			
			try {
				
				wthread.join();
				
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	public void flush(){
		
		flushBlocks();
	}
	
	/**
	 * Saves the writer-side offsets and flushes the record file, clearing the pending-sync flag.
	 */
	public void flushBlocks(){
		
		DownloadBlocks downloadblocks = null;
		synchronized (this) {
			
			downloadblocks = mDownloadBlocks;
			
		}
		
		if ( downloadblocks != null ){
			
			downloadblocks.syncToStorage(mWriteBlocks);
			mNeedSyncBlocks = false;
			downloadblocks.flush();
		}
		
	}

	/**
	 * Closes the data file if close was never called before the object is collected.
	 */
	protected void finalize() throws Throwable {
		
		if ( mRandomAccessFile != null ){
			
			try{
				
				mRandomAccessFile.close();
			}catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		
		super.finalize();
	}
	
	/**
	 * The thread is recorded before blocking so releaseAll can interrupt it. An interrupt is
	 * logged and swallowed, so the caller returns normally without permits.
	 */
	public void acquire(int num){
		
		if ( mSemaphore == null )
			return;
		
		Thread thread = Thread.currentThread();
		try {
			synchronized (this) {
				
				mAcquiringThreads.add(thread);
			}
			
			mSemaphore.acquire(num);
		} catch (InterruptedException e) {
			
			AspLog.e(TAG , "acquire num="+num+",reason="+e);
			
		}finally{
			
			synchronized (this) {
			
				mAcquiringThreads.remove(thread);
			}
		}
	}

	public void release(){

		if ( mSemaphore != null ){
			
			mSemaphore.release();
		}
	}

	/**
	 * Releases one permit plus one per queued waiter; for example, with 3 waiting, 4 permits are
	 * released. Then every thread recorded in acquire is interrupted, including any still waiting.
	 */
	public void releaseAll(){
		
		if ( mSemaphore != null ){
	
			try{
				
				mSemaphore.release();
				int len = mSemaphore.getQueueLength();
				if ( len > 0 )
					mSemaphore.release(len);
			}catch(Exception e){}
		
			List<Thread> copythreads = new ArrayList<Thread>();
			synchronized ( this ) {
				
				for( Thread t : mAcquiringThreads ){
					
					copythreads.add(t);
				}
				mAcquiringThreads.clear();
			}
			
			if ( copythreads.size() > 0 ){
			
				AspLog.w(TAG, "releaseAll : to interrupt each thread, total ="+copythreads.size());
				try{
				
					for( Thread t : copythreads ){
						
						t.interrupt();
					}
				}catch(Exception e){}
			}
		}
	}
}
