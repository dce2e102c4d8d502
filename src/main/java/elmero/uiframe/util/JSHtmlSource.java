/*
 * Exposes a showSource method to page JavaScript through the WebView bridge. It logs that the call
 * happened and then logs the HTML text it received.
 */
package elmero.uiframe.util;

import android.webkit.JavascriptInterface;

import elmero.proguard.IProguard;
import elmero.util.AspLog;

public final class JSHtmlSource implements IProguard.ProtectMembers {

    private static final String TAG = "JSHtmlSource";

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void showSource(String html) {
        AspLog.i(TAG, "call JS:showSource");
        AspLog.ln(TAG, "HTMLSOURCE:\n" + html);
    }

}
