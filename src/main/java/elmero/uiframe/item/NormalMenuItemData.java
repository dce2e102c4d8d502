/*
 * A popup-menu row showing a label and an icon resource in the menu item layout. Its behaviour
 * beyond the display is left to subclasses and BaseMenuItemData.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import elmero.uiframe.R;
import elmero.util.Utils;

public abstract class NormalMenuItemData extends BaseMenuItemData {
	
	private Activity mActivity;
	private String mLabel;
	private int mIconRes;
	
	private LayoutInflater mLayoutInflater;
	
	public NormalMenuItemData(Activity activity, String label,int iconRes) {
		super();
		mActivity = activity;
		mLabel = label;
		mIconRes = iconRes;
		
		// The inflater is built from the activity that Utils.getRootActivity returns, not from the
		// given activity.
		mLayoutInflater = LayoutInflater.from(Utils.getRootActivity(mActivity));
	}
	
	
	@Override
	public View getView(int position, ViewGroup parent) {
		// Inflated with no parent, so the root's layout_ attributes are not turned into layout
		// params.
		View view = mLayoutInflater.inflate(R.layout.uif_menu_popwin_item, null);
		updateView(view, position, parent);
		return view;
	}
	
	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		// The base class runs its own update before the label and icon are set.
		super.updateView(view, position, parent);
		
		TextView popmenu_textview = (TextView)view.findViewById(R.id.popmenu_textview);
		ImageView popmenu_imageview=(ImageView)view.findViewById(R.id.popmenu_imageview);
		
		popmenu_textview.setText(mLabel);
		popmenu_imageview.setImageResource(mIconRes);
	}

}
