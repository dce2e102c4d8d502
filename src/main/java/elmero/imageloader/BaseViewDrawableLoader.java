/*
 * Loads images into views and applies them on the main thread. A view can show the image as its
 * foreground image, as its background, or, for views that are not ImageViews, through reflective
 * setters. startImageLoader takes one of three paths: a memory-cache hit through BitmapReference,
 * a hand-off to FlingDrawableLoader while the view is flinging, or a BitmapLoader request.
 * Requests for the same resolved url share one MyBitmapEventListener kept in mLoadingUrlMap. On
 * success the listener builds one drawable per waiting view and queues an UpdateTask via addQueue,
 * which runs doUpdate directly on the UI thread or posts it to MyHandler. The view's tag holds the
 * url most recently requested for it, and results are applied only while the tag still matches.
 */
package elmero.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import elmero.imageloader.BitmapLoader.BitmapEventListener;
import elmero.imageloader.BitmapLoader.Size;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.proguard.IProguard;
import elmero.util.AspLog;
import elmero.util.CompareUtil;
import elmero.util.ImageUtil;
import elmero.util.MMURLDecoder;
import elmero.util.ReflectHelper;
import elmero.util.Utils;
import elmero.util.drawable.RecycledAnimationDrawable;
import elmero.widget.IRecycledImageView;

public abstract class BaseViewDrawableLoader implements IViewDrawableLoader,IProguard.ProtectClassAndConstruct {
	private static final String TAG="BaseViewDrawableLoader";

	private final static int MSG_LOAD_DRAWABLE_SUCCESS = 1;
    private final static int MSG_LOAD_DRAWABLE_FAIL = 2;
    /**
     * The message's obj carries a snapshot list of UpdateTask taken from mUpdateQueue.
     */
    private final static int MSG_DO_UPDATE_NOW = 3; //同步执行图片的替换操作
    private final static int MSG_LOAD_DRAWABLE_FAIL2 = 4; //url无效时通知外部
    private final static int MSG_DO_UPDATE_LATER = 5; //异步执行图片的替换操作
    
    /**
     * Delay in milliseconds for posting MSG_DO_UPDATE_LATER.
     */
    private final static int MAX_UPDATE_TIME_INTERNAL = 300; //最小更新时间间隔
    /**
     * With a value of 1, the first failure raises mFailCount to 1, which already satisfies
     * mFailCount >= MAX_FAIL_COUNT, so onBitmapLoadFail never retries.
     */
    private final static int MAX_FAIL_COUNT=1; //最大失败次数
    
	protected Context mContext;
	private BitmapLoader mBitmapLoader;
	private Handler mHandler;
	/**
	 * Tasks wait here until they are drained into a snapshot; items are removed one by one rather
	 * than cleared, so tasks added concurrently stay queued.
	 */
	private List<UpdateTask> mUpdateQueue = Collections.synchronizedList(new ArrayList<UpdateTask>());
	/**
	 * Keyed by the resolved url for server loads; one listener serves every view waiting for that
	 * url, which avoids duplicate downloads.
	 */
	private Map<String, MyBitmapEventListener> mLoadingUrlMap = new ConcurrentHashMap<String, MyBitmapEventListener>();
	private ViewDrawableListener mViewImageListener;
	private long mLastUpdateTime;
	private Thread mUiThread;
	private boolean mLoadOnlyInUI;
	private String mBaseUrl;
	
	/**
	 * The handler is bound to the main looper, so every message it handles, including doUpdate,
	 * runs on the UI thread; the looper's thread is kept for isUIThread.
	 */
	public BaseViewDrawableLoader(Context context, boolean onlyinui) {
		mContext = context;
		mBitmapLoader = BitmapLoader.getInstance(context);
		Looper mlp = context.getMainLooper();
		mHandler = new MyHandler(mlp);
		mUiThread = mlp.getThread();
		mFlingDrawableLoader = new FlingDrawableLoader(this,mHandler);
		mLoadOnlyInUI = onlyinui;
	}
	
	public BaseViewDrawableLoader(Context context) {
		this(context, false);
	}
	
	public BaseViewDrawableLoader(Context context, ViewDrawableListener listener, boolean onlyinui) {
		this(context, onlyinui);
		mViewImageListener = listener;
	}
	
	public BaseViewDrawableLoader(Context context, ViewDrawableListener listener) {
		this(context, listener, false);
	}

    public void setBaseUrl(String baseurl) {
    	mBaseUrl = baseurl;
    }
    
	@Override
	public void stopFlingView(View view,boolean background,String skip_url) {
		mFlingDrawableLoader.stopFlingView(view, background, skip_url);
		
	}

	@Override
	public void startImageLoader( View view, String url, IHttpHeaderMaker header_maker, boolean needcache)
	{
		startImageLoader(view, url, header_maker, needcache, false);
	}
	
	@Override
	public void startBackgroundImageLoader( View view, String url, IHttpHeaderMaker header_maker, boolean needcache)
	{
		startImageLoader(view, url, header_maker, needcache, true);
	}
	
	/**
	 * background selects which bit of the view's BitSet is set: bit 0 for background, bit 1 for
	 * the image.
	 */
	private void startImageLoader( View view, String url, IHttpHeaderMaker header_maker, boolean needcache,boolean background)
	{
		// When the loader is restricted to the UI thread, calls from other threads return without
		// touching the view.
		if ( mLoadOnlyInUI && !isUIThread() ) {
			if ( AspLog.isPrintLog )
				AspLog.w(TAG, "BaseViewDrawableLoader::startImageLoader is in working UIThread,skip it!url=" + url);
			return;
		}
		// The cache key is the listener's reference tag when it returns one, else the url;
		// doUpdate stores IRecycledImageView bitmaps under the same key.
		Bitmap cachebmp;
		if (mViewImageListener!=null) {
			String reftag = mViewImageListener.getReferenceTag(url);
			if (reftag!=null) {
				cachebmp = BitmapReference.getCache(reftag);
			} else {
				cachebmp = BitmapReference.getCache(url);
			}
		} else {
			cachebmp = BitmapReference.getCache(url);
		}
		// On a memory hit the listener is registered and success is delivered synchronously with
		// mFromMemory set, so the cached bitmap is never handed to recycling; on the UI thread
		// addQueue then applies it at once.
		if (cachebmp != null) {
			stopFlingView(view, background, url);
			synchronized (view) {
				view.setTag(url); //作为ImageView的url标志防止在重复刷新时使用。
			}
			if ( AspLog.isPrintLog )
				AspLog.i(TAG, "getCache url=" + url);
			MyBitmapEventListener listener = new MyBitmapEventListener(header_maker, url, needcache);
			listener.addLoadingView(view,background);
			addLoadingUrlMap(url, listener);
			listener.onBitmapLoadSuccessFromMemory(url, cachebmp, new BitmapDrawable(cachebmp));
		} else {
			//检测是否处于fling状态，只走缓存策略，不存在缓存,添加到捕捉队列中。
			FlingObserver flingObserver = FlingObserver.getInstance();
			// While flinging, only the tag is set here and the load is deferred to
			// FlingDrawableLoader, so a stale result can't be applied to this view.
			if (flingObserver.isFling(view)) {
				stopFlingView(view, background, url);
				synchronized (view) {
					view.setTag(url); //作为ImageView的url标志防止在重复刷新时使用。
				}
				if ( AspLog.isPrintLog )
					AspLog.i(TAG, "startImageLoader skip loading ,reason view is " + (!isUIThread()?"workingThread":"Flinging") + ", url=" + url);
				mFlingDrawableLoader.startImageLoader(view,url, header_maker, needcache, background);
			} else {
				//停止fling队列
				mFlingDrawableLoader.stopFling();
				//检测之前的任务是否尚未提交并且没有任何视图需要显示，如果是那么就取消之前的任务
				Object tag = view.getTag();
				// The view's old tag names its previous request. This view's interest in that
				// request is withdrawn for the current slot; if no views remain and BitmapLoader
				// has not taken the task yet, the old request is cancelled and unmapped.
				if (tag!=null && tag instanceof String) {
					MyBitmapEventListener listener = mLoadingUrlMap.get((String)tag);
					if (listener!=null) {
						listener.cancelLoading(view,background);
						if (listener.isEmptyView() && !listener.isRequestSubmit()) {
							String oldurl = (String) tag;
							removeLoadingUrlMap(oldurl);	
							listener.cancel();
						}
					}
				}
				
				// The tag gets the unresolved url; this is why queued tasks and failure checks
				// compare against mOrigUrl rather than the resolved url.
				synchronized (view) {
					view.setTag(url); //作为ImageView的url标志防止在重复刷新时使用。
				}
				
				String origUrl = url;
				if (Utils.isRelativePath(url)) {
					String baseurl = mBaseUrl;
					if (TextUtils.isEmpty(baseurl)) {
						baseurl = this.getBaseUrl();
					}
					if (Utils.isUrlString(baseurl)) {
						String subString = baseurl.substring(baseurl.indexOf("://")+3);
						int index = subString.lastIndexOf("/");
						if (index>0) {
							index = baseurl.lastIndexOf("/");
						}
						if (index>0) {
							url = baseurl.substring(0,index)+url;
						} else {
							url = baseurl + url;
						}
					}
				}
				
				
				// The handler reports this failure only if the view's tag is still null then,
				// so the tag is cleared here first.
				if (!Utils.isUrlString(url)) {
					// 如果url为null时也发送相关的消息给外部处理
					if ( AspLog.isPrintLog )
						AspLog.w(TAG, "startImageLoader fail url=null or empty");
					
					synchronized (view) {
						view.setTag(null);
					}
					if ( mViewImageListener != null) {
						Message msg = mHandler.obtainMessage(MSG_LOAD_DRAWABLE_FAIL2, view);
						msg.sendToTarget();
					}
					return;
				} 
				// A second view asking for the same resolved url joins the existing listener
				// instead of starting another load.
				MyBitmapEventListener listener = mLoadingUrlMap.get(url);
				if (listener != null) {
					listener.addLoadingView(view,background);
				} else {
					// The listener keeps the original url for tag matching, while the map key and
					// the loader use the resolved url.
					listener = new MyBitmapEventListener(header_maker, origUrl, needcache);
					listener.addLoadingView(view,background);
					addLoadingUrlMap(url, listener);
					LayoutParams lp = view.getLayoutParams();
					Size desiredSize=null;
					//尽可能用lp传进来的值。
					if (lp!=null && lp.width>0 && lp.height>0) {
						desiredSize = new Size(lp.width,lp.height);
					}
					if (desiredSize==null) {
						desiredSize = new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
					}
					// The token lets isRequestSubmit and cancel address this request later.
					Object loadToken = mBitmapLoader.startLoaderFromCacheOrServer(header_maker, url, listener, desiredSize, needcache);
					listener.setLoadToken(loadToken);
				}
			}
		}
	}
	
///////////////////////工具方法//////////////////////////////////	
	private boolean isUIThread() {
		return mUiThread.getId() == Thread.currentThread().getId();
	}
	
	/**
	 * Both sides are URL-decoded before comparing, and a decode failure leaves that side
	 * unchanged; only the tag side is trimmed. A non-String tag or an empty url gives false. It
	 * locks on the view, like every setTag call here.
	 */
	public static boolean isMyViewBitmap(View view, String url) {
		synchronized (view) {
			Object tag = view.getTag();
			boolean ret = false;
			if (tag!=null && !TextUtils.isEmpty(url) && tag instanceof String) {
				String tagUrl = (String)view.getTag();
				try {
					tagUrl = MMURLDecoder.decode(tagUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				tagUrl = tagUrl.trim();
				try {
					url = MMURLDecoder.decode(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ret = url.equals(tagUrl);
			}
			return ret;
		}
	}
	
	private long getLastUpdateTime() {
		return mLastUpdateTime;
	}
	
	private void updateLastUpdateTime() {
		mLastUpdateTime = System.currentTimeMillis();
	}
	
	/**
	 * Always true, so the worker-thread path in addQueue always posts MSG_DO_UPDATE_NOW.
	 */
	private boolean canUpdate() {
		return true;
	}
	
	/**
	 * A pending delayed drain is dropped first. On the UI thread the queue is drained and doUpdate
	 * runs synchronously; on other threads the snapshot is posted to the handler so the views are
	 * touched only on the main thread.
	 */
	private void addQueue(String url, MyBitmapEventListener listener) {
		mHandler.removeMessages(MSG_DO_UPDATE_LATER);
		if ( isUIThread() ) {
			updateLastUpdateTime();
			mUpdateQueue.add( new UpdateTask(url,listener));
			List<UpdateTask> updateQueue = new CopyOnWriteArrayList<UpdateTask>(mUpdateQueue);
			for (UpdateTask q:updateQueue)
				mUpdateQueue.remove(q);
			doUpdate(updateQueue); //同步执行图片的替换操作
			return;
		}
		mUpdateQueue.add( new UpdateTask(url,listener));
		if (canUpdate()) {
			updateLastUpdateTime();
			// copy 队列数据
			List<UpdateTask> updateQueue;
			// Locking the synchronized list's own monitor makes the copy and the removals atomic
			// with respect to add calls from other threads.
			synchronized(mUpdateQueue) {
				updateQueue = new CopyOnWriteArrayList<UpdateTask>(mUpdateQueue);
				for (UpdateTask q:updateQueue)
					mUpdateQueue.remove(q);
			}
			if ( updateQueue != null && updateQueue.size() > 0) {
				Message msg = mHandler.obtainMessage(MSG_DO_UPDATE_NOW, updateQueue);
				msg.sendToTarget();
			}
		} else {
			Message msg = mHandler.obtainMessage(MSG_DO_UPDATE_LATER);
			mHandler.sendMessageDelayed(msg, MAX_UPDATE_TIME_INTERNAL);			
		}
		
	}
	
	private void addLoadingUrlMap(String url, MyBitmapEventListener listener) {
		mLoadingUrlMap.put(url, listener);
	}
	
	private void removeLoadingUrlMap(String url) {
		mLoadingUrlMap.remove(url);
	}
	
	/**
	 * Must run on the UI thread because it calls view setters. Each task's per-view drawables are
	 * applied according to each view's bits, and drawables that no view accepted are recycled.
	 */
	private void doUpdate(List<UpdateTask> updateQueue) {
		int updatecount = 0;
		int trashcount = 0;
		if ( updateQueue != null )
		{
			List<UpdateTask> items = updateQueue;
			List<Drawable> discardBitmaps = new ArrayList<Drawable>();
			List<Drawable> usedBitmaps = new ArrayList<Drawable>();
			for (UpdateTask task:items)
			{
				MyBitmapEventListener listener = task.mBitmapEventListener;
				String url = task.mUrl;
				Map<View,Drawable> viewBitmaps = listener.getLoadingViewBitmaps();
				
				// The lists are reset for each task, so recycling decisions consider only one
				// listener's drawables.
				discardBitmaps.clear();
				usedBitmaps.clear();
				if (viewBitmaps != null) {
					
					Set<Entry<View, Drawable>> viewSet = viewBitmaps.entrySet();
					if (viewSet!=null) {
						for(Entry<View, Drawable> e:viewSet) {
							View view = e.getKey();
							Drawable drawable = e.getValue();
							boolean discardIt = true;
							Map<View, BitSet> viewBits = listener.getLoadingViews();
							BitSet bitset = viewBits.get(view);
							// Views whose tag now names another url, for example reused list rows,
							// or that no longer wait on this listener, get nothing, and their
							// drawable is discarded.
							if ( isMyViewBitmap(view, url) && bitset!=null )
							{
								// An ImageView can have both bits set and then receives the same
								// drawable as its background and as its image.
								if (view instanceof ImageView) {
									if ( bitset.get(listener.getBitIndex(true)) ) {
										view.setBackgroundDrawable(drawable);
										if (mViewImageListener!=null) {
											mViewImageListener.onViewDrawableChanged(view, drawable,true);
										}
										discardIt=false;
									}
									if ( bitset.get(listener.getBitIndex(false)) ) {
										if (drawable instanceof BitmapDrawable) {
											// The bitmap is cached under the same key that
											// startImageLoader looks up, so the next request for
											// this url hits memory.
											if ( view instanceof IRecycledImageView ) {
												if (mViewImageListener != null) {
													String reftag = mViewImageListener.getReferenceTag(url);
													if (reftag==null) {
														BitmapReference.addCache(url,ImageUtil.getBitmapFrom(drawable));
													} else {
														BitmapReference.addCache(reftag,ImageUtil.getBitmapFrom(drawable));
													}
												} else {
													BitmapReference.addCache(url,ImageUtil.getBitmapFrom(drawable));
												}
											}
											((ImageView) view).setImageBitmap(((BitmapDrawable)drawable).getBitmap());
										} else {
											((ImageView) view).setImageDrawable(drawable);
										}
										if (mViewImageListener!=null) {
											mViewImageListener.onViewDrawableChanged(view, drawable,true);
										}			
										discardIt=false;
									}
								} else {
									if ( bitset.get(listener.getBitIndex(false)) )
									{
										// setImageBitmap is preferred for bitmap drawables and
										// setImageDrawable is the fallback; if the view has
										// neither method, the drawable is discarded.
										if (drawable instanceof BitmapDrawable && ReflectHelper.methodSupported(view, "setImageBitmap", new Class[]{Bitmap.class}))
										{
											ReflectHelper.callMethod(view, "setImageBitmap", new Class[]{Bitmap.class}, 
																		new Object[]{((BitmapDrawable)drawable).getBitmap()});
											if (mViewImageListener!=null) {
												mViewImageListener.onViewDrawableChanged(view, drawable,true);
											}										
											discardIt = false;
										}
										else if ( ReflectHelper.methodSupported(view, "setImageDrawable", new Class[]{Drawable.class}) )
										{
											ReflectHelper.callMethod(view, "setImageDrawable", new Class[]{Drawable.class}, new Object[]{drawable});
											if (mViewImageListener!=null) {
												mViewImageListener.onViewDrawableChanged(view, drawable, true);
											}
											discardIt = false;
										}
									}
									if ( bitset.get(listener.getBitIndex(true)) &&
										 ReflectHelper.methodSupported(view, "setBackgroundDrawable", new Class[]{Drawable.class}) )
									{
										ReflectHelper.callMethod(view, "setBackgroundDrawable", new Class[]{Drawable.class}, new Object[]{drawable});
										if (mViewImageListener!=null) {
											mViewImageListener.onViewDrawableChanged(view, drawable,true);
										}										
										discardIt=false;
									}	
								}
							}	
							
							if ( discardIt )
							{
								discardBitmaps.add(drawable);
								++trashcount;
							}
							else
							{
								usedBitmaps.add(drawable);
								++updatecount;
								// Animated drawables are started only once some view has accepted
								// them.
								if (drawable instanceof AnimationDrawable) {
									AnimationDrawable adw = (AnimationDrawable) drawable;
									adw.start();
								}
							}
						}
					}
					
					// A discarded drawable is recycled only if no other view used it and
					// BitmapReference holds no references to its bitmap.
					for ( Drawable dw:discardBitmaps )
					{
						if ( !usedBitmaps.contains(dw)) 
						{
							Bitmap bmp = ImageUtil.getBitmapFrom(dw);
							if ( BitmapReference.getReference(bmp)<=0 )
							{
								mBitmapLoader.tryRecycleDrawable(dw,url);
								if (AspLog.isPrintLog) {
									AspLog.i(TAG,"Update discard drawable, url=" + url);
								}
							}
						}
					}
					
					if (AspLog.isPrintLog) {
						AspLog.i(TAG,"Update updatecount=" + updatecount + ",trashcount=" + trashcount + ",loadingcount=" + mLoadingUrlMap.size());
					}
				}
			}
		}
	}

	/**
	 * Compares bitmaps by identity, including frames of an AnimationDrawable one level deep;
	 * onBitmapLoadSuccess uses it to learn whether the loaded bitmap reached any view.
	 */
	static boolean containBitmap(Map<View,Drawable> containter, Bitmap bitmap) {
		Set<Entry<View, Drawable>> set = containter.entrySet();
		if (set!=null) {
			for (Entry<View, Drawable> e:set) {
				Drawable dw = e.getValue();
				if (dw instanceof BitmapDrawable && ((BitmapDrawable)dw).getBitmap()==bitmap) {
					return true;
				}
				if (dw instanceof AnimationDrawable) {
					AnimationDrawable adw = (AnimationDrawable) dw;
					final int N = adw.getNumberOfFrames();
					for (int k=0;k<N;++k) {
						dw = adw.getFrame(k);
						if (dw instanceof BitmapDrawable && ((BitmapDrawable)dw).getBitmap()==bitmap) {
							return true;
						}
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * containsValue compares with equals; a null map gives false.
	 */
	static boolean containDrawable(Map<View,Drawable> container, Drawable drawable) {
		if (container==null) {
			return false;
		}
		return container.containsValue(drawable);
	}
	
	/**
	 * Gives each extra view its own bitmap copy, so recycling one view's drawable doesn't affect
	 * another. If Bitmap.copy returns null, the original bitmap is shared. Animations are rebuilt
	 * frame by frame with the same durations and one-shot flag, and other drawable types are
	 * returned shared.
	 */
	static Drawable cloneDrawable(Context context,Drawable drawable) {
		Drawable result;
		Resources res = context.getResources();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
			Bitmap nwbmp = bmp.copy(bmp.getConfig(),true);
			if (AspLog.isPrintLog) {
				AspLog.i(TAG,"cloneDrawable nwbmp="+nwbmp+",bmp="+bmp);
			}
			if (nwbmp==null) {
				nwbmp = bmp;
			}
			result = new BitmapDrawable(res, nwbmp);
		} else if (drawable instanceof AnimationDrawable) {
			AnimationDrawable adw = (AnimationDrawable) drawable;
			final int N = adw.getNumberOfFrames();
			RecycledAnimationDrawable animation = new RecycledAnimationDrawable();
			result = animation;
			animation.setOneShot(adw.isOneShot());
			for (int k=0;k<N;++k) {
				Drawable frame = adw.getFrame(k);
				if (frame instanceof BitmapDrawable) {
					Bitmap bmp = ((BitmapDrawable) frame).getBitmap();
					Bitmap nwbmp = bmp.copy(bmp.getConfig(),true);
					if (AspLog.isPrintLog) {
						AspLog.i(TAG,"cloneDrawable nwbmp="+nwbmp+",bmp="+bmp);
					}
					if (nwbmp==null) {
						nwbmp = bmp;
					}
					animation.addFrame(new BitmapDrawable(res,nwbmp),adw.getDuration(k));
				} else if (frame instanceof AnimationDrawable) {
					animation.addFrame(cloneDrawable(context,frame),adw.getDuration(k));
				} else {
					animation.addFrame(frame,adw.getDuration(k));
				}
			}
		} else {
			result = drawable;
		}
		
		return result;
	}
	
////////////////////////////////辅助类///////////////////////////////////////////
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Successful loads are applied through the update messages, so this message needs no
			// handling.
			case MSG_LOAD_DRAWABLE_SUCCESS:
			{
			}
			break;
			// obj is the failing listener. Only views whose tag still equals its original url are
			// told of the failure, and their tag is cleared.
			case MSG_LOAD_DRAWABLE_FAIL:
			{
				MyBitmapEventListener listener = (MyBitmapEventListener) msg.obj;
				Map<View, BitSet> views = listener.getLoadingViews();
				if (views!=null) {
					Set<Entry<View, BitSet>> viewset = views.entrySet();
					if (viewset!=null && views.size()>0) {
						for (Entry<View, BitSet> e:viewset) {
							View view = e.getKey();
							if ( isMyViewBitmap(view,listener.mOrigUrl))
							{
								if (mViewImageListener!=null) {
									mViewImageListener.onViewDrawableChanged(view, null, false);
								}
								synchronized (view) {
									view.setTag(null); 
								}
							}
						}
					}
				}
				msg.obj = null; //释放内存
			}
			break;
			case MSG_LOAD_DRAWABLE_FAIL2:
			{
				// A new request sets the tag again, so a failure for a superseded request is not
				// reported.
				View view = (View)msg.obj;	
				Object tag = view.getTag();
				if (tag==null) {
					if ( mViewImageListener != null) {
						mViewImageListener.onViewDrawableChanged(view, null, false);
					}
				}
			}
			break;
			case MSG_DO_UPDATE_NOW:
			{
				doUpdate((List<UpdateTask>)msg.obj); //同步执行图片的替换操作
			}
			break;
			case MSG_DO_UPDATE_LATER:
			{
				// Drains whatever has accumulated in the queue, using the same copy-then-remove
				// pattern as addQueue.
				if ( mUpdateQueue.size() > 0)
				{
					// copy 队列数据
					List<UpdateTask> updateQueue = new CopyOnWriteArrayList<UpdateTask>(mUpdateQueue);
					// 清除已复制的内容，并执行更新操作
					for (UpdateTask q:updateQueue)
						mUpdateQueue.remove(q);
					
					if ( updateQueue.size() > 0 )
						doUpdate(updateQueue); //同步执行图片的替换操作
				}
			}
			break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * One instance per url in flight. mLoadingViews maps each waiting view to its slot bits,
	 * mLoadingViewBitmaps holds the per-view drawables built on success for doUpdate to read, and
	 * mSyncObj guards both along with mBeCancel.
	 */
	private class MyBitmapEventListener implements BitmapEventListener {
		private Object mSyncObj = new Object();
		private Map<View,BitSet> mLoadingViews = new HashMap<View,BitSet>();
		private Map<View,Drawable> mLoadingViewBitmaps = null;
		private boolean mBeCancel = false;
		private Object mLoadToken = null;
		private boolean mNeedCache;
		private IHttpHeaderMaker mHttpHeaderMaker;
		private String mOrigUrl;
		private int mFailCount;
		private boolean mFromMemory;
		
		public MyBitmapEventListener(IHttpHeaderMaker header_maker, String origurl, boolean needcache) {
			mNeedCache = needcache;
			mHttpHeaderMaker = header_maker;
			mOrigUrl = origurl;
			mFailCount = 0;
			mFromMemory = false;
		}
		
		/**
		 * For example, a background request sets bit 0 and a foreground request sets bit 1.
		 */
		private int getBitIndex(boolean isbackground) {
			return isbackground?0:1;
		}
		
		/**
		 * Returns a copy, so callers can iterate without holding the lock.
		 */
		private Map<View,BitSet> getLoadingViews() {
			synchronized (mSyncObj) {
				if (mLoadingViews!=null) {
					return new HashMap<View,BitSet>(mLoadingViews);
				} else {
					return new HashMap<View,BitSet>();
				}
			}
		}
		
		private Map<View, Drawable> getLoadingViewBitmaps() {
			synchronized (mSyncObj) {
				if (mLoadingViewBitmaps!=null) {
					return new HashMap<View, Drawable>(mLoadingViewBitmaps);
				} else {
					return new HashMap<View, Drawable>();
				}
			}
		}
		
		/**
		 * If the same view calls again with the other flag, it keeps one entry with both bits set.
		 */
		private void addLoadingView(View view,boolean isbackground) {
			synchronized (mSyncObj) {
				BitSet bg = mLoadingViews.get(view);
				if (bg==null) {
					bg = new BitSet();
					bg.set(getBitIndex(isbackground));
					mLoadingViews.put(view,bg);
				} else {
					if (!bg.get(getBitIndex(isbackground))) {
						bg.set(getBitIndex(isbackground));
					}
				}
				if ( AspLog.isPrintLog )
					AspLog.i(TAG,"addLoadingView view="+view+",loadingcount=" + mLoadingViews.size()+",bitcout="+bg.cardinality());
			}
		}
		
		/**
		 * Clears only the requested slot; the view is dropped once neither bit remains.
		 */
		private void cancelLoading(View view,boolean isbackground) {
			synchronized (mSyncObj) {
				BitSet bg = mLoadingViews.get(view);
				if (bg!=null && bg.get(getBitIndex(isbackground))) {
					bg.clear(getBitIndex(isbackground));
					if (bg.isEmpty()) {
						mLoadingViews.remove(view);
					}
				}
			}
		}
		
		private boolean isEmptyView() {
			synchronized (mSyncObj) {
				return mLoadingViews.isEmpty();
			}
		}
		
		/**
		 * With no token yet, the request counts as not submitted, so the caller may cancel it.
		 */
		private boolean isRequestSubmit() {
			boolean result = mLoadToken!=null?!mBitmapLoader.isTaskWaiting(mLoadToken):false;
			return result;
		}
		
		public void cancel() {
			mBitmapLoader.cancelLoader(mLoadToken);
			synchronized (mSyncObj) {
				mBeCancel = true;
			}
		}
		
		public void setLoadToken(Object obj) {
			mLoadToken = obj;
		}
		
		private boolean isCanceled() {
			synchronized (mSyncObj) {
				return mBeCancel;
			}
		}
		
		@Override
		public void onBitmapLoadBegin(String url) {
			if ( AspLog.isPrintLog )
				AspLog.i(TAG,"onImageLoadBegin url="+url);
		} 

		@Override
		public void onBitmapLoadFail(String url, String reason) {
			// A retry needs a count below MAX_FAIL_COUNT, no cancellation, at least one waiting
			// view and a valid url. The retry is sized from the first waiting view's measured
			// size.
			if ( AspLog.isPrintLog )
				AspLog.w(TAG,"onImageLoadFail("+mLoadingViews.size()+") url="+url+" reason="+reason+" becanceled="+isCanceled());
			++mFailCount;
			boolean failed = true;
			if ( !(mFailCount>=MAX_FAIL_COUNT) ) {
				if (!isCanceled()) {
					if (mLoadingViews.size()>0) {
						if (Utils.isUrlString(url)) {
							if (AspLog.isPrintLog) {
								AspLog.w(TAG,"onImageLoadFail (reload again) count="+mFailCount);
							}
							Set<Entry<View, BitSet>> loadingViews = mLoadingViews.entrySet();
							Size desiredSize=null;
							if (loadingViews!=null) {
								Iterator<Entry<View, BitSet>> iterator = loadingViews.iterator();
								if (iterator.hasNext()) {
									Entry<View, BitSet> e = iterator.next();
									View view = e.getKey();
									desiredSize = new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
								}
							}
							Object loadToken = mBitmapLoader.startLoaderFromCacheOrServer(mHttpHeaderMaker, url, this, desiredSize, mNeedCache);
							setLoadToken(loadToken);
							failed = false;
						}
					}
				}
			}
			
			// The map entry is removed so the next request for the url starts a fresh load, and
			// the failure is posted so views are updated on the UI thread.
			if (failed) {
				removeLoadingUrlMap(url);
				Message msg = mHandler.obtainMessage(MSG_LOAD_DRAWABLE_FAIL, this);
				msg.sendToTarget();
			}
		} 

		/**
		 * The flag holds only during this synchronous call. It makes the success path skip
		 * recycling and onViewDrawablePrepare for a bitmap owned by the memory cache.
		 */
		private void onBitmapLoadSuccessFromMemory(String url, Bitmap bitmap, Drawable drawable) {
			mFromMemory = true;
			onBitmapLoadSuccess(url, bitmap, drawable);
			mFromMemory = false;
		}
		
		/**
		 * The map entry is removed first, so later requests for this url start a new load instead
		 * of joining a finished listener. The first waiting view gets the loaded drawable and each
		 * further view gets a clone, unless the listener supplies a different one for that view.
		 */
		@Override
		public void onBitmapLoadSuccess(String url, Bitmap bitmap, Drawable drawable) {
			if ( AspLog.isPrintLog )
				AspLog.w(TAG,"onImageLoadSuccess("+mLoadingViews.size()+") url=" + url); 
			
			Resources res = mContext.getResources();
			removeLoadingUrlMap(url);
			
			Set<Entry<View, BitSet>> viewset;
			
			synchronized (mSyncObj) {
				// A cancelled listener, or one with no views left, hands its freshly loaded bitmap
				// and drawable back for recycling, unless they came from the memory cache.
				if (mBeCancel || mLoadingViews.size() == 0) {
					if (!mFromMemory) {
						if (bitmap!=null) {
							mBitmapLoader.addNeedRecycledBitmap(bitmap);
						}
						mBitmapLoader.tryRecycleDrawable(drawable,url);
					}
					return;
				}
				Map<View, BitSet> loadingViews = new HashMap<View,BitSet>(mLoadingViews);			
				viewset = loadingViews.entrySet();
			}
			
			Map<View,Drawable> loadingViewBitmaps = new HashMap<View, Drawable>();
			if (viewset!=null) {		
				boolean bitmapused = false;
				if (drawable==null) {
					drawable = new BitmapDrawable(res,bitmap);
				}
				for (Entry<View, BitSet> e:viewset) {
					Drawable newdrawable;
					if (mViewImageListener!=null && !mFromMemory) {
						newdrawable = mViewImageListener.onViewDrawablePrepare(e.getKey(),drawable);
						// A prepared drawable replaces the default only when it is non-null and
						// differs from the loaded drawable.
						if (newdrawable!=null && !CompareUtil.compareDrawable(newdrawable,drawable)) {
							loadingViewBitmaps.put(e.getKey(), newdrawable);
						} else {
							if (!bitmapused) {
								bitmapused = true;
								loadingViewBitmaps.put(e.getKey(), drawable);
							} else {
								newdrawable = cloneDrawable(mContext,drawable);
								loadingViewBitmaps.put(e.getKey(), newdrawable);
							}
						}
					} else {
						if (!bitmapused) {
							bitmapused = true;
							loadingViewBitmaps.put(e.getKey(), drawable);
						} else {
							newdrawable = cloneDrawable(mContext,drawable);
							loadingViewBitmaps.put(e.getKey(), newdrawable);
						}
					}
				}
			}
			
			// 如果bitmap没有存放在loadingViewBitmaps中，需要放在待释放队列中
			if ( bitmap != null && !containBitmap(loadingViewBitmaps,bitmap) && !mFromMemory) {
				mBitmapLoader.addNeedRecycledBitmap(bitmap);
			} else if ( drawable!=null && !containDrawable(loadingViewBitmaps,drawable) && !mFromMemory) {
				// 释放生成的drawable
				mBitmapLoader.tryRecycleDrawable(drawable,url);
			}
			// Published under the lock before queuing, so doUpdate reads the complete map.
			synchronized (mSyncObj) {
				mLoadingViewBitmaps = loadingViewBitmaps;
			}
			// 把更新操作加入队列
			addQueue(mOrigUrl, this);				
		} 

	}
	
	/**
	 * Pairs the url that view tags are matched against with the listener holding the drawables to
	 * apply.
	 */
	private final class UpdateTask {
		private String mUrl;
		private MyBitmapEventListener mBitmapEventListener;

		private UpdateTask(String url, MyBitmapEventListener listener) {
			mUrl = url;
			mBitmapEventListener = listener;
		}
	}

	private FlingDrawableLoader mFlingDrawableLoader;
	
	//////////////////////// 定义接口/////////////////////	
	public interface ViewDrawableListener
	{
		Drawable onViewDrawablePrepare(View view,Drawable drawable);
		void onViewDrawableChanged(View view,Drawable drawable,boolean success);
		String getReferenceTag(String url);
	}	
	
}
