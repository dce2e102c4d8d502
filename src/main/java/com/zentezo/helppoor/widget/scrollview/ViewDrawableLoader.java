/*
 * Extends BaseViewDrawableLoader without adding behaviour. Each constructor forwards its arguments
 * unchanged, and both image-start methods delegate straight to the base implementation. The only
 * local decision is getBaseUrl, which returns null.
 */
package com.zentezo.helppoor.widget.scrollview;

import android.content.Context;
import android.view.View;

import elmero.imageloader.BaseViewDrawableLoader;
import elmero.loader.dataloader.IHttpHeaderMaker;

public class ViewDrawableLoader extends BaseViewDrawableLoader {
	private IHttpHeaderMaker mDefaultHeaderMaker = null;

	public ViewDrawableLoader(Context ctx) {
		super(ctx);
	}

	public ViewDrawableLoader(Context ctx, boolean useSystemUi) {
		super(ctx, useSystemUi);
	}

	public ViewDrawableLoader(Context ctx, ViewDrawableListener listener) {
		super(ctx, listener);
	}

	public ViewDrawableLoader(Context ctx, ViewDrawableListener listener, boolean useSystemUi) {
		super(ctx, listener, useSystemUi);
	}

	/**
	 * Returns null on every call, so this loader supplies no base URL to the base class.
	 */
	@Override
	public String getBaseUrl() {
		return null;
	}

	/**
	 * Passes the view, URL, header maker and cache flag through unchanged.
	 */
	@Override
	public void startImageLoader(View targetView, String picUrl,
			IHttpHeaderMaker headerMaker, boolean isUseCache) {
		super.startImageLoader(targetView, picUrl, headerMaker, isUseCache);
	}

	@Override
	public void startBackgroundImageLoader(View targetView, String picUrl,
			IHttpHeaderMaker headerMaker, boolean isUseCache) {
		super.startBackgroundImageLoader(targetView, picUrl, headerMaker,
				isUseCache);
	}
}
