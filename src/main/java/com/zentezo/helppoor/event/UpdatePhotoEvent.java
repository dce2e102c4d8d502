/*
 * Carries a PhotoVO list through getImageCacheList and setImageCacheList. There is no constructor
 * argument, so the list is null until set.
 */
package com.zentezo.helppoor.event;

import com.zentezo.helppoor.gather.vo.PhotoVO;

import java.util.ArrayList;

/**
 * 更新拍照数据事件
 */
public class UpdatePhotoEvent {

    private ArrayList<PhotoVO> imageCacheList;



    public ArrayList<PhotoVO> getImageCacheList() {
        return imageCacheList;
    }

    public void setImageCacheList(ArrayList<PhotoVO> imageCacheList){
        this.imageCacheList = imageCacheList;

    }

}
