/*
 * Footer-style row that shows either a loading panel or an error panel with a retry button, chosen
 * by mShowLoading.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elmero.uiframe.R;

public class DynLoadingItem extends AbstractListItemData {
	Activity mCallerActivity;
	/**
	 * Holds the most recently inflated view, replaced on every getView call.
	 */
	View mCreatedView;
	/**
	 * Defaults to false, so the error panel shows until setShowLoading(true); a change only
	 * reaches the views on the next updateView.
	 */
	boolean mShowLoading;
	View.OnClickListener mOnClickListener;
	
	public DynLoadingItem(Activity activity){
		mCallerActivity = activity;
	}
	
	public void setOnClickListener(View.OnClickListener onclick_listener){
		mOnClickListener = onclick_listener;
	}
	
	public void setShowLoading(boolean showLoading){
		mShowLoading = showLoading;
	}
	
	public View getCreatedView(){
		return mCreatedView;
	}
	
	@Override
	public View getView(int position, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mCallerActivity);
		mCreatedView = inflater.inflate(R.layout.uif_dyn_loadingitem, parent, false);
		updateView(mCreatedView, position, parent);
		return mCreatedView;
	}

	@Override
	public void updateView(View convertView, int position, ViewGroup parent) {
		View retrybtn = convertView.findViewById(R.id.imageButton_retry);
		// The retry listener is attached only when both the button and a listener exist, and it is
		// never cleared here.
		if (retrybtn != null && mOnClickListener != null){
			retrybtn.setOnClickListener(mOnClickListener);
		}
		
		View loadingView = convertView.findViewById(R.id.linearLayout_loadingitem);
		View errView = convertView.findViewById(R.id.linearLayout_loaderroritem);
		// A missing panel is skipped, so layouts that lack one still bind.
		if (mShowLoading){
			if (errView != null){
				errView.setVisibility(View.GONE);
			}
			if( loadingView != null){
				loadingView.setVisibility(View.VISIBLE);
			}
		}
		else{
			if (errView != null){
				errView.setVisibility(View.VISIBLE);
			}
			if (loadingView != null){
				loadingView.setVisibility(View.GONE);
			}
		}
	}
}
