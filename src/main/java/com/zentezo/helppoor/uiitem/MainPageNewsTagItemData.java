/*
 * List row that shows a tag heading among news items. getView inflates view_main_page_news_tag,
 * and updateView writes the tag into the tv_news_title TextView. The one-argument constructor
 * leaves the tag null, so such a row is bound with null text.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import elmero.uiframe.item.AbstractListItemData;

public class MainPageNewsTagItemData extends AbstractListItemData{

	private Activity mActivity;
	private TextView tvTag;
	private String tag;
	public MainPageNewsTagItemData(Activity a){
		mActivity = a;
	}
	public MainPageNewsTagItemData(Activity a,String tag){
		mActivity = a;
		this.tag = tag;
	}
	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.view_main_page_news_tag, parent, false);
		updateView(view, position, parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		tvTag = (TextView)view.findViewById(R.id.tv_news_title);
		tvTag.setText(tag);
	}
}
