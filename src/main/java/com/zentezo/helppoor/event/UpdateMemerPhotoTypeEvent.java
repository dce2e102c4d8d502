/*
 * Carries a String-to-PhotoVO-list map, kept in field type and reached only through
 * getImageCacheList and setImageCacheList; it is null until set.
 */
package com.zentezo.helppoor.event;

import com.zentezo.helppoor.gather.vo.PhotoVO;

import java.util.ArrayList;
import java.util.Map;

/**
 * 更新家庭成员的照片数据事件
 */
public class UpdateMemerPhotoTypeEvent {
    private Map<String, ArrayList<PhotoVO>> type;

    public Map<String, ArrayList<PhotoVO>> getImageCacheList() {
        return type;
    }

    public void setImageCacheList(Map<String, ArrayList<PhotoVO>> type){
        this.type = type;

    }
}
