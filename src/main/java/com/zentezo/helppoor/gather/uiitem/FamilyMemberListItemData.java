/*
 * A list row for one family member, showing its name, its number in the list and a count out of
 * 11. Tapping the row or its edit button opens the member's photo-gathering page with the member
 * entity attached to the intent.
 */
package com.zentezo.helppoor.gather.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.PoorFamilyMemberEntity;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.LaunchUtil;

public class FamilyMemberListItemData extends AbstractListItemData implements  View.OnClickListener{
	Activity mActivity;
	
	private PoorFamilyMemberEntity fmItem;
	private TextView gatherStatusTv;
	private TextView typeCountTv;
	private TextView editorBtn;
	/**
	 * Shown as the row number exactly as given; the default 1 is always replaced by the
	 * constructor.
	 */
	private int mPosition = 1;
	private int typeCount = 0;
	
	public FamilyMemberListItemData(Activity a, PoorFamilyMemberEntity fmItem,int position, int typeCount) {
		mActivity =a;
		this.fmItem = fmItem;
		mPosition = position;
		this.typeCount = typeCount;
	}
	
	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.gather_family_member_list_item, parent,false);
		updateView(view,position,parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		// The whole row and the edit button share this listener and take the same path in onClick.
		RelativeLayout relayout = (RelativeLayout)view.findViewById(R.id.gather_fm_list_item_layout);
		relayout.setOnClickListener(this);
		
		ImageView view1 = (ImageView)view.findViewById(R.id.gather_fm_icon);
		TextView nameTv = (TextView)view.findViewById(R.id.gather_fm_phtoInfo_name);
		nameTv.setText(fmItem.getMeneber_name());
		TextView numberTv = (TextView)view.findViewById(R.id.gather_fm_list_item_num);
		numberTv.setText(""+mPosition);
		
		gatherStatusTv = (TextView)view.findViewById(R.id.gather_fm_phtoInfo_photostatus);
		
		typeCountTv = (TextView)view.findViewById(R.id.gather_fm_phtoInfo_type_count);
		editorBtn = (TextView)view.findViewById(R.id.gather_fm_editor_imgBtn);
		editorBtn.setOnClickListener(this);
		
		// Written only here; for example, a count of 4 shows "4/11", and a value from setTypeCount
		// appears only after the row is bound again.
		typeCountTv.setText(typeCount +"/11");
	}

	@Override
	public void onClick(View v) {
		LaunchUtil launch = new LaunchUtil(mActivity);
		switch (v.getId()) {
		case R.id.gather_fm_list_item_layout:
		case R.id.gather_fm_editor_imgBtn:
			// A null member opens nothing.
			if(fmItem != null){
				Intent intent = launch.getLaunchIntent("", "helpPoor://path_familymember_gather_photo", null, false);
				intent.putExtra("key_intent_family_member_info", fmItem);		
				mActivity.startActivity(intent);
			}
			
			break;
		default:
			break;
		}
		
	}
	
	public void setTypeCount(int count){
		typeCount =  count;
	}
}
