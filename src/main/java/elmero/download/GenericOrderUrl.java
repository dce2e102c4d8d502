/*
 * Identifies an order request by its URL string.
 */
package elmero.download;

import android.text.TextUtils;

public class GenericOrderUrl extends AbstractOrderUrl {

    String mUrl;

    public GenericOrderUrl(String url) {
        mUrl = url;
    }

    public boolean equals(Object o) {
        // Two instances are equal only when their URLs match and are non-empty; empty or null URLs
        // never compare equal, even to themselves.
        if (!(o instanceof GenericOrderUrl && o != null)) {
            return false;
        }
        GenericOrderUrl impl = (GenericOrderUrl) o;
        return (!TextUtils.isEmpty(mUrl) && mUrl.equals(impl.mUrl));
    }

    public int hashCode() {
        // With a null URL the identity hash is used instead of the URL hash.
        return mUrl != null ? mUrl.hashCode() : super.hashCode();
    }

}
