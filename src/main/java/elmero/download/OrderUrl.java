/*
 * Parses order URLs by their query parameters and decides whether two of them refer to the same
 * order. parseFrom reads request id, content id, program id, chapter id, rate level, operation
 * type and type from the query. The constructor turns the three numeric fields into ints, leaving
 * -1 for missing or non-numeric values. equals demands matching non-empty request and content ids
 * plus equal types, then compares one more field chosen by the type. hashCode mixes the same ids
 * and type and is cached after the first call.
 */
package elmero.download;

import android.net.Uri;
import android.text.TextUtils;

import elmero.util.Utils;

public class OrderUrl {
    public static String TAG = "OrderUrl"; 
	public static final String REQUESTID = "requestid";
	public static final String CONTENTID = "contentid";
	public static final String ORDER_REQUEST = "queryorder_v1";
	public static final String PROGRAMID = "programid";
	public static final String CHARPTERID = "charpterid";
	public static final String RATELEVEL = "ratelevel";
	public static final String OPTYPE = "optype";
	public static final String TYPE = "type";
	/**
	 * Type codes read from the type parameter; each picks the extra field equals compares.
	 */
	public static final int TYPE_GAME = 1;
	public static final int TYPE_MUSIC = 2;
	public static final int TYPE_BOOK = 3;
	public static final int TYPE_VIDEO = 4;
	public static final int TYPE_CARTOON = 5;
	public static final int TYPE_COMIC = 6;
	String mUrl;
	String mRequestId;
	String mContentId;
	String mProgramId;
	String mCharpterId;
	/**
	 * -1 means the parameter was missing or not digits only, e.g. "-2" fails isDigitsOnly and
	 * leaves -1.
	 */
	int mRateLevel = -1;
	int mOpType = -1;
	int mType = -1;
	/**
	 * 0 marks the hash as not yet computed; a real hash of 0 is simply recomputed on every call.
	 */
	private int mHashCode = 0;

	/**
	 * True only for http URLs whose requestid parameter is exactly "queryorder_v1".
	 */
	public static boolean isOrderUrl(String orderUrl) {
		if (!Utils.isHttpUrl(orderUrl)) return false;
		Uri u = Uri.parse(orderUrl);
		String value = u.getQueryParameter(REQUESTID);
		return ORDER_REQUEST.equals(value);
	}

	public static boolean isOrderPatchUrl(String orderUrl) {
		return false;
	}

	OrderUrl(String url, String requestid, String contentid, String programid, String charpterid, String ratelevel, String optype, String type) {
		mUrl = url;
		mRequestId = requestid;
		mContentId = contentid;
		mProgramId = programid;
		mCharpterId = charpterid;
		// A digits-only value too large for an int, e.g. "99999999999", throws in parseInt; the
		// catch leaves that field and every field parsed after it at -1.
		try {
			if (!TextUtils.isEmpty(ratelevel) && TextUtils.isDigitsOnly(ratelevel)) {
				mRateLevel = Integer.parseInt(ratelevel);
			}
			if (!TextUtils.isEmpty(optype) && TextUtils.isDigitsOnly(optype)) {
				mOpType = Integer.parseInt(optype);
			}
			if (!TextUtils.isEmpty(type) && TextUtils.isDigitsOnly(type)) {
				mType = Integer.parseInt(type);
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Returns null for an empty string or if parsing throws; absent parameters are passed on as
	 * whatever Utils.getQueryParameter returns.
	 */
	public static OrderUrl parseFrom(String orderUrl) {
		if (TextUtils.isEmpty(orderUrl)) return null;
		try {
			Uri u = Uri.parse(orderUrl);
			String requestid = Utils.getQueryParameter(u, REQUESTID);
			String contentid = Utils.getQueryParameter(u, CONTENTID);
			String programid = Utils.getQueryParameter(u, PROGRAMID);
			String charpterid = Utils.getQueryParameter(u, CHARPTERID);
			String ratelevel = Utils.getQueryParameter(u, RATELEVEL);
			String optype = Utils.getQueryParameter(u, OPTYPE);
			String type = Utils.getQueryParameter(u, TYPE);
			OrderUrl order = new OrderUrl(orderUrl, requestid, contentid, programid, charpterid, ratelevel, optype, type);
			return order;
		} catch (Exception e) {}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderUrl)) return false;
		if (o == null) return false;
		OrderUrl oUrl = (OrderUrl) o;
		if (TextUtils.isEmpty(mRequestId)) return false;
		if (!mRequestId.equals(oUrl.mRequestId)) return false;
		if (TextUtils.isEmpty(mContentId)) return false;
		if (!mContentId.equals(oUrl.mContentId)) return false;
		if (mType != oUrl.mType) return false;
		// Games match on ids and type alone; video compares program id, music rate level, and
		// book, cartoon and comic chapter id. Any other type, including -1, never matches.
		if (mType == TYPE_GAME) {
			return true;
		} else if (mType == TYPE_VIDEO) {
			if (mProgramId != null && mProgramId.equals(oUrl.mProgramId)) {
				return true;
			} else {
				return false;
			}
		} else if (mType == TYPE_MUSIC) {
			return mRateLevel == oUrl.mRateLevel;
		} else if (mType == TYPE_BOOK) {
			if (mCharpterId != null && mCharpterId.equals(oUrl.mCharpterId)) {
				return true;
			} else {
				return false;
			}
		} else if (mType == TYPE_CARTOON || mType == TYPE_COMIC) {
			if (mCharpterId != null && mCharpterId.equals(oUrl.mCharpterId)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Parses both strings and compares them with the first one that parsed; returns false if
	 * either string is empty or neither parses.
	 */
	public static boolean compareEqual(String url1, String url2) {
		if (TextUtils.isEmpty(url1) || TextUtils.isEmpty(url2)) return false;
		OrderUrl ou1 = parseFrom(url1);
		OrderUrl ou2 = parseFrom(url2);
		if (ou1 != null) {
			return ou1.equals(ou2);
		} else if (ou2 != null) {
			return ou2.equals(ou1);
		}
		return false;
	}

	@Override
	public String toString() {
		return mContentId;
	}

	@Override
	public int hashCode() {
		if (mHashCode == 0) {
			int result;
			if (mContentId == null && mRequestId == null) {
				// Without request and content ids the whole URL is hashed; otherwise the hash is
				// ((31 + h(requestId)) * 31 + h(contentId)) * 31 + type, with 0 for a null id.
				result = mUrl.hashCode();
			} else {
				int result1 = 31 + (mRequestId == null ? 0 : mRequestId.hashCode());
				int result2 = 31 * result1 + (mContentId == null ? 0 : mContentId.hashCode());
				int result4 = 31 * result2 + mType;
				result = result4;
			}
			mHashCode = result;
		}
		return mHashCode;
	}
}
