/*
 * Loads a URL's content on pool threads and hands the resulting stream to a caller-supplied
 * parser. The content comes from an Android raw resource, an asset, a local file, a cached copy or
 * an HTTP GET/POST through one shared Apache HttpClient. Each loadUrl call builds a DataLoadItem
 * and a UrlLoadThread, submits the thread to the executor and records it in mThreadList, where
 * cancel and cancelAll find it by URL plus post data or entity. Inside run a per-thread
 * MessageLooper takes the load through START_LOADURL, an optional DOWNLOAD_FROM_NET, DOPARSE and
 * QUIT. Redirects go through a handler stored per calling thread in a static map, and a shared
 * static Timer aborts requests that run past MAX_RESPONSE_TIME.
 */
package elmero.loader.dataloader;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.kxml2.wap4asp.wml.WmlcInputStream;

import elmero.internal.util.IoUtils;
import elmero.loader.R;
import elmero.loader.apachefixed.AspConnectionManagerFactory;
import elmero.loader.apachefixed.AspDefaultHttpClient;
import elmero.loader.db.CachedUrlItem;
import elmero.loader.stream.RandomFileInputStream;
import elmero.loader.thread.WakeThreadPoolExecutor;
import elmero.message.LocalMessage;
import elmero.message.MessageHandler;
import elmero.message.MessageLooper;
import elmero.util.AspLog;
import elmero.util.AspThreadFactory;
import elmero.util.CompareUtil;
import elmero.util.MMURI;
import elmero.util.MMURLDecoder;
import elmero.util.MMURLEncoder;
import elmero.util.ProtoUtil;
import elmero.util.StreamUtil;
import elmero.util.ThreadUtil;
import elmero.util.Utils;

public class DataLoader {

	/**
	 * Message codes for the UrlLoadThread handler. START_LOADURL goes straight to DOPARSE when a
	 * resource, asset, file or cached copy opens (or fails to open), and to DOWNLOAD_FROM_NET
	 * otherwise. DOWNLOAD_FROM_NET always ends by posting DOPARSE, and doParse always posts QUIT.
	 */
	public static final int MSG_START_LOADURL = 1;
	public static final int MSG_DOWNLOAD_FROM_NET = 2;
	public static final int MSG_DOPARSE = 3;
	public static final int MSG_QUIT = 4;
	//
	public static final int ERR_OTHER = -99;
	/**
	 * Codes passed to the parser's setError by doHttpGet and doHttpPost. ConnectException and
	 * ConnectTimeoutException both map to ERR_CONNECTTIMEOUT. Before each request the error is
	 * reset with code 0.
	 */
	public static final int ERR_CONNECTTIMEOUT = -100;
	public static final int ERR_SOCKETTIMEOUT = -101;
	/**
	 * Milliseconds after which the shared timer aborts a request that is still executing. This
	 * limit is separate from the connect and socket timeouts set on the request's params.
	 */
	public static final int MAX_RESPONSE_TIME = 60000;

	/**
	 * Defaults that loadUrl copies into each new DataLoadItem. The setters change them, and every
	 * loadUrl call that gets past its null-URL check resets them to 15000 and -1 at its end, so a
	 * custom value applies to the next such call only.
	 */
	public static int DEF_CONNECTION_TIMEOUT;
	public static int DEF_RECEIVE_TIMEOUT;
	static {
		DEF_CONNECTION_TIMEOUT = 15000;
		// Any value of 0 or less makes doHttpGet/doHttpPost set a socket timeout of 0, which
		// HttpClient treats as no limit.
		DEF_RECEIVE_TIMEOUT = -1;
	}

	/**
	 * Created lazily by getTimer under the class lock and shared by every loader. Readers copy the
	 * reference under the same lock before they schedule or purge.
	 */
	private static Timer gTimer = null;

	/**
	 * 对外部接口实现的定义，由于该接口目前只定义在DataLoader里面，所以把它作为DataLoader的内部接口.
	 * 
	 */
	public static interface OnLoadEvent {
		/**
		 * Called once per load from startLoadUrl on the pool thread with the original URL, unless
		 * that thread is already interrupted.
		 */
		void onLoadStarting(String url, String postdata);

		/**
		 * Called from run's finally with the original URL and post data. When a redirect replaced
		 * the current item, doParse also calls it with the redirected URL. Both calls are skipped
		 * on an interrupted thread.
		 */
		void onLoadCompleted(String url, String postdata);
	}

	/**
	 * Load Item.
	 * 
	 */
	public static class DataLoadItem {
		/**
		 * The URL is stored after loadUrl trims and decodes it. A non-null mPostData or mEntity
		 * makes the load a POST. The cache is looked up only when both are null, or when the
		 * entity implements ICacheableEntity and has a non-empty key.
		 */
		public String mUrl;
		public String mPostData;
		public HttpEntity mEntity;
		private IHttpHeaderMaker mHttpHeaderMaker;
		private AbstractDataParser mParser;
		/**
		 * Both timeouts stay -1 until loadUrl copies in the static defaults. Redirect items built
		 * by MMRedirectHandler keep -1.
		 */
		public int mReceiveTimeout; // 接收超时
		public int mConnectTimeout; // 连接超时

		public DataLoadItem(String url, String postdata,
				IHttpHeaderMaker header_maker, AbstractDataParser parser) {
			mUrl = url;
			mPostData = postdata;
			mEntity = null;
			mHttpHeaderMaker = header_maker;
			mReceiveTimeout = -1; // use default first
			mConnectTimeout = -1; // use default first
			mParser = parser;
		}

		public DataLoadItem(String url, HttpEntity hpEntity,
				IHttpHeaderMaker header_maker, AbstractDataParser parser) {
			mUrl = url;
			mPostData = null;
			mEntity = hpEntity;
			mHttpHeaderMaker = header_maker;
			mReceiveTimeout = -1; // use default first
			mConnectTimeout = -1; // use default first
			mParser = parser;
		}

		/**
		 * Drops the references only. The timeouts keep their values.
		 */
		public void reset() {
			mUrl = null;
			mPostData = null;
			mEntity = null;
			mHttpHeaderMaker = null;
			mParser = null;
		}
	}

	/**
	 * Every stream handed to a parser is wrapped in this class. close then acts only once and
	 * releases the inner stream. The wrapper object is also the identity that pushInputStream and
	 * removeInputStream track. With a null inner stream it starts out closed, and its reads and
	 * skip return 0.
	 */
	static final class InputStreamDelegate extends InputStream {
		private InputStream mInputStream;
		private boolean mClosed = false;

		private InputStreamDelegate(InputStream in) {
			mInputStream = in;
			mClosed = (mInputStream == null);
		}
		
	    public int available() throws IOException {
	    	return (mInputStream!=null ? mInputStream.available() : 0);
	    }
	    /**
	     * Closes the inner stream at most once and then clears the reference. Any later call does
	     * nothing.
	     */
	    public void close() throws IOException {
	    	if( !mClosed ) {
	    		if( mInputStream != null ) {
	    			mClosed = true;
	    			mInputStream.close();
	    			mInputStream = null;
	    		}
	    		else {
	    			mClosed = true;
	    		}
	    		super.close();
	    	}
	    }
	    public void mark(int readlimit) {
	    	if( mInputStream != null )
	    		mInputStream.mark(readlimit);
	    }
	    public boolean markSupported() {
	    	return (mInputStream!=null ? mInputStream.markSupported() : false );
	    }
	    public int read() throws IOException {
	    	return (mInputStream!=null ? mInputStream.read() : 0);
	    }
	    public int read(byte[] buffer, int offset, int length) throws IOException {
	    	return (mInputStream!=null ? mInputStream.read(buffer, offset, length) : 0);
	    }
	    public int read(byte[] b) throws IOException {
	    	return (mInputStream!=null ? mInputStream.read(b) : 0);
	    }
	    public void reset() throws IOException {
	    	if( mInputStream != null ) 
	    		mInputStream.reset();
	    }
	    public long skip(long byteCount) throws IOException {
	    	return (mInputStream!=null ? mInputStream.skip(byteCount) : 0);
	    }

	}
	
	/**
	 * Runnable that loads one url on a pool thread.
	 * 
	 */
	public final class UrlLoadThread implements Runnable {
		/**
		 * Set by loadUrl before submit. run retargets it to the handler it creates on the pool
		 * thread, sends it and then clears the field.
		 */
		private LocalMessage mStartMessage;
		private OnLoadEvent mListener;
		/**
		 * mOrigUrlItem is the item loadUrl created and does not change afterwards. mCurUrlItem
		 * starts as that item and is replaced by a new item for each redirect that
		 * MMRedirectHandler follows.
		 */
		private DataLoadItem mOrigUrlItem;
		private DataLoadItem mCurUrlItem;
		/**
		 * URL of the current item just before the last followed redirect. doParse reports it to
		 * onLoadCompleted in place of the redirected URL.
		 */
		private String mBackupOrigUrl;
		public MessageHandler mHandler;
		/**
		 * The request in flight. It is read and written under this object's lock so that abort can
		 * take it from another thread. abort sets it to null, and executeHttpRequest then throws
		 * "be abort!" on its next pass.
		 */
		private HttpRequestBase mHttpRequest;
		private HttpResponse mHttpResponse;
		/**
		 * Streams opened for this load. run's finally closes whatever the parse step did not
		 * already remove and close.
		 */
		private List<InputStream> mInputStreams;
		/**
		 * The Future returned by submit. abort and interrupt each take it and set the field to
		 * null.
		 */
		private Future<?> mFuture;
		private boolean mDontUseCache;

		public UrlLoadThread(OnLoadEvent listener, boolean dontusecache) {
			mStartMessage = null;
			mHandler = null;
			mHttpRequest = null;
			mHttpResponse = null;
			mBackupOrigUrl = null;
			mOrigUrlItem = null;
			mCurUrlItem = null;
			mListener = listener;
			mInputStreams = Collections
					.synchronizedList(new ArrayList<InputStream>());
			mDontUseCache = dontusecache;
		}

		/**
		 * Takes the parser and the request under the lock and acts on them outside it. It aborts
		 * the request, cancels the Future with interruption, cancels the parser, and then purges
		 * cancelled tasks from the executor's work queue. When called on the UI thread, the
		 * request abort is handed to ThreadUtil.queueWork so the UI thread does not run it.
		 */
		public void abort() {
			AbstractDataParser _parser = null;
			HttpRequestBase _httpreq = null;

			// The current item's parser comes first and the original item's parser is the
			// fallback. Redirect items carry the same parser, so both usually name one object.
			synchronized (UrlLoadThread.this) {
				if (mCurUrlItem != null) {
					if (mCurUrlItem.mParser != null)
						_parser = mCurUrlItem.mParser;
				}

				if (_parser == null && mOrigUrlItem != null) {
					if (mOrigUrlItem.mParser != null)
						_parser = mOrigUrlItem.mParser;
				}

				if (mHttpRequest != null) {
					_httpreq = mHttpRequest;
					mHttpRequest = null;
				}
			}

			if (_httpreq != null) {
				if (Utils.isUIThread(mContext)) {
					final HttpRequestBase fhttpreq = _httpreq;
					Runnable action = new Runnable() {
						public void run() {
							fhttpreq.abort();
						}
					};
					ThreadUtil.queueWork(action);
				} else {
					_httpreq.abort();
				}
			}

			// Cancelling with true interrupts the pool thread. The looper then quits at its next
			// message check, and sleeps inside executeHttpRequest throw.
			Future<?> task = mFuture;
			mFuture = null;
			if (task != null) {
				boolean canceled = task.cancel(true);
				AspLog.i("DataLoader", "task abort1 =" + canceled);
			}

			if (_parser != null) {
				_parser.cancel();
			}

			if (task != null) {
				if (mExecutorService instanceof ThreadPoolExecutor)
					((ThreadPoolExecutor) mExecutorService).purge();
			}
		}

		/**
		 * Performs the Future half of abort only. The cancel methods call it right after abort,
		 * which has already set mFuture to null, so in that order it finds nothing to cancel.
		 */
		public void interrupt() {
			Future<?> task = mFuture;
			mFuture = null;
			if (task != null) {
				boolean canceled = task.cancel(true);
				AspLog.i("DataLoader", "task abort2 =" + canceled);
				if (mExecutorService instanceof ThreadPoolExecutor)
					((ThreadPoolExecutor) mExecutorService).purge();
			}
		}

		/**
		 * Passes the original URL and the request data to the parser's beforeExecute, using the
		 * entity when there is one and the post data otherwise. Exceptions are printed and do not
		 * propagate.
		 */
		public void beforeExecute() {
			DataLoadItem item = getOrigUrlLoadItem();
			if (item != null) {
				AbstractDataParser parser = item.mParser;
				if (parser != null) {
					try {
						if (item.mEntity != null)
							parser.beforeExecute(item.mUrl, item.mEntity);
						else
							parser.beforeExecute(item.mUrl, item.mPostData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Runs the parser's afterExecute with the entity or the post data. It posts to the main
		 * looper when the parser asks for the UI thread and runs inline otherwise. It then drops
		 * this load from mThreadList, which lowers getCount.
		 */
		public void afterExecute() {
			final DataLoadItem item = getOrigUrlLoadItem();
			if (item != null) {
				final AbstractDataParser parser = item.mParser;
				if (parser != null) {
					try {
						Handler handler = new Handler(mContext.getMainLooper());
						final Object ff = item.mEntity != null ? item.mEntity
								: item.mPostData;
						final Object _reqdata = ff;
						Runnable action = new Runnable() {
							public void run() {
								parser.afterExecute(item.mUrl, _reqdata);
							}
						};
						if (parser.afterExecuteInUI())
							handler.post(action);
						else
							action.run();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mThreadList != null) {
				mThreadList.remove(this);
			}
		}

		public DataLoadItem getOrigUrlLoadItem() {
			return mOrigUrlItem;
		}

		public DataLoadItem getCurUrlLoadItem() {
			return mCurUrlItem;
		}

		/**
		 * Runs one load on a pool thread: it prepares a MessageLooper, builds the handler, queues
		 * the start message and loops until QUIT or a failed step. The finally consumes any
		 * response entity, closes tracked streams, reports completion of the original URL and
		 * clears the references.
		 */
		@Override
		public void run() {
			MessageLooper.prepare();

			if (AspLog.isPrintLog)
				AspLog.i(TAG, "UrlLoadThread is running in thread:"
						+ Thread.currentThread().getName());

			final Thread current_thread = Thread.currentThread();
			mHandler = new MessageHandler() {

				@Override
				public void handleMessage(LocalMessage msg) {
					// Before each message it checks whether the parser's run task, the Future set
					// in loadUrl, was cancelled. A cancelled task or an interrupted thread makes
					// the three work steps quit the loop instead of running. Exceptions from this
					// check are ignored and count as not cancelled.
					boolean canceled = false;
					try {
						Future<?> task = null;
						if (mCurUrlItem != null) {
							if (mCurUrlItem.mParser != null) {
								task = mCurUrlItem.mParser.getRunTask();
							}
						}
						if (task != null && task.isCancelled()) {
							canceled = true;
						} else {
							canceled = false;
						}
						if (AspLog.isPrintLog && canceled) {
							AspLog.w(TAG, "Detect task is cancel, msg.what="
									+ msg.what + ",threadname="
									+ current_thread.getName());
						}
					} catch (Exception e) {
					}
					switch (msg.what) {
					case MSG_START_LOADURL:
						// When a step throws, the loop quits without queuing DOPARSE, so the
						// parser's doParse is not called for that load. The finally in run still
						// cleans up.
						if (current_thread.isInterrupted() || canceled) {
							MessageLooper.myLooper().quit();
							return;
						}
						try {
							startLoadUrl(msg);
						} catch (Exception e) {
							AspLog.e(TAG, "Caught unexcepted exception,callstack="+Log.getStackTraceString(e));
							MessageLooper.myLooper().quit();
						}
						break;
					case MSG_DOWNLOAD_FROM_NET:
						// run raised the thread to MORE_FAVORABLE before looping. The network and
						// parse steps drop it back to default.
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
						if (current_thread.isInterrupted() || canceled) {
							MessageLooper.myLooper().quit();
							return;
						}
						try {
							downloadFromNet();
						} catch (Exception e) {
							AspLog.e(TAG, "Caught unexcepted exception,callstack="+Log.getStackTraceString(e));
							MessageLooper.myLooper().quit();
						}
						break;
					case MSG_DOPARSE:
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
						if (current_thread.isInterrupted() || canceled) {
							MessageLooper.myLooper().quit();
							return;
						}
						try {
							doParse(msg);
						} catch (Exception e) {
							AspLog.e(TAG, "Caught unexcepted exception,callstack="+Log.getStackTraceString(e));
							MessageLooper.myLooper().quit();
						}
						break;
					case MSG_QUIT:
						MessageLooper.myLooper().quit();
						break;
					default:
						super.handleMessage(msg);
						break;
					}
				}

			};

			// The start message is sent before loop, so it is the first message the handler
			// processes.
			if (mStartMessage != null) {
				mStartMessage.setTarget(mHandler);
				mStartMessage.sendToTarget();
				mStartMessage = null;
			}

			try {
				try {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
					MessageLooper.loop();
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				} catch (Exception e) {
					AspLog.e(TAG, "MessageLooper.looper exception reason=" + e);
				}
			} finally {
				// Consuming the entity lets HttpClient release the connection if the parser left
				// the response body unread.
				if (mHttpResponse != null) {
					HttpEntity entity = mHttpResponse.getEntity();
					if (entity != null) {
						try {
							entity.consumeContent();
						} catch (IOException e) {
							AspLog.e(TAG, "consumeContent exception reason="
									+ e);
						}
					}
					mHttpResponse = null;
				}
				try {
					closeAllInputStream();
					try {
						// The original URL is always the one reported here. A redirected URL is
						// reported separately by doParse.
						if (mListener != null && mOrigUrlItem != null) {
							if (!Thread.currentThread().isInterrupted())
								mListener.onLoadCompleted(mOrigUrlItem.mUrl,
										mOrigUrlItem.mPostData);
						}
					} catch (Exception e) {
						// ignore
					}
					mHandler = null;
					mListener = null;
					mHttpRequest = null;
					mInputStreams = null;
				} catch (Exception e) {
					AspLog.e(TAG, "Caught unexcepted exception,callstack="+Log.getStackTraceString(e));
				}
			}

			if (AspLog.isPrintLog)
				AspLog.i(TAG, "DataLoadThread is completed in thread:"
						+ Thread.currentThread().getName());
		}

		/**
		 * Adds a stream unless this same object is already tracked. A snapshot is iterated because
		 * other threads may change the synchronized list, while the add itself goes to the live
		 * list.
		 */
		private void pushInputStream(InputStream newis) {
			CopyOnWriteArrayList<InputStream> tmparray = new CopyOnWriteArrayList<InputStream>(
					mInputStreams);
			for (InputStream is : tmparray) {
				if (is == newis)
					return;
			}

			mInputStreams.add(newis);
		}

		/**
		 * Removes only the entry that is this same object, and only its first occurrence. Streams
		 * that compare equal but are different objects stay.
		 */
		private void removeInputStream(InputStream newis) {
			CopyOnWriteArrayList<InputStream> tmparray = new CopyOnWriteArrayList<InputStream>(
					mInputStreams);
			for (InputStream is : tmparray) {
				if (is == newis) {
					mInputStreams.remove(is);
					break;
				}
			}
		}

		/**
		 * Closes every tracked stream from a snapshot and then clears the list. A failure to close
		 * one stream is logged and does not stop the rest.
		 */
		private void closeAllInputStream() {
			if (mInputStreams.size() > 0) {
				if (AspLog.isPrintLog)
					AspLog.w(TAG,
							"closeAllInputStream size=" + mInputStreams.size());
				CopyOnWriteArrayList<InputStream> tmparray = new CopyOnWriteArrayList<InputStream>(
						mInputStreams);
				for (InputStream is : tmparray) {
					try {
						is.close();
					} catch (IOException e) {
						AspLog.e(TAG, "close InputStream fail,reason="
								+ (e != null ? e.getMessage() : "null"));
					}
				}
				mInputStreams.clear();
			}
		}

		/**
		 * Handles START_LOADURL. It notifies the listener, gives the parser this loop's handler
		 * and records the item. It then picks the first source that applies: a cached copy, a raw
		 * resource, an asset, a file URL, or the network.
		 */
		private void startLoadUrl(LocalMessage msg) {
			DataLoadItem urlloaditem = (DataLoadItem) msg.obj;

			if (mListener != null) {
				if (!Thread.currentThread().isInterrupted())
					mListener.onLoadStarting(urlloaditem.mUrl,
							urlloaditem.mPostData);
			}

			urlloaditem.mParser.setHandler(mHandler);

			mCurUrlItem = urlloaditem;
			if (mOrigUrlItem == null)
				mOrigUrlItem = urlloaditem;
			// An item without its own header maker borrows the one from the original item.
			if (mCurUrlItem.mHttpHeaderMaker == null)
				mCurUrlItem.mHttpHeaderMaker = mOrigUrlItem.mHttpHeaderMaker;

			ICachedUrlManager cachedUrlMgr = null;
			synchronized (UrlLoadThread.this) {
				cachedUrlMgr = mCachedUrlManager;
			}
			CachedUrlItem cached_url_item = null;
			String cachekey = null;
			// The cache is used only when it is enabled and a manager exists. A plain GET is keyed
			// by its URL, and an ICacheableEntity is keyed as URL + "#" + key, so URL U with key
			// k1 looks up "U#k1". Loads with mPostData are never looked up, and lookup exceptions
			// count as a miss.
			if (!mDontUseCache && cachedUrlMgr != null) {
				if (urlloaditem.mPostData == null
						&& urlloaditem.mEntity == null) {
					try {
						cachekey = mCurUrlItem.mUrl;
						cached_url_item = cachedUrlMgr.findUrl(mCurUrlItem.mUrl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (urlloaditem.mEntity != null
						&& (urlloaditem.mEntity instanceof ICacheableEntity)) {
					cachekey = ((ICacheableEntity) urlloaditem.mEntity)
							.getCacheKey();
					if (!TextUtils.isEmpty(cachekey)) {
						try {
							cachekey = mCurUrlItem.mUrl + "#" + cachekey;
							cached_url_item = cachedUrlMgr
									.findUrl(cachekey);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (cached_url_item == null) {
				String url = mCurUrlItem.mUrl;
				if (Utils.isRawUrl(url)) {

					// The last path segment is parsed as the resource id, so ".../123" opens raw
					// resource 123. A non-numeric segment throws before the try, and the handler
					// then quits the loop.
					int dott = url.lastIndexOf('/');
					String resstr = url.substring(dott + 1);
					int resid = Integer.parseInt(resstr);

					try {
						Resources res = mContext.getResources();
						InputStream is = new InputStreamDelegate(res.openRawResource(resid));

						pushInputStream(is);
						LocalMessage postmsg = mHandler
								.obtainMessage(MSG_DOPARSE);
						postmsg.obj = new ParserObject(null, is);
						postmsg.sendToTarget();
						// On success the method returns here. When opening fails, control falls
						// through to a DOPARSE with no stream, so the parser still runs and sees
						// the missing input.
						return;
					} catch (Exception e) {
						AspLog.v(TAG, "Open res " + url + " fail!");
					}
					LocalMessage postmsg = mHandler.obtainMessage(MSG_DOPARSE);
					postmsg.obj = new ParserObject(null, null);
					postmsg.sendToTarget();
				} else if (Utils.isAssetUrl(url)) {
					int anchor_index = url.indexOf('?');
					String filename = "";
					if (anchor_index > 0) {
						filename = url.substring(
								"file:///android_asset/".length(),
								anchor_index);
						filename = Utils.stripAnchor(filename);
					} else {
						filename = url.substring("file:///android_asset/"
								.length());
						filename = Utils.stripAnchor(filename);
					}

					InputStream is = null;
					InputStream origis = null;
					try {
						origis = mContext.getAssets().open(filename);
						is = new InputStreamDelegate(origis);
						// Once the raw stream is wrapped, the reference is cleared so the catch
						// closes only the wrapper, which closes the inner stream. If wrapping is
						// never reached, the raw stream is closed directly.
						origis = null;

						pushInputStream(is);
						LocalMessage postmsg = mHandler
								.obtainMessage(MSG_DOPARSE);
						postmsg.obj = new ParserObject(null, is);
						postmsg.sendToTarget();
						return;
					} catch (Exception e) {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else if (origis != null) {
							try {
								origis.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}

						if (AspLog.isPrintLog) {
							AspLog.v(TAG, "Open asset " + url + " fail! reason="+e);
						}
					}
					LocalMessage postmsg = mHandler.obtainMessage(MSG_DOPARSE);
					postmsg.obj = new ParserObject(null, null);
					postmsg.sendToTarget();
				} else if (Utils.isFileUrl(url)) {
					int anchor_index = url.indexOf('?');
					String filename = "";
					if (anchor_index > 0) {
						filename = url.substring("file://".length(), anchor_index);
						filename = Utils.stripAnchor(filename);
					} else {
						filename = url.substring("file://".length());
						filename = Utils.stripAnchor(filename);
					}

					InputStream is = null;
					RandomAccessFile raf = null;
					InputStream origis = null;
					
					try {
						raf = new RandomAccessFile(filename, "r");
						origis = new RandomFileInputStream(raf);
						is = new InputStreamDelegate(origis);

						pushInputStream(is);
						LocalMessage postmsg = mHandler
								.obtainMessage(MSG_DOPARSE);
						postmsg.obj = new ParserObject(null, is);
						postmsg.sendToTarget();
						return;
					} catch (Exception e) {
						// On failure the file, the wrapper and the inner stream are each closed
						// quietly if they were created.
						if( raf != null ) 
							IoUtils.closeQuietly(raf);
						if( is != null ) 
							IoUtils.closeQuietly(is);
						if( origis != null ) 
							IoUtils.closeQuietly(origis);

						if (AspLog.isPrintLog) {
							AspLog.v(TAG, "Open file " + url + " fail! reason="+e);
						}
					}
					LocalMessage postmsg = mHandler.obtainMessage(MSG_DOPARSE);
					postmsg.obj = new ParserObject(null, null);
					postmsg.sendToTarget();
				} else {
					// Any other URL, including http and https, goes to the network.
					mHandler.obtainMessage(MSG_DOWNLOAD_FROM_NET)
							.sendToTarget();
				}
			} else {
				// A cache hit opens the cached file read-only through a RandomFileInputStream. If
				// the file cannot be opened, the load falls back to the network instead of
				// failing.
				InputStream is = null;
				RandomAccessFile raf = null;
				InputStream origis = null;
				
				try {
					if (AspLog.isPrintLog) {
						AspLog.v(TAG,
								"Found (CacheKey=" + cachekey
										+ ") CacheUrlItem="
										+ cached_url_item.mFileName);
					}
					raf = new RandomAccessFile(cached_url_item.mFileName, "r");
					origis = new RandomFileInputStream(raf);
					is = new InputStreamDelegate(origis);

					pushInputStream(is);
					LocalMessage postmsg = mHandler.obtainMessage(MSG_DOPARSE);
					postmsg.obj = new ParserObject(null, is);
					postmsg.sendToTarget();
					return;
				} catch (Exception e) {
					if( raf != null ) 
						IoUtils.closeQuietly(raf);
					if( is != null ) 
						IoUtils.closeQuietly(is);
					if( origis != null ) 
						IoUtils.closeQuietly(origis);
					if (AspLog.isPrintLog) {
						AspLog.v(TAG, "Found CacheUrlItem "
								+ cached_url_item.mFileName
								+ ",but open fail! reason="+e);
					}
				}
				mHandler.obtainMessage(MSG_DOWNLOAD_FROM_NET).sendToTarget();
			}

		}

		/**
		 * Chooses POST when the current item has post data or an entity and GET otherwise. After a
		 * redirect the current item has neither, so a retried step after a redirect would use GET.
		 */
		private void downloadFromNet() {
			try {
				if (mCurUrlItem.mPostData != null
						|| mCurUrlItem.mEntity != null) {
					doHttpPost();
				} else {
					doHttpGet();
				}
			} catch (Exception e) {
				AspLog.e(TAG, "downloadFromNet fail,reason=" + e);
			}
		}

		/**
		 * Payload of DOPARSE. The response is null for local and cached sources and for failed
		 * requests, and the stream is null when nothing could be opened.
		 */
		private class ParserObject {
			HttpResponse mHttpResponse;
			InputStream mInputStream;

			ParserObject(HttpResponse httprsp, InputStream is) {
				mHttpResponse = httprsp;
				mInputStream = is;
			}
		}

		/**
		 * With a response, the result is true only when a stream exists and the status is 200 or
		 * 206, so a 404 with a body gives false. Without a response, a stream alone gives true, as
		 * for a local file. The result only controls logging of the request headers, and parsing
		 * goes ahead either way.
		 */
		private boolean responseOK(HttpResponse resp, InputStream is) {
			boolean ok = true;
			if (resp != null) {
				StatusLine line = resp.getStatusLine();
				if (is != null && line != null) {
					if (line.getStatusCode() == HttpStatus.SC_OK
							|| line.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
						ok = true;
					} else {
						ok = false;
					}
				} else {
					ok = false;
				}
			} else if (is != null) {
				ok = true;
			} else {
				ok = false;
			}

			return ok;
		}

		/**
		 * Gives the parser the request and entity only for the duration of its doParse call and
		 * clears them in the finally. It then aborts the request, consumes the entity and closes
		 * the stream. It returns the last Content-Length header value, or "" when there is none.
		 */
		private String doParse(LocalMessage msg) {
			ParserObject object = (ParserObject) msg.obj;
			AbstractDataParser parser = mCurUrlItem.mParser;
			String origurl = mCurUrlItem.mUrl;
			final String postdata = mCurUrlItem.mPostData;
			HttpResponse httpresp = object.mHttpResponse;
			InputStream is = object.mInputStream;
			String retruncode = "";

			try {
				parser.setHttpRequest(mHttpRequest);
				parser.setHttpEntity(mCurUrlItem.mEntity);
				if (!responseOK(httpresp, is)) {
					Header[] reqheaders = null;
					synchronized (UrlLoadThread.this) {
						if (mHttpRequest != null)
							reqheaders = mHttpRequest.getAllHeaders();
					}

					if (reqheaders != null) {
						if (AspLog.isPrintLog)
							AspLog.e(
									TAG,
									"respfail is="
											+ is
											+ ",status="
											+ (httpresp != null ? httpresp
													.getStatusLine()
													: "httpres is null"));
						if (AspLog.isPrintLog) {
							AspLog.e(TAG, "respfail, url=" + origurl
									+ ",request header list as following:");
							AspLog.h(TAG, "respfail ,reqheader", reqheaders);
						}
					}
				}

				if (httpresp != null) {
					Header header_content_length = httpresp
							.getLastHeader("Content-Length");
					if (header_content_length != null) {
						retruncode = header_content_length.getValue();
					}
				}
				parser.doParse(origurl, httpresp, is, postdata);
			} catch (Exception e) {
				AspLog.e(TAG, "doParse ,reason=" + Log.getStackTraceString(e));
			} finally {
				parser.setHttpRequest(null);
				parser.setHttpEntity(null);

				// Aborting after the parse closes the request's connection even when the parser
				// stopped reading part way. A request that is already aborted is left alone.
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						if (!mHttpRequest.isAborted()) {
							mHttpRequest.abort();
						}
					}
				}

				try {
					if (httpresp != null && httpresp.getEntity() != null)
						httpresp.getEntity().consumeContent();
				} catch (Exception e) {
					AspLog.e(TAG, "consumeContent exception reason=" + e);
				}

				// The stream is removed from tracking before it is closed, so run's finally does
				// not close it a second time.
				if (is != null) {
					try {
						removeInputStream(is);
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Any pending QUIT is removed before a new one is sent, so exactly one is queued after
			// the parse.
			if (mHandler.hasMessages(MSG_QUIT)) {
				mHandler.removeMessages(MSG_QUIT);
			}
			mHandler.obtainMessage(MSG_QUIT).sendToTarget();

			// 重定向后的请求也通知加载完成
			if (mListener != null) {
				// The redirected load is reported as completed in addition to the original one,
				// which run's finally reports. mBackupOrigUrl is the URL just before the last
				// followed redirect.
				if (mOrigUrlItem != mCurUrlItem) {
					if (!Thread.currentThread().isInterrupted()) {
						if (mBackupOrigUrl != null) {
							mListener.onLoadCompleted(mBackupOrigUrl,
									mCurUrlItem.mPostData);
						} else {
							mListener.onLoadCompleted(mCurUrlItem.mUrl,
									mCurUrlItem.mPostData);
						}
					}
				}
			}

			return retruncode;
		}

		/**
		 * Called before every execute with the request's URI, and by MMRedirectHandler with each
		 * redirect target. The proxy therefore follows the scheme of every hop on the shared
		 * params.
		 */
		private void setProxy(HttpParams params, String req_url) {
			if (params != null && req_url != null) {
				HttpRequestBase httpreq = mHttpRequest;
				// https URLs never go through a proxy. For http the header maker chooses one, and
				// null removes any proxy left on the request's params.
				if (!req_url.startsWith("https://")
						&& mCurUrlItem.mHttpHeaderMaker != null) {
					String req_hint = "http "
							+ (httpreq != null ? httpreq.getMethod() : "");
					HttpHost proxy = mCurUrlItem.mHttpHeaderMaker
							.getProxy(req_url);
					if (AspLog.isPrintLog)
						AspLog.w(TAG, req_hint + " Req_Url=" + req_url
								+ " proxy="
								+ (proxy == null ? "" : proxy.getHostName()
										+ ":" + proxy.getPort()));
					if (proxy != null) {
						params.setParameter(ConnRouteParams.DEFAULT_PROXY,
								proxy);
					} else {
						params.removeParameter(ConnRouteParams.DEFAULT_PROXY);
					}
				} else {
					if (AspLog.isPrintLog)
						AspLog.w(TAG, "http[s] Req_Url=" + req_url + " proxy=null");
					params.removeParameter(ConnRouteParams.DEFAULT_PROXY);
				}
			}
		}

		/**
		 * Tries the request up to three passes. retryTime becomes 1, 2 and 3, and a fourth pass
		 * throws SocketTimeoutException. Unknown-host errors, NullPointerExceptions, null
		 * responses, the 400 case and WML forwards each use one pass. Any other exception ends the
		 * loop on its second pass. The pauses between passes are 250, 500 and 750 ms, for example
		 * 1500 ms in total when the first three passes fail.
		 */
		private HttpResponse executeHttpRequest() throws Exception {
			int retryTime = 0;
			boolean isReplaceHostWithIp = false;
			ResponseTimerTask timertask = null;

			try {
				while (true) {
					if (retryTime < 3) {
						retryTime++;
					} else {
						throw new SocketTimeoutException(
								"网络或服务器无响应(重试" + retryTime + "次)");
					}
					try {
						HttpRequestBase httpreq = null;
						synchronized (UrlLoadThread.this) {
							// A request aborted by the timer or by parse cleanup is cloned so that
							// the retry has a usable request. A null request means abort() was
							// called, and the method ends with an exception.
							if (mHttpRequest != null) {
								if (mHttpRequest.isAborted()) {
									if (AspLog.isPrintLog)
										AspLog.w(TAG, mHttpRequest
												+ " isAborted, need renew!");
									mHttpRequest = (HttpRequestBase) mHttpRequest
											.clone();
								}
							}
							httpreq = mHttpRequest;

							if (httpreq == null) {
								throw new Exception("be abort!");
							}
						}

						if (AspLog.isPrintLog)
							AspLog.d(TAG,
									"REQUEST HOST="
											+ httpreq.getURI().getHost());

						// A new timer task is created for each pass and fires after 60000 ms. When
						// it fires it aborts httpreq, which makes execute throw, and its isTimeOut
						// flag tells the catch blocks what happened.
						timertask = new ResponseTimerTask(httpreq);
						// 开启超时检测任务
						Timer timer = null;
						synchronized (DataLoader.class) {
							timer = gTimer;
						}
						if (timer != null) {
							timer.schedule(timertask, MAX_RESPONSE_TIME);
						}

						HttpParams params = httpreq.getParams();
						HeaderIterator reqheadesIt = httpreq.headerIterator();
						if (AspLog.isPrintLog) {
							AspLog.w(TAG, "REQ HEADERS: \n");
							while (reqheadesIt.hasNext()) {
								Header header = reqheadesIt.nextHeader();
								AspLog.w(TAG,
										header.getName() + " : "
												+ header.getValue());
							}
						}
						// The proxy is chosen again on each pass from the current URI, which a WML
						// forward or a host-to-IP rewrite may have changed.
						setProxy(params, httpreq.getURI().toString());

						// Redirects are followed inside execute through the MMRedirectHandler
						// registered for this thread, which can replace mCurUrlItem before the
						// response returns.
						HttpResponse response = mHttpClient.execute(httpreq);

						boolean isCancel = timertask.cancel();
						if (AspLog.isPrintLog)
							AspLog.d(TAG, "HttpClient execute complete, cancel timertask="
											+ isCancel);

						if (response != null) {
							if (isReplaceHostWithIp) {
								response.addHeader("ReplaceHostWithIpUrl",
										httpreq.getURI().toString());
							}

							HeaderIterator respheadesIt = response
									.headerIterator();
							if (AspLog.isPrintLog) {
								AspLog.w(TAG, "RESPONSE HEADERS: \n");
								while (respheadesIt.hasNext()) {
									Header header = respheadesIt.nextHeader();
									AspLog.w(TAG, header.getName() + " : "
											+ header.getValue());
								}
							}

							// A response is accepted unless its status line is missing, or it is a
							// 400 whose request URI contains the literal "10086". Those two cases
							// and a null response fall through to the next pass.
							if (response.getStatusLine() != null
									&& (response.getStatusLine().getStatusCode() != HttpStatus.SC_BAD_REQUEST
									|| !httpreq.getURI().toString()
											.contains("10086"))) {
								// Only parsers that ask for it have WML or WMLC bodies inspected.
								// A forward to a go href uses a pass like any other retry, so
								// three forwards in a row end in the SocketTimeoutException.
								if (mCurUrlItem.mParser.wmlNeedRetry()
										&& (Utils.isWMLCData(response) || Utils
												.isWMLData(response))) {
									// A false result means a go href with an http URL was found:
									// the WML body has been consumed, mHttpRequest now points at
									// it and the next pass fetches that URL.
									if (!handleOnEnterForward(response)) {
										if (AspLog.isPrintLog) {
											AspLog.d(TAG, "Get WML or WMLC , try again.");
										}
										HttpEntity entity = response.getEntity();
										if (entity != null) {
											entity.consumeContent();
										}
									} else {
										if (AspLog.isPrintLog) {
											AspLog.d(TAG,
													"Get WML or WMLC , but don't redirect.");
										}
										return response;
									}
								} else {
									return response;
								}
							} else if (AspLog.isPrintLog) {
								AspLog.d(TAG,
										"Get response 400 error from 10086, try again.");
							}
						} else if (AspLog.isPrintLog) {
							AspLog.d(TAG, "GOT response null error, try again.");
						}
					} catch (UnknownHostException e) {
						if (timertask != null) {
							if (!timertask.isTimeOut()) {
								boolean isCancel = timertask.cancel();
								if (AspLog.isPrintLog)
									AspLog.w(TAG,
											"HttpClient execute fail, cancel timertask="
													+ isCancel);
							}
						}

						if (AspLog.isPrintLog) {
							AspLog.e(TAG, "execute HttpRequest fail, reason="
									+ e);
						}

						// When the host has an entry in mHostIPMap, the request URI is rewritten
						// for the next pass. The flag then marks the returned response with a
						// ReplaceHostWithIpUrl header that holds the rewritten URL.
						isReplaceHostWithIp = replaceHostWithIp();
					} catch (NullPointerException e) {
						if (timertask != null) {
							if (!timertask.isTimeOut()) {
								boolean isCancel = timertask.cancel();
								if (AspLog.isPrintLog)
									AspLog.w(TAG,
											"HttpClient execute fail, cancel timertask="
													+ isCancel);
							}
						}

						if (AspLog.isPrintLog) {
							AspLog.d(TAG,
									"Found apache http client bug, retry the connection. retry time: "
											+ retryTime + ",reason=" + e);
						}
					} catch (Exception e) {
						// A task that already fired means the timer caused the failure, and the
						// task is not cancelled. The difference only affects logging.
						if (timertask != null && !timertask.isTimeOut()) {
							boolean isCancel = timertask.cancel();
							if (AspLog.isPrintLog)
								AspLog.w(TAG,
										"HttpClient execute error, cancel timertask="
												+ isCancel + ",reason=" + e);
						} else {
							if (AspLog.isPrintLog)
								AspLog.d(TAG,
										"catch Exception,reason is timertask timeout! reason=" + e);
						}

						// On the second pass any other exception ends the retries. Cancelled timer
						// tasks are purged first, and the failure is reported as a
						// SocketTimeoutException.
						if (retryTime >= 2) {
							Timer timer = null;
							synchronized (DataLoader.class) {
								timer = gTimer;
							}
							if (timer != null) {
								timer.purge();
							}
							throw new SocketTimeoutException("网络或服务器无响应(重试"
									+ retryTime + "次)");
						}
					}

					// Between passes, cancelled timer tasks are purged and pooled connections that
					// are expired or idle for more than one second are closed. If cancel
					// interrupts the thread during the sleep, the InterruptedException is passed
					// on to the caller.
					Timer timer = null;
					synchronized (DataLoader.class) {
						timer = gTimer;
					}
					if (timer != null) {
						timer.purge();
					}

					ClientConnectionManager manager = null;
					manager = mHttpClient.getConnectionManager();
					if (manager != null) {
						manager.closeExpiredConnections();
						manager.closeIdleConnections(1, TimeUnit.SECONDS);
					}

					Thread.sleep(retryTime * 250);
					if (AspLog.isPrintLog)
						AspLog.v(TAG, "HTTP REQ=" + mHttpRequest
								+ ",网络连接异常，retryTime = " + retryTime);
				}
			} catch (Exception e) {
				throw e;
			}
		}

		/**
		 * WML is read as UTF-8 text, and WMLC is first decoded through WmlcInputStream. The text
		 * is searched with WMLOnEnterForwardHandler. An http go href moves mHttpRequest to that
		 * URL and returns false. Otherwise the consumed body is replaced by a string entity and
		 * the method returns true. A response that is neither WML nor WMLC returns true untouched.
		 */
		private boolean handleOnEnterForward(HttpResponse response)
				throws Exception {
			boolean success = false;
			if (Utils.isWMLData(response)) {
				InputStream is = response.getEntity().getContent();
				String wmldata = StreamUtil.getInputStreamText(is, "UTF-8");

				if (is != null) {
					String gohref = null;
					if (wmldata != null) {
						WMLOnEnterForwardHandler handler = new WMLOnEnterForwardHandler();
						ProtoUtil.parserXML(wmldata, handler);
						gohref = handler.getGoHref();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (Utils.isHttpUrl(gohref)) {
						if (AspLog.isPrintLog) {
							AspLog.w(TAG,
									"Response is WML or WMLC data, try to load url="
											+ gohref);
						}

						if (mHttpRequest != null) {
							mHttpRequest.setURI(URI.create(gohref));
						}
					} else {
						if (AspLog.isPrintLog) {
							AspLog.w(TAG,
									"Response is WML or WMLC data, wmldata="
											+ wmldata);
						}
						if (wmldata == null)
							wmldata = "";
						HttpEntity resentity = response.getEntity();
						try {
							resentity.consumeContent();
						} catch (Exception e) {
							AspLog.e(TAG, "consumeContent fail,reason=" + e);
						}

						// The original body was read to find the href, so the text is put back as
						// a new entity for the parser. Text that could not be read gives an empty
						// entity.
						StringEntity stringentity = new StringEntity(wmldata);
						response.setEntity(stringentity);
						success = true;
					}
				}
			} else if (Utils.isWMLCData(response)) {
				InputStream is = response.getEntity().getContent();
				WmlcInputStream wmlc_is = new WmlcInputStream(is);
				String wmldata = StreamUtil.getInputStreamText(wmlc_is, "UTF-8");
				if (is != null) {
					String gohref = null;
					if (wmldata != null) {
						WMLOnEnterForwardHandler handler = new WMLOnEnterForwardHandler();
						ProtoUtil.parserXML(wmldata, handler);
						gohref = handler.getGoHref();
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (wmlc_is != null) {
						try {
							wmlc_is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (Utils.isHttpUrl(gohref)) {
						if (AspLog.isPrintLog) {
							AspLog.w(TAG,
									"Response is WML or WMLC data, try to load url="
											+ gohref);
						}

						if (mHttpRequest != null) {
							mHttpRequest.setURI(URI.create(gohref));
						}
					} else {
						if (AspLog.isPrintLog) {
							AspLog.w(TAG,
									"Response is WML or WMLC data, wmldata="
											+ wmldata);
						}
						if (wmldata == null)
							wmldata = "";
						HttpEntity resentity = response.getEntity();
						try {
							resentity.consumeContent();
						} catch (Exception e) {
							AspLog.e(TAG, "consumeContent fail,reason=" + e);
						}
						StringEntity stringentity = new StringEntity(wmldata);
						response.setEntity(stringentity);
						success = true;
					}
				}
			} else {
				success = true;
			}

			return success;
		}

		/**
		 * Looks the URI host up in mHostIPMap and replaces the first match in the full URL string
		 * with the mapped value. replaceFirst treats the host as a regular expression. The method
		 * returns true when a mapping exists and false when there is no request, no URI, no map or
		 * no entry.
		 */
		private boolean replaceHostWithIp() {
			boolean isRealReplace = false;
			HttpRequestBase httpreq = mHttpRequest;
			if (httpreq != null) {
				URI uri = httpreq.getURI();
				if (uri != null) {
					String connect_url = uri.toString();
					String host = uri.getHost();

					if (mHostIPMap != null && mHostIPMap.get(host) != null) {
						if (mHostIPMap != null) {
							if (AspLog.isPrintLog)
								AspLog.v(TAG,
										host
												+ " 的IP为 "
												+ mHostIPMap.get(host));
							String newconnecturl = connect_url.replaceFirst(
									host, mHostIPMap.get(host));
							httpreq.setURI(URI.create(newconnecturl));

							if (AspLog.isPrintLog)
								AspLog.v(TAG,
										"将域名替换成IP 新访问连接为"
												+ newconnecturl);
						}
						isRealReplace = true;
					}
				}
			}
			return isRealReplace;
		}

		/**
		 * Builds an encoded GET, applies the headers and timeouts, registers the redirect handler,
		 * executes with retries, and posts DOPARSE with the wrapped body. Every failure aborts the
		 * request, sets a parser error and posts DOPARSE without a stream, so the parser always
		 * runs once. Most exceptions that escape executeHttpRequest have already been turned into
		 * SocketTimeoutException there.
		 */
		private void doHttpGet() {
			boolean failure = false;

			try {
				String url = MMURLEncoder.encode(mCurUrlItem.mUrl, "UTF-8");
				if (AspLog.isPrintLog)
					AspLog.w(TAG, "HTTP GET  origurl=" + url);
				HttpRequestBase httpreq = null;
				synchronized (UrlLoadThread.this) {
					mHttpRequest = new HttpGet(url);
					httpreq = mHttpRequest;
				}

				IHttpHeaderMaker header_maker = mCurUrlItem.mHttpHeaderMaker;
				if (header_maker != null) {
					header_maker.makeHeader(httpreq, true);
				}
				mCurUrlItem.mParser.setError(0, "", null);

				// These are the request's own params, layered over the client's. Each request sets
				// both timeouts, and a value of 0 or less becomes 0, which HttpClient treats as
				// no limit.
				HttpParams params = httpreq.getParams();
				if (mCurUrlItem.mConnectTimeout > 0) {
					HttpConnectionParams.setConnectionTimeout(params,
							mCurUrlItem.mConnectTimeout);
				} else {
					HttpConnectionParams.setConnectionTimeout(params, 0);
				}
				if (mCurUrlItem.mReceiveTimeout > 0) {
					HttpConnectionParams.setSoTimeout(params,
							mCurUrlItem.mReceiveTimeout);
				} else {
					HttpConnectionParams.setSoTimeout(params, 0);
				}
				// The wait for a pooled connection uses the larger of the two timeouts. For
				// example connect 15000 and receive -1 give 15000. When neither is positive, it is
				// not set on the request and the client's value applies.
				if (Math.max(mCurUrlItem.mConnectTimeout,
						mCurUrlItem.mReceiveTimeout) > 0) {
					ConnManagerParams.setTimeout(
							params,
							Math.max(mCurUrlItem.mConnectTimeout,
									mCurUrlItem.mReceiveTimeout));
				}

				// The handler is stored under the current thread in gRedirectHandlers. The
				// client's gettor reads it during execute on this same thread. It is removed
				// afterwards and again in the finally, so a later load on this pooled thread
				// cannot pick it up.
				MMRedirectHandler mmRedirectHandler = new MMRedirectHandler(
						getContext(), this, params);
				DataLoader.setRedirectHandler(mmRedirectHandler);

				mHttpResponse = executeHttpRequest();

				DataLoader.setRedirectHandler(null);

				LocalMessage postmsg = mHandler.obtainMessage(MSG_DOPARSE);
				// A response without an entity throws a NullPointerException here, which is
				// reported as ERR_OTHER.
				InputStream is = new InputStreamDelegate(mHttpResponse
						.getEntity().getContent());
				pushInputStream(is);
				postmsg.obj = new ParserObject(mHttpResponse, is);
				postmsg.sendToTarget();

			} catch (SocketTimeoutException e) { // 接收数据超时（ETIMEDOUT）
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						mHttpRequest.abort();
					}
				}

				if (AspLog.isPrintLog)
					AspLog.w(TAG, "HTTP GET url reason=网络或服务器无响应,url="
							+ mCurUrlItem.mUrl);
				mCurUrlItem.mParser
						.setError(ERR_SOCKETTIMEOUT, // 接收数据超时
								mContext.getString(R.string.text_networkerror5),
								Log.getStackTraceString(e));
				failure = true;
			} catch (ConnectException e) { // 链接失败（ECONNREFUSED）
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						mHttpRequest.abort();
					}
				}
				if (AspLog.isPrintLog)
					AspLog.w(TAG, "HTTP GET  url reason1=连接服务器超时,url="
							+ mCurUrlItem.mUrl);
				mCurUrlItem.mParser.setError(ERR_CONNECTTIMEOUT,
						"当前网络状况不佳，点击刷新重试", Log.getStackTraceString(e)); // 连接超时
				failure = true;
			} catch (ConnectTimeoutException e) { // 连接超时（ETIMEDOUT）
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						mHttpRequest.abort();
					}
				}
				if (AspLog.isPrintLog) // 连接服务器超时
					AspLog.w(TAG, "HTTP GET  url reason2=连接服务器超时,url="
							+ mCurUrlItem.mUrl);
				mCurUrlItem.mParser.setError(ERR_CONNECTTIMEOUT,
						"当前网络状况不佳，点击刷新重试", Log.getStackTraceString(e)); // 连接超时
				failure = true;
			} catch (Exception e) {
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						mHttpRequest.abort();
					}
				}
				if (AspLog.isPrintLog)
					AspLog.e(TAG, "HTTP GET fail, reason=" + e);
				// The localized message is preferred, and the plain message is used when it is
				// empty. Both may be null, which is then passed to setError as is.
				String errStr = e.getLocalizedMessage();
				if (errStr == null || errStr.length() == 0) {
					errStr = e.getMessage();
				}
				mCurUrlItem.mParser.setError(ERR_OTHER, errStr,
						Log.getStackTraceString(e));
				failure = true;
			} finally {
				DataLoader.setRedirectHandler(null);
			}
			if (failure) {
				LocalMessage postmsg = mHandler.obtainMessage(MSG_DOPARSE);
				postmsg.obj = new ParserObject(null, null);
				postmsg.sendToTarget();
			}
		}

		/**
		 * Follows the same steps as doHttpGet with a body added. Post data is split into form
		 * pairs and sent as a UTF-8 URL-encoded form, and otherwise the caller's entity is sent.
		 * No connection-manager wait is set here, so the client's setting applies. A failure while
		 * building the form posts DOPARSE without a stream and without setting an error.
		 */
		private void doHttpPost() {
			boolean failure = false;

			try {
				String url = MMURLEncoder.encode(mCurUrlItem.mUrl, "UTF-8");

				if (AspLog.isPrintLog)
					AspLog.w(TAG, "HTTP POST origurl=" + url);
				HttpRequestBase httpreq = null;
				synchronized (UrlLoadThread.this) {
					mHttpRequest = new HttpPost(url);
					httpreq = mHttpRequest;
				}

				IHttpHeaderMaker header_maker = mCurUrlItem.mHttpHeaderMaker;
				if (header_maker != null) {
					header_maker.makeHeader(httpreq, true);
				}
				mCurUrlItem.mParser.setError(0, "", null);

				HttpEntity entity = null;
				if (mCurUrlItem.mPostData != null) {
					List<NameValuePair> pairlist = getPostData(mCurUrlItem.mPostData);
					try {
						entity = new UrlEncodedFormEntity(pairlist, "UTF-8");
					} catch (Exception e) {
						LocalMessage postmsg = mHandler
								.obtainMessage(MSG_DOPARSE);
						postmsg.obj = new ParserObject(null, null);
						postmsg.sendToTarget();
						return;
					}
				} else {
					entity = mCurUrlItem.mEntity;
				}

				((HttpPost) httpreq).setEntity(entity);

				HttpParams params = httpreq.getParams();
				if (mCurUrlItem.mConnectTimeout > 0) {
					HttpConnectionParams.setConnectionTimeout(params,
							mCurUrlItem.mConnectTimeout);
				} else {
					HttpConnectionParams.setConnectionTimeout(params, 0);
				}
				if (mCurUrlItem.mReceiveTimeout > 0) {
					HttpConnectionParams.setSoTimeout(params,
							mCurUrlItem.mReceiveTimeout);
				} else {
					HttpConnectionParams.setSoTimeout(params, 0);
				}

				if (entity != null) {
					if (AspLog.isPrintLog)
						AspLog.w(TAG, "HTTP POST url=" + mCurUrlItem.mUrl
								+ " entity=" + entity.toString());
				} else {
					if (AspLog.isPrintLog)
						AspLog.w(TAG, "HTTP POST url=" + mCurUrlItem.mUrl
								+ " data=" + mCurUrlItem.mPostData);
				}
				MMRedirectHandler mmRedirectHandler = new MMRedirectHandler(
						getContext(), this, params);
				DataLoader.setRedirectHandler(mmRedirectHandler);
				HttpResponse httpresp = executeHttpRequest();
				DataLoader.setRedirectHandler(null);

				LocalMessage postmsg = mHandler.obtainMessage(MSG_DOPARSE);
				InputStream is = new InputStreamDelegate(httpresp.getEntity()
						.getContent());
				pushInputStream(is);
				postmsg.obj = new ParserObject(httpresp, is);
				postmsg.sendToTarget();

			} catch (SocketTimeoutException e) {
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						mHttpRequest.abort();
					}
				}
				mCurUrlItem.mParser
						.setError(ERR_SOCKETTIMEOUT, // 连接服务器超时
								"连接服务器超时，点击刷新重试",
								Log.getStackTraceString(e));
				failure = true;
			} catch (ConnectException e) {
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						mHttpRequest.abort();
					}
				}
				mCurUrlItem.mParser.setError(ERR_CONNECTTIMEOUT,
						"当前网络状况不佳，点击刷新重试", Log.getStackTraceString(e));
				failure = true;
			} catch (ConnectTimeoutException e) {
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						mHttpRequest.abort();
					}
				}
				mCurUrlItem.mParser.setError(ERR_CONNECTTIMEOUT,
						"当前网络状况不佳，点击刷新重试", Log.getStackTraceString(e));
				failure = true;
			} catch (Exception e) {
				synchronized (UrlLoadThread.this) {
					if (mHttpRequest != null) {
						mHttpRequest.abort();
					}
				}
				if (AspLog.isPrintLog)
					AspLog.e(TAG, "HTTP POST fail, reason=" + e);
				String errStr = e.getLocalizedMessage();
				if (errStr == null || errStr.length() == 0) {
					errStr = e.getMessage();
				}
				mCurUrlItem.mParser.setError(ERR_OTHER, errStr,
						Log.getStackTraceString(e));
				failure = true;
			} finally {
				DataLoader.setRedirectHandler(null);
			}

			if (failure) {
				LocalMessage postmsg = mHandler.obtainMessage(MSG_DOPARSE);
				postmsg.obj = new ParserObject(null, null);
				postmsg.sendToTarget();
			}
		}
	}

	/**
	 * 服务器响应超时监测任务。
	 * 
	 */
	static class ResponseTimerTask extends TimerTask {
		/**
		 * The request and the flag are written on the Timer thread when the task fires. The loader
		 * thread reads isTimeOut to tell a timeout from other failures.
		 */
		HttpRequestBase mRequest;
		boolean mIsTimeOut;

		ResponseTimerTask(HttpRequestBase request) {
			mRequest = request;
			mIsTimeOut = false;
		}

		public boolean isTimeOut() {
			return mIsTimeOut;
		}

		/**
		 * Aborting makes the blocking execute on the loader thread throw. The task then drops its
		 * request reference.
		 */
		public void run() {
			mRequest.abort();
			mIsTimeOut = true;
			if (AspLog.isPrintLog)
				AspLog.d(TAG, "Timertask executed, abort http request="
						+ mRequest.getURI());
			mRequest = null;
		}
	}

	/**
	 * Redirect handler that follows the Location header and moves the
	 * current load item to the redirected url.
	 * 
	 */
	private static class MMRedirectHandler implements RedirectHandler {
		/**
		 * HttpClient asks isRedirectRequested first and, only when it returns true, asks
		 * getLocationURI. mLocation carries the Location header from the first call to the second.
		 */
		private Context mContext;
		private UrlLoadThread mCurrentThread;
		private Header mLocation;
		private HttpParams mParams;

		public MMRedirectHandler(Context context, UrlLoadThread curthread,
				HttpParams params) {
			mContext = context;
			mCurrentThread = curthread;
			mLocation = null;
			mParams = params;
		}

		/**
		 * Records the current URL as mBackupOrigUrl and resolves Location against it. It replaces
		 * the thread's current item with one that has no post data but the same header maker and
		 * parser, and chooses the proxy for the new target. An encoding failure returns null.
		 */
		public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException {
			URI locationURI = null;
			if (mLocation != null) {
				mCurrentThread.mBackupOrigUrl = mCurrentThread.mCurUrlItem.mUrl;
				String location = mLocation.getValue();
				location = Utils.makeAbsoluteUrl(location,
						mCurrentThread.mCurUrlItem.mUrl);
				mCurrentThread.mCurUrlItem = new DataLoadItem(location, (String) null,
						mCurrentThread.mCurUrlItem.mHttpHeaderMaker,
						mCurrentThread.mCurUrlItem.mParser);

				if (AspLog.isPrintLog)
					AspLog.w(TAG, "Redirect to " + mCurrentThread.mCurUrlItem.mUrl
							+ ",orgUrl=" + mCurrentThread.mOrigUrlItem.mUrl);
				try {
					mCurrentThread.setProxy(mParams, location);
					location = MMURLEncoder.encode(location, "UTF-8");
					locationURI = MMURI.create(location);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return locationURI;
		}

		/**
		 * Only 301, 302, 303 and 307 with a Location header can redirect. The current parser may
		 * refuse through onRedirectRequested, and without a parser the redirect is followed. Every
		 * other status returns false.
		 */
		public boolean isRedirectRequested(HttpResponse response,
				HttpContext context) {
			boolean requested = false;
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				mLocation = response.getFirstHeader("Location");
				if (mLocation != null) {
					String location = mLocation.getValue();

					if (AspLog.isPrintLog) {
						AspLog.h(TAG, "RedirectHeader",
								response.getAllHeaders());
						AspLog.w(TAG, "isRedirectRequested() Status code1="
								+ statusCode + ",Location=" + location);
					}

					if (mCurrentThread.mCurUrlItem.mParser != null) {
						requested = mCurrentThread.mCurUrlItem.mParser
								.onRedirectRequested(statusCode,
										mCurrentThread.mCurUrlItem.mUrl,
										location, response);
					} else {
						requested = true;
					}
				} else {
					requested = false;
					if (AspLog.isPrintLog)
						AspLog.w(TAG, "isRedirectRequested() Status code2="
								+ statusCode + ",Location=null");
				}
				break;
			default:
				if (AspLog.isPrintLog)
					AspLog.w(TAG, "isRedirectRequested() Status code="
							+ statusCode);
				break;
			}
			return requested;
		}
	}

	private static final String TAG = "DataLoader";

	/**
	 * Read by startLoadUrl for cache lookups, where null turns lookups off. It can be replaced
	 * through setCachedUrlManager.
	 */
	private ICachedUrlManager mCachedUrlManager;

	protected Context mContext;

	/**
	 * Loads currently in flight. loadUrl adds to it, afterExecute and the cancel methods remove
	 * from it, and cancelAll clears it.
	 */
	private List<UrlLoadThread> mThreadList;

	/**
	 * One client shared by every pool thread. Its redirect handler is resolved per calling thread
	 * through the gettor.
	 */
	protected DefaultHttpClient mHttpClient;

	private static DataLoader mSingleInstance = null;

	protected ExecutorService mExecutorService = null;

	private String mThreadNamePrefix;

	/**
	 * Sets up the shared timer, the application context, the default cache manager and the pool.
	 * It then builds the client with up to 60 connections in total and 30 per route, installs the
	 * connection-manager factory parameter, and finally registers https.
	 */
	protected DataLoader(Context context, String threadname_prefix) {
		mThreadList = Collections
				.synchronizedList(new ArrayList<UrlLoadThread>());
		getTimer(); // init Timer
		mContext = context.getApplicationContext();
		mCachedUrlManager = CachedUrlManager.getDefault(mContext);
		mThreadNamePrefix = threadname_prefix;
		if (TextUtils.isEmpty(mThreadNamePrefix))
			mThreadNamePrefix = "dataloader";
		mExecutorService = createThreadPoolExecutor();
		mHttpClient = new AspDefaultHttpClient(
				new AspDefaultHttpClient.IRedirectHandlerGettor() {
					@Override
					public RedirectHandler getRedirectHandler() {
						return DataLoader.getRedirectHandler();
					}
				});
		mHttpClient.setReuseStrategy(new DefaultConnectionReuseStrategy());
		HttpParams params = mHttpClient.getParams();
		ConnManagerParams.setMaxTotalConnections(params, 60);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		params.setParameter(ClientPNames.CONNECTION_MANAGER_FACTORY,
				new AspConnectionManagerFactory());

		setupTrustAllSSLHost(mHttpClient);
	}

	/**
	 * Registers https on port 443 with SSLSocketFactory.getSocketFactory() and installs a route
	 * planner over the same scheme registry. Any failure is logged, and the client keeps its
	 * earlier scheme setup.
	 */
	private void setupTrustAllSSLHost(HttpClient httpClient) {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			ClientConnectionManager cmgr = httpClient.getConnectionManager();
			if (cmgr != null) {
				SchemeRegistry schReg = cmgr.getSchemeRegistry();
				if (schReg != null) {
					schReg.register(new Scheme("https", sf, 443));
					mHttpClient.setRoutePlanner(new DefaultHttpRoutePlanner(
							schReg));
				}
			}

		} catch (Exception e) {
			AspLog.e(TAG, "setupTrustAllSSLHost fail,reason=" + e);
		}
	}

	/**
	 * Keyed by the calling thread. Passing null removes the entry, so pooled threads do not keep
	 * stale handlers.
	 */
	public static void setRedirectHandler(RedirectHandler redirecthandler) {
		Thread thread = Thread.currentThread();
		if (redirecthandler != null) {
			gRedirectHandlers.put(thread, redirecthandler);
		} else {
			gRedirectHandlers.remove(thread);
		}
	}

	public static RedirectHandler getRedirectHandler() {
		Thread thread = Thread.currentThread();
		return gRedirectHandlers.get(thread);
	}

	private static Map<Thread, RedirectHandler> gRedirectHandlers = new ConcurrentHashMap<Thread, RedirectHandler>();

	/**
	 * Sets both the core and the maximum size of the pool to count. A growing pool raises its
	 * maximum first, since a core size above the maximum throws.
	 */
	protected static void setPoolSize(ThreadPoolExecutor executor, int count) {
		// The shrinking case lowers the core size first. For example, going from 8 to 2 sets core
		// 2 and then maximum 2, which avoids a maximum below the core.
		if (count > executor.getMaximumPoolSize()) {
			executor.setMaximumPoolSize(count);
			executor.setCorePoolSize(count);
		} else {
			executor.setCorePoolSize(count);
			executor.setMaximumPoolSize(count);
		}
	}

	/**
	 * Creates the shared "loader_timer" Timer on first use. Its thread is not a daemon, since the
	 * one-argument Timer constructor is used.
	 */
	public static Timer getTimer() {
		synchronized (DataLoader.class) {
			if (gTimer == null) {
				String timername = "loader_timer";
				gTimer = new Timer(timername);
			}
			return gTimer;
		}
	}

	/**
	 * The pool has 2 core threads, no practical maximum, a 60-second keep-alive and a
	 * SynchronousQueue. A submit that finds no idle thread therefore starts a new one instead of
	 * waiting in a queue, and threads above the core count exit after 60 idle seconds.
	 */
	protected ExecutorService createThreadPoolExecutor() {
		PowerManager.WakeLock pmLock = null;
		int corethreadcount = 2;
		return new WakeThreadPoolExecutor(pmLock, corethreadcount,
				Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new AspThreadFactory(
						mThreadNamePrefix));
	}

	protected String getThreadNamePrefix() {
		return mThreadNamePrefix;
	}

	public Context getContext() {
		return mContext.getApplicationContext();
	}

	/**
	 * Goes through getDefault, so it creates the default loader when none exists yet.
	 */
	public static ICachedUrlManager getCachedUrlManager(Context context) {
		DataLoader loader = getDefault(context);
		return loader.mCachedUrlManager;
	}

	/**
	 * A null manager is ignored, and the current one stays.
	 */
	public static void setCachedUrlManager(Context context,
			ICachedUrlManager mgr) {
		DataLoader loader = getDefault(context);
		if (mgr != null)
			loader.mCachedUrlManager = mgr;
	}

	/**
	 * Affects only the next loadUrl call, because that call resets the default when it finishes.
	 */
	public void setConnectionTimeout(int timeout) {
		synchronized (DataLoader.class) {
			DataLoader.DEF_CONNECTION_TIMEOUT = timeout;
		}
	}

	public void setReceiveTimeout(int timeout) {
		synchronized (DataLoader.class) {
			DataLoader.DEF_RECEIVE_TIMEOUT = timeout;
		}
	}

	private void resetDefaultTimeout() {
		synchronized (DataLoader.class) {
			DataLoader.DEF_CONNECTION_TIMEOUT = 15000;
			DataLoader.DEF_RECEIVE_TIMEOUT = -1;
		}
	}

	private int getDefaultConnectionTimeout() {
		synchronized (DataLoader.class) {
			return DataLoader.DEF_CONNECTION_TIMEOUT;
		}
	}

	private int getDefaultReceiveTimeout() {
		synchronized (DataLoader.class) {
			return DataLoader.DEF_RECEIVE_TIMEOUT;
		}
	}

	/**
	 * Closes pooled connections that are expired or idle for more than 3 seconds. Connections
	 * currently in use are not touched.
	 */
	public void closeAllConnections() {
		ClientConnectionManager manager = mHttpClient.getConnectionManager();
		if (manager != null) {
			manager.closeExpiredConnections();
			manager.closeIdleConnections(3, TimeUnit.SECONDS);
		}
	}

	protected DataLoader(Context context) {
		this(context, null);
	}

	/**
	 * The overloads fill in a null listener and cache use as needed and delegate to the
	 * six-argument forms.
	 */
	public void loadUrl(String origurl, String postdata,
			IHttpHeaderMaker header_maker, AbstractDataParser parser) {
		loadUrl(origurl, postdata, header_maker, parser, null, false);
	}

	public void loadUrl(String origurl, HttpEntity hpEntity,
			IHttpHeaderMaker header_maker, AbstractDataParser parser) {
		loadUrl(origurl, hpEntity, header_maker, parser, null, false);
	}

	public void loadUrl(String origurl, HttpEntity hpEntity,
			IHttpHeaderMaker header_maker, AbstractDataParser parser,
			OnLoadEvent listener) {
		loadUrl(origurl, hpEntity, header_maker, parser, listener, false);
	}

	/**
	 * Entity form of loadUrl. The URL is decoded and then trimmed, and only trimmed when decoding
	 * fails. The order below matters: the thread is registered, the parser prepared, the start
	 * item and timeouts set, and only then the task submitted. A null URL logs and returns before
	 * anything is submitted, and the static defaults are then not reset.
	 */
	public void loadUrl(String origurl, HttpEntity hpEntity,
			IHttpHeaderMaker header_maker, AbstractDataParser parser,
			OnLoadEvent listener, boolean dontusecache) {
		UrlLoadThread urlloadthread = new UrlLoadThread(listener, dontusecache);
		if (origurl == null) {
			AspLog.e(TAG,
					"loadUrl fail, reason is url=null ,stack"
							+ Log.getStackTraceString(new Exception("dbg")));
			return;
		}
		try {
			origurl = MMURLDecoder.decode(origurl).trim();
		} catch (Exception e) {
			AspLog.i(TAG, "loadUrl---:" + e.toString());
			origurl = origurl.trim();
		}

		mThreadList.add(urlloadthread);
		parser.onPrepare();
		parser.setLastMakeHttpHead(header_maker);
		parser.setOrginalUrl(origurl);
		urlloadthread.mStartMessage = new LocalMessage();
		urlloadthread.mStartMessage.what = MSG_START_LOADURL;
		urlloadthread.mStartMessage.obj = new DataLoadItem(origurl, hpEntity,
				header_maker, parser);
		DataLoadItem url_loaditem = (DataLoadItem) urlloadthread.mStartMessage.obj;
		urlloadthread.mOrigUrlItem = url_loaditem;
		url_loaditem.mReceiveTimeout = getDefaultReceiveTimeout();
		url_loaditem.mConnectTimeout = getDefaultConnectionTimeout();

		// The parser receives the Future only after submit, so the loop's cancel check sees no
		// task if it runs before setRunTask.
		urlloadthread.mFuture = mExecutorService.submit(urlloadthread);
		parser.setRunTask(urlloadthread.mFuture);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) mExecutorService;
		if (AspLog.isPrintLog) {
			AspLog.i(TAG, "ThreadPool info: actcount="
							+ executor.getActiveCount() + ",completedcount="
							+ executor.getCompletedTaskCount() + ",taskcount="
							+ executor.getTaskCount() + ",queuecount="
							+ executor.getQueue().size() + ",threadcount="
							+ executor.getPoolSize() + ",maxthreadcount="
							+ executor.getLargestPoolSize() + ",activetime="
							+ executor.getKeepAliveTime(TimeUnit.SECONDS));
		}

		resetDefaultTimeout();
	}

	public void loadUrl(String origurl, HttpEntity entity,
			IHttpHeaderMaker header_maker, AbstractDataParser parser,
			boolean dontusecache) {
		loadUrl(origurl, entity, header_maker, parser, null, dontusecache);
	}

	public void loadUrl(String origurl, String postdata,
			IHttpHeaderMaker header_maker, AbstractDataParser parser,
			OnLoadEvent listener) {
		loadUrl(origurl, postdata, header_maker, parser, listener, false);
	}

	public void loadUrl(String origurl, String postdata,
			IHttpHeaderMaker header_maker, AbstractDataParser parser,
			boolean dontusecache) {
		loadUrl(origurl, postdata, header_maker, parser, null, dontusecache);
	}

	/**
	 * Post-data form of loadUrl. It trims before decoding, where the entity form decodes before
	 * trimming, and otherwise performs the same steps.
	 */
	public void loadUrl(String origurl, String postdata,
			IHttpHeaderMaker header_maker, AbstractDataParser parser,
			OnLoadEvent listener, boolean dontusecache) {

		UrlLoadThread urlloadthread = new UrlLoadThread(listener, dontusecache);
		if (origurl == null) {
			AspLog.e(TAG,
					"loadUrl fail, reason is url=null ,stack"
							+ Log.getStackTraceString(new Exception("dbg")));
			return;
		}
		origurl = origurl.trim();
		try {
			origurl = MMURLDecoder.decode(origurl);
		} catch (Exception e) {
			AspLog.i(TAG, "loadUrl:" + e.toString());
			origurl = origurl.trim();
		}

		mThreadList.add(urlloadthread);
		parser.onPrepare();
		parser.setLastMakeHttpHead(header_maker);
		parser.setOrginalUrl(origurl);
		urlloadthread.mStartMessage = new LocalMessage();
		urlloadthread.mStartMessage.what = MSG_START_LOADURL;
		urlloadthread.mStartMessage.obj = new DataLoadItem(origurl, postdata,
				header_maker, parser);
		DataLoadItem url_loaditem = (DataLoadItem) urlloadthread.mStartMessage.obj;
		urlloadthread.mOrigUrlItem = url_loaditem;
		url_loaditem.mReceiveTimeout = getDefaultReceiveTimeout();
		url_loaditem.mConnectTimeout = getDefaultConnectionTimeout();

		urlloadthread.mFuture = mExecutorService.submit(urlloadthread);
		parser.setRunTask(urlloadthread.mFuture);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) mExecutorService;
		if (AspLog.isPrintLog) {
			AspLog.i(TAG, "ThreadPool info: actcount="
							+ executor.getActiveCount() + ",completedcount="
							+ executor.getCompletedTaskCount() + ",taskcount="
							+ executor.getTaskCount() + ",queuecount="
							+ executor.getQueue().size() + ",threadcount="
							+ executor.getPoolSize() + ",maxthreadcount="
							+ executor.getLargestPoolSize() + ",activetime="
							+ executor.getKeepAliveTime(TimeUnit.SECONDS));
		}

		resetDefaultTimeout();
	}

	/**
	 * Cancels the first load whose original URL equals the trimmed, decoded URL. A null entity
	 * matches only loads without an entity, and a non-null entity must be the same object. Any
	 * later matching loads keep running.
	 */
	public void cancel(String origurl, HttpEntity entity) {
		if (origurl == null)
			return;
		if (mThreadList.size() == 0)
			return;

		String nickname = origurl.trim();
		try {
			origurl = MMURLDecoder.decode(nickname);
		} catch (Exception e) {
			AspLog.i(TAG, "cancel---:" + e.toString());
			origurl = nickname.trim();
		}

		CopyOnWriteArrayList<UrlLoadThread> tmparray = new CopyOnWriteArrayList<UrlLoadThread>(
				mThreadList);
		for (UrlLoadThread thread : tmparray) {
			if (thread != null) {
				if (thread.mOrigUrlItem != null && thread.mOrigUrlItem.mUrl != null) {
					if( thread.mOrigUrlItem.mUrl.equals(origurl) &&
						( entity != null || thread.mOrigUrlItem.mEntity == null)) {
						if( entity == null || entity == thread.mOrigUrlItem.mEntity ) {
							thread.abort();
							thread.interrupt();
							mThreadList.remove(thread);
							return;
						}
					}
				}
			} else {
				mThreadList.remove(thread);
			}
		}
	}

	/**
	 * A null postdata matches only loads without post data, and a non-null postdata must be equal
	 * by equals. Only the first match is aborted and removed.
	 */
	public void cancel(String origurl, String postdata) {
		if (origurl == null)
			return;
		if (mThreadList.size() == 0)
			return;

		String nickname = origurl.trim();
		try {
			origurl = MMURLDecoder.decode(nickname);
		} catch (Exception e) {
			AspLog.i(TAG, "cancel---:" + e.toString());
			origurl = nickname.trim();
		}

		CopyOnWriteArrayList<UrlLoadThread> tmparray = new CopyOnWriteArrayList<UrlLoadThread>(
				mThreadList);
		for (UrlLoadThread thread : tmparray) {
			if (thread != null) {
				if (thread.mOrigUrlItem != null
						&& thread.mOrigUrlItem.mUrl != null) {
					if (thread.mOrigUrlItem.mUrl.equals(origurl)
							&& (postdata != null || thread.mOrigUrlItem.mPostData == null)) {
						if (postdata == null
								|| postdata.equals(thread.mOrigUrlItem.mPostData)) {
							thread.abort();
							thread.interrupt();
							mThreadList.remove(thread);
							return;
						}
					}
				}
			} else {
				mThreadList.remove(thread);
			}
		}
	}

	/**
	 * Snapshots and clears the list before aborting, so afterExecute and the cancel methods find
	 * nothing left to remove.
	 */
	public void cancelAll() {
		CopyOnWriteArrayList<UrlLoadThread> tmparray = new CopyOnWriteArrayList<UrlLoadThread>(
				mThreadList);
		mThreadList.clear();
		for (UrlLoadThread thread : tmparray) {
			if (thread != null) {
				thread.abort();
				thread.interrupt();
			}
		}
	}

	/**
	 * Clears both the HttpClient cookie store and the WebView CookieManager. Failures from the
	 * WebView side are ignored.
	 */
	public void clearCookies() {
		if (mHttpClient != null) {
			CookieStore store = mHttpClient.getCookieStore();
			if (store != null) {
				store.clear();
			}

			try {
				CookieManager cookiemgr = CookieManager.getInstance();
				cookiemgr.removeAllCookie();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Merges the new cookies into the store. Old cookies for which CompareUtil.compareCookie
	 * matches any new cookie are dropped, the remaining old ones are added back, and then every
	 * new cookie is added. A null or empty list leaves the store unchanged.
	 */
	public void updateCookies(List<Cookie> cookies) {
		if (mHttpClient != null) {
			CookieStore store = mHttpClient.getCookieStore();
			if (store != null) {
				if (cookies != null && cookies.size() > 0) {
					List<Cookie> oldcookies = new CopyOnWriteArrayList<Cookie>(
							store.getCookies());

					store.clear();
					for (Cookie oldc : oldcookies) {
						boolean ok = false;
						for (Cookie newc : cookies) {
							if (CompareUtil.compareCookie(oldc, newc)) {
								ok = true;
								break;
							}
						}
						if (!ok)
							store.addCookie(oldc);
					}

					for (Cookie newc : cookies) {
						store.addCookie(newc);
					}
				}
			}
		}
	}

	/**
	 * Splits on ';' and keeps each trimmed "name=value" whose name is not empty, with the value
	 * running to the end. For host h and path /p, "a=1; b=x=y; =z; c" gives a="1" and b="x=y",
	 * both with domain h and path /p. A null URL or cookie string returns null, not an empty list.
	 */
	public static List<Cookie> parseCookies(String url, String cookies) {
		String[] items = null;
		List<Cookie> list = null;
		if (cookies != null && url != null) {
			items = cookies.split(";");
			list = new ArrayList<Cookie>();
			Uri uri = Uri.parse(url);
			String host = uri.getHost();

			if (items != null && items.length > 0) {
				for (String item : items) {
					item = item.trim();
					int end = item.indexOf('=');
					if (end > 0) {
						String name = item.substring(0, end);
						String value = item.substring(end + 1);
						BasicClientCookie clientcookie = new BasicClientCookie(
								name, value);
						if (host != null)
							clientcookie.setDomain(host);
						clientcookie.setPath(uri.getPath());
						list.add(clientcookie);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns null when the CookieManager is unavailable, has no cookies for the URL, or throws.
	 */
	public static List<Cookie> getWebViewCookies(String url) {
		List<Cookie> list = null;
		try {
			CookieManager cookiemgr = CookieManager.getInstance();
			if (cookiemgr != null) {
				String cookies = cookiemgr.getCookie(url);
				list = parseCookies(url, cookies);
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Creates the shared loader once, from the first caller's context. DataLoader keeps only that
	 * context's application context.
	 */
	public static synchronized DataLoader getDefault(Context context) {
		if (mSingleInstance == null) {
			if (mSingleInstance != null) {
				AspLog.w(TAG, "*** appcontext = "
						+ context.getApplicationContext() + " oldcontext="
						+ mSingleInstance.mContext);
			}
			mSingleInstance = new DataLoader(context);
		}
		return mSingleInstance;
	}

	/**
	 * Splits on '&' and then on '='. For example "a=1&b&&c=2=3" gives (a,"1"), (b,"") and (c,"2"):
	 * the empty pair is skipped and text after a second '=' is dropped. Values are not decoded
	 * here, and UrlEncodedFormEntity encodes them when the request is built.
	 */
	private List<NameValuePair> getPostData(String request_data) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		String[] pairs = request_data.split("&");
		for (String pair : pairs) {
			if (!TextUtils.isEmpty(pair)) {
				String[] param = pair.split("=");
				if (param != null && param.length > 0) {
					NameValuePair nameValuePair = null;
					if (param.length == 1) {
						nameValuePair = new BasicNameValuePair(param[0], "");
					} else if (param.length > 1) {
						nameValuePair = new BasicNameValuePair(param[0],
								param[1]);
					}
					nameValuePairs.add(nameValuePair);
				}
			}
		}
		return nameValuePairs;
	}

	/**
	 * Number of loads still registered. afterExecute and the cancel methods lower it.
	 */
	public int getCount() {
		return mThreadList.size();
	}

	/**
	 * Host-to-IP replacements used after an unknown-host failure. setReplaceHostIPMap swaps in the
	 * caller's map by reference, and a null map turns rewriting off.
	 */
	private Map<String, String> mHostIPMap = new HashMap<String, String>();

	public void setReplaceHostIPMap(Map<String, String> map) {
		mHostIPMap = map;
	}
}
