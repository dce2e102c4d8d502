/*
 * Animation whose frame bitmaps can all be freed in one call, after which draw does nothing.
 */
package elmero.util.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class RecycledAnimationDrawable extends AnimationDrawable {
	boolean mRecycled = false;

	@Override
	public void draw(Canvas canvas) {
		if (!mRecycled) {
			super.draw(canvas);
		} 
	}

	public void recycle() {
		// Stops first so no further frame is scheduled while the bitmaps are freed.
		stop();
		int num = getNumberOfFrames();
		for (int i = 0; i < num; i++) {
			Drawable dw = getFrame(i);
			if (dw != null && dw instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) dw).getBitmap();
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					// Set only when this call actually recycles a bitmap.
					mRecycled = true;
				}
			}
		}
	}

}
