/*
 * A list row holding a single upload button, whose press ends the hosting activity rather than
 * starting any upload itself.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class FamilyMemberGatherBottom extends AbstractListItemData implements View.OnClickListener{
	
	Activity mActivity;
	private Button uploadBtn;
	
	public FamilyMemberGatherBottom(Activity a) {
		mActivity = a;
	}

	@Override
	public View getView(int position, ViewGroup viewGroup) {
		View v = mActivity.getLayoutInflater().inflate(R.layout.gather_member_photo_item_upload, viewGroup ,false);
		updateView(v,position,viewGroup);
		return v;
	}

	/**
	 * Looks the button up in whichever view is bound, so uploadBtn always refers to the most
	 * recently bound row.
	 */
	@Override
	public void updateView(View view, int position, ViewGroup viewGroup) {
		uploadBtn = (Button)view.findViewById(R.id.upload_btn);
		uploadBtn.setOnClickListener(this);
	}

	/**
	 * Finishing the activity returns to whatever screen started it.
	 */
	@Override
	public void onClick(View v) {
		mActivity.finish();
	}

}
