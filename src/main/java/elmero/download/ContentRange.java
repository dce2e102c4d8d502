/*
 * Holds a byte range and total size read from an HTTP response, preferring the Content-Range
 * header and falling back to Content-Length when that header is absent or unparseable. Every
 * parser returns null instead of throwing, so a null result means the size is unknown.
 */
package elmero.download;

import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ContentRange {
    /**
     * Start and end are inclusive byte offsets, as in the header, and mContentLength is the total
     * size after the slash.
     */
    long mRangeStart;
    long mRangeEnd;
    long mContentLength;
    
    public long getRangeStart() {
        return mRangeStart;
    }
    
    public long getRangeEnd() {
        return mRangeEnd;
    }
    
    public long getRangeLength() {
        // Inclusive count: bytes 100-199 give 199-100+1=100.
        return mRangeEnd - mRangeStart + 1;
    }
    
    public long getContentLength() {
        return mContentLength;
    }
    
    public static ContentRange parseFrom(HttpResponse httpresp) {
        ContentRange rc = parseFromContentRange(httpresp);
        if (rc == null) {
            rc = parseFromContentLength(httpresp);
        }
        return rc;
    }

    public static ContentRange parseFromContentLength(HttpResponse httpresp) {
        Header header = httpresp.getFirstHeader("Content-Length");
        return header == null ? null : parseFromContentLength(header.getValue());
    }

    public static ContentRange parseFromContentLength(String contentlength) {
        ContentRange rangeObj = null;

        if (!TextUtils.isEmpty(contentlength)) {
            boolean succ = false;

            try {
                rangeObj = new ContentRange();
                rangeObj.mContentLength = Long.parseLong(contentlength);
                rangeObj.mRangeStart = 0;
                // A whole-body length gives the range 0 to length-1, so "0" yields end -1 and
                // range length 0.
                rangeObj.mRangeEnd = rangeObj.mContentLength - 1;
                succ = true;
            } catch (Exception ex) {
            }

            if (!succ) {
                rangeObj = null;
            }
        }

        return rangeObj;
    }
    
    public static ContentRange parseFromContentRange(HttpResponse httpresp) {
        Header header = httpresp.getFirstHeader("Content-Range");
        return header == null ? null : parseFromContentRange(header.getValue());
    }

    /**
     * Example: "bytes 100-199/1000" takes 1000 after the last slash; then "bytes 100" before the
     * last dash loses its "bytes" prefix and trims to 100, and "199" becomes the end.
     */
    public static ContentRange parseFromContentRange(String contentrange) {
        ContentRange rangeObj = null;
        
        if (TextUtils.isEmpty(contentrange)) {
            rangeObj = null;
        } else {
            int slashpos = contentrange.lastIndexOf('/');
            if (slashpos == -1) {
                rangeObj = null;
            } else {
                String contentlength = contentrange.substring(slashpos + 1);
                
                boolean succ = false;
                try {
                    rangeObj = new ContentRange();
                    rangeObj.mContentLength = Long.parseLong(contentlength);
                    
                    int negpos = contentrange.lastIndexOf('-');
                    if (negpos != -1) {
                        String str_start = contentrange.substring(0, negpos);
                        if (str_start.indexOf("bytes") != -1) {
                            str_start = str_start.substring("bytes".length());
                        }
                        
                        rangeObj.mRangeStart = Long.parseLong(str_start.trim());
                        
                        // A dash after the slash makes this substring throw, which lands in the
                        // catch and yields null.
                        String str_end = contentrange.substring(negpos + 1, slashpos);
                        if (!TextUtils.isEmpty(str_end)) {
                            rangeObj.mRangeEnd = Long.parseLong(str_end.trim());
                        } else {
                            // An open end such as "bytes 100-/1000" runs to the last byte, 999.
                            rangeObj.mRangeEnd = rangeObj.mContentLength - 1;
                        }
                    } else {
                        rangeObj.mRangeStart = 0;
                        rangeObj.mRangeEnd = rangeObj.mContentLength - 1;
                    }
                    
                    succ = true;
                } catch (Exception ex) {
                }
                
                // Drops the half-filled object so callers never see a partial range.
                if (!succ) {
                    rangeObj = null;
                }
            }
        }
        
        return rangeObj;
    }
    
    @Override
    public String toString() {
        // Prints the fields in the Content-Range header layout.
        return new StringBuilder("ContentRange ").append("bytes ")
        .append(mRangeStart).append("-").append(mRangeEnd).append("/")
        .append(mContentLength).toString();
    }
}
