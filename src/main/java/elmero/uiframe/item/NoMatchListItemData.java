/*
 * Fills the error-page layout as an empty-result row. It shows a given message and logo, or the
 * default "no match" string, and hides the refresh button and error-code views when the layout has
 * them.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import elmero.uiframe.R;

public class NoMatchListItemData extends AbstractListItemData 
{
	Context mContext;
	int mEmptyLogoId;
	int mEmptyMsgId;
	
	public NoMatchListItemData(Context context) {
		// -1 for both ids selects the default text.
		this(context, -1, -1);
	}
	
	public NoMatchListItemData(Context context, int emptymsgid, int emptylogoid) 
	{
		mContext = context;
		mEmptyLogoId = emptylogoid;
		mEmptyMsgId = emptymsgid;
	}


	public View getView(int position, ViewGroup parent) 
	{  
		// The context must be an Activity, or this cast throws ClassCastException.
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		View view = inflater.inflate(R.layout.uif_errorpage_layout1, null); 
		view.setOnClickListener(null);
		updateView(view, position, parent);
		return view;
	}

	public void updateView(View view, int position, ViewGroup parent) 
	{   
		TextView emptymessage = (TextView)view.findViewById(R.id.errmsg);
		// The custom message and logo are used only when both ids were given and the view is not a
		// bare TextView. In every other case the default nomatchdata string is shown.
		if (mEmptyMsgId != -1 && mEmptyLogoId != -1 && !(view instanceof TextView)) {

			if (mEmptyMsgId != -1) {
				emptymessage.setText(mEmptyMsgId);
			}
			ImageView emptyicon = (ImageView)view.findViewById(R.id.imageView1);
			if (mEmptyLogoId != -1) {
				emptyicon.setImageResource(mEmptyLogoId);
			} else {
				emptyicon.setVisibility(View.GONE);
			}

		}else{
			String hintText = mContext.getString(R.string.nomatchdata);
			emptymessage.setText(hintText);
		}
		
		View button = (View)view.findViewById(R.id.refresh);
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		View errCodeView = (View)view.findViewById(R.id.errcode);
		if (errCodeView != null) {
			errCodeView.setVisibility(View.GONE);
		}
	}
	
}
