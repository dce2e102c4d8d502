/*
 * Represents a book order URL, whose requestid is bread_download, carrying the contentId and
 * chapterId query values along with the full URL. equals matches on content id, or else on
 * identical full URLs. toString and the cached hashCode use the content id, or the URL when the
 * content id is empty.
 */
package elmero.download;

import android.net.Uri;
import android.text.TextUtils;

import elmero.util.Utils;

public class BookOrderUrl extends AbstractOrderUrl {
	// 图书下载的请求id
	final static String BOOK_ORDER_REQUEST = "bread_download";
	
	// 订购请求的id，比如：app_order、comic_download等
	String mRequestId;

	String mContentId;
	
	String mChapterId;
	
	// 完整订购地址url
	String mUrl;
	
	private int mHashCode = 0;

	/**
	 * Argument order is request, chapter, content. parseFrom passes chapterId before contentId to
	 * match it.
	 */
	BookOrderUrl(String requestId, String chapterId, String contentId){
		mRequestId = requestId;
		mChapterId = chapterId;
		mContentId = contentId;
	}
	
	public static boolean isOrderUrl(String url) {
		if (!Utils.isHttpUrl(url)) return false;
		String requestid = Uri.parse(url).getQueryParameter(REQUESTID);
		return isBookOrderRequestId(requestid);
	}
	
	public static boolean isBookOrderRequestId(String requestId) {
		return BOOK_ORDER_REQUEST.equals(requestId);
	}

	/**
	 * 解析订购地址
	 */
	public static BookOrderUrl parseFrom(Uri uri) {
		BookOrderUrl orderUrl = null;
		try {
			String requestid = uri.getQueryParameter("requestid");
			if (!isBookOrderRequestId(requestid))
				return null;
			
			String cid = uri.getQueryParameter("contentId");
			String chid = uri.getQueryParameter("chapterId");

			orderUrl = new BookOrderUrl(requestid, chid, cid);
			orderUrl.mUrl = uri.toString();
 
		} catch (Exception e) {
		}
		return orderUrl;
	}
	
	public static BookOrderUrl parseFrom(String orderUrl) {
		BookOrderUrl url = null;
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
		if ( !(object instanceof BookOrderUrl) || object == null)
			return false;
		BookOrderUrl orderUrl = (BookOrderUrl)object;
		// The chapter id plays no part in equality; two chapters with the same content id are
		// equal.
		if (!TextUtils.isEmpty(mRequestId) 
				&& mRequestId.equals(orderUrl.mRequestId)) {
			if (BOOK_ORDER_REQUEST.equals(mRequestId)) { 
				if (!TextUtils.isEmpty(mContentId) 
						&& mContentId.equals(orderUrl.mContentId))
						return true;
				else if(!TextUtils.isEmpty(mUrl) 
						&& mUrl.equals(orderUrl.mUrl))
					return true;
			}
		}
		return false;
	}

	
	/**
	 * Unlike the other compareEqual helpers, two empty strings give false here.
	 */
	public static boolean compareEqual(String orderUrl1, String orderUrl2) {
		if (TextUtils.isEmpty(orderUrl1) && TextUtils.isEmpty(orderUrl2)) 
			return false;
		BookOrderUrl url1 = parseFrom(orderUrl1);
		BookOrderUrl url2 = parseFrom(orderUrl2);
		if (url1 != null) return url1.equals(url2);
		if (url2 != null) return url2.equals(url1);
		return false;
	}
	
	
	@Override
	public String toString() {
		// Returns the content id when present, otherwise the full URL, which parseFrom always
		// sets.
		return TextUtils.isEmpty(mContentId) ? mUrl : mContentId;
	}
	
	@Override
	public int hashCode() {
		if (mHashCode == 0) {
			// The hash follows toString, so it uses the same content-id-or-URL choice. It is
			// cached after the first non-zero result.
			mHashCode = toString().hashCode();
		}
		return mHashCode;
	}
}
