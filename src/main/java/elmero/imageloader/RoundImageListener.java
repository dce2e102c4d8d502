/*
 * Crops each bitmap with ImageUtil.getCroppedCloudBitmap, then scales it like
 * ListViewImageListener.
 */
package elmero.imageloader;

import android.graphics.Bitmap;
import android.view.View;

import elmero.util.ImageUtil;

/**
 * ListView的图标变化回调
 */
public class RoundImageListener extends ListViewImageListener {

	public RoundImageListener(int maxwidth, int maxheight) {
		super(maxwidth, maxheight);
	}
	
	@Override
	public Bitmap onViewImagePrepare(View view, Bitmap bitmap) {
		Bitmap outbmp = null;

		Bitmap roundbitmap = ImageUtil
				.getCroppedCloudBitmap(bitmap);
		Bitmap newbitmap = super.onViewImagePrepare(view, roundbitmap);
		// The parent returns null when no scaling is needed, so the cropped bitmap is used as is.
		if (newbitmap == null) newbitmap = roundbitmap;
		// When a scaled copy replaced the cropped bitmap, the cropped intermediate is recycled
		// unless it is the caller's own bitmap.
		if (newbitmap != roundbitmap && roundbitmap != bitmap) {
			roundbitmap.recycle();
		}
		outbmp = newbitmap;

		return outbmp;
	}
	@Override
	public String getReferenceTag(String url) {
		String reftag = super.getReferenceTag(url);
		return new StringBuilder(reftag).append("_R").toString();
	}
}
