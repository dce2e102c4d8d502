/*
 * Scales a loaded Bitmap down to its target view by the same rules as ListViewDrawableListener,
 * and tags URLs with the size limits.
 */
package elmero.imageloader;

import android.graphics.Bitmap;
import android.view.View;

import elmero.util.AspLog;

/**
 * ListView的图标变化回调
 *
 */
public class ListViewImageListener implements BaseViewImageLoader.ViewImageListener {
	String TAG = "AppListViewImageListener";
	int mMaxWidth = 0;
	int mMaxHeight = 0;
	public ListViewImageListener(int maxwidth, int maxheight) {
		super();
		mMaxWidth = maxwidth;
		mMaxHeight = maxheight;
	}
	
	@Override
	public Bitmap onViewImagePrepare(View view, Bitmap bitmap) {
		// Returns null both for a null input and when no scaling is needed; RoundImageListener
		// falls back to its own bitmap in that case. The input is never recycled here.
		Bitmap outbmp = null;

		if(bitmap == null) {
		} else {
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			int vw = view.getWidth();
			int vh = view.getHeight();
			if(vw <= 0)
				vw = mMaxWidth;
			if(vh <= 0)
				vh = mMaxHeight;
			float wscale = bw/(float)vw;
			float hscale = bh/(float)vh;
			if((wscale > 1.4f || hscale > 1.4f) || ((bw > mMaxWidth || bh > mMaxHeight)
					&& (bw > vw && bh > vh))) {
				AspLog.i(TAG, "onViewImagePrepare bw="+bw+",bh="+bh+",vw="+vw+",vh="+vh);
				// Stretches to exactly vw by vh without keeping the aspect ratio, with filtering
				// off.
				outbmp = Bitmap.createScaledBitmap(bitmap, vw, vh, false);
			}
		}
		return outbmp;
	}

	@Override
	public void onViewImageChanged(View view, Bitmap set_bmp, boolean success) {
	}

	@Override
	public String getReferenceTag(String url) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(mMaxWidth)).append('x').append(String.valueOf(mMaxHeight));
		return new StringBuilder(String.valueOf(url)).append(":").append(sb.toString()).toString();
	}

}
