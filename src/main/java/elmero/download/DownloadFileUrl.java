/*
 * Parses a download URL's query parameters into public fields and uses them to decide whether two
 * download URLs point to the same download. Two URLs match when the full strings are equal, when
 * the cid values are equal, or when id or contentid plus device and msisdn agree. Static helpers
 * compare raw strings and detect differential patch URLs by their requestid and difffileid
 * parameters.
 */
package elmero.download;

import android.net.Uri;
import android.text.TextUtils;

import elmero.util.Utils;

// 解析下载url
public class DownloadFileUrl {
    public String mDownloadUrl;
    public String mContentId;
    public String mId;
    public String mDevice;
    public String mMsisdn;
    public String mCid;
    public String mGid;
    /**
     * Query key that must be non-empty for isDownloadPatchUrl to return true.
     */
    public static final String DIFF_FILE_ID = "difffileid";
    /**
     * Value the requestid parameter must equal for a URL to count as a patch download.
     */
    public static final String DOWNLOADAPP4DIFF = "downloadApp4diff";
    public static final int RES_TYPE_BOOK = 4;
    
    private DownloadFileUrl(String downloadUrl) {
        super();
        this.mDownloadUrl = downloadUrl;
    }

    /**
     * Returns null for a null URL or when parsing throws; parameters absent from the query stay
     * null.
     */
    public static DownloadFileUrl parseFrom(String downloadUrl) {
        DownloadFileUrl url = null;
        if(downloadUrl==null) return url;
        
        try {
            Uri myUri = Uri.parse(downloadUrl);
            url = new DownloadFileUrl(downloadUrl);
            url.mContentId = myUri.getQueryParameter("contentid");
            url.mId = myUri.getQueryParameter("id");
            url.mDevice = myUri.getQueryParameter("device");
            url.mMsisdn = myUri.getQueryParameter("msisdn");
            url.mCid = myUri.getQueryParameter("cid");
            url.mGid = myUri.getQueryParameter("gid");
            // A missing cid is taken from the last 12 characters of a gid longer than 12; a
            // 15-character gid keeps characters 3 to 14.
            if (url.mCid == null && url.mGid != null && url.mGid.length() > 12) {
                url.mCid = url.mGid.substring(url.mGid.length() - 12);
            }
        } catch (Exception e) {
            url = null;
        }
        return url;
    }

    /**
     * Replaces this object's null fields with empty strings as a side effect; the other object's
     * fields may still be null, and they then simply fail to match.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof DownloadFileUrl) || obj == null) {
            return false;
        }
        if(null == mDownloadUrl) {
            return false;
        }
        DownloadFileUrl other = (DownloadFileUrl) obj;
        if (mDownloadUrl.equals(other.mDownloadUrl)) {
            return true;
        }
        mId = mId==null?"":mId;
        mContentId = mContentId==null?"":mContentId;
        mDevice = mDevice==null?"":mDevice;
        mMsisdn = mMsisdn==null?"":mMsisdn;
        mCid = mCid==null?"":mCid;
        mGid = mGid==null?"":mGid;
        // 下载地址中有cid时，直接用cid比较即可。
        if(!TextUtils.isEmpty(mCid) && mCid.equals(other.mCid)) {
            return true;
        }

        // This side needs device, msisdn and at least one of id or contentid; otherwise the URLs
        // are unequal unless matched above.
        if((TextUtils.isEmpty(mId) && TextUtils.isEmpty(mContentId)) || TextUtils.isEmpty(mDevice) || TextUtils.isEmpty(mMsisdn)) {
            return false;
        }
        // id takes precedence over contentid when this side has one.
        if(TextUtils.isEmpty(mId)) {
            return mContentId.equals(other.mContentId) && mDevice.equals(other.mDevice) && mMsisdn.equals(other.mMsisdn);
        } else {
            return mId.equals(other.mId) && mDevice.equals(other.mDevice) && mMsisdn.equals(other.mMsisdn);
        }
    }
    
    /**
     * True only for two equal, non-empty strings.
     */
    public static boolean compareEqual(String url1, String url2) {
        if(TextUtils.isEmpty(url1) || TextUtils.isEmpty(url2)||!url1.equals(url2)) {
            return false;
        }
        return true;
    }
    
    /**
     * True only for an HTTP URL whose requestid equals DOWNLOADAPP4DIFF and whose difffileid is
     * non-empty.
     */
    public static boolean isDownloadPatchUrl(String url) {
        if (Utils.isHttpUrl(url)) {
            Uri uri = Uri.parse(url);
            String requestId = uri.getQueryParameter("requestid");
            String diffFileId = uri.getQueryParameter(DIFF_FILE_ID);
            if(DOWNLOADAPP4DIFF.equals(requestId) && !TextUtils.isEmpty(diffFileId)) {
                return true;
            }
        }
        return false;
    }
}
