/*
 * A list row that shows only a type name, taken from the constructor string, in the tv_type label
 * of item_type_tag.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

/**
 * @ClassName: ContactTypeTagItemData 标签 类型名
 * 
 */
public class ContactTypeTagItemData extends AbstractListItemData {
	private Activity mActivity;
	/**
	 * Text shown as the tag; it is set as given, so null shows an empty label.
	 */
	private String mType;
	private TextView mTvType;
	/**
	 * 创建一个新的实例 ContactTypeTagItemData.
	 * 
	 */
	public ContactTypeTagItemData(Activity activity,String type) {
		mActivity = activity;
		mType=type;
	}

	@Override
	public View getView(int index, ViewGroup viewGroup) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.item_type_tag, viewGroup, false);
		updateView(v, index, viewGroup);
		return v;
	}

	@Override
	public void updateView(View v, int position, ViewGroup parent) {
		// Reassigned on each bind; it holds the label of the last bound view.
		mTvType=(TextView) v.findViewById(R.id.tv_type);
		mTvType.setText(mType);
	}

}
