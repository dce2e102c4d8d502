/*
 * Represents an app order URL, one whose requestid is app_order, identified mainly by its goods
 * id. Parsing keeps the request id, at most the last 12 characters of goodsid and the full URI
 * string. equals matches two such URLs on goods id, or on identical full URLs. hashCode is
 * computed from goods id and request id and cached. Patch detection also requires a non-empty
 * difffileid parameter.
 */
package elmero.download;

import android.net.Uri;
import android.text.TextUtils;

import elmero.util.Utils;

/**
 * 资源包订购的下载地址，以此来区分该下载地址与一般直接下载地址的不同，产生不同的下载结构方式。<br>
 * 同时对订购地址的解析功能也在此类中完成。<br>
 * 资源包订购下载地址格式：...?act=download
 * &ver=_base_&channel=_channel_
 * &id=_app_version_id_&requestid=app_order&goodsid=_product_code_<p>
 * 其中请求id固定为：app_order
 */
public class ApkOrderUrl extends AbstractOrderUrl {
	// 应用下载就是该类型请求id，漫画、视频下载方式不同和应用下载不同
	final static String APK_ORDER_REQUEST = "app_order";

	/**
	 * A non-empty value of this query parameter marks an incremental (patch) order URL.
	 */
	final static String DIFF_FILE_ID = "difffileid";
	
	// 订购请求的id，比如：app_order、comic_download等
	String mRequestId;

	// 応用ID或音乐Id等，比如：0327CHN2NJT0
	String mGoodsId;
	
	// 完整订购地址url
	String mUrl;
	
	/**
	 * Holds the cached hash; 0 means not yet computed, so a hash that really works out to 0 is
	 * recomputed on every call.
	 */
	private int mHashCode = 0;

	ApkOrderUrl(String requestid, String goodsid){
		mRequestId = requestid;
		mGoodsId = goodsid;
	}
	
	public static boolean isOrderUrl(String url) {
		if (!Utils.isHttpUrl(url)) return false;
		String requestid = Uri.parse(url).getQueryParameter(REQUESTID);
		return isApkOrderRequestId(requestid);
	}
	
	public static boolean isApkOrderRequestId(String requestId) {
		return APK_ORDER_REQUEST.equals(requestId);
	}
	
	/**
	 * 判断是否是差分（增量）订购的下载地址
	 * 订购地址格式为：...?*&requestid=xxxxx&difffileid=xxxxx&*...
	 * @param url 下载地址
	 * @return 是否为差分订购的下载地址
	 */
	public static boolean isOrderPatchUrl(String url) {
		// Returns true only when the URL is HTTP, requestid is app_order and difffileid is
		// non-empty.
		if (!Utils.isHttpUrl(url)) return false;
		Uri uri = Uri.parse(url);
		String requestid = uri.getQueryParameter(REQUESTID);
		String diffid = uri.getQueryParameter(DIFF_FILE_ID);
		if (!isApkOrderRequestId(requestid)) return false;
		if (TextUtils.isEmpty(diffid)) return false;
		return true;
	}

	/**
	 * 解析订购地址
	 */
	public static ApkOrderUrl parseFrom(Uri uri) {
		ApkOrderUrl orderUrl = null;
		try {
			String requestid = uri.getQueryParameter("requestid");
			if (!isApkOrderRequestId(requestid))
				return null;
			
			// Example: a 16-character goodsid keeps characters 4 to 15, its last 12. Shorter or
			// null values pass through unchanged.
			String goodsid = uri.getQueryParameter("goodsid");
			// goodsid 只保留最后12位
			if (goodsid != null && goodsid.length() > 12)
				goodsid = goodsid.substring(goodsid.length() - 12);
			orderUrl = new ApkOrderUrl(requestid, goodsid);
			// mUrl is set after construction so that equals can fall back to the full URL.
			orderUrl.mUrl = uri.toString();
		} catch (Exception e) {
		}
		return orderUrl;
	}
	
	public static ApkOrderUrl parseFrom(String orderUrl) {
		ApkOrderUrl url = null;
		if (!TextUtils.isEmpty(orderUrl)) {
			try {
				Uri uri = Uri.parse(orderUrl);
				url = parseFrom(uri);
			} catch (Exception e) {
			}
		}
		return url;
	}

	@Override
	public boolean equals(Object object) {
		if ( !(object instanceof ApkOrderUrl) || object == null)
			return false;
		ApkOrderUrl orderUrl = (ApkOrderUrl)object;
		if (!TextUtils.isEmpty(mRequestId) 
				&& mRequestId.equals(orderUrl.mRequestId)) {
			// Equal non-empty goods ids return true. Otherwise, including when the goods ids
			// differ, identical non-empty full URLs still return true.
			if (APK_ORDER_REQUEST.equals(mRequestId)) { 
				if (!TextUtils.isEmpty(mGoodsId) 
						&& mGoodsId.equals(orderUrl.mGoodsId))
						return true;
				else if(!TextUtils.isEmpty(mUrl) 
						&& mUrl.equals(orderUrl.mUrl))
					return true;
			}
		}
		return false;
	}

	
	/**
	 * Two empty strings count as equal. Otherwise the side that parses as an app order decides. A
	 * URL of another order type, or one that fails to parse, parses to null here, so it never
	 * matches.
	 */
	public static boolean compareEqual(String orderUrl1, String orderUrl2) {
		if (TextUtils.isEmpty(orderUrl1) && TextUtils.isEmpty(orderUrl2)) 
			return true;
		ApkOrderUrl url1 = parseFrom(orderUrl1);
		ApkOrderUrl url2 = parseFrom(orderUrl2);
		if (url1 != null) return url1.equals(url2);
		if (url2 != null) return url2.equals(url1);
		return false;
	}
	
	
	@Override
	public String toString() {
		// Gives only the goods id, which may be null.
		return mGoodsId;
	}
	
	@Override
	public int hashCode() {
		if (mHashCode == 0) {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((mGoodsId == null) ? 0 : mGoodsId.hashCode());
			mHashCode = prime * result
					+ ((mRequestId == null) ? 0 : mRequestId.hashCode());
		}
		return mHashCode;
	}
	
}
