/*
 * Turns a loader response or a cached stream into a Bitmap or GIF Drawable and reports each
 * outcome, success or failure, through the subclass's onBitmapLoad. doParse takes the HTTP path
 * when a response is given and the cache path otherwise. Both paths bound decoding by the desired
 * size, or by the screen size read at construction when that size is unset. GIF data is tried
 * first with GifDecoder, and BitmapLoader.decodeBitmap is the fallback. Cached data may begin with
 * the DisturbCodeOutputStream marker, whose length is skipped before decoding.
 */
package elmero.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.kxml2.wap4asp.wml.WmlcInputStream;

import elmero.internal.util.IoUtils;
import elmero.loader.dataloader.AbstractDataParser;
import elmero.util.AspLog;
import elmero.util.StreamUtil;

public abstract class BitmapBaseParser extends AbstractDataParser{

	protected int mDesiredWidth;
	protected int mDesiredHeight;
	protected byte[] mBitmapData;

	private Context mContext;
	private int mMaxWidth;
	private int mMaxHeight;
	private final String TAG = "BitmapBaseParser";
	protected boolean mBeCancel = false;
	
	/**
	 * Screen dimensions are captured once here and serve as the decode bound whenever either
	 * desired dimension is not positive.
	 */
	BitmapBaseParser(Context context){
		mContext = context;
		Resources r = context.getResources();
		DisplayMetrics dm = r.getDisplayMetrics();
		mMaxWidth = dm.widthPixels;
		mMaxHeight = dm.heightPixels;
	}

	/**
	 * If either value is 0 or below, every handler falls back to the screen size for both
	 * dimensions; for example (0, 200) decodes against the full screen.
	 */
	public void setDesiredSize(int width, int height) {
		mDesiredWidth = width;
		mDesiredHeight = height;
	}

	protected byte[] getBitmapData() {
		return mBitmapData;
	}

	public abstract void onBitmapLoad(Bitmap bitmap, Drawable drawable, String errorString, boolean bIncomplete);

	@Override
	public void onPrepare(){
		super.onPrepare();
		// Reset on each prepare so that a cancel from an earlier load does not carry over.
		mBeCancel = false;
	}
	
	@Override
	public void cancel() {
		super.cancel();
		mBeCancel = true;

	}
	
	@Override
	public void doParse(String url, HttpResponse respone, InputStream input, String orginData) {

		try {
			if (respone != null) {
				handleHttpResp(url, respone, input, orginData);

			} else {
				handleCacheData(input);
			}
		} catch (Exception ex) {
			// Any exception from either handler is reported with its text through onBitmapLoad
			// after a garbage-collection request.
			System.gc();
			ex.printStackTrace();
			onBitmapLoad(null, null, ex.toString(), false);
		} catch (Error e) {
			// Every Error, whatever its kind, is reported with the fixed text "Out of memory".
			System.gc();
			e.printStackTrace();
			onBitmapLoad(null, null, "Out of memory", false);
		}
	}

	private void handleHttpResp(String url, HttpResponse respone, InputStream input,
			String orginData) {
		String errorString = null;
		StatusLine status = respone.getStatusLine();
		// Only a 200 status with a non-null stream is decoded; anything else goes to the else
		// branch, which builds an error message.
		if (input != null && status != null && status.getStatusCode() == HttpStatus.SC_OK) {
			Header ContentEncoding = respone.getFirstHeader("Content-Encoding");
			String contentEncodingstr = "";
			if (ContentEncoding != null) {
				contentEncodingstr = ContentEncoding.getValue();
			}

			Header ContentType = respone.getFirstHeader("Content-Type");
			String contentTypestr = "";
			if (ContentType != null) {
				contentTypestr = ContentType.getValue();
			}

			// Marks that input now refers to a wrapper created here, which the finally block
			// closes; the caller's original stream is left open.
			boolean bNewStream = false;
			// gzip is checked first, so a gzipped WMLC body is only unzipped and not
			// WMLC-unwrapped. A failure to wrap records the message and skips decoding.
			if (contentEncodingstr.lastIndexOf("gzip") > -1) {
				try {
					input = new GZIPInputStream(input);
					bNewStream = true;
				} catch (IOException e) {
					e.printStackTrace();
					errorString = e.getMessage();
				}

			} else if (contentTypestr.lastIndexOf("application/vnd.wap.wmlc") > -1) {
				try {
					input = new WmlcInputStream(input);
					bNewStream = true;
				} catch (Exception e) {
					e.printStackTrace();
					errorString = e.getMessage();
				}
			}

			try {
				if (errorString == null) {
					mBitmapData = StreamUtil.getInputStreamBytes(input);

					BitmapLoader.Size maxSize = new BitmapLoader.Size(mDesiredWidth, mDesiredHeight);
					if(mDesiredWidth <= 0 || mDesiredHeight <= 0){
						maxSize.width = mMaxWidth;
						maxSize.height = mMaxHeight;
					}
					Drawable drawable = null;
					// The HTTP path looks for a GIF at offset 0, because no marker prefix is
					// stripped here.
					if(GifDecoder.isGif(mBitmapData, 0)){
						GifDecoder gifDecoder = new GifDecoder();
						int status2 = gifDecoder.read(mBitmapData, 0);
						// A non-zero read status leaves drawable null, so the same bytes are
						// retried as a still bitmap.
						if(0 == status2){
							drawable = gifDecoder.getDrawable(mContext);
						}
					}
                    if(drawable == null){
                        Bitmap bitmap = BitmapLoader.decodeBitmap(mBitmapData, maxSize, null, false);
                        if (bitmap == null) {
                            String temp = null;
                            try {
                                // The raw bytes are turned into text for the error message, which
                                // shows what the server sent when it was not an image.
                                temp = new String(mBitmapData);
                            } catch (Exception e) {
                            }
                            errorString = "decode1 fail, rawdata=" + temp;

                            if (AspLog.isPrintLog) {
                                Header[] headers = respone.getAllHeaders();
                                AspLog.h(TAG, "RespHeader1", headers);
                            }
                        }
                        onBitmapLoad(bitmap, null, errorString, false);
                    }else{
                    	Bitmap bitmap = null;
                        // Only an AnimationDrawable whose first frame is a BitmapDrawable yields a
                        // bitmap; otherwise bitmap stays null while the drawable is still
                        // delivered.
                        if (drawable instanceof AnimationDrawable){
                        	AnimationDrawable animdw = (AnimationDrawable) drawable;
                        	Drawable frameDrawable = animdw.getFrame(0);
                        	if(frameDrawable != null && (frameDrawable instanceof BitmapDrawable)){
                                bitmap = ((BitmapDrawable)frameDrawable).getBitmap();
                        	}
                        }
                        onBitmapLoad(bitmap, drawable, errorString, false);
                    }
				} else {
					onBitmapLoad(null, null, errorString, false);

				}
			} catch (Exception e) {
				errorString = e.getMessage();

				onBitmapLoad(null, null, errorString, false);

			} catch (Error e) {
				errorString = e.getMessage();

				onBitmapLoad(null, null, errorString, false);

			} finally {
				if (bNewStream) {
					IoUtils.closeQuietly(input);
				}
				
				// Dropping the byte array after every outcome stops the parser from holding image
				// data between loads.
				mBitmapData = null;
			}

		} else {
			String msg;
			if (input == null) {
				// Prefers the loader's own error text and falls back to a fixed message when that
				// text is empty.
				msg = getErrorString();
				if (msg == null || msg.length() == 0) {
					msg = "InputStream is null1";
				}
			} else if (status == null) {
				msg = "Http StatusLine is null";
			} else {
				msg = "Http Status=" + status.getReasonPhrase();
			}

			onBitmapLoad(null, null, msg, false);

			if (AspLog.isPrintLog) {
				AspLog.w(TAG, "doParse fail,ur=" + url + ",reason=" + msg);
			}
		}
	}

	private void handleCacheData(InputStream input) {
		if (input != null) {
			// Streams that support mark are decoded in place; others are first read fully into
			// mBitmapData.
			if (input.markSupported()) {
				handleMarkInputStream(input);
			} else {
				handleNonMarkInputStream(input);
			}
		} else {
			String msg = getErrorString();
			if (msg == null || msg.length() == 0) {
				msg = "InputStream2 is null";
			}
			onBitmapLoad(null, null, msg, false);
		}
	}

	private void handleNonMarkInputStream(InputStream input) {
		String errorString = null;

		mBitmapData = StreamUtil.getInputStreamBytes(input);
		BitmapLoader.Size maxSize = new BitmapLoader.Size(mDesiredWidth, mDesiredHeight);
		if(mDesiredWidth <= 0 || mDesiredHeight <= 0){
			maxSize.width = mMaxWidth;
			maxSize.height = mMaxHeight;
		}
		
		Drawable drawable = null;
		// The marker check and its length set the offset where the image starts, so GIF detection
		// and decoding skip the marker bytes.
		boolean found = DisturbCodeOutputStream.isDisturbCodeMatched(mBitmapData);
		int discount = 0;
		if (found) {
			discount = DisturbCodeOutputStream.getDisturbCodeLength();
		}
		if(GifDecoder.isGif(mBitmapData, discount)){
			GifDecoder gifDecoder = new GifDecoder();
			int status2 = gifDecoder.read(mBitmapData, discount);
			if(0 == status2){
				drawable = gifDecoder.getDrawable(mContext);
			}
		}
		if(drawable == null){

			Bitmap bitmap = null;
			try {
				bitmap = BitmapLoader.decodeBitmap(mBitmapData, maxSize, null, true);
				// The byte array is released as soon as decoding finishes, before the callback
				// runs.
				mBitmapData = null;
			} catch (Exception e) {
				mBitmapData = null;
				System.gc();
				e.printStackTrace();
			}
			if (bitmap == null) {
				errorString = "decode2 fail";
			}

			// Still bitmaps from the cache are reported with the last flag set to true, and GIF
			// drawables with false.
			onBitmapLoad(bitmap, null, errorString, true);
        }else{
			mBitmapData = null;
        	Bitmap bitmap = null;
            if (drawable instanceof AnimationDrawable){
            	AnimationDrawable animdw = (AnimationDrawable) drawable;
            	Drawable frameDrawable = animdw.getFrame(0);
            	if(frameDrawable != null && (frameDrawable instanceof BitmapDrawable)){
                    bitmap = ((BitmapDrawable)frameDrawable).getBitmap();
            	}
            }
            onBitmapLoad(bitmap, drawable, errorString, false);
        }
	}

	private void handleMarkInputStream(InputStream input) {
		String errorString = null;

		BitmapLoader.Size maxSize = new BitmapLoader.Size(mDesiredWidth, mDesiredHeight);
		if(mDesiredWidth <= 0 || mDesiredHeight <= 0){
			maxSize.width = mMaxWidth;
			maxSize.height = mMaxHeight;
		}
		Drawable drawable = null;
		// The stream itself goes through the marker check, the GIF check and decoding without a
		// byte-array copy, so mBitmapData stays unset on this path.
		boolean found = DisturbCodeOutputStream.isDisturbCodeMatched(input);
		int discount = 0;
		if (found) {
			discount = DisturbCodeOutputStream.getDisturbCodeLength();
		}
		
		if(GifDecoder.isGif(input, discount)){
			GifDecoder gifDecoder = new GifDecoder();
			int status2 = gifDecoder.read(input, discount);
			if(0 == status2){
				drawable = gifDecoder.getDrawable(mContext);
			}
		}
		if(drawable == null){

			Bitmap bitmap = null;
			try {
				bitmap = BitmapLoader.decodeBitmap(input, maxSize, null, true);
			} catch (Exception e) {
				System.gc();
				e.printStackTrace();
			}
			if (bitmap == null) {
				errorString = "decode2 fail";
			}

			onBitmapLoad(bitmap, null, errorString, true);
        }else{
        	Bitmap bitmap = null;
            if (drawable instanceof AnimationDrawable){
            	AnimationDrawable animdw = (AnimationDrawable) drawable;
            	Drawable frameDrawable = animdw.getFrame(0);
            	if(frameDrawable != null && (frameDrawable instanceof BitmapDrawable)){
                    bitmap = ((BitmapDrawable)frameDrawable).getBitmap();
            	}
            }
            onBitmapLoad(bitmap, drawable, errorString, false);
        }
	}


}
