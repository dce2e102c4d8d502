/*
 * Connects WebView page events to a WapBrowserActivity. It shows full-screen HTML5 video through a
 * FullScreenToggle and answers JavaScript alert, confirm and prompt calls with native dialogs. It
 * also drives the activity's title, progress and loading indicator, and sends file uploads through
 * an UploadHandler kept on the activity. Video state is shared with WapWebView: onShowCustomView
 * sets mCustomViewShown, and onHideCustomView is reached from the framework, from VideoView
 * completion, or from WapWebView.notifyVideoEnd after injected page script sees the video end.
 * Every upload entry point first cancels a still-pending UploadHandler, so only one upload request
 * is outstanding at a time.
 */
package elmero.uiframe.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import elmero.proguard.IProguard;
import elmero.uiframe.R;
import elmero.uiframe.activity.CustomAlertDialogBuilder;
import elmero.uiframe.activity.WapBrowserActivity;
import elmero.uiframe.baseactivity.AbstractBrowserActivity;
import elmero.uiframe.util.FullScreenToggle;
import elmero.util.AspLog;
import elmero.util.Utils;

public class WapWebChromeClient extends WebChromeClient implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, IProguard.ProtectMembers {

    /**
     * View ids given to the prompt's label and input in createPromptView, so onJsPrompt can find
     * them with findViewById on that content view; they only need to be unique within it.
     */
    private final int VID_TITLE = 1;
    private final int VID_INPUT = 2;
    private final String TAG = "WapWebChromeClient";

    /**
     * True between a handled onShowCustomView and the next onHideCustomView; it makes the toggle
     * and callback in onHideCustomView run once per shown video.
     */
    private boolean mCustomViewShown;
    // videoview display
    private FullScreenToggle mFullScreenToggle;
    /**
     * Callback from the last onShowCustomView; onHideCustomView calls onCustomViewHidden on it
     * once and then clears it.
     */
    private WebChromeClient.CustomViewCallback videoViewCallback;
	/**
	 * Looked up in the activity layout at construction, so it is null when the activity has no
	 * R.id.webview; onShowCustomView checks for that before injecting script.
	 */
	private WapWebView webView;
    WapBrowserActivity mWapActivity = null;

    public WapWebChromeClient(WapBrowserActivity activity) {
		super();
		mWapActivity = activity;
		webView = (WapWebView) activity.findViewById(R.id.webview);
	}

	/**
	 * Needs both a shown custom view and FLAG_FULLSCREEN on the root activity's window; the mask
	 * tests just that bit, so other window flags don't change the result.
	 */
	public boolean isVideoFullscreen() {
        WindowManager.LayoutParams winAttr = Utils.getRootActivity(mWapActivity).getWindow().getAttributes();
        return mCustomViewShown
                && (winAttr.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Only the activity's foreground web view may pass the request on; for any other view the
        // new window is refused with false.
        return mWapActivity.isForegroundWebView(view)
                ? super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                : false;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    // Here for video
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Only a ViewGroup is handled; for any other view just the framework call runs and
        // mCustomViewShown stays false, so a later onHideCustomView passes straight to super.
        if (view instanceof ViewGroup) {
            // A new toggle is made for each shown view and kept afterwards, so toggleScreen and
            // onHideCustomView act on the view of the most recent show.
            mFullScreenToggle = new FullScreenToggle(mWapActivity, view);
            View focusedChild = ((ViewGroup) view).getFocusedChild();
            videoViewCallback = callback;

            mFullScreenToggle.toggle();

            // A native VideoView reports its end through onCompletion, which hides the custom
            // view; a SurfaceView has no such listener, so the end is detected by script inside
            // the page instead.
            if (focusedChild instanceof VideoView) {
                VideoView videoView = (VideoView) focusedChild;
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            } else if (webView != null && webView.getSettings().getJavaScriptEnabled() &&
                    focusedChild instanceof SurfaceView) {
                // Handle HTML5 video ended event.
                // Run javascript code that detects the video end and notifies the Javascript interface
                String js = "javascript:";
                js += "var _ytrp_html5_video_last;";
                js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                // The script remembers the element it hooked in _ytrp_html5_video_last, so showing
                // the same video again does not add a second 'ended' listener; only the first
                // video element of the page is watched.
                js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                {
                    js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                    js += "function _ytrp_html5_video_ended() {";
                    {
                        js += "_VideoEnabledWebView.notifyVideoEnd();";  // Must match Javascript interface name and method of WapWebView
                    }
                    js += "}";
                    js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                }
                js += "}";
                // A javascript: URL runs in the current page; the WapWebView.loadUrl override also
                // registers the _VideoEnabledWebView interface first if that has not happened yet.
                webView.loadUrl(js);
            }

            // Set last, once the toggle and listeners are in place.
            mCustomViewShown = true;
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // requestedOrientation is ignored; the view is shown exactly like the two-argument form.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        // When nothing is shown, only the framework default runs. Because the flag is cleared
        // below before the callback and toggle, a second call (for example onCompletion after
        // notifyVideoEnd) neither toggles the screen back twice nor reuses the callback.
        if (!mCustomViewShown) {
            super.onHideCustomView();

            return;
        } else {
            mCustomViewShown = false;
        }

        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
            videoViewCallback = null;
        }

        // A second toggle reverses the one made in onShowCustomView, leaving full-screen mode.
        mFullScreenToggle.toggle();
        super.onHideCustomView();
    }

    /**
     * Does nothing before any video was shown (toggle still null). With a video showing it hides
     * it, which also toggles the screen back; otherwise it toggles the screen using the toggle of
     * the last video.
     */
    public void toggleScreen() {
        if (mFullScreenToggle != null) {
            if (mCustomViewShown) {
                onHideCustomView();
            } else {
                mFullScreenToggle.toggle();
            }
        }
    }

	@Override
	public boolean onJsAlert(final WebView view, final String url,
			final String message, final JsResult result) {
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mWapActivity);
		builder.setTitle(mWapActivity.getText(R.string.dialog_title_notify2));
		// The shown text joins the page URL and the script's message into one string.
		String msg = String.format("网址为\"%s\"的网页显示：\n%s", url, message);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.dialog_button_confirm2, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		// Not cancelable, so the only way out is the confirm button, which always resolves the
		// JsResult and unblocks the page.
		builder.setCancelable(false);
		builder.show();
		
		// Returning true tells WebView this client shows its own dialog and will resolve the
		// result.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			final JsResult result) {
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mWapActivity);
		builder.setTitle(mWapActivity.getString(R.string.remind));
		String msg = String.format("网址为\"%s\"的网页提示：\n%s", url, message);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.dialog_button_confirm2, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		});
		// Back or touch-outside cancels land here, so the page's confirm() always gets an answer
		// and a cancel counts as false.
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				result.cancel();
			}
		});
		builder.show();
		
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onJsPrompt(final WebView view, final String url, final String message,
			final String defaultValue, final JsPromptResult result) {
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mWapActivity);
		builder.setTitle(mWapActivity.getString(R.string.remind));
		View contentview = createPromptView();
		// Label and input are found by the ids set in createPromptView.
		TextView hinttext = (TextView)contentview.findViewById(VID_TITLE);
		if (null != hinttext) {
			// An empty prompt message hides the label rather than showing only the URL.
			if (!TextUtils.isEmpty(message)) {
				String hint = String.format("网址为\"%s\"的网页提示：\n%s", url, message);
				hinttext.setText(hint);
			} else {
				hinttext.setVisibility(View.GONE);
			}
		}
		final EditText et = (EditText)contentview.findViewById(VID_INPUT);
		// A null defaultValue leaves the field empty.
		if (et != null && defaultValue != null) {
			et.setText(defaultValue);
		}
		builder.setView(contentview);
		builder.setPositiveButton(R.string.dialog_button_confirm2, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Chooses the answer in order: the field's text (even an empty string), then
				// defaultValue, then confirm() with no value. Example: an untouched field
				// prefilled with "a" returns "a" because the prefill is its text.
				Editable d = null;
				if (et != null) {
					d = et.getText();
				}
				// confirm return inputed value
				if (d != null) {
					result.confirm(d.toString());
				} else if (defaultValue != null) {// confirm return default value
					result.confirm(defaultValue);
				} else {// confirm return nothing
				    result.confirm();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		});
		// As with confirm, a cancel dismisses and resolves as cancelled, so the page's prompt()
		// returns null.
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				result.cancel();
			}
		});
		builder.show();
		
		return true;	            
	}

	// Builds the prompt dialog content: a hint label and an input row
	private View createPromptView() {
        // Builds a vertical stack: the hint label (VID_TITLE) above a horizontal row holding a
        // fixed caption and the input (VID_INPUT), which takes the remaining width. Padding and
        // margins are pixels; text size 17 uses the default scaled-pixel unit.
        LinearLayout ll = new LinearLayout(mWapActivity);
        ll.setPadding(10, 10, 10, 10);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        {
            TextView textview = new TextView(mWapActivity);
            textview.setId(VID_TITLE);
            textview.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textview.setPadding(5, 5, 5, 5);
            textview.setTextColor(0xFF616161);
            textview.setTextSize(17);
            ll.addView(textview, lp);
        }
        LinearLayout ll2 = new LinearLayout(mWapActivity);
        // A fresh LayoutParams is made for each child, because addView keeps the object it is
        // given and a shared one would tie the children's margins together.
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 10, 0, 0);
        ll2.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(ll2, lp);
        {
            TextView textview = new TextView(mWapActivity);
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 10, 0);
            textview.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textview.setPadding(5, 5, 5, 5);
            textview.setTextColor(0xFF616161);
            textview.setTextSize(17);
            textview.setText("输入:");
            ll2.addView(textview, lp);
        }
        {
            EditText edittext = new EditText(mWapActivity);
            edittext.setId(VID_INPUT);
            lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            edittext.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            edittext.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            edittext.setPadding(5, 5, 5, 5);
            edittext.setTextColor(0xFF616161);
            edittext.setTextSize(17);
            ll2.addView(edittext, lp);
        }

        return (View)ll;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        
        AspLog.w(TAG, "onReceivedTitle title="+title);

        // When the title arrives for the activity's loading web view, the activity is asked to
        // replaceWebView with it and image loading is switched on for that view.
        if (mWapActivity.isLoadingWebView(view)) {
            mWapActivity.replaceWebView(view);
            WebSettings websettings = view.getSettings();
            if (websettings != null) {
                websettings.setLoadsImagesAutomatically(true);
            }
        }
        // The title is stored on the view under its current URL, so getReceivedTitle can return it
        // later.
        if (view instanceof WapWebView) {
            ((WapWebView) view).setReceivedTitle(title);
        }

        // Only the foreground view updates the activity: hideLoading gets 1 and the title is set
        // on the UI thread.
        if (mWapActivity.isForegroundWebView(view)) {
            mWapActivity.hideLoading(1);
            final AbstractBrowserActivity activity = mWapActivity;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setTitle(title);
                    }
                });
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        
        // Progress of a view that is not the loading one is only logged.
        boolean isloadingview = mWapActivity.isLoadingWebView(view);
        if (isloadingview) {
            // WebView reports 0 to 100 and the activity gets a fraction, for example 45 becomes
            // 0.45.
            mWapActivity.updateProgress(((float) newProgress) / 100);
            // At 100, cookies are synced through CookieSyncManager and hideLoading gets 3. Above
            // 30 it gets 1, so for 31 to 99 that call repeats on every update.
            if (newProgress >= 100) { // Complete
                CookieSyncManager.getInstance().sync();
                mWapActivity.hideLoading(3);
            } else if (newProgress > 30) {
                mWapActivity.hideLoading(1);
            }
        }
        
        AspLog.w(TAG, "onProgressChanged newProgress="+newProgress+",isloadingview="+isloadingview+",url="+view.getUrl());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AspLog.w(TAG, "onPrepared mp="+mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // VideoView completion leaves full-screen video the same way as the page's own hide
        // request.
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AspLog.w(TAG, "onError mp="+mp+",what="+what+",extra="+extra);
        // Only logs; returning false marks the error as not handled by this listener.
        return false;
    }
    
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
            long quota, long estimatedDatabaseSize, long totalQuota,
            WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size, ignoring the current quota and totalQuota; for example,
        // an estimate of 5 MB yields a 10 MB quota.
        quotaUpdater.updateQuota(estimatedDatabaseSize*2);
    }
    
    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
            WebStorage.QuotaUpdater quotaUpdater) {
        super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    /**
     * Not part of the public WebChromeClient API; older WebView versions find this callback by its
     * signature, so its name and parameters must stay as they are. A pending handler is resolved
     * with RESULT_CANCELED and a null result before a new one is stored on the activity.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)  
    {  
    	UploadHandler tmpuploadhandler = mWapActivity.getUploadHandler();
    	if (null != tmpuploadhandler && !tmpuploadhandler.handled()) {
    		tmpuploadhandler.onResult(Activity.RESULT_CANCELED, null);
    	}
    	
    	UploadHandler uploadhandler = new UploadHandler(mWapActivity);  
        mWapActivity.setUploadHandler(uploadhandler);
        
        uploadhandler.openFileChooserInner(uploadMsg, acceptType, "");
    } 
  
	/**
	 * Same as the two-argument form, with empty accept type and capture.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		UploadHandler tmpuploadhandler = mWapActivity.getUploadHandler();
    	if (null != tmpuploadhandler && !tmpuploadhandler.handled()) {
    		tmpuploadhandler.onResult(Activity.RESULT_CANCELED, null);
    	}
    	
    	UploadHandler uploadhandler = new UploadHandler(mWapActivity);  
        mWapActivity.setUploadHandler(uploadhandler);
        
        uploadhandler.openFileChooserInner(uploadMsg, "", "");
	}
	
	@Override
	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType,  
	String capture)  
	{  
		UploadHandler tmpuploadhandler = mWapActivity.getUploadHandler();
    	if (null != tmpuploadhandler && !tmpuploadhandler.handled()) {
    		tmpuploadhandler.onResult(Activity.RESULT_CANCELED, null);
    	} 
    	
		UploadHandler uploadhandler = new UploadHandler(mWapActivity);  
        mWapActivity.setUploadHandler(uploadhandler);
        
        // The three-argument form passes the capture hint through unchanged.
        uploadhandler.openFileChooserInner(uploadFile, acceptType, capture);
	} 
	
	@TargetApi(21)
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
		// Accept types come from fileChooserParams when present, else null; the params object
		// itself is passed on as an untyped Object.
		return onShowFileChooserV21(webView, filePathCallback, fileChooserParams, fileChooserParams != null ?
				fileChooserParams.getAcceptTypes() : null);
	}

	/**
	 * Variant whose callback takes String paths; the boolean goes straight to the handler.
	 */
	public void showFileChooser(ValueCallback<String[]> filePathCallback, String acceptType,
                                boolean paramBoolean) {
		UploadHandler tmpuploadhandler = mWapActivity.getUploadHandler();
		if (null != tmpuploadhandler && !tmpuploadhandler.handled()) {
			tmpuploadhandler.onResult(Activity.RESULT_CANCELED, null);
		}

		UploadHandler uploadhandler = new UploadHandler(mWapActivity);
		mWapActivity.setUploadHandler(uploadhandler);

		uploadhandler.openFileChooserInner(filePathCallback, acceptType, paramBoolean);
	}

	protected boolean onShowFileChooserV21(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                           Object fileChooserParams, String[] acceptTypes) {
		UploadHandler tmpuploadhandler = mWapActivity.getUploadHandler();
		if (null != tmpuploadhandler && !tmpuploadhandler.handled()) {
			tmpuploadhandler.onResult(Activity.RESULT_CANCELED, null);
		}

		UploadHandler uploadhandler = new UploadHandler(mWapActivity);
		mWapActivity.setUploadHandler(uploadhandler);

		uploadhandler.openFileChooserInner(filePathCallback, fileChooserParams, acceptTypes);
		// Returning true tells WebView the handler will invoke filePathCallback later.
		return true;
	}
}
