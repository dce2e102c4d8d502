/*
 * Declares one compress() call and a listener that gets the image list back on success, or the
 * list plus a message on failure.
 */
package com.zentezo.helppoor.common.takephoto.compress;

import com.zentezo.helppoor.common.takephoto.model.TImage;

import java.util.ArrayList;

/**
 *
 * 图片压缩
 * 提供压缩图片的基本接口
 */

public interface CompressImage {
    //压缩图片
    void compress();

    interface CompressListener {
        //压缩成功后调用，返回压缩后的图片数组
        void onCompressSuccess(ArrayList<TImage> images);

        //压缩失败时调用，返回图片数组及失败信息
        void onCompressFailed(ArrayList<TImage> images, String msg);
    }
}
