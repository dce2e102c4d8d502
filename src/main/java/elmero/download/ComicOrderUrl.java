/*
 * Recognises download links whose requestid query parameter is exactly "comic_download" and reads
 * their chapterId and comicType parameters into an object. The parsers return null for any other
 * link or on any parse error, so callers test for null rather than catch. equals, hashCode and
 * compareEqual let two such links count as one task when they share a chapter, falling back to the
 * full link text when the chapter is missing.
 */
package elmero.download;

import android.net.Uri;
import android.text.TextUtils;

import elmero.util.Utils;

public class ComicOrderUrl extends AbstractOrderUrl {

    static final String COMIC_ORDER_REQUEST = "comic_download";

    /**
     * Full link text, set only by parseFromUri, so objects made with the constructor keep it null
     * and can only match by chapter.
     */
    String mUrl;
    String mRequestId;
    String mChapterId;
    String mComicType;
    
    /**
     * Cached hash where zero means not yet computed, so a hash that really is zero is recomputed
     * on each call.
     */
    private int mHashCode = 0;

    public static AbstractOrderUrl parseFrom(Uri uri) {
        return parseFromUri(uri);
    }
    
    public static AbstractOrderUrl parseFrom(String orderUrl) {
        return parseFromString(orderUrl);
    }

    public ComicOrderUrl(String requestId, String chapterId, String comicType) {
        mRequestId = requestId;
        mChapterId = chapterId;
        mComicType = comicType;
    }

    public static boolean isOrderUrl(String url) {
        if (!Utils.isHttpUrl(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String requestid = uri.getQueryParameter("requestid");
        
        return isComicOrderRequestId(requestid);
    }

    public static boolean isComicOrderRequestId(String requestId) {
        return COMIC_ORDER_REQUEST.equals(requestId);
    }

    /**
     * Unlike isOrderUrl, this does not check the scheme: any Uri with the right requestid parses,
     * and a missing chapterId or comicType stays null.
     */
    public static ComicOrderUrl parseFromUri(Uri uri) {
        try {
            String requestid = uri.getQueryParameter("requestid");
            if (!isComicOrderRequestId(requestid)) {
                return null;
            }

            String chapterId = uri.getQueryParameter("chapterId");
            String comicType = uri.getQueryParameter("comicType");
            ComicOrderUrl rc = new ComicOrderUrl(requestid, chapterId, comicType);
            rc.mUrl = uri.toString();
            return rc;
        } catch (Exception e) {
            return null;
        }
    }

    public static ComicOrderUrl parseFromString(String orderUrl) {
        if (!TextUtils.isEmpty(orderUrl)) {
            try {
                Uri uri = Uri.parse(orderUrl);
                return parseFromUri(uri);
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ComicOrderUrl) || object == null) {
            return false;
        }

        ComicOrderUrl orderUrl = (ComicOrderUrl) object;

        // Both objects must carry the comic request id; if this one's id is empty, differs from
        // the other's, or is any other value, they are not equal.
        if (TextUtils.isEmpty(mRequestId) || !mRequestId.equals(orderUrl.mRequestId) 
                || !COMIC_ORDER_REQUEST.equals(mRequestId)) {
            return false;
        }

        // Example: chapters "12" and "12" with types "a" and "b" are unequal, but with types "a"
        // and null they are equal, because a missing type on either side matches any. Without an
        // equal non-empty chapter, the full link texts must match.
        if (!TextUtils.isEmpty(mChapterId) && mChapterId.equals(orderUrl.mChapterId)) {
            if (!TextUtils.isEmpty(mComicType) && !TextUtils.isEmpty(orderUrl.mComicType)) {
                return mComicType.equals(orderUrl.mComicType);
            }
        } else if (TextUtils.isEmpty(mUrl) || !mUrl.equals(orderUrl.mUrl)) {
            return false;
        }

        return true;
    }

    /**
     * Parses both strings and lets whichever one parsed do the comparison; if neither parses, or
     * both are empty, the result is false.
     */
    public static boolean compareEqual(String url1, String url2) {

        if (!TextUtils.isEmpty(url1) || !TextUtils.isEmpty(url2)) {

            ComicOrderUrl orderUrl1 = ComicOrderUrl.parseFromString(url1);
            ComicOrderUrl orderUrl2 = ComicOrderUrl.parseFromString(url2);

            if (orderUrl1 != null) {
                return orderUrl1.equals(orderUrl2);
            } else if (orderUrl2 != null) {
                return orderUrl2.equals(orderUrl1);
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return TextUtils.isEmpty(mChapterId) ? mUrl : mChapterId;
    }

    @Override
    public int hashCode() {
        if (mHashCode == 0) {
            // Example: with both ids null the code is 1*32+0=32, then 32*32+0=1024.
            final int PRIME = 32;
            int code = 1;
            code = code * PRIME + (mChapterId == null ? 0: mChapterId.hashCode());
            code = code * PRIME + (mRequestId == null ? 0: mRequestId.hashCode());
            mHashCode = code;
        }
        return mHashCode;
    }
}
