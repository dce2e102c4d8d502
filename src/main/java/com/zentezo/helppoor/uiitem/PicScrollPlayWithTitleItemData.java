/*
 * Auto-scrolling picture banner with a caption line, built from MemberPicItems. getView inflates
 * the layout, and setADBanner attaches an adapter over adList and configures the pager. updateView
 * then shows the first caption and registers scroll and click listeners, and updateADBanner fills
 * adList with up to four image paths and starts scrolling; both need the viewPager that getView
 * has just set. Scrolling changes the caption, and tapping a page opens that picture's URL in the
 * in-app browser, while onPause and onResume stop and restart auto-scroll.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.RequestUrlContants;
import com.zentezo.helppoor.datafactory.MainTabFactory;
import com.zentezo.helppoor.entity.MemberPicItems;
import com.zentezo.helppoor.entity.VillagePicInfoEntity;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;
import com.zentezo.helppoor.widget.scrollview.adapter.ImagePagerAdapter;
import com.zentezo.helppoor.widget.scrollview.bean.ScrollViewBean;
import com.zentezo.helppoor.widget.scrollview.view.AutoScrollViewPager;
import com.zentezo.helppoor.widget.scrollview.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import elmero.imageloader.IViewDrawableLoader;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.DefaultHttpHeaderMaker;
import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;

public class PicScrollPlayWithTitleItemData extends AbstractListItemData {

	private List<ScrollViewBean> adList = new ArrayList<ScrollViewBean>();
	private Activity mActivity;
	private AutoScrollViewPager viewPager;
	private CirclePageIndicator indicator;
	private ImagePagerAdapter imagePagerAdapter;
	private ViewDrawableLoader mImgLoader;
	private List<MemberPicItems> pics;
	private TextView tvTitle;
	private String TAG = "PicScrollPlayItemData";
	private long houseId ;
	private VillagePicInfoEntity entity ;
	public PicScrollPlayWithTitleItemData(Activity activity, Bundle b,IViewDrawableLoader imgLoader,List<MemberPicItems> pics) {
		mActivity = activity;
		// The image loader must be a ViewDrawableLoader, or this cast throws ClassCastException.
		mImgLoader  = (ViewDrawableLoader)imgLoader;
		this.pics = pics;
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View mView = ((Activity) mActivity).getLayoutInflater().inflate(
				R.layout.view_main_pic_scrollplay_with_title, parent, false);
		viewPager = (AutoScrollViewPager)mView.findViewById(R.id.view_pager);
		indicator = (CirclePageIndicator)mView.findViewById(R.id.indicator);
		/**
		 * 处理广告条
		 */
		setADBanner();
		/**
		 * 更新视图
		 */
		updateView(mView, position, parent);
		
		/**
		 * 更新广告条
		 */
		updateADBanner();
		return mView;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		// tvTitle is kept in a field because the scroll listener below rewrites it on every page
		// change.
		tvTitle = (TextView)view.findViewById(R.id.tv_pic_title);
		if(pics!=null&&pics.size()>0){
			// The first caption is shown in full; captions set later by the scroll listener are
			// cut and end in "...".
			tvTitle.setText(pics.get(0).getPictureDescribe());
			viewPager.setListener(new AutoScrollViewPager.ScrollLisener(){
				@Override
				public void onScroll(int position) {
					// A position at or beyond the number of pictures leaves the caption unchanged.
					if(position < pics.size()){
						String describe = pics.get(position).getPictureDescribe();
						// Keeps at most 20 characters and always appends "...". A 30-character
						// description shows its first 20 plus "...", and an 8-character one shows
						// all 8 plus "...".
						String showText = describe.substring(0,describe.length()>20?20:describe.length())+"...";
						tvTitle.setText(showText);
					}
				}
			});
			
			viewPager.setClickListener(new AutoScrollViewPager.ClickListener() {
				@Override
				public void onClick(int position) {
					// Pages are built from the first pictures in the same order, so the tapped
					// page position n indexes picture n in pics.
					String url = pics.get(position).getUrl();
					Intent intent = WapBrowserActivity.getLaunchMeIntent(
							mActivity, url,
							MainTabFactory.OpenWithNewWindow.class, null);
					if (null != intent) {//启动浏览器activity
						mActivity.startActivity(intent);
					}
				}
			});
		}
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
		viewPager.setInterval(3000);
		viewPager.setSlideBorderMode(0);
		viewPager.setCycle(true);
		viewPager.setBorderAnimation(true);
	}
	
	@SuppressWarnings("unused")
	private void getAdaData(){
		DataLoader loader = DataLoader.getDefault(mActivity);
		loader.loadUrl(RequestUrlContants.getPoorFamilyPicUrl(String.valueOf(houseId),""), (String)null,
				new DefaultHttpHeaderMaker(mActivity), new JsonBaseParser(mActivity) {
					@Override
					protected boolean parseJsonData(JsonObjectReader reader, String id,
							boolean fromCache) throws UniformErrorException {
						entity = new VillagePicInfoEntity();
						try {
							reader.readObject(entity);
							if(entity != null){
								entity.getError();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
				});
	}
	/**
	 * 更新广告条数据
	 */
	private void updateADBanner() {
		adList.clear();
		if(pics!=null&&pics.size()>0){
			// Copying into a new list leaves the caller's pics list untouched.
			List<MemberPicItems> lists = new ArrayList<MemberPicItems>();
			// Only the first four pictures become pages; for example, six pictures give pages for
			// indices 0 to 3 only.
			if(pics.size() > 4){
				lists.addAll(pics.subList(0,4));
			}else{
				lists.addAll(pics);
			}
			for(MemberPicItems a : lists){
				ScrollViewBean ad = new ScrollViewBean();
				// Paths are used as given, with no base-URL prefix, unlike the other banner row.
				ad.bizURL = a.getPath();
				adList.add(ad);
			}
		}else{
			ScrollViewBean ad = new ScrollViewBean();
			ad.bizURL = "http://";
			adList.add(ad);
			adList.add(ad);
			adList.add(ad);
		}
		// The refilled list is handed to the adapter that setADBanner created, and only then does
		// auto-scroll start.
		imagePagerAdapter.updateData(adList);
        viewPager.startAutoScroll(); 
	}
	
	/**
	 * Stops the paging timer. The null check covers calls made before getView has built the pager.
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
