/*
 * Scales a loaded BitmapDrawable down to its target view before display, and builds a reference
 * tag for each URL that includes the size limits.
 */
package elmero.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import elmero.util.AspLog;

/**
 * ListView的图标变化回调
 */
public class ListViewDrawableListener implements BaseViewDrawableLoader.ViewDrawableListener {
	String TAG = "ListViewDrawableListener";
	protected int mMaxWidth = 0;
	protected int mMaxHeight = 0;
	public ListViewDrawableListener(int maxwidth, int maxheight) {
		super();
		mMaxWidth = maxwidth;
		mMaxHeight = maxheight;
	}
	
	@Override
	public Drawable onViewDrawablePrepare(View view, Drawable drawable) {
		// Returns null for a null or non-bitmap drawable, the input itself when no scaling is
		// needed, or a new scaled BitmapDrawable.
		Drawable outdw = null;

		if(drawable == null) {
		} else if(!(drawable instanceof BitmapDrawable)) {
		} else {
			outdw = drawable;
			Bitmap oldbmp = ((BitmapDrawable)drawable).getBitmap();
			int bw = oldbmp.getWidth();
			int bh = oldbmp.getHeight();
			int vw = view.getWidth();
			int vh = view.getHeight();
			// An unmeasured view reports 0, so the maximum size stands in. If that is 0 too, the
			// scale is infinite and createScaledBitmap rejects the zero size.
			if(vw <= 0)
				vw = mMaxWidth;
			if(vh <= 0)
				vh = mMaxHeight;
			// Example with max 120x120 and a 100x100 view: a 200x200 bitmap scales on ratio (2.0 >
			// 1.4); 130x130 scales because it exceeds both the max and the view; with max 150x150,
			// 130x130 is kept.
			float wscale = bw/(float)vw;
			float hscale = bh/(float)vh;
			// 图片明显大于视图时缩放到视图大小
			if((wscale > 1.4f || hscale > 1.4f) || ((bw > mMaxWidth || bh > mMaxHeight)
					&& (bw > vw && bh > vh))) {
				AspLog.i(TAG, "onViewDrawablePrepare bw="+bw+",bh="+bh+",vw="+vw+",vh="+vh);
				Bitmap newbmp = Bitmap.createScaledBitmap(oldbmp, vw, vh, false);
				outdw = new BitmapDrawable(view.getResources(), newbmp);
			}
		}
		return outdw;
	}

	@Override
	public void onViewDrawableChanged(View view, Drawable set_dw, boolean success) {
		
	}
	
	@Override
	public String getReferenceTag(String url) {
		// Produces url:WxH, e.g. a.png:96x96, so the same URL gets distinct tags under different
		// size limits; a null url becomes the text null.
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(mMaxWidth)).append('x').append(String.valueOf(mMaxHeight));
		return new StringBuilder(String.valueOf(url)).append(":").append(sb.toString()).toString();
	}


}
