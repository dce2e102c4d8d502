/*
 * Turns every BitmapDrawable into a new rounded drawable sized from the maximum width and height,
 * and gives it a tag apart from unrounded results.
 */
package elmero.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import elmero.util.ImageUtil;

/**
 * 圆角的图标变化回调
 *
 */
public class RoundDrawableListener extends ListViewDrawableListener {

	public RoundDrawableListener(int maxwidth, int maxheight) {
		super(maxwidth, maxheight);
	}
	
	@Override
	public Drawable onViewDrawablePrepare(View view, Drawable drawable) {
		Drawable outdw = null;
		// For bitmaps, rounding replaces the parent's size check; any other drawable goes to the
		// parent, which returns null for it.
		if(drawable instanceof BitmapDrawable) {
			Bitmap oldbmp = ((BitmapDrawable)drawable).getBitmap();
			Bitmap roundbitmap = ImageUtil.getRoundedCornerBitmap(oldbmp, mMaxWidth, mMaxHeight);
			outdw = new BitmapDrawable(view.getResources(), roundbitmap);
		} else {
			outdw = super.onViewDrawablePrepare(view, drawable);
		}
		return outdw;
	}
	
	@Override
	public String getReferenceTag(String url) {
		// Example: a.png:96x96 becomes a.png:96x96_R, so rounded and plain results get separate
		// tags.
		String reftag = super.getReferenceTag(url);
		return new StringBuilder(reftag).append("_R").toString();
	}
}
