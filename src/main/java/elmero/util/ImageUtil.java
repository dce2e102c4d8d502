/*
 * Shapes bitmaps by painting the source through a BitmapShader onto a fresh ARGB_8888 canvas, so
 * pixels outside the drawn shape stay transparent and the source bitmap is left unchanged. The
 * shader's local matrix maps source pixels onto the output: a scale for the rounded-corner
 * version, a shift for the circle crop.
 */
package elmero.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers.
 */
public class ImageUtil {

	/** The bitmap a BitmapDrawable shows; null for any other drawable. */
	public static Bitmap getBitmapFrom(Drawable drawable) {
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		return null;
	}

	/**
	 * A new width x height bitmap showing bitmap scaled to fill it, with corners rounded by a
	 * tenth of the shorter side. A size of 0 or less keeps the bitmap's own.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null)
			return null;
		int w = width > 0 ? width : bitmap.getWidth();
		int h = height > 0 ? height : bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		// Stretches the source to exactly w x h, each axis on its own: a 200x100 source drawn at
		// 100x100 gets scales 0.5 and 1.0, and the corner radius becomes 100 / 10 = 10.
		m.setScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		shader.setLocalMatrix(m);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		float radius = Math.min(w, h) / 10f;
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		return output;
	}

	/**
	 * A new square bitmap, as wide as the shorter side of bitmap, showing its centre cut to a
	 * circle; transparent outside the circle.
	 */
	public static Bitmap getCroppedCloudBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		// Shifts the shader so the centred square lands at the origin: a 300x200 source gives size
		// 200 and a shift of -50, 0, so columns 50 to 250 are shown.
		m.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(m);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}
}
