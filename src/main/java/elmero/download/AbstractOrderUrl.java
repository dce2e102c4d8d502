/*
 * Recognises and parses order download URLs, whose requestid query parameter marks the kind of
 * content. Static helpers test a URL against the known request ids and hand parsing to the
 * subclass whose id matches, falling back to GenericOrderUrl for any other id. The parsed objects
 * are then compared with their own equals.
 */
package elmero.download;

import android.net.Uri;
import android.text.TextUtils;

import elmero.util.Utils;

/**
 * 资源包订购的下载地址，以此来区分该下载地址与一般直接下载地址的不同，产生不同的下载结构方式。<br>
 * 同时对订购地址的解析功能也在此类中完成。<br>
 */
public abstract class AbstractOrderUrl {
	static final String REQUESTID="requestid";
	// 应用下载就是该类型请求id，漫画、视频下载方式不同和应用下载不同
	static final String[] ORDER_REQ_IDS = { 
		"app_order", "comic_download", "video_download", "music_download", "bread_download",};
	
	/**
	 * 根据下载地址，判断该地址是否为一个电信订购的下载地址<p>
	 * 资源包订购下载地址格式：...?act=download
	 * &ver=_base_&channel=_channel_
	 * &id=_app_version_id_&requestid=app_order&goodsid=_product_code_<p>
	 * 
	 * @param url 下载地址
	 * @return 是否为订购的下载地址
	 */
	public static boolean isOrderUrl(String url) {
		// Non-HTTP URLs are rejected before parsing; a URL without requestid yields null, which
		// matches no entry in the list.
		if (!Utils.isHttpUrl(url)) return false;
		String requestid = Uri.parse(url).getQueryParameter(REQUESTID);
		for (String orderRequestId : ORDER_REQ_IDS) {
			if (orderRequestId.equals(requestid)) return true;
		}
		return false;
	}
	
	/**
	 * 判断是否是差分（增量）订购的下载地址
	 * 订购地址格式为：...?*&requestid=xxxxx&difffileid=xxxxx&*...
	 * @param url 下载地址
	 * @return 是否为差分订购的下载地址
	 */
	public static boolean isOrderPatchUrl(String url) {
		return ApkOrderUrl.isOrderPatchUrl(url);
	}
	
	/**
	 * 解析订购地址
	 */
	public static AbstractOrderUrl parseFrom(Uri uri) {
		AbstractOrderUrl orderUrl = null;
		try {
			String requestId = uri.getQueryParameter(REQUESTID);
			// Each subclass check accepts exactly one id, so at most one branch runs. Any
			// exception while parsing is swallowed and the result stays null.
			if (ApkOrderUrl.isApkOrderRequestId(requestId))
				orderUrl = ApkOrderUrl.parseFrom(uri);
			else if (ComicOrderUrl.isComicOrderRequestId(requestId))
				orderUrl = ComicOrderUrl.parseFrom(uri);
			else if (VideoOrderUrl.isVideoOrderRequestId(requestId))
				orderUrl = VideoOrderUrl.parseFrom(uri);
			else if (MusicOrderUrl.isMusicOrderRequestId(requestId))
				orderUrl = MusicOrderUrl.parseFrom(uri);
			else if (BookOrderUrl.isBookOrderRequestId(requestId))
				orderUrl = BookOrderUrl.parseFrom(uri);
			else
				orderUrl = new GenericOrderUrl(uri.toString()); 
		} catch (Exception e) {
			
		}
		return orderUrl;
	}
	
	public static AbstractOrderUrl parseFrom(String orderUrl) {
		AbstractOrderUrl url = null;
		if (!TextUtils.isEmpty(orderUrl)) {
			try {
				Uri uri = Uri.parse(orderUrl);
				url = parseFrom(uri);
			} catch (Exception e) {
			}
		}
		return url;
	}

	/**
	 * Two empty strings count as equal. Otherwise the first side that parses decides with its
	 * equals, receiving null when the other string is empty or fails to parse. If neither parses,
	 * the result is false.
	 */
	public static boolean compareEqual(String orderUrl1, String orderUrl2) {
		if (TextUtils.isEmpty(orderUrl1) && TextUtils.isEmpty(orderUrl2)) 
			return true;
		AbstractOrderUrl url1 = parseFrom(orderUrl1);
		AbstractOrderUrl url2 = parseFrom(orderUrl2);
		if (url1 != null) return url1.equals(url2);
		if (url2 != null) return url2.equals(url1);
		return false;
	}
}
