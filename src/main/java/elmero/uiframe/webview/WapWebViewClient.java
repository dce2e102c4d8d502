/*
 * A WebViewClient that decides, for each navigation, whether the URL goes to another app, into a
 * different WebView owned by WapBrowserActivity, or stays in the current view. It also retries
 * failed loads and reports finished or failed loads to the activity and its pull-refresh listener.
 * shouldOverrideUrlLoading first asks startActivityForUrl whether another app took the URL, and
 * only then routes http URLs between WebViews. mIsDownloading is set from outside and read in
 * onPageFinished, while retryCount and lastFailingUrl carry over between onReceivedError calls.
 */
package elmero.uiframe.webview;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.util.LaunchUtil;
import elmero.uiframe.widget.PullRefreshLayout;
import elmero.util.AspLog;
import elmero.util.Utils;

public class WapWebViewClient extends WebViewClient {

    private final String TAG = "WapWebViewClient";

    protected WapBrowserActivity mBrowserActivity = null;
    /**
     * Set through setDownloading; while true, onPageFinished sends the finished view to addRecyler
     * instead of letting it replace the displayed view.
     */
    boolean mIsDownloading = false;
    /**
     * retryCount starts at 1 for a new failing URL, so one URL is reloaded at most twice in a row
     * and the third consecutive error gives up.
     */
    protected static final int MAX_RETRIES = 2;
    /**
     * Counts consecutive retryable errors for lastFailingUrl only; an error on a different URL
     * restarts the count at 1.
     */
    private int retryCount;
    private String lastFailingUrl;

    public WapWebViewClient(WapBrowserActivity browserWapActivity) {
            this.mBrowserActivity = browserWapActivity;
    }

    public void setDownloading(boolean isdownloading){
          this.mIsDownloading = isdownloading;
    }

    public boolean isDownloading(){
          return this.mIsDownloading;
    }

    /**
     * Returning true tells the WebView the URL was handled here, and false lets the WebView load
     * it itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {

        boolean ret = true;
        AspLog.i(TAG, "shouldOverrideUrlLoading url=" + url);
        
        // True when the URL left this WebView (tel:, an external client or activity), so an empty
        // view opened just for it is closed.
        boolean activityFinish = startActivityForUrl(webview, url);
        
        if (activityFinish) {
            mBrowserActivity.closeEmptyWebView(webview);
        } else if (Utils.isHttpUrl(url)) {

            // An empty WebView is used for the URL directly instead of being routed elsewhere.
            if (mBrowserActivity.isEmptyWebView(webview)) {
                ret = false;
            } else {
                
                if (mBrowserActivity.isForegroundWebView(webview)) {

	                WapBrowserActivity.AbsWapBrowserDecorator decorator = this.mBrowserActivity.getDecorator(); 
	                if(decorator!=null){
	                // The decorator can refuse a separate window, and then the current view loads
	                // the URL in place; with no decorator the URL is always routed to another
	                // view.
	                boolean openNewWindow = decorator.openWithNewWindow(webview, url);
	                if (!openNewWindow) {
	                    return false;
	                }
	                }

	                // A WebView already tied to this URL is reused, otherwise a new one is
	                // created; both branches switch the loading indicator to the target view
	                // before loadUrlWithHeaders.
	                WebView oldwebview = mBrowserActivity.getWebView(url);
	                if (oldwebview != null) {
	                    oldwebview.setNetworkAvailable(true);
	                    mBrowserActivity.hideLoading(1);
	                    mBrowserActivity.showLoading(oldwebview, 2);
	                    mBrowserActivity.loadUrlWithHeaders(oldwebview, url);
	                } else {
	                    WebView newwebview = mBrowserActivity.createWebView();
	                    newwebview.setNetworkAvailable(true);
	                    mBrowserActivity.hideLoading(1);
	                    mBrowserActivity.showLoading(newwebview, 2);
	                    mBrowserActivity.loadUrlWithHeaders(newwebview, url);
	                }

                } else {
                    // A background WebView keeps its own navigation.
                    ret = false;
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AspLog.i(TAG, "onPageStarted url=" + url);
        super.onPageStarted(view, url, favicon);

        CookieSyncManager csmgr = CookieSyncManager.getInstance();

        // Cookie sync is started while the activity is paused, and only its timer is reset while
        // the activity is in front.
        if (mBrowserActivity.isInPause()) {
            csmgr.startSync();
        } else {
            csmgr.resetSync();
        }

    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        AspLog.i(TAG, "onPageFinished url=" + url);
        // With logging on, the page's html innerHTML is passed, wrapped in a head tag, to
        // window.jslog.showSource in the page's JavaScript.
        if (AspLog.isPrintLog) {
        	view.loadUrl("javascript:window.jslog.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		}
		
        super.onPageFinished(view, url);

        // A finished load in the loading (not yet shown) WebView replaces the displayed one,
        // unless JSAutoJump marks the URL as an auto-jump page or the view is empty. When
        // downloading, or when the view is not the loading one, the view goes to addRecyler.
        if (!mIsDownloading && mBrowserActivity.isLoadingWebView(view)) {
            if (!JSAutoJump.isAutoJumpUrl(mBrowserActivity, url)) {
                if(!mBrowserActivity.isEmptyWebView(view)){
                    mBrowserActivity.replaceWebView(view);
                }
            }
        } else {
            mBrowserActivity.addRecyler(view);
        }

        //如果是后台更新onPageFinished 代表更新成功
        PullRefreshLayout.RefreshListener refreshListener = mBrowserActivity.getRefreshListener();
        // A finished page counts as a successful refresh only while a background refresh is
        // running.
        if (refreshListener != null && mBrowserActivity.isBackgroundRefresh()) {
            refreshListener.onRefreshComplete(true);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        AspLog.i(TAG, "loadResource url=" + url);
        super.onLoadResource(view, url);
        
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url,
            boolean isReload) {
        AspLog.i(TAG, "doUpdateVisitedHistory url=" + url + ",isReload="
                + isReload);
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
          super.onReceivedError(view, errorCode, description, failingUrl);
          AspLog.w(TAG, "onReceivedError=" + errorCode + ",desc=" + description + "retryCount=" + retryCount + ",failingUrl=" + failingUrl);
          // Only timeout, connect and unknown errors are retried; other errors just reach super.
          // Example: URL A fails three times, so the count goes 1, 2 and 3, with a reload after
          // the first two errors and giving up on the third.
          if (errorCode == WebViewClient.ERROR_TIMEOUT ||
                  errorCode == WebViewClient.ERROR_CONNECT ||
                  errorCode == WebViewClient.ERROR_UNKNOWN) {
              if (failingUrl.equals(lastFailingUrl)) {
                  ++retryCount;
              } else {
                  retryCount = 1;
              }
              lastFailingUrl = failingUrl;
  
                if (retryCount <= MAX_RETRIES ) {
                    AspLog.w(TAG, "onReceivedError --> reload");
                    view.setNetworkAvailable(true);
                    // The view is cleared before reload so the retry starts from an empty page.
                    mBrowserActivity.clearWebView(view);
                    view.reload();
                } else {
                    //如果是后台更新 onReceivedError 代表更新失败
                    PullRefreshLayout.RefreshListener refreshListener = mBrowserActivity.getRefreshListener();
                    // During a background refresh the failure goes to the listener instead of an
                    // error page.
                    if (refreshListener != null && mBrowserActivity.isBackgroundRefresh()) {
                        refreshListener.onRefreshComplete(false);
                    } else {
                        AspLog.w(TAG, "Too many reload attempts. Giving up.");
                        showErrorPage(view, errorCode, description, failingUrl);
                    }
                }
            }
    }

    private void showErrorPage( WebView view, int errorCode,
                  String description, String failingUrl){
        // The error message is shown only for the WebView that is currently loading, not for a
        // recycled or background one.
        if(mBrowserActivity.isLoadingWebView(view)){
            mBrowserActivity.showErrorMsg(description, errorCode, false);
        }
    }

    // Returns true when the url is handled outside this WebView.
    private boolean startActivityForUrl(WebView webview, String url) {

        boolean ret = false;

        // tel: URLs count as handled without anything being launched in this method.
        if (url != null && url.startsWith("tel:")) {
            ret = true;
        } else {

            boolean needStartActivity = false;
            try {
                String DiapatchUrl = "dispatchUrl";
                Uri uri = Uri.parse(url);
                String newActivity = uri
                        .getQueryParameter("needNewActivity");
                // needNewActivity must equal "true", ignoring case. If it is absent, a dispatchUrl
                // query parameter is parsed as a second URI and checked the same way; parse
                // failures are only logged.
                needStartActivity = (!TextUtils.isEmpty(newActivity) && "true"
                        .equalsIgnoreCase(newActivity));
                if (!needStartActivity) {
                    String dispatchUri = uri.getQueryParameter(DiapatchUrl);
                    if (!TextUtils.isEmpty(dispatchUri)) {
                        uri = Uri.parse(dispatchUri);
                        newActivity = uri
                                .getQueryParameter("needNewActivity");
                        needStartActivity = ("true"
                                .equalsIgnoreCase(newActivity));
                    }
                }
            } catch (Exception e) {
                AspLog.e(TAG, "Uri parse uri=" + url + " fail");
            }

            // Non-http URLs that LaunchUtil reports a client can open are launched through
            // launchBrowser and count as handled.
            if (!Utils.isHttpUrl(url)){
                LaunchUtil launchutil = new LaunchUtil(mBrowserActivity);
                if (launchutil.canLaunchWithClient(url)){
                    launchutil.launchBrowser("", url, null, false);
                    return true;
                }
            }

            Intent intent;
            try {
                // URI_INTENT_SCHEME turns "intent:" URLs into the Intent they describe, and other
                // schemes into an ACTION_VIEW Intent for the URL; a parse failure leaves the URL
                // to the WebView.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                AspLog.w(TAG, "Bad URI " + url + ": " + ex.getMessage());
                return false;
            }

            // If no activity resolves the intent, the WebView keeps the URL.
            ResolveInfo ri = this.mBrowserActivity.getPackageManager().resolveActivity(
                    intent, 0);
            if (ri == null)
                return false;

            // Web-like URLs leave the WebView only when some app declares a filter for specific
            // hosts or paths, not merely for the scheme.
            final Matcher m = ACCEPTED_URI_SCHEMA.matcher(url);
            if (m.matches() && !isSpecializeHandlerAvailable(intent)) {
                return false;
            }
            // http URLs never leave here even when such a handler exists, so
            // shouldOverrideUrlLoading can still route them between WebViews.
            if (Utils.isHttpUrl(url)){
                ret = false;
            }else{
                // Adding BROWSABLE and clearing the component on the intent and its selector
                // limits the launch to activities that accept browsable links, chosen by
                // resolution and not named by the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                Intent selector = intent.getSelector();
                if (selector != null) {
                    selector.addCategory(Intent.CATEGORY_BROWSABLE);
                    selector.setComponent(null);
                }
                try {
                    // startActivityIfNeeded returns false when the root activity would handle the
                    // intent itself; an exception is logged and leaves ret false.
                    ret = Utils.getRootActivity(this.mBrowserActivity).startActivityIfNeeded(intent, -1);
                } catch(Exception ex) {
                    AspLog.e(TAG, "startActivity fatal,reason=" + ex);
                }
            }
        }

        return ret;
    }

    /**
     * Case-insensitive match for http, https or file with "//", for the inline, data, about and
     * javascript schemes, or for any text with a colon before an "@".
     */
    static final Pattern ACCEPTED_URI_SCHEMA = Pattern
            .compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):|(?:.*:.*@))(.*)");

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        // Every certificate error cancels the load, so no page is shown over an SSL error.
        handler.cancel();
    }
    /**
     * True when at least one resolved activity's filter names a data authority or path; handlers
     * without filter info or with only a scheme match are skipped, and an empty or null result
     * gives false.
     */
    private boolean isSpecializeHandlerAvailable(Intent intent) {
        PackageManager pm = mBrowserActivity.getPackageManager();
        List<ResolveInfo> handlers = pm.queryIntentActivities(
                intent,
                PackageManager.GET_RESOLVED_FILTER);
        if (handlers == null || handlers.size() == 0) {
            return false;
        }
        for (ResolveInfo resolveInfo : handlers) {
            IntentFilter filter = resolveInfo.filter;
            if (filter == null) {
                // No filter information, skip this handler
                continue;
            }
            if (filter.countDataAuthorities() == 0
                    && filter.countDataPaths() == 0) {
                continue;
            }
            return true;
        }
        return false;
    }

}
