/*
 * Draws icon glyphs from an icon font as layered text. Each view state has a list of glyph and
 * color pairs: the first is shown as the TextView's own text, and every following pair is drawn
 * over it at the same baseline and left padding. The list in use follows the selected state, then
 * pressed, then normal, falling back to normal when the chosen list is null, and every drawable
 * state change re-applies it. The typeface comes either from an asset url or from a remote url
 * loaded by DataLoader, whose TypefaceParser stores the font file and sets the typeface on the
 * main thread.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;

import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.ICachedUrlManager;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.loader.db.CachedUrlItem;
import elmero.util.AspLog;
import elmero.util.FileUtil;
import elmero.util.StorageSelector;
import elmero.util.Utils;

public class IconFontView extends TextView {
	private static final String TAG = "IconFontView";
	private List<FontElement>	mNormalFonts;
	private List<FontElement>	mPressedFonts;
	private List<FontElement>	mSelectedFonts;
	
	public IconFontView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public IconFontView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public IconFontView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconFontView(Context context) {
		super(context);
	}
	
	/**
	 * One glyph layer with its text and ARGB color. A nonzero color without an alpha byte is made
	 * opaque, so 0x00FF0000 becomes 0xFFFF0000, while 0 stays 0.
	 */
	public static class FontElement {
		CharSequence	font;
		int				color;
		
		public FontElement(CharSequence _font, int _color) {
			font = _font;
			if ( _color != 0 && (_color&0xff000000) == 0 ) {
				_color |= 0xff000000;
			}
			color = _color;
		}
	}
	
	/**
	 * The lists are stored as given, and the first layer of the current state is applied right
	 * away.
	 */
	public void setFonts( List<FontElement> normal_fonts, List<FontElement> selected_fonts, List<FontElement> pressed_fonts ){
		mNormalFonts = normal_fonts;
		mSelectedFonts = selected_fonts;
		mPressedFonts = pressed_fonts;
		
		drawFirstLevel();
	}
	
	/**
	 * Asset urls are read synchronously from the app's assets, and other urls load through
	 * DataLoader; a string that is neither is ignored.
	 */
	public void setTypeface(String url) {
		if ( Utils.isAssetUrl(url) ) {
			try {
				// The asset prefix and any query string are cut off, and stripAnchor removes the
				// anchor, before the remaining path is opened.
				int index = url.indexOf('?');
				String path;
				if ( index > 0 ) {
					path = Utils.stripAnchor(Utils.stripAnchor(url.substring("file:///android_asset/".length(), index)));
				}
				else {
					path = Utils.stripAnchor(url.substring("file:///android_asset/".length()));
				}
				Typeface tf = Typeface.createFromAsset(getContext().getAssets(), path );
				setTypeface(tf);
			} catch ( Exception e ) {
				AspLog.e(TAG, "setTypeface url=" + url + ", fail. reason=" + e );
			}
		}
		else if ( Utils.isUrlString(url)) {
			DataLoader loader = DataLoader.getDefault(getContext());
			loader.loadUrl(url, (String)null, (IHttpHeaderMaker)null, (AbstractDataParser)new TypefaceParser(this));
		}
	}
	
	/**
	 * Applies the first layer of the current state's list as the text and text color; an empty
	 * list leaves the text unchanged.
	 */
	private void drawFirstLevel(){
		List<FontElement> cur_fonts;
		if ( isSelected() ){			
			cur_fonts = mSelectedFonts;
		}
		else if ( isPressed() ){			
			cur_fonts = mPressedFonts;
		}
		else {
			cur_fonts = mNormalFonts;
		}
		
		if ( cur_fonts == null ){
			cur_fonts = mNormalFonts;
		}
		if ( cur_fonts != null && cur_fonts.size() > 0 ){
			FontElement font = cur_fonts.get(0);
			setText(font.font);
			setTextColor(font.color);
		}
	}
	
	/**
	 * Pressed and selected changes arrive here, so the base layer is switched and the overlay
	 * layers are redrawn for the new state.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		drawFirstLevel();
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas){
		
		List<FontElement> fonts;
		if ( isSelected() ){
			fonts = mSelectedFonts;
		}
		else if ( isPressed() ){
			fonts = mPressedFonts;
		}
		else {
			fonts = mNormalFonts;
		}
		
		if ( fonts == null ){
			fonts = mNormalFonts;
		}
		
		// The first layer's color is set on the shared paint before super.onDraw, so the base text
		// is drawn in that color.
		TextPaint paint = getPaint();
		if ( fonts != null && fonts.size() > 0 ){
			FontElement font = fonts.get(0);
			paint.setColor(font.color);
		}
		super.onDraw(canvas);
		
        // Overlay layers need a baseline; when the view reports none, the view's top is used
        // instead.
        int baseline = getBaseline();
        if ( baseline == -1 ){
        	baseline = getTop();
        }
        
        int xoffset = getCompoundPaddingLeft();
        
		// Layers after the first are drawn over the base text with the same paint, only the color
		// changing from layer to layer.
		if ( fonts != null && fonts.size() > 1 ){
			for ( int k=1; k<fonts.size(); k++ ){
				FontElement font = fonts.get(k);
				
				paint.setColor(font.color);
				CharSequence text = font.font;
	            canvas.save();
	        	canvas.drawText(text, 0, text.length(), xoffset, baseline, paint);
	        	canvas.restore();
			}
		}
	}
	
	/**
	 * Receives the font data requested by setTypeface(String) and turns it into a local file path
	 * for Typeface.createFromFile.
	 */
	static class TypefaceParser extends AbstractDataParser {
		IconFontView	mOwner;
		/**
		 * Counts retries for this parser. The same instance is passed back on each retry, so the
		 * limit of 3 covers all attempts.
		 */
		private int		mTryCount;
		
		TypefaceParser(IconFontView owner) {
			mOwner = owner;
			mTryCount = 0;
		}

		@Override
		public void doParse(String url, HttpResponse httpresp, InputStream is,
				String postData) {
			if (is != null) {
				String filepath = null;
				// A null response means the data came from a local source. A file url gives the
				// path directly; otherwise the file recorded for the url in the url cache is used.
				if ( httpresp == null ) {
					if ( Utils.isFileUrl(url) ) {
						filepath = url.substring("file://".length());
					}
					else {
						ICachedUrlManager cachedUrlManager = DataLoader.getCachedUrlManager(mOwner.getContext());
						CachedUrlItem urlItem = cachedUrlManager.findUrl(url);
						if(urlItem != null) {
							filepath = urlItem.mFileName;
						}
						else {
							//should not come here.
							AspLog.e(TAG, "load Typeface fail, it is impossible!" );
						}
					}
				}
				else {
					// Network data is written to a new temporary .ttf file in the cache directory,
					// and that file is registered in the url cache under the url.
					try {
						//This is a network request, and this data need to be cached
						String cachefilepath = getCacheFilePath();
						if ( cachefilepath != null ) {
							File path_dir = new File(cachefilepath);
							if ( ! path_dir.exists() ) {
								path_dir.mkdirs();
							}
							
							// Temp file creation is serialized on the class, and the name prefix
							// carries the thread id in hex.
							synchronized( IconFontView.class ) {
								long threadid = Thread.currentThread().getId();
								path_dir = File.createTempFile("rbx" + Long.toHexString(threadid), ".ttf", path_dir );
							}
							
							FileUtil.saveInputStreamToFile(is, path_dir );
							
							ICachedUrlManager cm = DataLoader.getCachedUrlManager(mOwner.getContext());
							cm.updateCache(url, path_dir.getPath(), Long.MAX_VALUE);
							filepath = path_dir.getAbsolutePath();
						}
						else {
							AspLog.e(TAG, "getCacheFilePath fail!" );
						}
					} catch (Exception e) {
						AspLog.e(TAG, "load Typeface fail. reason=" + e );
					}
				}
				if ( filepath != null ) {
					setTypefaceInUIThread(filepath);
				}
				else {
					AspLog.e(TAG, "load Typeface fail." );
				}
			}
			else{
				// With no stream, the load is retried up to 3 times, 2 seconds apart, and only
				// while the view is attached. The sleep blocks whatever thread runs this callback.
				if ( mTryCount < 3 && mOwner.isAttachedToWindow() ) {
					//try again!
					mTryCount++;
					try {
						AspLog.w(TAG, "load Typeface fail, try again trycount=" + mTryCount );
						Thread.sleep(2000);
						if ( mOwner.isAttachedToWindow() ) {
							DataLoader loader = DataLoader.getDefault(mOwner.getContext());
							loader.loadUrl(url, (String)null, (IHttpHeaderMaker)null, this);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		
		/**
		 * Protected so a subclass can choose another directory; a separator is appended to the
		 * directory name.
		 */
		protected String getCacheFilePath() {
			return StorageSelector.getInstance().getCacheDirectory() + File.separator;
		}
		
		/**
		 * The typeface is always set from a runnable posted to the main looper; a file that cannot
		 * be read as a font is logged.
		 */
		private void setTypefaceInUIThread(final String filepath) {
			Runnable action = new Runnable() {

				@Override
				public void run() {
					Typeface tf;
					try {
						tf = Typeface.createFromFile(filepath);
						mOwner.setTypeface( tf );
					} catch (Exception e) {
						AspLog.e(TAG, "createFromFile fail, path=" + filepath + ",reason=" + e );
					}
				}
			};
			
			Handler handler = new Handler(mOwner.getContext().getMainLooper());
			handler.post(action);
		}
	}
}
