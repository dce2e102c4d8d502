/*
 * ImageView that keeps reference counts in BitmapReference for the bitmap or
 * RecycledAnimationDrawable it shows. Each setter releases the previous bitmap, clears
 * mPrevDrawable through recycleDrawable and counts the new image, so one shown image holds one
 * reference. finalize releases what is still held. Drawing exceptions are logged instead of
 * thrown, and animated drawables are started when drawn.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import elmero.imageloader.BitmapReference;
import elmero.util.AspLog;
import elmero.util.drawable.RecycledAnimationDrawable;
import elmero.widget.IRecycledImageView;

public class RecycledImageView extends ImageView implements IRecycledImageView {
	private final String TAG =getClass().getSimpleName();
	
	
	/**
	 * Bitmap whose reference this view holds; null when none is counted.
	 */
	private Bitmap mPrevBitmap = null;
	/**
	 * Last drawable passed to setImageDrawable; it is counted only when it is a
	 * RecycledAnimationDrawable.
	 */
	private Drawable mPrevDrawable = null;

	public RecycledImageView(Context context) {
		super(context);
	}

	public RecycledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public RecycledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	void recycleDrawable()
	{
		// Only RecycledAnimationDrawable is counted. Any drawable is forgotten, so setting it
		// again later shows it.
		if(mPrevDrawable!=null)
		{
			
			if(mPrevDrawable instanceof RecycledAnimationDrawable)
			{				
				BitmapReference.releaseRefenece((RecycledAnimationDrawable)mPrevDrawable);
			}
			mPrevDrawable = null;
		}		
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Releasing only for a different bitmap, and returning early for the same one, stops a
		// repeated set from counting twice.
		if(mPrevBitmap!=null && mPrevBitmap!=bm)
		{
			int count = BitmapReference.releaseRefenece(mPrevBitmap);
			// A count at or below 0 only adds a log line here.
			if(count<=0)
			{
				AspLog.i(TAG, "setImageBitmap recycle oldbitmap");
			}
			mPrevBitmap = null;
		}
		else if(mPrevBitmap==bm&&bm!=null)
		{
			return;
		}
		
		// The previous drawable is released before the new bitmap is recorded.
		recycleDrawable();
		
		mPrevBitmap = bm;
		
		try
		{
			if(bm!=null)
			{
				BitmapReference.addReference(mPrevBitmap);
				super.setImageBitmap(bm);
			}
			else
			{
				// A null bitmap shows a transparent drawable and leaves mPrevBitmap null.
				super.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			
		}
		catch(Exception e){
			e.printStackTrace();			
		}
	}

	@Override
	public void setImageDrawable(Drawable d) {
		if(d!=mPrevDrawable)
		{
			if(mPrevBitmap!=null)
			{
				Bitmap oldbm = null;
				// A BitmapDrawable that wraps the bitmap already held keeps that bitmap's
				// reference instead of releasing it.
				if(d!=null&&d instanceof BitmapDrawable)
				{
					oldbm = ((BitmapDrawable)d).getBitmap();
				}
				if(mPrevBitmap!=oldbm)
				{
					int count = BitmapReference.releaseRefenece(mPrevBitmap);
					if(count<=0)
					{
						AspLog.i(TAG, "setImageDrawable recycle oldbitmap");					
					}
					mPrevBitmap = null;					
				}		
			}

			recycleDrawable();
						
			mPrevDrawable = d;
			if(mPrevDrawable instanceof RecycledAnimationDrawable)
			{
				BitmapReference.addReference((RecycledAnimationDrawable)mPrevDrawable);
			}
			try {
				super.setImageDrawable(d);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setImageResource(int resId) {
		boolean set = false;

		try
		{
			if(mPrevBitmap!=null)
			{
				Drawable dw = getDrawable();
				int count = BitmapReference.releaseRefenece(mPrevBitmap);
				if(count<=0)
				{
					AspLog.i(TAG, "setImageResource recycle oldbitmap");					
				}
				// The resource is applied here only when the shown drawable wraps the released
				// bitmap; set prevents a second super call below.
				if(dw!=null && dw instanceof BitmapDrawable)
				{
					Bitmap bm = ((BitmapDrawable)dw).getBitmap();
					if(bm==mPrevBitmap)
					{
						super.setImageResource(resId);
						set = true;
					}						
				}
				mPrevBitmap = null;								
			}
			
			recycleDrawable();
			
			if(!set)
			{
				super.setImageResource(resId);
			}				
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		try
		{
			super.draw(canvas);
		}
		catch (Exception e) {
			AspLog.e(TAG, "draw exception,reason="+e);
		}		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mPrevDrawable!=null)
		{
			// A stopped RecycledAnimationDrawable is started again on every draw pass.
			if(mPrevDrawable instanceof RecycledAnimationDrawable)
			{
				AnimationDrawable animDrawable = (AnimationDrawable)mPrevDrawable;
				if(animDrawable.isRunning()==false)
				{
					animDrawable.start();
				}
			}
		}
		
		try
		{
			super.onDraw(canvas);
		}
		catch (Exception e) {
			AspLog.e(TAG, "onDraw exception,reason="+e);
		}
	}

	
	@Override
	protected void finalize() throws Throwable {
		int count = 0;
		if(mPrevBitmap!=null)
		{
			count = BitmapReference.releaseRefenece(mPrevBitmap);
			AspLog.i(TAG, "finalize recycle oldbitmap count="+count);	
			mPrevBitmap = null;
		}	
		
		if(mPrevDrawable!=null)
		{	
			if(mPrevDrawable instanceof RecycledAnimationDrawable)
			{
				count = BitmapReference.releaseRefenece((RecycledAnimationDrawable)mPrevDrawable);
				AspLog.i(TAG, "finalize recycle RecycledAnimationDrawable count="+count);	
				mPrevDrawable = null;
			}
		}
		super.finalize();
	}
}
