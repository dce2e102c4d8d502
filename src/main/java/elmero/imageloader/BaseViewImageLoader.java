/*
 * Binds bitmaps fetched by a shared BitmapLoader to Android views, as either the image or the
 * background. Each view's tag holds the URL it currently wants, and isMyViewBitmap compares
 * against that tag so a result for an old URL never lands on a reused view. A request is served
 * from the BitmapReference memory cache when it can be. If the view is flinging, the request goes
 * to FlingDrawableLoader. Otherwise it joins or starts a per-URL MyBitmapEventListener kept in
 * mLoadingUrlMap. Listener callbacks prepare one bitmap per waiting view and queue an UpdateTask;
 * addQueue then applies it through doUpdate on the main thread, either directly or via MyHandler.
 */
package elmero.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.proguard.IProguard;
import elmero.util.AspLog;
import elmero.util.MMURLDecoder;
import elmero.util.ReflectHelper;
import elmero.util.Utils;
import elmero.widget.IRecycledImageView;

public abstract class BaseViewImageLoader implements IViewDrawableLoader,IProguard.ProtectClassAndConstruct{
	/**
	 * Message codes handled by MyHandler, which runs on the context's main looper, so view changes
	 * posted with them happen on the UI thread.
	 */
	private static final int MSG_LOAD_BITMAP_SUCCESS = 1;
	private static final int MSG_LOAD_BITMAP_FAIL = 2;
	private static final int MSG_DO_UPDATE_NOW = 3;
	private static final int MSG_LOAD_BITMAP_FAIL2 = 4;
	private static final int MSG_DO_UPDATE_LATER = 5;

	/**
	 * Checked in onBitmapLoadFail after the counter is incremented: with the value 1, the first
	 * failure makes mFailCount 1, and 1 < 1 is false, so no reload is started.
	 */
	private static final int MAX_FAIL_COUNT = 1;
	private static final String TAG = "BaseViewImageLoader";

	/**
	 * Delay in milliseconds for a deferred MSG_DO_UPDATE_LATER drain of mUpdateQueue.
	 */
	private static final int MAX_UPDATE_TIME_INTERNAL = 300;
	
	/**
	 * onViewImagePrepare may return a per-view replacement bitmap; returning null or the same
	 * bitmap keeps the shared one. It is skipped for memory-cache hits. onViewImageChanged reports
	 * success with the bitmap, or failure with null. getReferenceTag gives an alternative
	 * BitmapReference cache key, where null means the URL itself is the key.
	 */
	public interface ViewImageListener
	{
		public Bitmap onViewImagePrepare(View view,Bitmap bimap);
		public void onViewImageChanged(View view,Bitmap bitmap,boolean success);
		public String getReferenceTag(String url);
	}

	private BitmapLoader mBitmapLoader;

	protected Context mContext;

	private Handler mHandler;

	/**
	 * Thread of the context's main looper; isUIThread compares thread ids against it.
	 */
	private Thread mUiThread;
	
	private ViewImageListener mViewImageListener;

	/**
	 * Tasks from success callbacks on any thread, waiting to be applied on the UI thread; the list
	 * is synchronized because it is filled from several threads.
	 */
	private List<UpdateTask> mUpdateQueue = Collections.synchronizedList(new ArrayList<UpdateTask>());

	/**
	 * One listener per URL in flight, so several views asking for the same URL share one load. The
	 * network path keys it by the resolved absolute URL, the memory-cache path by the raw URL.
	 */
	private Map<String,MyBitmapEventListener> mLoadingUrlMap = new ConcurrentHashMap<String, MyBitmapEventListener>();
	
	/**
	 * Receives requests while the view is flinging; it shares mHandler with this loader.
	 */
	private FlingDrawableLoader mFlingDrawableLoader;

	/**
	 * Base for resolving relative URLs; when empty, getBaseUrl() is used instead.
	 */
	private String mBaseUrl;
	
	/**
	 * When true, requests made off the UI thread are dropped without loading.
	 */
	private boolean mLoadOnlyInUI;
	
	/**
	 * Set to the current time on every queue drain in addQueue.
	 */
	private long mLastUpdateTime;
	
	/**
	 * Both the view tag and the URL are passed through MMURLDecoder, so encoded and plain forms
	 * compare equal; if decoding throws, the raw string is kept. Only the tag is trimmed. A null
	 * or non-String tag, or an empty URL, gives false. The check locks the view, matching the
	 * setTag blocks elsewhere.
	 */
	public static boolean isMyViewBitmap(View view,String url)
	{
		synchronized(view)
		{
	        Object tag = view.getTag();
	        boolean result = false;
	        if (tag != null && !TextUtils.isEmpty(url)
	        		&& tag instanceof String)
	        {
	        	String tagstrraw = (String)view.getTag();
	        	String tagstr = tagstrraw;
	        	try 
	        	{
	        		tagstr = MMURLDecoder.decode(tagstrraw);
	        	} catch (Exception e) 
	        	{
					e.printStackTrace();
				}
	        	
	        	tagstr = tagstr.trim();
	        	
	        	String urlraw = url;
	        	
	        	try 
	        	{
					urlraw = MMURLDecoder.decode(urlraw);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
	        	
	        	result = (urlraw.equals(tagstr));
	        }
	        
	        return result;
        }
	}
	
	/**
	 * Returns true in every case, so addQueue off the UI thread posts MSG_DO_UPDATE_NOW right
	 * away.
	 */
	private boolean canUpdate()
	{
		return true;
	}
	
	private long getLastUpdateTime()
	{
		return mLastUpdateTime;
	}
	
	private void updateLastUpdateTime()
	{
		mLastUpdateTime = System.currentTimeMillis();
	}
	
	private boolean isUIThread()
	{
		return mUiThread.getId() == Thread.currentThread().getId();
	}

	/**
	 * The handler and the UI thread are both taken from the context's main looper; the
	 * BitmapLoader instance comes from getInstance.
	 */
	public BaseViewImageLoader(Context context,boolean onlyinui)
	{
		mContext = context;
		mBitmapLoader = BitmapLoader.getInstance(context);
        Looper mlp = context.getMainLooper();
		mHandler = new MyHandler(mlp);
		mUiThread = mlp.getThread();
		mFlingDrawableLoader = new FlingDrawableLoader(this, mHandler);
		mLoadOnlyInUI = onlyinui;
	}

	public BaseViewImageLoader(Context context)
	{
		this(context,false);
	}

	public BaseViewImageLoader(Context context,ViewImageListener listener,boolean onlyinui)
	{
		this(context,onlyinui);
		mViewImageListener = listener;
	}

	public BaseViewImageLoader(Context context,ViewImageListener listener)
	{
		this(context,listener,false);
	}
	
	@Override
    public void stopFlingView(View view,boolean background,String url)
    {
		mFlingDrawableLoader.stopFlingView(view, background, url);
    }

	public void setBaseUrl(String baseurl)
	{
		mBaseUrl = baseurl;
	}

	/**
	 * Foreground request: the bitmap becomes the view's image.
	 */
	@Override
	public void startImageLoader(View view,String url,IHttpHeaderMaker header_maker,boolean needcache)
	{
		startImageLoader(view, url, header_maker,needcache,false);
	}
	
	/**
	 * Background request: the bitmap becomes the view's background drawable.
	 */
	@Override
	public void startBackgroundImageLoader(View view, String url, IHttpHeaderMaker header_maker, boolean needcache)
    {
	    startImageLoader(view, url, header_maker, needcache, true);
    }
	
	private void startImageLoader(View view,String url,IHttpHeaderMaker header_maker,boolean needcache,boolean background)
	{
		Bitmap cachebmp;

		// Off the UI thread with mLoadOnlyInUI set, the request is dropped and the view tag is
		// left unchanged.
		if (mLoadOnlyInUI && !isUIThread())
		{
			if (AspLog.isPrintLog)
			{
				AspLog.w(TAG, "BaseViewImageLoader::startImageLoader is in working UIThread,skip it!url="+url);
			}
			
			return;
		}

		// The memory-cache key is the listener's reference tag when one is given, otherwise the
		// URL, matching how doUpdate stores bitmaps with addCache.
		if (mViewImageListener != null)
		{
			String reftag = mViewImageListener.getReferenceTag(url);
			if (reftag != null)
			{
				cachebmp = BitmapReference.getCache(reftag);
			}
			else
			{
				cachebmp = BitmapReference.getCache(url);
			}
		}
		else
		{
			cachebmp = BitmapReference.getCache(url);
		}

		// Cache hit: any fling-deferred load for the view is stopped and the view is tagged. A
		// fresh listener is registered under the raw URL and fed the bitmap at once.
		// onBitmapLoadSuccess removes it from the map again and queues the update, which runs
		// immediately on the UI thread.
		if (cachebmp != null)
		{
			stopFlingView(view,background, url);
			
			synchronized (view)
			{
				view.setTag(url);
			}
			
			if (AspLog.isPrintLog)
			{
				AspLog.i(TAG, "getCache url=" + url);
			}

			MyBitmapEventListener listener = new MyBitmapEventListener(header_maker,url,needcache);
			listener.addLoadingView(view,background);
			addLoadingUrlMap(url, listener);
			listener.onBitmapLoadSuccessFromMemory(url, cachebmp, new BitmapDrawable(cachebmp));
			
		}
		else
		{
			
			// While flinging, the tag is set now so the deferred result still passes
			// isMyViewBitmap; the actual load is left to FlingDrawableLoader.
			FlingObserver flingObserver = FlingObserver.getInstance();
			if (flingObserver.isFling(view))
			{
				stopFlingView(view,background, url);
				
				synchronized (view)
				{
					view.setTag(url);
				}
				
				if (AspLog.isPrintLog)
				{
					AspLog.i(TAG, "startImageLoader skip loading" +" ,reason view is "+(!isUIThread()?"workingThread":"Flinging")+", url="+url);
				}
				
				mFlingDrawableLoader.startImageLoader(view, url, header_maker,needcache,background);
			}
			else
			{
				// The view leaves the listener for its previous URL, but only in the slot given by
				// background. If no views remain and the request is not yet submitted, the
				// listener is dropped and cancelled. A submitted request runs on, and its result
				// is recycled in onBitmapLoadSuccess because no views wait for it.
				mFlingDrawableLoader.stopFling();
				
				Object tag = view.getTag();
				if (tag != null && tag instanceof String)
				{
					MyBitmapEventListener listener = mLoadingUrlMap.get((String)tag);
					if (listener != null)
					{
						listener.cancelLoading(view,background);
						
						if (listener.isEmptyView() && !listener.isRequestSubmit())
						{
							removeLoadingUrlMap((String)tag);
							listener.cancel();
						}
					}
				}
				
				// The tag keeps the URL as passed in, not the resolved one; results are matched
				// through the listener's mOrigUrl.
				synchronized (view)
				{
					view.setTag(url);
				}
				
				String origUrl = url;

				if (Utils.isRelativePath(url) == true)
				{
					String baseurl = mBaseUrl;
					if (TextUtils.isEmpty(baseurl))
					{
						baseurl = getBaseUrl();
					}

					if (Utils.isUrlString(baseurl))
					{
						int index = 0;
						String subUrl = baseurl.substring(baseurl.indexOf("://") + 3);
						index = subUrl.lastIndexOf("/");
						if (index > 0)
						{
							index = baseurl.lastIndexOf("/");
						}
						if (index > 0)
						{
							url = baseurl.substring(0, index) + url;
						}
						else
						{
							url = baseurl + url;
						}
					}
				}

				// With a listener, the tag is cleared and the failure is posted, so
				// onViewImageChanged runs on the UI thread. Without a listener, nothing is
				// reported and the tag keeps the URL.
				if (!Utils.isUrlString(url))
				{
					if (AspLog.isPrintLog)
					{
						AspLog.w(TAG, "startImageLoader fail url=null or empty");
					}

					if (mViewImageListener != null)
					{
						synchronized (view)
						{
							view.setTag(null);
						}
						Message msg = mHandler.obtainMessage(MSG_LOAD_BITMAP_FAIL2, view);
						msg.sendToTarget();
					}
				}
				else
				{
					// A listener already loading the same absolute URL just gains this view, and
					// no second request is made.
					MyBitmapEventListener listener = mLoadingUrlMap.get(url);
					if (listener != null)
					{
						listener.addLoadingView(view,background);
					}
					else
					{
						listener = new MyBitmapEventListener(header_maker,origUrl,needcache);
						listener.addLoadingView(view,background);
						addLoadingUrlMap(url,listener);
						
						// Layout params are used only when both sides are positive (not
						// MATCH_PARENT or WRAP_CONTENT); otherwise the measured size is used,
						// which can be 0x0 before layout.
						ViewGroup.LayoutParams lp = view.getLayoutParams();
						
						BitmapLoader.Size desiredSize = null;
						if (lp != null && lp.width > 0 && lp.height > 0)
						{
							desiredSize = new BitmapLoader.Size(lp.width,lp.height);
						}
						
						if (desiredSize == null)
						{
							desiredSize = new BitmapLoader.Size(view.getMeasuredWidth(),view.getMeasuredHeight());
						}
						
						Object loadToken = mBitmapLoader.startLoaderFromCacheOrServer(header_maker, url, listener, desiredSize,needcache);
						
						// The token is what cancel and isRequestSubmit pass back to BitmapLoader.
						listener.setLoadToken(loadToken);
					}
				}
			}
		}
	}

	private void addLoadingUrlMap(String url,MyBitmapEventListener listener)
	{
		mLoadingUrlMap.put(url, listener);
	}
	
	private void removeLoadingUrlMap(String url)
	{
		mLoadingUrlMap.remove(url);
	}
	
	/**
	 * Drains the whole queue, not just the new task, so tasks left from earlier calls are applied
	 * too.
	 */
	private void addQueue(String url,MyBitmapEventListener listener)
	{
		List<UpdateTask> updateQueue;
		// A pending delayed drain is dropped because this call drains the queue itself.
		mHandler.removeMessages(MSG_DO_UPDATE_LATER);
		
		if (isUIThread())
		{
			 updateLastUpdateTime();
			 mUpdateQueue.add(new UpdateTask(url, listener));
			 updateQueue = new CopyOnWriteArrayList<BaseViewImageLoader.UpdateTask>(mUpdateQueue);
			 
			 // Removing exactly the copied tasks, rather than clearing the list, keeps any task
			 // another thread adds after the copy.
			 for (UpdateTask q:updateQueue)
			 {
				 mUpdateQueue.remove(q);
			 }
			 
			 doUpdate(updateQueue);
		}
		else
		{
            mUpdateQueue.add(new UpdateTask(url, listener));
			if (canUpdate())
			{
				updateLastUpdateTime();
				
				// Locks the synchronized list's own monitor, which is the mutex
				// Collections.synchronizedList uses, so copy and removal are atomic with other
				// threads' adds.
				synchronized (updateQueue = mUpdateQueue)
				{
					updateQueue = new CopyOnWriteArrayList<BaseViewImageLoader.UpdateTask>(mUpdateQueue);
					for (UpdateTask q:updateQueue)
					{
						mUpdateQueue.remove(q);
					}
				}
				
				if (updateQueue != null && updateQueue.size() > 0)
				{
					Message msg = mHandler.obtainMessage(MSG_DO_UPDATE_NOW,updateQueue);
					msg.sendToTarget();
				}
			}
			else
			{
				Message msg = mHandler.obtainMessage(MSG_DO_UPDATE_LATER);
				mHandler.sendMessageDelayed(msg, MAX_UPDATE_TIME_INTERNAL);
			}
		}
	}
	
	/**
	 * Runs on the UI thread. A prepared bitmap is applied only if the view's tag still matches the
	 * task URL and the view has a slot bitset; a view waiting in both slots gets both. Bitmaps no
	 * view took are recycled per task, unless another view of the same task shows them, they are
	 * already recycled, or BitmapReference still counts references to them.
	 */
	private void doUpdate(List<UpdateTask> updateQueue)
	{
		if (updateQueue != null)
		{
			int updatecount = 0;
			int trashcount = 0;
			
			List<Bitmap> discardBitmaps = new ArrayList<Bitmap>();
			List<Bitmap> usedBitmaps = new ArrayList<Bitmap>();

			for (UpdateTask task:updateQueue)
			{
				MyBitmapEventListener listener = task.mBitmapEventListener;
				String url = task.mUrl;
				
				Map<View, Bitmap> viewBitmaps = listener.getLoadingViewBitmaps();
				
				// Cleared per task, so the used-bitmap check below only covers views of this
				// task's listener.
				discardBitmaps.clear();
				usedBitmaps.clear();

				if (viewBitmaps != null)
				{
					Set<Map.Entry<View,Bitmap>> viewSet = viewBitmaps.entrySet();
					if (viewSet != null)
					{
						for (Map.Entry<View, Bitmap> e:viewSet)
						{
							View view = e.getKey();
							Bitmap bitmap = e.getValue();
							boolean discardIt = true;
							
							Map<View, BitSet> viewBits = listener.getLoadingViews();
							BitSet bitset = viewBits.get(view);
							
							if (isMyViewBitmap(view,url) && bitset!=null)
							{
								// Bit 0 marks a background request and bit 1 a foreground one, as
								// returned by getBitIndex.
								if (view instanceof ImageView)
								{
									if (bitset.get(listener.getBitIndex(true)))
									{
										view.setBackgroundDrawable(new BitmapDrawable(bitmap));
										if (mViewImageListener != null)
										{
											mViewImageListener.onViewImageChanged(view, bitmap, true);
										}
										
										discardIt = false;
									}
									
									if (bitset.get(listener.getBitIndex(false)))
									{
										// Only IRecycledImageView foregrounds are stored in the
										// memory cache, under the same key that startImageLoader
										// looks up, so later requests for them can hit the cache.
										if (view instanceof IRecycledImageView)
										{
											if (mViewImageListener != null)
											{
												String reftag = mViewImageListener.getReferenceTag(url);
												if (reftag == null)
												{
													BitmapReference.addCache(url, bitmap);
												}
												else
												{
													BitmapReference.addCache(reftag, bitmap);
												}
											}
											else
											{
												BitmapReference.addCache(url, bitmap);
											}
										}
										
										((ImageView)view).setImageBitmap(bitmap);
										if (mViewImageListener != null)
										{
											mViewImageListener.onViewImageChanged(view, bitmap, true);
										}
										
										discardIt = false;
									}
								}
								else
								{
									// Other views are updated by reflection, and only when they
									// expose setImageBitmap(Bitmap) or
									// setBackgroundDrawable(Drawable).
									if (bitset.get(listener.getBitIndex(false)) && 
											ReflectHelper.methodSupported(view, "setImageBitmap", new Class[]{Bitmap.class}))
									{
										ReflectHelper.callMethod(view, "setImageBitmap", new Class[]{Bitmap.class}, new Object[]{bitmap});
										if (mViewImageListener != null)
										{
											mViewImageListener.onViewImageChanged(view, bitmap, true);
										}
										
										discardIt = false;
									}
									
									if (bitset.get(listener.getBitIndex(true)) && 
											ReflectHelper.methodSupported(view, "setBackgroundDrawable", new Class[]{Drawable.class}))
									{
	                                    ReflectHelper.callMethod(view, "setBackgroundDrawable", new Class[]{Drawable.class}, new Object[]
	                                    {
	                                    	new BitmapDrawable(bitmap)
	                                    });
										if (mViewImageListener != null)
										{
											mViewImageListener.onViewImageChanged(view, bitmap, true);
										}
										
										discardIt = false;
									}
								}
							}

							if (discardIt)
							{
								discardBitmaps.add(bitmap);
								trashcount++;
							}
							else
							{
								usedBitmaps.add(bitmap);
								updatecount ++;
							}
						}
					}
					
					for (Bitmap bmp:discardBitmaps)
					{
						// The copy fallback in onBitmapLoadSuccess can map one bitmap to several
						// views, so a bitmap dropped for a stale view is kept if another view
						// showed it.
						if (!usedBitmaps.contains(bmp))
						{
							if (!bmp.isRecycled() && BitmapReference.getReference(bmp)<=0)
							{
								mBitmapLoader.tryRecycleBitmap(bmp,url);
								if (AspLog.isPrintLog)
								{
									AspLog.i(TAG, "Update discard bitmap, url="+url);
								}
							}
						}
					}
				}

				if (AspLog.isPrintLog)
				{
					AspLog.i(TAG, "Update updatecount=" + updatecount + ",trashcount=" + trashcount+",loadingcount="+mLoadingUrlMap.size());
				}
			}

		}
	}
	
	/**
	 * Tracks which views wait for one URL and in which slot, receives BitmapLoader callbacks for
	 * it, and builds the per-view bitmaps that doUpdate applies. mSyncObj guards the view map, the
	 * bitmap map and the cancel flag.
	 */
	private class MyBitmapEventListener implements BitmapLoader.BitmapEventListener
	{
		private int getBitIndex(boolean isbackground)
		{
			return isbackground?0:1;
		}
		
		/**
		 * Returns a copy, so callers iterate without holding mSyncObj.
		 */
		private Map<View, BitSet> getLoadingViews()
		{
			synchronized (mSyncObj)
			{
				return mLoadingViews!=null?new HashMap<View,BitSet>(mLoadingViews):new HashMap<View,BitSet>();
			}
		}
		
		private Map<View, Bitmap> getLoadingViewBitmaps()
		{
			synchronized (mSyncObj)
			{
				return mLoadingViewBitmaps!=null?new HashMap<View,Bitmap>(mLoadingViewBitmaps):new HashMap<View,Bitmap>();
			}
		}
		
		/**
		 * A view can wait in both slots for the same URL; adding a slot it already holds changes
		 * nothing.
		 */
		private void addLoadingView(View view,boolean isbackground)
		{
			synchronized (mSyncObj)
			{
				BitSet bg = mLoadingViews.get(view);
				if (bg == null)
				{
					bg = new BitSet();
					bg.set(getBitIndex(isbackground));
					mLoadingViews.put(view, bg);
				}
				else
				{
					if (!bg.get(getBitIndex(isbackground)))
					{
						bg.set(getBitIndex(isbackground));
					}
				}
				
				if (AspLog.isPrintLog)
				{
					AspLog.i(TAG, "addLoadingView view="+view+",loadingcount="+mLoadingViews.size()+",bitcout="+bg.cardinality());
				}
			}
		}
		
		/**
		 * Clears only the given slot; the view is removed once both slots are clear, so
		 * isEmptyView reports truly idle listeners.
		 */
		private void cancelLoading(View view,boolean isbackground)
		{
			synchronized (mSyncObj)
			{
				BitSet bg = mLoadingViews.get(view);
				if (bg != null && bg.get(getBitIndex(isbackground)))
				{
					bg.clear(getBitIndex(isbackground));
					if (bg.isEmpty())
					{
						mLoadingViews.remove(view);
					}
				}
			}
		}
		
		private boolean isEmptyView()
		{
			synchronized (mSyncObj)
			{
			   return mLoadingViews.isEmpty();
			}
		}
		
		/**
		 * True once a token exists and BitmapLoader no longer reports it as waiting;
		 * startImageLoader cancels the listener only while this is false.
		 */
		private boolean isRequestSubmit()
		{
			return mLoadToken!=null&&!mBitmapLoader.isTaskWaiting(mLoadToken);
		}
		
		private Map<View, BitSet> mLoadingViews;

		private Map<View, Bitmap> mLoadingViewBitmaps = null;

		private boolean mNeedCache;

		private Object mSyncObj = new Object();

		private boolean mBeCancel = false;

		private Object mLoadToken = null;

		private IHttpHeaderMaker mHttpHeaderMaker;
		
		private String mOrigUrl;
		
		private int mFailCount;
		
		/**
		 * Set only during a synchronous memory-cache delivery. It stops that bitmap from being
		 * handed over for recycling and skips onViewImagePrepare.
		 */
		private boolean mFromMemory;
		
		public MyBitmapEventListener(IHttpHeaderMaker header_maker,String origUrl,boolean needcache)
		{
			mLoadingViews = new HashMap<View, BitSet>();
			mNeedCache = needcache;
			mHttpHeaderMaker = header_maker;
			mOrigUrl = origUrl;
			mFailCount = 0;
			mFromMemory = false;
		}

		/**
		 * Marks the listener cancelled, so a result still arriving is recycled instead of shown.
		 */
		public void cancel()
		{
			mBitmapLoader.cancelLoader(mLoadToken);
			synchronized (mSyncObj)
			{
			  mBeCancel = true;
			}
		}

		public void setLoadToken(Object obj)
		{
			mLoadToken = obj;
		}

		private boolean isCanceled()
		{
			synchronized (mSyncObj)
			{
				return mBeCancel;
			}
		}

		@Override
		public void onBitmapLoadBegin(String url) 
		{
			if (AspLog.isPrintLog)
			{
				AspLog.i(TAG, "onImageLoadBegin url=" + url);
			}
		}

		/**
		 * Either starts one reload with the same listener, or removes the URL from the map and
		 * posts MSG_LOAD_BITMAP_FAIL so the UI thread clears the tags and reports the failure. The
		 * URL removed is the one the loader passes back, which is the resolved key.
		 */
		@Override
		public void onBitmapLoadFail(String url, String reason) 
		{
			if (AspLog.isPrintLog)
			{
				AspLog.w(TAG, "onImageLoadFail("+mLoadingViews.size()+") url=" + url + " reason=" + reason+" becanceled="+isCanceled());
			}
			
			mFailCount++;

			boolean failed = true;

			if (mFailCount < MAX_FAIL_COUNT 
					&& !isCanceled() 
					&& mLoadingViews.size() > 0 
					&& Utils.isUrlString(url))
			{
				if (AspLog.isPrintLog)
				{
					AspLog.w(TAG, "onImageLoadFail (reload again) count=" + mFailCount);
				}

				Object loadToken;
				Set<Map.Entry<View,BitSet>> loadingViews = mLoadingViews.entrySet();
				BitmapLoader.Size desiredSize = null;
				
				if (loadingViews != null)
				{
					// size is taken from the first loading view only
					for (Map.Entry<View,BitSet> e:loadingViews)
					{
						View view = e.getKey();
						desiredSize = new BitmapLoader.Size(view.getMeasuredWidth(),view.getMeasuredHeight());
						break;
					}
				}
				
				loadToken = mBitmapLoader.startLoaderFromCacheOrServer(mHttpHeaderMaker, url, this, desiredSize,mNeedCache);
				setLoadToken(loadToken);
				
				failed = false;
			}

			if (failed)
			{
				removeLoadingUrlMap(url);
				Message msg = mHandler.obtainMessage(MSG_LOAD_BITMAP_FAIL, this);
				msg.sendToTarget();
			}
		}
		
		/**
		 * The listener is new and the call is synchronous, so the flag covers exactly this
		 * delivery.
		 */
		private void onBitmapLoadSuccessFromMemory(String url, final Bitmap bitmap, final Drawable drawable)
		{
			mFromMemory = true;
			onBitmapLoadSuccess(url, bitmap, drawable);
			mFromMemory = false;
		}

		@Override
		public void onBitmapLoadSuccess(String url, final Bitmap bitmap, final Drawable drawable) 
		{
			if (AspLog.isPrintLog)
			{
				AspLog.w(TAG, "onImageLoadSuccess("+mLoadingViews.size()+") url=" + url);
			}
			
			// Removed first, so a later request for this URL starts a new load instead of joining
			// a finished listener.
			removeLoadingUrlMap(url);
			
			Set<Map.Entry<View,BitSet>> viewset;

			synchronized (mSyncObj)
			{
				// With no one waiting, a freshly loaded bitmap is handed to BitmapLoader for
				// recycling; a cached one is left alone.
				if (mBeCancel || mLoadingViews.size() == 0)
				{
					
					if (bitmap != null && !mFromMemory)
					{
						mBitmapLoader.addNeedRecycledBitmap(bitmap);
					}
					return;
				}

				Map<View, BitSet> loadingViews = new HashMap<View, BitSet>(mLoadingViews);

				viewset = loadingViews.entrySet();
			}

			final Map<View, Bitmap> loadingViewBitmaps = new HashMap<View, Bitmap>();

			if (viewset != null)
			{
				boolean bitmapused = false;
				
				// Each view gets its own bitmap. The listener's replacement is used if it differs;
				// otherwise the first view gets the original and the rest get mutable copies. For
				// example, three views with no listener give A the original and B and C copies. A
				// null copy falls back to the original.
				for (Map.Entry<View, BitSet> e:viewset)
				{
					Bitmap newbitmap;
					
					if (mViewImageListener != null && !mFromMemory)
					{
						newbitmap = mViewImageListener.onViewImagePrepare(e.getKey(), bitmap);

						if (newbitmap != null && newbitmap != bitmap)
						{
							loadingViewBitmaps.put(e.getKey(), newbitmap);
						}
						else
						{
							if (!bitmapused)
							{
								bitmapused = true;
								
								loadingViewBitmaps.put(e.getKey(), bitmap);
							}
							else
							{
								newbitmap = bitmap.copy(bitmap.getConfig(), true);
                                
								if (AspLog.isPrintLog)
								{
								 AspLog.i(TAG, "cloneDrawable nwbmp="+newbitmap+",bmp="+bitmap);
								}
								
                                if (newbitmap == null)
                                {
                                    newbitmap = bitmap;
                                }
								
								loadingViewBitmaps.put(e.getKey(), newbitmap);
							}

						}
					}
					else
					{
						
						if (!bitmapused)
						{
							bitmapused = true;
							
							loadingViewBitmaps.put(e.getKey(), bitmap);
						}
						else
						{
							newbitmap = bitmap.copy(bitmap.getConfig(), true);

                            if (AspLog.isPrintLog)
                            {
                              AspLog.i(TAG, "cloneDrawable nwbmp="+newbitmap+",bmp="+bitmap);
                            }
                            
                            if (newbitmap == null)
                            {
                                newbitmap = bitmap;
                            }
                            
                            loadingViewBitmaps.put(e.getKey(), newbitmap);
                            
						}
					}
				}
			}
			
			// If every view received a replacement, the original is unused and goes to recycling,
			// unless it came from memory.
			if (bitmap != null)
			{
				if (!loadingViewBitmaps.containsValue(bitmap))
				{
					if (!mFromMemory)
					{
						mBitmapLoader.addNeedRecycledBitmap(bitmap);
					}
				}
			}
			
			// Published under the lock, then queued with the original URL, which is the form
			// stored in the view tags.
			synchronized (mSyncObj)
			{
				mLoadingViewBitmaps = loadingViewBitmaps;
			}
			
			addQueue(mOrigUrl,this);
		}
	}

	/**
	 * Bound to the main looper, so every case here runs on the UI thread.
	 */
	private class MyHandler extends Handler {

		public MyHandler(Looper looper) 
		{
			super(looper);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case MSG_LOAD_BITMAP_SUCCESS:
				break;
			// Drains whatever is still queued, the same way addQueue does on the UI thread.
			case MSG_DO_UPDATE_LATER:
				if (mUpdateQueue.size() > 0)
				{
					List<UpdateTask> updateQueue = new CopyOnWriteArrayList<BaseViewImageLoader.UpdateTask>(mUpdateQueue);
					
					for (UpdateTask q:updateQueue)
					{
						mUpdateQueue.remove(q);
					}
					
					if (updateQueue.size() > 0)
					{
						doUpdate(updateQueue);
					}
				}
				break;
			case MSG_DO_UPDATE_NOW:
				doUpdate((List<UpdateTask>) msg.obj);
				break;
			// Only views still tagged with this listener's original URL are reported as failed and
			// untagged; views already retagged for another URL are left alone.
			case MSG_LOAD_BITMAP_FAIL:
				MyBitmapEventListener listener = (MyBitmapEventListener) msg.obj;
				Map<View, BitSet> views = listener.getLoadingViews();
				if (views != null)
				{
					Set<Map.Entry<View,BitSet>> viewset = views.entrySet();
					if (viewset != null && views.size()>0)
					{
						for (Map.Entry<View, BitSet> e:viewset)
						{
							View view = e.getKey();
							
							if (isMyViewBitmap(view,listener.mOrigUrl))
							{
								if (mViewImageListener != null)
								{
									mViewImageListener.onViewImageChanged(view, null, false);
								}
								
								synchronized(view)
								{
								   view.setTag(null);
								}
							}
						}
					}
				}
				// Drops the message's reference to the listener.
				msg.obj = null;
				break;
			// The failure is reported only if the tag is still null, meaning no later
			// startImageLoader call has retagged the view.
			case MSG_LOAD_BITMAP_FAIL2:
				View view = (View)msg.obj;
				Object tag = view.getTag();
				if (tag == null)
				{
					if (mViewImageListener != null)
					{
						mViewImageListener.onViewImageChanged(view, null, false);
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	/**
	 * Pairs a listener with its original URL, which doUpdate matches against view tags.
	 */
	private final class UpdateTask
	{
		private String mUrl;
		private MyBitmapEventListener mBitmapEventListener;
		
		private UpdateTask(String url,MyBitmapEventListener listener)
		{
			mUrl = url;
			mBitmapEventListener = listener;
		}
		
	}
	

}
