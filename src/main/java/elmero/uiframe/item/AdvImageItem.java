/*
 * Shows one advertisement row: a full-width image sized by a ratio, with an optional white slogan
 * label. Clicking the row opens the ad's url in a browser. getView builds the layout and then
 * calls updateView to bind the data, so recycled views go through updateView only. The fixed ids 1
 * and 2 are how updateView finds the image and the label inside a reused layout.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import elmero.imageloader.IViewDrawableLoader;
import elmero.uiframe.loader.ViewImageLoader;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.widget.RatioRecycledImageView;
import elmero.util.Utils;

public class AdvImageItem extends AbstractListItemData implements View.OnClickListener{
	static final int ID_IMGVIEW = 1;
	static final int ID_TEXTVIEW = 2;
	
	public static class AdvData{
		public int type;
		public String url;
		public String slogan;
		public String slogan2;
		public String picurl;
		public String contentId;
		public String buttontext;
		public String marktext;
		public long playbegintime;
		public long playendtime;
	}
	
	/**
	 * Ratio handed to RatioRecycledImageView and set again on each bind; it is 1.0 unless the
	 * four-argument constructor supplies another.
	 */
	double scale = 1.0;
	Activity mActivity;
	AdvData advData;
	IViewDrawableLoader mBitmapLoader;
	/**
	 * Starts at 0, so the placeholder image is set unless setDefaultImageId is given a negative
	 * id.
	 */
	int mDefImgResId;	
	
	/**
	 * These margins apply only to the slogan label, and only to views built by getView after they
	 * are set.
	 */
	int mLeftMargin;	
	int mTopMargin;
	int mRightMargin;
	int mBottomMargin;
	
	public AdvImageItem(Activity activity, AdvData adv,IViewDrawableLoader loader) {
		this(activity, adv, loader, 1.0);
	}
	
	public AdvImageItem(Activity activity, AdvData adv,IViewDrawableLoader loader, double scale) {
		mActivity = activity;
		this.scale = scale;
		this.advData = adv;
		mBitmapLoader = loader;	
		mLeftMargin = mTopMargin = mRightMargin = mBottomMargin = 0;
	}
	
	public void setDefaultImageId(int resid) {
		mDefImgResId = resid;
	}
	
	public void setMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		mLeftMargin = leftMargin;	
		mTopMargin = topMargin;
		mRightMargin = rightMargin;
		mBottomMargin = bottomMargin;
	}
	
	@Override
	public View getView(int position, ViewGroup parent) {
		RelativeLayout rayout = new RelativeLayout(mActivity);
		
		// With no advData the empty layout is returned without binding.
		if (advData != null) {
			//background image view
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			RatioRecycledImageView imgview = new RatioRecycledImageView(mActivity, scale);
			imgview.setId(ID_IMGVIEW);
			imgview.setScaleType(ImageView.ScaleType.FIT_XY);
			rayout.addView(imgview, params);
			// The label is created only when the slogan is non-empty at build time; updateView
			// handles a layout without it.
			if (!TextUtils.isEmpty(advData.slogan)) {
				//text view
				TextView textView = new TextView(mActivity);
				textView.setId(ID_TEXTVIEW);
				textView.setTextColor(Color.WHITE);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.leftMargin = mLeftMargin;
				textParams.rightMargin = mRightMargin;
				textParams.topMargin = mTopMargin;
				textParams.bottomMargin = mBottomMargin;
				rayout.addView(textView, textParams);			
			}
						
			updateView(rayout, position, parent);
		}		
		
		return rayout;
	}
	
	@Override
	public void updateView(View convertView, int position, ViewGroup parent) {
		convertView.setOnClickListener(this);
		
		ImageView imgview = (ImageView)convertView.findViewById(ID_IMGVIEW);
		// A recycled view may have been built with a different ratio, so the ratio is set again on
		// each bind.
		if (imgview instanceof RatioRecycledImageView) {
			((RatioRecycledImageView)imgview).setHWRatio(scale);
		}
		
		TextView textView = (TextView)convertView.findViewById(ID_TEXTVIEW);
		setImage(imgview, advData.picurl);
		if (textView != null) {
			if (!TextUtils.isEmpty(advData.slogan)) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(advData.slogan);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}

	void setImage(ImageView imgview, String imageurl) {
	    // Skips loading when ViewImageLoader reports the view already holds this url's bitmap, so
	    // rebinding the same row does not restart the load.
	    if (mBitmapLoader != null && !ViewImageLoader.isMyViewBitmap(imgview, imageurl)) {
    		if (mDefImgResId > -1) {
    			imgview.setImageResource(mDefImgResId);
    		}
    		mBitmapLoader.startImageLoader(imgview, imageurl, null, true);	    	
	    }
	}
	
	@Override
	public void onClick(View v) {
		// A url that Utils.isUrlString rejects makes the click do nothing; otherwise the browser
		// is launched with the slogan and the url.
		if (Utils.isUrlString(advData.url)) {
			LaunchUtil luitl = new LaunchUtil(mActivity);
			luitl.launchBrowser(advData.slogan, advData.url, null, false);
		}
	}

}
