/*
 * Image carousel for a help project's photos. getView inflates the pager and indicator, and
 * setADBanner builds the adapter over adList and configures scrolling. updateADBanner then refills
 * adList from pics and starts auto-scroll. Photos are grouped into before, during and after slots
 * by picture type and shown in that order. onPause and onResume stop and restart scrolling for the
 * host screen.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elmero.imageloader.IViewDrawableLoader;
import elmero.uiframe.item.AbstractListItemData;

/**
 * 帮扶项目图片轮播
 * <p/>
 */
public class HelpPolicyProjectPicItemData extends AbstractListItemData {

    private Activity mActivity;
    private AutoScrollViewPager viewPager;
    private CirclePageIndicator indicator;
    private ImagePagerAdapter imagePagerAdapter;
    private ViewDrawableLoader mImgLoader;
    /**
     * The same list instance is handed to the adapter and then refilled in place by
     * updateADBanner.
     */
    private List<ScrollViewBean> adList = new ArrayList<ScrollViewBean>();

    private List<PhotoEntity> pics;

    /**
     * The Bundle argument is not stored; the loader is cast to ViewDrawableLoader, so any other
     * IViewDrawableLoader throws ClassCastException here.
     */
    public HelpPolicyProjectPicItemData(Activity activity, Bundle bundle, IViewDrawableLoader imgLoader, List<PhotoEntity> pics) {
        this.mActivity = activity;
        this.mImgLoader = (ViewDrawableLoader) imgLoader;
        this.pics = pics;
    }

    @Override
    public View getView(int position, ViewGroup parent) {

        View mView = mActivity.getLayoutInflater().inflate(R.layout.view_pic_scrollplay, parent, false);

        viewPager = (AutoScrollViewPager) mView.findViewById(R.id.view_pager);
        indicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);

        // Order matters: updateADBanner calls imagePagerAdapter.updateData and
        // viewPager.startAutoScroll, which need the adapter and pager set up first.
        setADBanner();
        updateADBanner();

        return mView;
    }

    /**
     * Empty: the carousel is built only in getView.
     */
    @Override
    public void updateView(View view, int position, ViewGroup parent) {

    }


    private void setADBanner() {

        imagePagerAdapter = new ImagePagerAdapter(mActivity, adList, mImgLoader);
        viewPager.setAdapter(imagePagerAdapter);

        indicator.setViewPager(viewPager);
        indicator.setRadius(8.0F);
        indicator.setOrientation(0);
        indicator.setSnap(true);

        //设置滚动间隔时间
        viewPager.setInterval(5000L);
        viewPager.setSlideBorderMode(0);
        viewPager.setCycle(true);
        viewPager.setBorderAnimation(true);
    }

    private void updateADBanner() {
        adList.clear();
        if (pics != null && pics.size() > 0) {

            // Keyed by slot code, so each type keeps only its last photo: with two type "1"
            // photos, the second path wins.
            Map<String, String> pictureMap = new HashMap<>();
            for (PhotoEntity photo : pics) {


                // Types other than "1", "2" and "3" are dropped; if every photo is dropped, adList
                // ends empty and the pager gets no pages.
                if ((photo.getPictureType()).equals("1")) {
                    pictureMap.put("A04001", photo.getPath());
                } else if (photo.getPictureType().equals("2")) {
                    pictureMap.put("A04002", photo.getPath());
                } else if (photo.getPictureType().equals("3")) {
                    pictureMap.put("A04003", photo.getPath());
                }
            }
            if (pictureMap.entrySet().size() > 0) {
                for (String key : pictureMap.keySet()) {
                    ScrollViewBean ad = new ScrollViewBean();
                    //添加URL前缀
                    if (!TextUtils.isEmpty(pictureMap.get(key)) && !pictureMap.get(key).contains("http:")) {
                        // Paths without "http:" get URLConfig.getBaseUrl() prefixed; an empty path
                        // skips the prefix and is kept as is.
                        ad.bizURL = URLConfig.getBaseUrl() + pictureMap.get(key);
                    } else {
                        ad.bizURL = pictureMap.get(key);
                    }


                    // HashMap iteration order is not fixed, so the type number is recorded here
                    // for the sort below.
                    if (key.equals("A04001")) {
                        ad.pictureType = "事前照片";
                        ad.type = 1;
                    } else if (key.equals("A04002")) {
                        ad.pictureType = "事中照片";
                        ad.type = 2;
                    }
                    if (key.equals("A04003")) {
                        ad.pictureType = "事后照片";
                        ad.type = 3;
                    }

                    // Re-sorting after each add keeps adList ordered by type, so the final order
                    // is 1, 2, 3 whatever order the keys came in.
                    adList.add(ad);
                    // 排序
                    Collections.sort(adList, new Comparator<ScrollViewBean>() {
                        @Override
                        public int compare(ScrollViewBean lhs, ScrollViewBean rhs) {
                            return lhs.type > rhs.type ? 1
                                    : (lhs.type < rhs.type ? -1 : 0);
                        }
                    });
                }

            }
        } else {
            ScrollViewBean ad = new ScrollViewBean();
            ad.bizURL = "http://";
            adList.add(ad);
        }
        // 更新数据适配器
        imagePagerAdapter.updateData(adList);
        // 开启轮播
        viewPager.startAutoScroll();
    }

    /**
     * The null check covers calls made before getView has created the pager; onResume uses the
     * same check.
     */
    public void onPause() {
        if (viewPager != null) {
            viewPager.stopAutoScroll();
        }
    }

    public void onResume() {

        if (viewPager != null) {
            viewPager.startAutoScroll();
        }
    }
}
