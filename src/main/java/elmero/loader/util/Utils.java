/*
 * Shows a network image in an ImageView. A missing view, URL or loader falls back to the default
 * resource. A relative URL is resolved against baseUrl, and a load starts only if the view does
 * not already show that URL.
 */
package elmero.loader.util;

import android.text.TextUtils;
import android.widget.ImageView;

import elmero.imageloader.BaseViewDrawableLoader;
import elmero.imageloader.IViewDrawableLoader;

public class Utils extends elmero.util.Utils {

	public static void displayNetworkImage(ImageView icon,
			IViewDrawableLoader vdl, int defaultRid, String url, String baseUrl) {
		// When the view, the URL or the loader is missing, the view gets the default image and its
		// tag is cleared, so no load is started.
		if (null == icon || url == null || url.length() < 1 || null == vdl) {
			if (null != icon) {
				icon.setImageResource(defaultRid);
				if (vdl != null) {
					vdl.stopFlingView(icon, false, url);
				}
				synchronized (icon) {
					icon.setTag(null);
				}
			}
		} else {
			if (!TextUtils.isEmpty(baseUrl) && (url==null || !(url.startsWith("file://") 
					|| url.startsWith("http://") || url.startsWith("https://")))) {
				if (url.startsWith("/")) {
					url = baseUrl + url;
				} else {
					url = baseUrl + "/" + url;
				}
			}
			if(!BaseViewDrawableLoader.isMyViewBitmap(icon, url)) {
				// 需要重新设置
				icon.setImageResource(defaultRid);
				if (null != vdl && !TextUtils.isEmpty(url)) {
					vdl.startImageLoader(icon, url, null, true);
				}
			} else {
				// 否则，暂停加载器
				vdl.stopFlingView(icon, false, url);
			}
		}
	}
}
