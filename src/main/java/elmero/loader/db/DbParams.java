/*
 * URLCACHE_URI has the single path segment urlcache, which is the only form
 * CachedUrlProvider.checkUri accepts.
 */
package elmero.loader.db;

import android.net.Uri;

/**
 * Address of the urlcache table when the host app declares CachedUrlProvider under AUTHORITY.
 */
public class DbParams {

    public static final String AUTHORITY = "elmero.loader.urlcache";

    public static final Uri URLCACHE_URI = Uri.parse("content://" + AUTHORITY + "/urlcache");
}
