/*
 * Auto-scrolling image banner row built from a list of PhotoEntity records. getView inflates the
 * pager and indicator, and setADBanner wires an ImagePagerAdapter over the shared adList and
 * configures cycling. updateADBanner then refills adList from the photos and starts auto-scroll,
 * so setADBanner must run first. onPause and onResume stop and restart scrolling and do nothing
 * before getView has run.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.PhotoEntity;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;
import com.zentezo.helppoor.widget.scrollview.adapter.ImagePagerAdapter;
import com.zentezo.helppoor.widget.scrollview.bean.ScrollViewBean;
import com.zentezo.helppoor.widget.scrollview.view.AutoScrollViewPager;
import com.zentezo.helppoor.widget.scrollview.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import elmero.imageloader.IViewDrawableLoader;
import elmero.uiframe.item.AbstractListItemData;

public class PicScrollPlayItemData extends AbstractListItemData {

	private List<ScrollViewBean> adList = new ArrayList<ScrollViewBean>();
	private Activity mActivity;
	private AutoScrollViewPager viewPager;
	private CirclePageIndicator indicator;
	private ImagePagerAdapter imagePagerAdapter;
	private ViewDrawableLoader mImgLoader;
	private List<PhotoEntity> pics;
	private int type;
	public PicScrollPlayItemData(Activity activity, Bundle b,IViewDrawableLoader imgLoader,List<PhotoEntity> pics,int type) {
		mActivity = activity;
		// The loader is cast to the concrete ViewDrawableLoader, so passing any other
		// IViewDrawableLoader implementation throws ClassCastException.
		mImgLoader  = (ViewDrawableLoader)imgLoader;
		this.pics = pics;
		this.type = type;
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View mView = ((Activity) mActivity).getLayoutInflater().inflate(
				R.layout.view_pic_scrollplay, parent, false);
		viewPager = (AutoScrollViewPager)mView.findViewById(R.id.view_pager);
		indicator = (CirclePageIndicator)mView.findViewById(R.id.indicator);
		/**
		 * 处理广告条
		 */
		setADBanner();
		/**
		 * 更新广告条
		 */
		updateADBanner();
		return mView;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {

	}
	
	/**
	 * 广告条相关
	 */
	private void setADBanner() {
		/**
		 * 填充数据到ViewPager中
		 */
		imagePagerAdapter = new ImagePagerAdapter(mActivity, adList,
				mImgLoader);
		viewPager.setAdapter(imagePagerAdapter);
		indicator.setViewPager(viewPager);
		indicator.setRadius(8);
		indicator.setOrientation(0);
		indicator.setSnap(true);
		viewPager.setInterval(5000);
		viewPager.setSlideBorderMode(0);
		viewPager.setCycle(true);
		viewPager.setBorderAnimation(true);
	}

	/**
	 * 更新广告条数据
	 */
	private void updateADBanner() {
		// Clearing first means each getView call rebuilds the page list instead of appending to
		// the pages from an earlier call.
		adList.clear();
		if(pics!=null&&pics.size()>0){
			for(int a = 0;a < pics.size() ;a++){
			    // Both type values apply the same filter: only photos whose picture type equals
			    // "99" become pages. Any other type value adds no pages and falls through to the
			    // placeholder.
			    if(type == 0){
			    	if(pics.get(a).getPictureType().equals("99")){
			    		addDataToAd(pics.get(a).getPath());
			    	}
			    }else if(type == 1){
			    	if(pics.get(a).getPictureType().equals("99")){
			    		addDataToAd(pics.get(a).getPath());
			    	}
			    }
			}
			// If no photo passes the filter, one placeholder page is still added, so the pager
			// never gets an empty list.
			if(adList.size()==0){
				defaultPicture();
			}
		}else{
			defaultPicture();
		}
		// The adapter was created over adList, and updateData hands it the refilled list before
		// scrolling starts.
		imagePagerAdapter.updateData(adList);
        viewPager.startAutoScroll(); 
	}
	
	private void addDataToAd(String path){
		ScrollViewBean ad = new ScrollViewBean();
		// Empty paths and paths containing "http:" are kept as they are; any other path is
		// prefixed with URLConfig.getBaseUrl(). For example, "img/a.jpg" becomes the base URL
		// followed by "img/a.jpg".
		if(TextUtils.isEmpty(path)||path.contains("http:")){
			ad.bizURL = path;
		}else{
			ad.bizURL = URLConfig.getBaseUrl()+path;
		}
		// Caps the banner at four pages. A fifth or later matching photo still builds a bean, but
		// the bean is dropped here.
		if(adList.size()<4){
			adList.add(ad);
		}
	}
	private void defaultPicture(){
		ScrollViewBean ad = new ScrollViewBean();
		ad.bizURL = "http://";
		adList.add(ad);
	}
	/**
	 * Stops the timer-driven paging, for example while the hosting screen is paused. The null
	 * check covers a row whose view was never built.
	 */
	public void onPause() {
		if(viewPager!=null){
			viewPager.stopAutoScroll();
		}
	}

	public void onResume() {
		if(viewPager!=null){
			viewPager.startAutoScroll();
		}
	}

}
