package elmero.imageloader;

import android.view.View;

import elmero.loader.dataloader.IHttpHeaderMaker;

/**
 * Loads images by URL into views, either as the image of an ImageView or as a view's background.
 */
public interface IViewDrawableLoader {
	/**
	 * Loads url into view (an ImageView's image). needcache keeps the image in the disk cache.
	 */
	void startImageLoader(View view, String url, IHttpHeaderMaker header_maker, boolean needcache);

	/**
	 * Loads url as view's background.
	 */
	void startBackgroundImageLoader(View view, String url, IHttpHeaderMaker header_maker, boolean needcache);

	/**
	 * Drops the loads of view held back during a fling (image or background, as given), except
	 * one for skip_url when that is the view's current URL.
	 */
	void stopFlingView(View view, boolean background, String skip_url);

	/**
	 * The URL relative image URLs are resolved against, or null.
	 */
	String getBaseUrl();
}
