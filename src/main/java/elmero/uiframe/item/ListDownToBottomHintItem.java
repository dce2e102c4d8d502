/*
 * A list footer row that scrolls the hosting list browser activity back to the top when tapped,
 * unless a custom click listener has been set.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import elmero.uiframe.R;
import elmero.uiframe.activity.ExpandableListBrowserActivity;
import elmero.uiframe.activity.ListBrowserActivity;

public class ListDownToBottomHintItem extends AbstractListItemData  implements android.view.View.OnClickListener {
	protected Activity mActivity;
	protected LayoutInflater mInflater;
	 
	public ListDownToBottomHintItem(Activity activity)
	{
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}
	
	private View.OnClickListener mOnclickListener;
	public ListDownToBottomHintItem setOnItemClickListener(View.OnClickListener ol){
    	mOnclickListener = ol;
    	return this;
    }
	
	public View getView(int position, ViewGroup parent)
	{
		// Inflating with the parent but without attaching lets the layout's root params be built
		// for the parent while the list adds the view itself.
		View view = mInflater.inflate(R.layout.uif_list_down_to_bottom_layout, parent, false);
		updateView(view, position, parent);
		return view;
	}
	
	public void updateView(View view, int position, ViewGroup parent)
	{ 
		// a custom listener replaces the default scroll-to-top action
		if(mOnclickListener != null){
			view.setOnClickListener(mOnclickListener);
		}else{
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Activities of any other type ignore the click.
		if(mActivity instanceof ListBrowserActivity)
		{
			((ListBrowserActivity)mActivity).scrollToTop();
		}
		else if(mActivity instanceof ExpandableListBrowserActivity)
		{
			((ExpandableListBrowserActivity)mActivity).scrollToTop();
		}
	}

}
