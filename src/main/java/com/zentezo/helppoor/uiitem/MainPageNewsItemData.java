/*
 * News list row that shows one NewsItems title and time and opens its URL in the in-app web
 * browser when tapped. getView inflates the row and delegates to updateView, which looks up the
 * views, fills them and attaches the click listener. With a null item the row stays as inflated
 * and has no click listener.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.datafactory.MainTabFactory;
import com.zentezo.helppoor.entity.NewsItems;

import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.item.AbstractListItemData;

public class MainPageNewsItemData extends AbstractListItemData{

	private Activity mActivity;
	private TextView tvTitle,tvDate;
	private View viewNews;
	private NewsItems item = null;
	public MainPageNewsItemData(Activity mActivity,NewsItems item){
		/**
		 * 赋值给Item
		 */
		this.item = item;
		this.mActivity = mActivity;
	}
	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.view_main_page_news_list_item, parent, false);
		updateView(view, position, parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		tvTitle = (TextView)view.findViewById(R.id.tv_news_title);
		tvDate = (TextView)view.findViewById(R.id.tv_news_date);
		viewNews = view.findViewById(R.id.view_news_view);
		if(item != null){
			tvTitle.setText(item.getTitle());
			tvDate.setText(item.getTime());
			// The listener reads the item's URL at click time, not at bind time, and launches from
			// the stored activity.
			viewNews.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = item.getUrl();
					Intent intent = WapBrowserActivity.getLaunchMeIntent(mActivity,
							url, MainTabFactory.OpenWithNewWindow.class, null);
					// The null check makes a tap do nothing when no intent is built for the URL.
					if (null != intent) {
						mActivity.startActivity(intent);
					}
				}
			});
		}
	}

}
