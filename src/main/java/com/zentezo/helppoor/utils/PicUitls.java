/*
 * Same image-binding routine as DowLoadUtils.displayNetworkImage, except that the already-shown
 * check uses the app's own scroll-view ViewDrawableLoader instead of the uiframe one.
 */
package com.zentezo.helppoor.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

import elmero.imageloader.IViewDrawableLoader;

public class PicUitls {
    /**
     * If the icon, URL or loader is missing, puts defaultRid in place, stops any load and clears
     * the view tag under a lock on the icon. A relative URL gets prefixUrl with one slash between,
     * so "a.png" and "/a.png" with prefix "P" both give "P/a.png".
     */
    public static void displayNetworkImage(ImageView icon,IViewDrawableLoader vdl,
            int defaultRid, String url, String prefixUrl) {
        if (icon == null || url == null || url.length() < 1 || vdl == null) {
            if (icon != null) {
                icon.setImageResource(defaultRid);
                if (vdl != null) {
                    vdl.stopFlingView(icon, false, url);
                }
                synchronized (icon) {
                    icon.setTag(null);
                }
            }
            return;
        }
        
        if(!TextUtils.isEmpty(prefixUrl)){
           if (url != null && !(url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://"))) {
               // 相对地址补全前缀
               if (url.startsWith("/")) {
                   url = prefixUrl + url;
               } else {
                   url = prefixUrl + "/" + url;
               }
           }
        }
        
        // When the view already shows this URL's bitmap, only stopFlingView is called. Otherwise
        // the default image is set and a fresh load starts.
        if (!ViewDrawableLoader.isMyViewBitmap(icon, url)) {
            // 放到这里来避免ListView中因为复用View而出现位置错乱的情况
            icon.setImageResource(defaultRid);

            if (vdl != null && !TextUtils.isEmpty(url)) {
                vdl.startImageLoader(icon, url, null, true);
            }
        } else {
            vdl.stopFlingView(icon, false, url);
        }
    }

}
