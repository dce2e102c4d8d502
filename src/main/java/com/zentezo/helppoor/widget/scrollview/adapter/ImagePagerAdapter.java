/*
 * Backs a picture carousel: the pager asks for one page per list entry, each inflated from
 * imagepageview_ad_item and filled by the shared ViewDrawableLoader.
 */
package com.zentezo.helppoor.widget.scrollview.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;
import com.zentezo.helppoor.widget.scrollview.bean.ScrollViewBean;

import java.util.List;

/**
 * One page per ScrollViewBean, showing the picture at its bizURL. Page clicks are left to the
 * pager.
 */
public class ImagePagerAdapter extends PagerAdapter {
	private Activity mActivity;
	private List<ScrollViewBean> mList;
	private ViewDrawableLoader mImgLoader;

	public ImagePagerAdapter(Activity activity, List<ScrollViewBean> list, ViewDrawableLoader imgLoader) {
		mActivity = activity;
		mList = list;
		mImgLoader = imgLoader;
	}

	/**
	 * Shows the given list from now on. The callers pass the same list they built the adapter
	 * with after filling it, so the reference is taken, not copied.
	 */
	public void updateData(List<ScrollViewBean> list) {
		mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list means no pages rather than an error.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated with attachToRoot false and added by hand, because the pager expects
		// instantiateItem to add the page itself.
		View view = mActivity.getLayoutInflater().inflate(R.layout.imagepageview_ad_item, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.iv_pageview_ad);
		// Reads mList at the time of the call, so after updateData the rebuilt pages use the new
		// list.
		mImgLoader.startImageLoader(imageView, mList.get(position).bizURL, null, true);
		container.addView(view);
		// The page view is its own key, which is why isViewFromObject compares identity and
		// destroyItem casts back to View.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Every page is rebuilt after updateData, so new pictures replace the old ones.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
