/*
 * Base for list rows that build and rebind their own views, with an optional parent item and a
 * toggle mechanism. The click listener from setToggleOnClickListener calls toggleMe, which
 * forwards to the shared OnToggleListener. DefaultOnToggleListener keeps at most one item toggled
 * at a time.
 */
package elmero.uiframe.item;

import android.view.View;
import android.view.ViewGroup;

import elmero.uiframe.R;

public abstract class AbstractListItemData {
	public static interface OnToggleListener{
		void onToggle(AbstractListItemData object, View clickedView);
	}
	
	/**
	 * Example: click A opens A; click B closes A, then opens B; click B again closes B and clears
	 * the stored state.
	 */
	public static class DefaultOnToggleListener implements OnToggleListener{
		public AbstractListItemData mPrevItemData;
		public View mPrevWhichView;
		
		@Override
		public void onToggle(AbstractListItemData object, View clickedView) {
			if (mPrevItemData != null){
				
				// The previous view is passed only if its tag still names the previous item, since
				// a reused view may now belong to another item.
				Object tag = mPrevWhichView !=null ? mPrevWhichView.getTag(R.id.viewobj) : null;
				//prevItemData is a list item and should notify onToggle to dismiss UI
				mPrevItemData.onToggle(tag == mPrevItemData ? mPrevWhichView : null);
			}
			
			// Toggling the same item twice, or passing null, leaves nothing stored, so the next
			// toggle starts fresh.
			if (object != null  && mPrevItemData != object){
				object.onToggle(clickedView);
				
				mPrevItemData = object;
				mPrevWhichView = clickedView;
			}
			else{
				mPrevItemData = null;
				mPrevWhichView = null;
			}
		}
		
	}
	
	/**
	 * Returns a new listener on each call; items must share one instance to get the one-at-a-time
	 * behaviour.
	 */
	public static OnToggleListener getDefaultOnToggleListener() {
		return new DefaultOnToggleListener();
	}
	
	protected AbstractListItemData mParent;
	private OnToggleListener mOnToggleListener;
	
	public AbstractListItemData(){
		mOnToggleListener = null;
		mParent = null;
	}
	
	public AbstractListItemData(OnToggleListener onToggleListener){
		mOnToggleListener = onToggleListener;
		mParent = null;
	}

	public AbstractListItemData(AbstractListItemData parent){
		mOnToggleListener = null;
		mParent = parent;
	}
	
	public void setParent(AbstractListItemData parent){
		mParent = parent;
	}
	
	public AbstractListItemData getParent(){
		return mParent;
	}
	
	public abstract View getView(int position, ViewGroup parent);
	public abstract void updateView(View convertView, int position, ViewGroup parent);
	public boolean isEnabled(){return false;}
	public int getItemViewType(){return 0;}
	public boolean isSelected(){return false;}
	
	public void setToggleListener(OnToggleListener onToggleListener) {
		mOnToggleListener = onToggleListener;
	}
	
	/**
	 * Tags toggledView with this item under R.id.viewobj, the tag DefaultOnToggleListener checks
	 * later; clickedView must not be null.
	 */
	public void setToggleOnClickListener(View clickedView, View toggledView) {
		if (toggledView != null){
			toggledView.setTag(R.id.viewobj, this);
		}
		clickedView.setOnClickListener(new ToggleOnClickListener(this, toggledView));
	}
	
	public void toggleMe(View toggledView){
		// Without a listener the click is ignored and onToggle is not called.
		if (mOnToggleListener != null){
			mOnToggleListener.onToggle(this, toggledView);
		}
	}
	
	public void onToggle(View toggledView){
	}
	
	static class ToggleOnClickListener implements View.OnClickListener{
		AbstractListItemData mThisItem;
		View mToggledView;
		
		ToggleOnClickListener(AbstractListItemData thisItem, View toggledView){
			mThisItem = thisItem;
			mToggledView = toggledView;
		}
		
		@Override
		public void onClick(View v) {
			mThisItem.toggleMe(mToggledView);
		}
		
	}
}
