/*
 * A list row that shows one contact's name and opens a PeekContactDialog for that contact when the
 * row is tapped. getView inflates item_contact_list and calls updateView, which finds the name
 * label and row layout, binds the model's name and registers this object as the click listener.
 * onClick then builds the dialog from the same model.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.view.PeekContactDialog;
import com.zentezo.helppoor.entity.ContactListItemModel;

import elmero.uiframe.item.AbstractListItemData;

/**
 * @ClassName: ContactListItemData
 * 
 */
public class ContactListItemData extends AbstractListItemData implements View.OnClickListener{
	private Activity mActivity;
	/**
	 * Model that supplies the displayed name and is handed to the dialog.
	 */
	private ContactListItemModel mItem;
	private View mItemlayout;
	private TextView mName;

	/**
	 * 创建一个新的实例 ContactListItemData.
	 * 
	 */
	public ContactListItemData(Activity activity,ContactListItemModel item) {
		mActivity = activity;
		mItem=item;
	}

	@Override
	public View getView(int index, ViewGroup viewGroup) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.item_contact_list, viewGroup, false);
		updateView(v, index, viewGroup);
		return v;
	}

	@Override
	public void updateView(View v, int index, ViewGroup viewGroup) {
		// Looked up again on every bind, so these fields always refer to the most recently bound
		// view.
		mName=(TextView)v.findViewById(R.id.tv_contact_name);
		mItemlayout=v.findViewById(R.id.contact_list_item_layout);
		
		// Only the row layout is clickable; onClick matches on its id.
		mItemlayout.setOnClickListener(this);
		
		mName.setText(mItem.getName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_list_item_layout:
			//弹出窗口 显示联系人详情
			Context activity = null;
			// When mActivity is a child of another activity, the dialog is created on the parent
			// so it gets a top-level window.
			if (mActivity.getParent() != null) {
				activity = mActivity.getParent();
			} else {
				activity = mActivity;
			}
			new PeekContactDialog(activity, mItem).show();
			
			break;

		default:
			break;
		}
	}

}
