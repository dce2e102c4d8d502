/*
 * Recognizes and compares video order links, meaning URLs whose requestid query parameter is
 * "video_download". The parse methods read requestid and contentId and keep the full URL. They
 * return null for other request ids, empty input or a parse exception. equals, toString and
 * hashCode identify an order by its content id, or by its URL when the content id is empty.
 */
package elmero.download;

import android.net.Uri;
import android.text.TextUtils;

import elmero.util.Utils;

public class VideoOrderUrl extends AbstractOrderUrl {
	static final String VIDEO_ORDER_REQUEST = "video_download";

	String mRequestId;
	String mContentId;
	String mUrl;
	/**
	 * Cached hash, where 0 means not yet computed; a string whose hash is 0 is therefore
	 * recomputed on each call.
	 */
	private int mHashCode = 0;

	VideoOrderUrl(String requestId, String contentId) {
		mRequestId = requestId;
		mContentId = contentId;
	}

	public static boolean isOrderUrl(String url) {
		if(!Utils.isHttpUrl(url)){
			return false;
		}

		Uri uri = Uri.parse(url);
		String requestid = uri.getQueryParameter("requestid");
		return isVideoOrderRequestId(requestid);

	}

	public static boolean isVideoOrderRequestId(String requestId) {
		return VIDEO_ORDER_REQUEST.equals(requestId);
	}

	public static AbstractOrderUrl parseFrom(Uri uri) {
		return parseFrom_2(uri);
	}

	/**
	 * contentId may be absent, and then comparison and toString fall back to the stored full URL.
	 */
	public static VideoOrderUrl parseFrom_2(Uri uri) {
		try {
			String requestid = uri.getQueryParameter("requestid");

			if(!isVideoOrderRequestId(requestid)) {
				return null;
			}

			String contentId = uri.getQueryParameter("contentId");
			VideoOrderUrl url = new VideoOrderUrl(requestid, contentId);
			url.mUrl = uri.toString();
			return url;
		} catch (Exception e) {

		}
		return null;
	}

	public static AbstractOrderUrl parseFrom(String orderUrl) {
		return parseFrom_3(orderUrl);
	}

	public static VideoOrderUrl parseFrom_3(String orderUrl) {
		VideoOrderUrl videoOrderUrl = null;
		try {
			if (!TextUtils.isEmpty(orderUrl)) {
				Uri uri = Uri.parse(orderUrl);
				videoOrderUrl = parseFrom_2(uri);
			}
		} catch (Exception e) {

		}
		return videoOrderUrl;
	}

	@Override
	public boolean equals(java.lang.Object object) {
		// Equal when both request ids are the video id and either the non-empty content ids match
		// or the non-empty full URLs match. A null or non-VideoOrderUrl argument gives false.
		if(object instanceof VideoOrderUrl && object != null) {
			VideoOrderUrl right = (VideoOrderUrl)object;
			return
				!TextUtils.isEmpty(mRequestId) && mRequestId.equals(right.mRequestId)
				&& VIDEO_ORDER_REQUEST.equals(mRequestId)
				   && ((!TextUtils.isEmpty(mContentId) && mContentId.equals(right.mContentId))
					|| (!TextUtils.isEmpty(mUrl) && mUrl.equals(right.mUrl)));

		} else {
			boolean result = false;
			return result;
		}
	}

	public static boolean compareEqual(String left, String right) {
		boolean ret = false;
		// Two empty inputs are never equal. When only one side parses, equals receives null and
		// yields false.
		if (!TextUtils.isEmpty(left) || !TextUtils.isEmpty(right)) {
			VideoOrderUrl videoLeft = parseFrom_3(left);
			VideoOrderUrl videoRight = parseFrom_3(right);
			if (videoLeft != null) {
				ret = videoLeft.equals(videoRight);
			} else if (videoRight != null) {
				ret = videoRight.equals(videoLeft);
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return TextUtils.isEmpty(mContentId) ? mUrl : mContentId;
	}

	@Override
	public int hashCode() {
		if(mHashCode == 0) {
			mHashCode = toString().hashCode();
		}

		return mHashCode;
	}

}
