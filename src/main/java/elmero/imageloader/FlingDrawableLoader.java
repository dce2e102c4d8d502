/*
 * Defers image loads for views while a fling may be under way, then hands them in one batch to an
 * IViewDrawableLoader on the handler's thread. startImageLoader queues a LoadParams through
 * ScheduleLoadRunnable, which keeps at most one entry per view and background flag and schedules
 * LoadImageRunnable MAX_FLING_DURATION later. The end of a fling reported by FlingObserver,
 * stopFling, or that delay runs the batch, which drains the shared mLoadingParams list.
 */
package elmero.imageloader;

import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import elmero.loader.dataloader.IHttpHeaderMaker;

public class FlingDrawableLoader implements FlingObserver.IFlingListener {
	IViewDrawableLoader mDrawableLoader;
	Handler mHandler;
	List<LoadParams> mLoadingParams;
	LoadImageRunnable mLoadImageRunnable;
	/**
	 * Delay in milliseconds before queued loads run, if neither a fling end nor stopFling comes
	 * first.
	 */
	final static int MAX_FLING_DURATION = 1000;

	public FlingDrawableLoader(IViewDrawableLoader loader, Handler handler) {
		mDrawableLoader = loader;
		mHandler = handler;
		mLoadingParams = new ArrayList<LoadParams>();
		mLoadImageRunnable = new LoadImageRunnable(this);
	}
	
	public void startImageLoader(View view,  String url, IHttpHeaderMaker header_maker, boolean needcache, boolean background) {
		ScheduleLoadRunnable scheduleRunnable = new ScheduleLoadRunnable(this, new LoadParams(view, url, header_maker, needcache, background));
		// Removing the pending batch before rescheduling pushes it back with each request:
		// requests 300 ms apart all run together 1000 ms after the last one.
		mHandler.removeCallbacks(mLoadImageRunnable);
		if(isUIThread()) {
			scheduleRunnable.run();
		} else {
			mHandler.post(scheduleRunnable);
		}
	}
	
	public void stopFling() {
		mHandler.removeCallbacks(mLoadImageRunnable);
		if(isUIThread()) {
			mLoadImageRunnable.run();
		} else {
			mHandler.post(mLoadImageRunnable);
		}
	}
	
	public void stopFlingView(View view, boolean background, String url) {
		mHandler.removeCallbacks(mLoadImageRunnable);
		List<LoadParams> loadingParams = mLoadingParams;
		Iterator<LoadParams> iter = loadingParams.iterator();
		while(iter.hasNext()) {
			LoadParams lpView = iter.next();
			if(lpView.mView == view && lpView.mBackground == background) {
				// An entry is kept only when url is non-null and equals the view's current tag;
				// every other entry for this view and flag is dropped.
				String viewUrl = (String) view.getTag();
				if(url != null && url.equals(viewUrl))
					continue;
				iter.remove();
			}
		}
		// The pending batch was removed above, so it is rescheduled only if entries remain.
		if(loadingParams.size() > 0) {
			mHandler.postDelayed(mLoadImageRunnable, MAX_FLING_DURATION);
		}

	}

	@Override
	public void onScrollStart(int scrollstate) {
	}

    @Override
    public void onFlingEnd() {
        mHandler.removeCallbacks(mLoadImageRunnable);
        // Posted so the batch runs on the handler's thread; the loader then stays unregistered
        // until ScheduleLoadRunnable adds it again.
        mHandler.post(mLoadImageRunnable);
        FlingObserver.getInstance().removeFlingListener(this);
    }
	
	boolean isUIThread() {
		// Compares against the handler's looper thread, which is the main thread only when the
		// handler was built on the main looper.
		return Thread.currentThread().getId() == mHandler.getLooper().getThread().getId();
	}
	
	static class LoadImageRunnable implements Runnable {
		FlingDrawableLoader mFlingDrawableLoader;
		LoadImageRunnable(FlingDrawableLoader loader) {
			mFlingDrawableLoader = loader;
		}
		
		@Override
		public void run() {
			// Drains the shared list into a local copy before dispatching, so loads queued during
			// dispatch stay in mLoadingParams for a later batch.
			List<LoadParams> loadingParams = new ArrayList<LoadParams>();
			IViewDrawableLoader loader = mFlingDrawableLoader.mDrawableLoader;
			while(mFlingDrawableLoader.mLoadingParams.size() > 0) {
				loadingParams.add(mFlingDrawableLoader.mLoadingParams.remove(0));
			}
			for(LoadParams p : loadingParams) {
				if(p.mBackground) {
					loader.startBackgroundImageLoader(p.mView, p.mUrl, p.mHttpHeaderMaker, p.mNeedCache);
				} else {
					loader.startImageLoader(p.mView, p.mUrl, p.mHttpHeaderMaker, p.mNeedCache);
				}
			}
		}
	}
	
	static class LoadParams {
		View mView;
		String mUrl;
		IHttpHeaderMaker mHttpHeaderMaker;
		boolean mNeedCache;
		boolean mBackground;
		LoadParams(View v, String url, IHttpHeaderMaker header_maker, boolean needcache, boolean background) {
			mView = v;
			mUrl = url;
			mHttpHeaderMaker = header_maker;
			mNeedCache = needcache;
			mBackground = background; 
		}
	}
	
	static class ScheduleLoadRunnable implements Runnable {
		FlingDrawableLoader mFlingDrawableLoader;
		LoadParams mLoadParams;
		ScheduleLoadRunnable(FlingDrawableLoader loader, LoadParams loadparams) {
			mFlingDrawableLoader = loader;
			mLoadParams = loadparams;
		}
		
		@Override
		public void run() {
			List<LoadParams> loadingParams = mFlingDrawableLoader.mLoadingParams;
			Handler handler = mFlingDrawableLoader.mHandler;
			LoadImageRunnable loadImageRunnable = mFlingDrawableLoader.mLoadImageRunnable;
			boolean replaced = false;
			for(LoadParams p : loadingParams) {
				// A newer request for the same view and flag overwrites the queued one in place,
				// so only the latest URL is loaded and the entry keeps its position.
				if(mLoadParams.mView == p.mView && mLoadParams.mBackground == p.mBackground ) {
					p.mUrl = mLoadParams.mUrl;
					p.mHttpHeaderMaker = mLoadParams.mHttpHeaderMaker;
					p.mNeedCache = mLoadParams.mNeedCache;
					replaced = true;
					break;
				}
			}
			if(!replaced) {
				loadingParams.add(mLoadParams);
			}
			// Registers on every request, so a fling ending can flush the batch early.
			FlingObserver.getInstance().addFlingListener(mFlingDrawableLoader);
			handler.postDelayed(loadImageRunnable, MAX_FLING_DURATION);
		}
	}
}
