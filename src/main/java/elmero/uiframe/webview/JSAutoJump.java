package elmero.uiframe.webview;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.message.BasicNameValuePair;

import elmero.internal.util.IoUtils;
import elmero.uiframe.activity.WapBrowserActivity;
import elmero.util.AspLog;
import elmero.util.UriBuilder;

public class JSAutoJump {

	private static final String TAG = "JSAutoJump";

	private static final String JUMP_URL = "jumpurl";
	private static final String FILE_AUTOJUMP = "autojump.html";

	private WebView mWebView;
	private WapBrowserActivity mBrowserActivity;

	private static final String REDIRECT_SCRIPT = "<!DOCTYPE html><html lang=\"en\"><script>window.onload = function()"
			+ "{window.jsjump.autoJump();}</script></html>";

	/**
	 * Creates the page only when it is missing, so an existing file is never rewritten. Write
	 * failures are only logged, which leaves callers to check that the file exists.
	 */
	private static void ensureAutoJumpFileExist(Context ctx) {
		File cache_dir = ctx.getCacheDir();
		File jumpfile = new File(cache_dir, FILE_AUTOJUMP);
		if (!jumpfile.exists()) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(jumpfile);
				out.write(REDIRECT_SCRIPT.getBytes());
				out.flush();
			} catch (Exception e) {
				AspLog.e(TAG, "ensureAutoJumpFileExist fail,reason=" + e);
			} finally {
				if (out != null) {
					IoUtils.closeQuietly(out);
				}
			}
		}
	}

	private static boolean autoJumpFileExist(Context ctx) {
		File cache_dir = ctx.getCacheDir();
		File jumpfile = new File(cache_dir, FILE_AUTOJUMP);
		return jumpfile.exists();
	}

	public static boolean isAutoJumpUrl(Context ctx, String url) {
		File cache_dir = ctx.getCacheDir();
		File jumpfile = new File(cache_dir, FILE_AUTOJUMP);
		// The trailing "?" means only URLs with a query string match; the bare page URL without a
		// jumpurl parameter is not treated as a jump page.
		return (url != null) && url.startsWith("file://" + jumpfile.getAbsolutePath() + "?");
	}

	public static String buildAutoJumpUrl(Context ctx, String jumpurl) {
		ensureAutoJumpFileExist(ctx);
		if (autoJumpFileExist(ctx)) {
			File cache_dir = ctx.getCacheDir();
			File jumpfile = new File(cache_dir, FILE_AUTOJUMP);
			String queryurl = "file://" + jumpfile.getAbsolutePath();
			Uri uri = UriBuilder.buildUri(queryurl, new BasicNameValuePair[] { new BasicNameValuePair(JUMP_URL, jumpurl) });
			jumpurl = uri.toString();
		}
		return jumpurl;
	}

	private boolean mIsJumped;

	public JSAutoJump(WapBrowserActivity browseractivity, WebView webview) {
		this.mBrowserActivity = browseractivity;
		this.mWebView = webview;
		mIsJumped = false;
	}

	@JavascriptInterface
	public void autoJump() {
		// JavascriptInterface methods run on a WebView background thread, so the WebView is only
		// read and driven from the posted runnable.
		Runnable action = new Runnable() {
			@Override
			public void run() {
				if (!isAutoJumpUrl(mWebView.getContext(), mWebView.getOriginalUrl())) {
					return;
				}
				// The flag alternates on each call. The first load sets it true and loads the
				// target. Going back returns to the cache page, whose onload fires again; the flag
				// is then true, so it is reset and a back press leaves the page.
				if (!mIsJumped) {

					mIsJumped = !mIsJumped;

					String origurl = mWebView.getOriginalUrl();
					try {
						Uri uri = Uri.parse(origurl);
						String jumpurl = uri.getQueryParameter(JUMP_URL);
						if (jumpurl != null) {
							mWebView.loadUrl(jumpurl); // 这里其实替换跳转路径而已。
						}
					} catch (Exception e) {
						AspLog.e(TAG, "redirectUrl origurl=" + origurl + ",fail reason=" + e);
					}
				} else {// 这时跳转了但又返回？直接退到上一页吧。
					mIsJumped = !mIsJumped;

					// A down event followed by its matching up event, built with changeAction,
					// forms one complete back key press.
					KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
					mBrowserActivity.dispatchKeyEvent(downEvent);
					KeyEvent upEvent = KeyEvent.changeAction(downEvent, KeyEvent.ACTION_UP);
					mBrowserActivity.dispatchKeyEvent(upEvent);
				}
			}
		};
		mWebView.post(action);
	}
}
