/*
 * Shows web pages in an activity and keeps a stack of WebViews, so pages opened in new windows can
 * be layered and then popped with the back key. A pluggable decorator, named by class in the
 * launch intent, sets up every WebView (clients, settings, JavaScript bridges) and receives
 * lifecycle and activity-result callbacks. Loading starts once, from onPostCreate or a
 * network-available callback, guarded by mLoadedUrl, and sends extra request headers folded into
 * the user-agent string. A timer-driven bar creeps up to PROGRESS_STOP until real progress
 * arrives. Most public methods may be called off the UI thread and re-post their work to it.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;

import elmero.loader.dataloader.DataLoader;
import elmero.proguard.IProguard;
import elmero.uiframe.R;
import elmero.uiframe.baseactivity.AbstractBrowserActivity;
import elmero.uiframe.baseactivity.ITitleBar;
import elmero.uiframe.baseactivity.TitleBarActivity;
import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.util.JSHtmlSource;
import elmero.uiframe.util.JSUtil;
import elmero.uiframe.webview.JSAutoJump;
import elmero.uiframe.webview.UploadHandler;
import elmero.uiframe.webview.WapWebChromeClient;
import elmero.uiframe.webview.WapWebView;
import elmero.uiframe.webview.WapWebViewClient;
import elmero.uiframe.widget.NormalTitleBar;
import elmero.uiframe.widget.PullRefreshLayout;
import elmero.util.AspLog;
import elmero.util.BugfixUtil;
import elmero.util.FileUtil;
import elmero.util.NetworkManager;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

public class WapBrowserActivity extends AbstractBrowserActivity {
	/**
	 * Hooks a launch intent can plug in to customise the browser. setupDecorator creates
	 * subclasses by reflection through a constructor taking WapBrowserActivity, so each subclass
	 * must declare one. The base class returns null clients and does nothing on prepare, so a
	 * direct subclass that does not override onPrepareWebView leaves WebViews unconfigured.
	 */
	public static abstract class AbsWapBrowserDecorator implements IProguard.ProtectClassAndConstruct {
		private WapBrowserActivity mActivity; 
		public AbsWapBrowserDecorator(WapBrowserActivity activity) {
			mActivity = activity; 
		}
		
		public WapBrowserActivity getActivity() {
			return mActivity;
		}
		
		/**
		 * When true, loadUrlWithHeaders wraps the URL through JSAutoJump, and the default
		 * decorator's onPrepareWebView registers the jsjump bridge.
		 */
		protected boolean usingJsAutoJump() {
			return false;
		}

		protected WapWebViewClient createWebClient(WapBrowserActivity activity) {
			return null;
		}
		
		protected WapWebChromeClient createWebChromeClient(WapBrowserActivity activity) {
			return null;
		}
		
		/**
		 * A null result makes MyRefreshListener fall back to DefaultPullRefreshListener.
		 */
		protected AbstractPullRefreshHandler createPullRefreshHandler(WapBrowserActivity activity) {
			return null;
		}
		
		protected void onPrepareWebView(WebView webview) {
		}

		public boolean openWithNewWindow(WebView webview,
				String url) {
			return true;
		}

		/**
		 * Called by WebViewDownloadListener only when no AbstractDownloadManager instance is
		 * available.
		 */
		protected void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		}
		/**
		 * Wall-clock times in milliseconds of the last lifecycle callbacks, zero until each runs;
		 * subclasses that override these hooks must call super to keep them set.
		 */
		protected long __act_create_time = 0;
		protected void onActivityCreate() {
			__act_create_time = System.currentTimeMillis();
		}
		protected long __act_resume_time = 0;
		protected void onActivityResume() {
			__act_resume_time = System.currentTimeMillis();
		}
		
		protected long __act_pause_time = 0;
		protected void onActivityPause() {
			__act_pause_time = System.currentTimeMillis();
		}
		
		protected long __act_destroy_time = 0;
		protected void onActivityDestroy() {
			__act_destroy_time = System.currentTimeMillis();
		}

		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
		}
	}
	
	/**
	 * 一个默认的Wap解释器
	 * 如果有特殊的Wap浏览需要，可以自行继承@see AbsWapBrowserDecorator
	 */
	public static class DefaultBrowserDecorator extends AbsWapBrowserDecorator {
		public DefaultBrowserDecorator(WapBrowserActivity activity) {
			super(activity);
		}
		
		@Override
		protected WapWebViewClient createWebClient(WapBrowserActivity activity) {
			return new WapWebViewClient(activity);
		}
		
		@Override
		protected WapWebChromeClient createWebChromeClient(WapBrowserActivity activity) {
			return new WapWebChromeClient(activity);
		}
	
	
	
		
		/**
		 * Each call builds fresh clients, so every WebView gets its own WapWebViewClient, and the
		 * download listener holds that same client so it can flag downloads on it.
		 */
		@Override
		protected void onPrepareWebView(WebView webview) {
			super.onPrepareWebView(webview);
			
			WapBrowserActivity activity = getActivity();
			
			WapWebViewClient webViewClientWap = createWebClient(activity);
			
			WebChromeClient webChromeClientWap = createWebChromeClient(activity);

			webview.setDownloadListener(new WebViewDownloadListener(activity, webViewClientWap));
			webview.setWebViewClient(webViewClientWap);
			webview.setWebChromeClient(webChromeClientWap);
			webview.setVerticalScrollBarEnabled(true);

			ReflectHelper.callMethod(webview, "setScrollbarFadingEnabled",
					new Class[] { boolean.class },
					new Object[] { Boolean.valueOf(true) });

			webview.setScrollBarStyle(0x2000000); 
															
			
			// JavaScript is on for the bridges below, passwords and form data are not stored, and
			// zoom is off; app cache (1024*1024*64 bytes, i.e. 64 MB), database and DOM storage
			// use private directories from getDir.
			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setNeedInitialFocus(false);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setSupportZoom(false);
			webSettings.setBlockNetworkImage(false);
			
			webSettings.setAppCacheEnabled(true);
			webSettings.setDatabaseEnabled(true);
			
			webSettings.setDomStorageEnabled(true);
			webSettings.setAppCacheMaxSize(1024 * 1024 * 64);
			webSettings.setAppCachePath(activity.getDir("appcache", 0).getPath());
			webSettings.setDatabasePath(activity.getDir("databases", 0).getPath());

			// Each bridge is removed before it is added, so preparing a recycled WebView again
			// does not leave an earlier bridge object bound under the same name.
			if (AspLog.isPrintLog) {
				webview.removeJavascriptInterface("jslog");
				webview.addJavascriptInterface(new JSHtmlSource(), "jslog");
			}
			
			webview.removeJavascriptInterface("jsutil");
			webview.addJavascriptInterface(new JSUtil(activity, webview), "jsutil");

			if(usingJsAutoJump()) {
				webview.removeJavascriptInterface("jsjump");
				webview.addJavascriptInterface(new JSAutoJump(getActivity(), webview), "jsjump");
			}		

		}


		/**
		 * 发送浮层View显示或者隐藏的Action
		 * @param action
		 */
		public void sendFloatWindownState(String action) {
			// Sends a broadcast that sets only the action, so any receiver registered for that
			// action can react.
			Intent intent = new Intent();
			intent.setAction(action);
			WapBrowserActivity activity = getActivity();
			activity.sendBroadcast(intent);
		}
		
		
		/**
		 * These broadcasts fire only when this decorator is mDecorator, that is, when the intent
		 * named it; the fallback created in setWebView never receives lifecycle calls.
		 */
		@Override
		protected void onActivityResume() {
			super.onActivityResume();
			sendFloatWindownState(ACTION_SHOW_FLOAT_WINDOWN_VIEW); // 显示浮层
		}
		@Override
		protected void onActivityPause() {
			super.onActivityPause();
			sendFloatWindownState(ACTION_HIDE_FLOAT_WINDOWN_VIEW); // 隐藏浮层
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public static final String ACTION_SHOW_FLOAT_WINDOWN_VIEW = "ACTION_show_float_windown_view";
	public static final String ACTION_HIDE_FLOAT_WINDOWN_VIEW = "ACTION_hide_float_windown_view";

	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK so the call also works from a Context that is not an activity.
	 */
	public static void launchWithMe(Context context, String url, 
			Class<? extends AbsWapBrowserDecorator> clazz, Bundle extraparams) {
		Intent intent = getLaunchMeIntent(context, url, clazz, extraparams);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}
	/**
	 * The decorator class travels in the extras bundle, which is created when none is passed so
	 * the class is not lost; with a null class the extras are forwarded unchanged.
	 */
	public static Intent getLaunchMeIntent(Context context, String url, 
			Class<? extends AbsWapBrowserDecorator> clazz, Bundle extraparams) {
		if(clazz != null) {
			if(extraparams == null)
				extraparams = new Bundle();
			IntentUtil.setWapBrowserDecorator(extraparams, clazz);
		}
		return getLaunchMeIntent(context, url, extraparams);
	}
	
	public static Intent getLaunchMeIntent(Context context, String url, Bundle extraparams) {
		Intent intent = new Intent(context, WapBrowserActivity.class);
		IntentUtil.setContentUrl(intent, url);
		if(extraparams != null) {
			intent.putExtras(extraparams);
		}
		return intent;
	}
	
	private final String TAG = "WapBrowserActivity";
	
	/**
	 * Upper bound on the visited stack; once the stack grows past it, replaceWebViewInUI drops the
	 * entry at index 1.
	 */
	static final int MAX_WEBVIEW_SIZE = 16;

	private WapWebView mWebView;
	private ViewGroup mWebViewContainer;
	/**
	 * Stack of WebViews in visit order; the last entry is the one shown, and onKeyDown pops it.
	 */
	private List<WebView> mVisitedWebView = new ArrayList<WebView>();
	/**
	 * Pool of detached WebViews for createWebView to reuse, which addRecyler keeps at no more than
	 * three entries.
	 */
	private List<WebView> mRecycledWebView = new ArrayList<WebView>();
	private NormalTitleBar mCustomTitleBar;

	private View mLoadingContent;
	private View mLoadingProgress;
	private ProgressBar mProgressBar;
	private Handler mHandler;
	private UpdateProgressBarRun mUpdateProgressBarRun;
	private PullRefreshLayout mPullRefreshLayout;
	private PullRefreshLayout.RefreshListener mRefreshListener;
	private boolean mRefreshBackground;
	/**
	 * Set once startLoading has issued a load, so later network-available callbacks do not reload;
	 * doRefresh clears it to force one.
	 */
	private boolean mLoadedUrl = false;

	/**
	 * Fraction at which the simulated progress stops growing and waits for real progress.
	 */
	final static float PROGRESS_STOP = 0.1f;
	// 当前进度
	private float mProgressPercent = 0;
	static final int TIMER_TOTAL = 9000; // 进度条达到`停滞`的时间
	// 150ms刷新一次
	static final int TIMER_INTERVAL = 150; 
	/**
	 * Read and written under the activity lock in showLoading and getLoadingWebView, because
	 * callers may run on other threads.
	 */
	private WebView mLoadingWebView;

	private UploadHandler mUploadHandler = null;

	/**
	 * Null unless the launch intent named a decorator class.
	 */
	private AbsWapBrowserDecorator mDecorator = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//WebView硬件加速
		Object obj = ReflectHelper.getStaticFieldValue("android.view.WindowManager$LayoutParams", "FLAG_HARDWARE_ACCELERATED");
		// The hardware-acceleration flag is read by reflection and applied to the root activity's
		// window, because this activity may be embedded as a child; if no Integer comes back, the
		// step is skipped. It runs before setContentView.
		if(obj != null && obj instanceof Integer) {
			int flag = (Integer)obj;
			Activity rootActivity = Utils.getRootActivity(this);
			rootActivity.getWindow().setFlags(flag, flag);
		}
		super.onCreate(savedInstanceState);
		
		BugfixUtil.Android44Later.restoreDensity(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		Intent intent = getIntent();
		// A layout ID of -1 means the intent gave none; a custom layout must still provide
		// R.id.webview as a WapWebView inside a ViewGroup, plus the loading views that init looks
		// up.
		int layoutid = IntentUtil.getLayoutID(intent);
		if(layoutid != -1) {
			setContentView(layoutid);
		} else {
			setContentView(R.layout.uif_wapbrowser_layout);
		}
		
		// The decorator must exist before the refresh listener and init run, since both ask it for
		// handlers and WebView setup.
		setupDecorator();
		
		if (mDecorator != null)
			mDecorator.onActivityCreate();

		mPullRefreshLayout = findPullRefreshLayout();
		if (mPullRefreshLayout != null) {
			mRefreshListener = new MyRefreshListener();
			mPullRefreshLayout.setRefreshListener(mRefreshListener);
		}
		
		
		DataLoader.getDefault(this).closeAllConnections();

		// The handler and progress runnable are created before init, so showLoading can use them
		// once loading starts.
		mHandler = new Handler(this.getMainLooper());

		this.mUpdateProgressBarRun = new UpdateProgressBarRun();
		
		
		init();
		
		isChild();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// A local title bar is built only when this activity is embedded as a child of a
		// TitleBarActivity whose own bar is hidden; from then on the title overrides below act on
		// it.
		View titlebar_view = findViewById(R.id.simpletitlebar);
		if (titlebar_view != null && isChild()) {
			Activity rootActivity = Utils.getRootActivity(this);
			if(rootActivity instanceof TitleBarActivity) {
				TitleBarActivity child = (TitleBarActivity) rootActivity;
				if(!child.titleBarIsShown()) {
					mCustomTitleBar = new NormalTitleBar(this, (ViewGroup)titlebar_view);
					View barview = mCustomTitleBar.getTitleBar();
					barview.setBackgroundResource(R.drawable.uif_titlebar_bgcolor);
					showTitleBar();
				}
			}
		}
	
		// start loading if needed
		if (!NetworkManager.isCMCCNetwork(this) || isNetworkAvailable()) {
			// Loads at once unless NetworkManager.isCMCCNetwork is true and no network is
			// available; in that case the load waits for onNetworkAvailable.
			AspLog.i(TAG, "detected Networkavailable,call onNetworkAvailable directly!");
			mLoadedUrl = false;
			onNetworkAvailable(null);
		}
	}

	@Override
	public boolean titleBarIsShown() {
		boolean shown = false;
		// With a custom bar, shown means its view exists and is VISIBLE; otherwise the base class
		// decides.
		if(mCustomTitleBar != null) {
			View v = mCustomTitleBar.getTitleBar();
			shown = v != null && v.getVisibility() == View.VISIBLE;
		} else {
			shown = super.titleBarIsShown();
		}
		
		return shown;
	}
	
	@Override
	public void showTitleBar() {
		if(mCustomTitleBar != null) {
			View v = mCustomTitleBar.getTitleBar();
			if(v != null) {
				v.setVisibility(View.VISIBLE);
			}
		} else {
			super.showTitleBar();
		}
	}
	
	@Override
	public ITitleBar getTitleBar() {
		return mCustomTitleBar != null ? mCustomTitleBar : super.getTitleBar();
	}
	
	@Override
	public void hideTitleBar() {
		if(mCustomTitleBar != null) {
			View v = mCustomTitleBar.getTitleBar();
			if(v != null) {
				v.setVisibility(View.GONE);
			}
		} else {
			super.hideTitleBar();
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		if(mCustomTitleBar != null) {
			mCustomTitleBar.setTitleText(title != null ? title.toString() : "");
		} else {
			super.setTitle(title);
		}
	}
	
	@Override
	public void setTitleBarText(CharSequence text) {
		if(mCustomTitleBar != null) {
			mCustomTitleBar.setTitleText(text != null ? text.toString() : "");
		} else {
			super.setTitleBarText(text);
		}
	}
	
	@Override
	protected void onNetworkAvailable(NetworkInfo ni) {
		// Only the first availability callback after a reset runs updateProxyConfig and a load.
		if (mLoadedUrl == false) {
			updateProxyConfig();
			startLoading();
		}
	}

	@Override
	protected void onResume() {
		AspLog.w(TAG, "onResume...");
	
		if (mDecorator != null)
			mDecorator.onActivityResume();

		// The top of the visited stack is the visible WebView; with an empty stack, the view
		// holding R.id.webview is resumed instead.
		WebView webview = (WebView) findViewById(R.id.webview);

		int size = mVisitedWebView.size();
		if (size > 0) {
			webview = mVisitedWebView.get(size - 1);
		}

		ReflectHelper.callMethod(webview, "onResume", null, null);

		String web_title = null;
		if (webview instanceof WapWebView)
			web_title = ((WapWebView) webview).getReceivedTitle();
		// The page's received title is stored in the intent before super.onResume runs.
		if (!TextUtils.isEmpty(web_title)) {
			Intent intent = getIntent();
			IntentUtil.setTitleText(intent, web_title);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		AspLog.w(TAG, "onPause...");

		if (mDecorator != null) mDecorator.onActivityPause();

		// WebView.onPause is called by reflection, and only when ReflectHelper reports that the
		// method exists, on every visited and pooled WebView as well as the foreground one.
		final boolean onPauseSupported = ReflectHelper.methodSupported(WebView.class.getName(), "onPause", null);
		
		if (onPauseSupported) {
			WebView webview = (WebView) findViewById(R.id.webview);

			for (WebView view : this.mVisitedWebView) {
				ReflectHelper.callMethod(view, "onPause", null, null);
			}

			for (WebView view : this.mRecycledWebView) {
				ReflectHelper.callMethod(view, "onPause", null, null);
			}

			ReflectHelper.callMethod(webview, "onPause", null, null);
		}

		// Hides the soft keyboard of the focused view so it does not stay open after leaving the
		// screen.
		View focusView = getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (focusView != null && imm != null) {
			imm.hideSoftInputFromWindow(focusView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		AspLog.w(TAG, "onDestroy...");
		
		setResult(Activity.RESULT_OK, new Intent().setAction(""));
		freeAllWebViews();

		if (mDecorator != null)
			mDecorator.onActivityDestroy();

		super.onDestroy();
	}

	/**
	 * destory/recycle all webviews
	 */
	private void freeAllWebViews() {
		try {
			WebView webview = (WebView) findViewById(R.id.webview);
			if (null != webview) {
				webview.stopLoading();
				webview.clearCache(false);
				webview.destroy();
			}

			// Each visited view is removed from the pool after it is destroyed, so the pool loop
			// below does not destroy it a second time.
			for (WebView w : mVisitedWebView) {
				w.stopLoading();
				w.clearCache(false);
				w.destroy();
				mRecycledWebView.remove(w);
			}

			for (WebView w : mRecycledWebView) {
				w.stopLoading();
				w.clearCache(false);
				w.destroy();
			}

		} catch (Exception e) {
			// Any failure ends the teardown early and is only logged.
			AspLog.e(TAG, "freeAllWebViews error, reason=" + e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The decorator sees every result first; request code 1000 then goes to the upload handler
		// when one is set, and every other result goes to the base class.
		if (mDecorator != null)
			mDecorator.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1000
				&& mUploadHandler != null) {
			mUploadHandler.onResult(resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setUploadHandler(UploadHandler handler) {
		mUploadHandler = handler;
	}

	public UploadHandler getUploadHandler() {
		return mUploadHandler;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			int size = this.mVisitedWebView.size();
			// With a visited stack, back first leaves fullscreen video, then walks the top
			// WebView's own history, and only then pops the stack.
			if (size > 0) {

				hideErrorMsg();
				hideLoading(FLAG_LOADING_PROGRESS);

				WebView webview = this.mVisitedWebView.get(size - 1);

				// handle back request in video
				if (webview instanceof WapWebView) {
					WapWebChromeClient webChromeClientWap = ((WapWebView) webview)
							.getWebChromeClient_2();

					if (webChromeClientWap != null
							&& webChromeClientWap.isVideoFullscreen()) {
						webChromeClientWap.toggleScreen();
						return true;
					} else {
						if (webview.canGoBack()) {
							webview.goBack();
							return true;
						}
					}
				}

				// Pops the current view; if one remains, the new top is popped too, because
				// replaceWebView pushes it back as the shown view. Example: [A,B,C] pops C, then
				// B, and replaceWebView(B) leaves [A,B].
				WebView webview1 = this.mVisitedWebView.remove(size - 1);

				if (this.mVisitedWebView.size() > 0) {
					webview = this.mVisitedWebView
							.remove(mVisitedWebView.size() - 1);

					replaceWebView(webview);

					String title = null;
					if (webview instanceof WapWebView)
						title = ((WapWebView) webview).getReceivedTitle();
					if (title == null) {
						title = "";
					}

					Intent intent = getIntent();
					IntentUtil.setTitleText(intent, title);

					setTitleBarText(title);

					// The popped view is destroyed only when it is not the main WebView and
					// replaceWebView has already detached it.
					if (webview1 != mWebView && webview1.getParent() == null) {
						webview1.clearCache(false);
						webview1.destroy();
					}

					return true;
				}
			} else if (mWebView != null && mWebView.canGoBack()) {
				// With no stack, back steps through the main WebView's history.
				mWebView.goBack();
				return true;
			}
		}

		// When the stack ends up empty or no history is left, the base class handles the key.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void doRefresh() {
		// Clearing the flag lets startLoading run again.
		mLoadedUrl = false;
		startLoading();
	}

	@Override
	public void doRefreshBackground() {
		Intent intent = getIntent();
		String url = IntentUtil.getContentUrl(intent);
		if (url == null) {
			url = intent.getDataString();
		}

		// A URL without "://" is rejected, the same rule startLoading applies.
		if (url == null || 
				!url.contains("://")) {
			AspLog.e(TAG, "urlerror url=" + url);
			return;
		}

		WebView webview = (WebView) findViewById(R.id.webview);
		// Marks the refresh as background, and MyRefreshListener.onRefreshComplete resets the
		// mark. Unlike startLoading, this shows only the progress bar and keeps history.
		mRefreshBackground = true;
		
		if(webview.getUrl() != null) {
			hideLoading(FLAG_LOADING_BOTH);
			this.showLoading(mWebView, FLAG_LOADING_PROGRESS);
			webview.stopLoading();
			webview.setNetworkAvailable(true);
			webview.clearCache(false);
			webview.reload();
		} else {
			this.showLoading(mWebView, FLAG_LOADING_PROGRESS);
			webview.setNetworkAvailable(true);
			loadUrlWithHeaders(webview, url);
		}
	}

	private void init() {
		// The main WebView must be a WapWebView; its parent becomes the container that
		// createWebView adds new views to.
		mWebView = (WapWebView) findViewById(R.id.webview);
		mWebViewContainer = (ViewGroup)mWebView.getParent();
		
		Intent intent = getIntent();
		String title = IntentUtil.getTitleText(intent);
		if(!TextUtils.isEmpty(title))
			mWebView.setReceivedTitle(title);
		
		mLoadingContent = findViewById(R.id.loadingdroid);
		mLoadingProgress = findViewById(R.id.loadingprogress);
		mProgressBar = (ProgressBar) mLoadingProgress.findViewById(R.id.progress_loading);

		setWebView(mWebView);
	}


	public void setWebView(WapWebView webview) {
		AbsWapBrowserDecorator decorator;
	
		if(mDecorator != null) {
			// 能走到这个分支，是自己设置了Decorator
			decorator = mDecorator;
		} else {
			//这个Activity没有传入一个合法的Decorator，使用默认的
			decorator = new DefaultBrowserDecorator(this);
		}
		
		// The fallback DefaultBrowserDecorator is created anew on each call and never stored, so
		// mDecorator stays null.
		decorator.onPrepareWebView(webview);
	}

	public WebView getLoadingWebView() {
		synchronized (this) {
			return mLoadingWebView;
		}
	}

	
	/**
	 * Bit flags for showLoading and hideLoading; FLAG_LOADING_BOTH is 1 | 2 = 3.
	 */
	public static final int FLAG_LOADING_CONTENT = 1;
	public static final int FLAG_LOADING_PROGRESS = 2;
	public static final int FLAG_LOADING_BOTH = FLAG_LOADING_CONTENT | FLAG_LOADING_PROGRESS;
	
	/**
	 * 记录当前正在loading的WebView，并按flags显示loading内容和/或进度条
	 * @param loadingWebView
	 * @param flags
	 */
	public void showLoading(WebView loadingWebView, final int flags) {
		synchronized (this) {
			mLoadingWebView = loadingWebView;
		}

		Runnable showloading = new Runnable() {
			@Override
			public void run() {
				if((flags & FLAG_LOADING_CONTENT) != 0)
					mLoadingContent.setVisibility(View.VISIBLE);
				
				if((flags & FLAG_LOADING_PROGRESS) != 0) {
					mLoadingProgress.setVisibility(View.VISIBLE);
					// Resetting mProgressPercent to 0 makes UpdateProgressBarRun restart its
					// clock, and removing pending callbacks first keeps a single timer chain
					// running.
					mProgressPercent = 0;
					mHandler.removeCallbacks(mUpdateProgressBarRun);
					mHandler.post(mUpdateProgressBarRun);
				}
			}
		};
		
		// Runs inline on the UI thread and posts otherwise, so callers on any thread may use it;
		// the other helpers below follow the same pattern.
		if(isUIThread()) {
			showloading.run();
		} else {
			runOnUiThread(showloading);
		}
	}

	public void hideLoading(final int flags) {
		Runnable hideloading = new Runnable() {
			@Override
			public void run() {
				// Hiding the progress also cancels the timer, so it stops updating a hidden bar.
				if ((flags & FLAG_LOADING_PROGRESS) != 0) {
					mHandler.removeCallbacks(mUpdateProgressBarRun);
					mLoadingProgress.setVisibility(View.GONE);
				}
				if((flags & FLAG_LOADING_CONTENT) != 0)
					mLoadingContent.setVisibility(View.GONE);
			}
		};

		if(isUIThread()) {
			hideloading.run();
		} else {
			runOnUiThread(hideloading);
		}
	}

	public PullRefreshLayout.RefreshListener getRefreshListener() {
		return mRefreshListener;
	}

	public PullRefreshLayout getPullRefreshLayout() {
		return mPullRefreshLayout;
	}

	public boolean isBackgroundRefresh() {
		return mRefreshBackground;
	}

	public void setBackgroundRefresh(boolean flag) {
		mRefreshBackground = flag;
	}

	/**
	 * Walks up from the WebView's parent to the nearest PullRefreshLayout ancestor and returns
	 * null when there is none; onCreate then installs no refresh listener.
	 */
	private PullRefreshLayout findPullRefreshLayout() {

		WebView webview = (WebView) findViewById(R.id.webview);
		ViewParent vp = webview.getParent();

		while (vp != null && !(vp instanceof PullRefreshLayout)) {
			vp = vp.getParent();
		}

		return vp instanceof PullRefreshLayout ? (PullRefreshLayout) vp : null;
	}

	private void startLoading() {
		if (mLoadedUrl)
			return;

		Intent intent = getIntent();
		// The URL comes from the intent's content URL and falls back to its data string.
		String url = IntentUtil.getContentUrl(intent);
		if (url == null) {
			url = intent.getDataString();
		}

		if (url == null || 
				!url.contains("://")) {
			AspLog.e(TAG, "urlerror url=" + url);

			showErrorMsg(getString(R.string.text_urlerror), -200, false);

			return;
		}

		AspLog.w(TAG, "onLoginSuccess url = " + url);
		hideLoadingIndicator();
		hideErrorMsg();

		WebView webview = (WebView) findViewById(R.id.webview);
		
		// If the foreground WebView already has a page, the view is cleared and its current page
		// is reloaded instead of loading the intent URL again; otherwise the intent URL is loaded
		// with the extra headers.
		if(webview.getUrl() != null) {
			hideLoading(FLAG_LOADING_BOTH);
			this.showLoading(mWebView, FLAG_LOADING_BOTH);
			webview.stopLoading();
			webview.setNetworkAvailable(true);
			clearWebView(webview);
			webview.clearHistory();
			
			webview.reload();
		} else {
			this.showLoading(mWebView, FLAG_LOADING_BOTH);
			webview.setNetworkAvailable(true);
			loadUrlWithHeaders(webview, url);
		}
		
		mLoadedUrl = true;
	}

	public WebView getWebView(String url) {
		if (url == null) {
			return null;
		}

		// Scans a copy of the stack; the first visited WebView whose current URL equals url
		// exactly is returned, and null is returned for a null url or no match.
		List<WebView> webviews = new CopyOnWriteArrayList<WebView>(
				this.mVisitedWebView);
		for (WebView webview : webviews) {
			String loadedurl = webview.getUrl();
			if (url.equals(loadedurl)) {
				return webview;
			}
		}

		return null;
	}

	public boolean isLoadingWebView(WebView webview) {
		return this.mLoadingWebView == webview;
	}

	public boolean isForegroundWebView(WebView webview) {
		// The foreground view is whichever one currently holds the R.id.webview ID, which
		// replaceWebViewInUI moves onto the shown view.
		WebView currentView = (WebView) findViewById(R.id.webview);
		return currentView == webview;
	}

	public WebView createWebView() {
		WapWebView webview;

		if (mRecycledWebView.size() == 0) {
			webview = new WapWebView(this);
		} else {
			// Pooled views are reused oldest first. The ID is cleared so
			// findViewById(R.id.webview) keeps finding the foreground view, and the view is wiped
			// and detached before reuse.
			webview = (WapWebView) mRecycledWebView.remove(0);
			webview.setId(View.NO_ID);
			clearWebView(webview);

			if (webview != null) {
				ViewParent vp = webview.getParent();
				if (vp != null) {
					ViewGroup vg = (ViewGroup) vp;
					vg.removeViewInLayout(webview);
				}
			}
		}
		// A view without layout params takes those of the main WebView.
		ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams)mWebView.getLayoutParams();
		
		ViewGroup.LayoutParams lp2 = webview.getLayoutParams();
		if(lp2 == null) {
			webview.setLayoutParams(lp);
		}
		
		// Added at index 0 of the container and set up by the decorator, but not pushed onto the
		// visited stack; callers do that through replaceWebView.
		mWebViewContainer.addView(webview, 0);
		setWebView(webview);

		return webview;
	}

	public boolean isEmptyWebView(WebView webview) {
		try {
			WebBackForwardList backforwardlist = webview.copyBackForwardList();
			// A history whose only entry is the JSAutoJump wrapper page counts as empty, as does
			// an absent or zero-length history; any exception also yields true.
			if (backforwardlist != null && backforwardlist.getSize() == 1) {
				WebHistoryItem histitem = backforwardlist.getItemAtIndex(0);
				if (JSAutoJump.isAutoJumpUrl(this, histitem.getUrl())) {
					return true;
				}
			}
			return backforwardlist == null || backforwardlist.getSize() == 0;
		} catch (Exception e) {
		}

		// don't know copy backforwardlist failed or not
		return true;
	}

	public void addRecyler(final WebView webview) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				// Views already on the stack or in the pool are ignored, so a view is never pooled
				// twice.
				if(mVisitedWebView.contains(webview) || mRecycledWebView.contains(webview))
					return;
				
				// The pool grows to three entries, being added to while its size is 0, 1 or 2;
				// beyond that a detached view is destroyed and an attached one is left alone.
				if (WapBrowserActivity.this.mRecycledWebView.size() > 2) {
					if (webview.getParent() == null) {
						webview.destroy(); // no one can see you, just forget
											// you
					}
				} else {
					WapBrowserActivity.this.mRecycledWebView.add(webview);
				}
			}
		};
		
		if(isUIThread()) {
			action.run();
		} else {
			runOnUiThread(action);
		}
	}

	public void closeEmptyWebView(final WebView webview) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				// A view with nothing to show leaves the stack; the activity finishes when it was
				// the last view, and otherwise the view is pooled.
				if (isEmptyWebView(webview)) {
					mVisitedWebView.remove(webview);
					if (mVisitedWebView.size() == 0)
						finish();
					else {
						addRecyler(webview);
					}
				}
			}
		};
		
		if(isUIThread()) {
			action.run();
		} else {
			runOnUiThread(action);
		}
	}

	public void replaceWebView(final WebView webview) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				replaceWebViewInUI(webview);
			}
		};
		
		if(isUIThread()) {
			action.run();
		} else {
			runOnUiThread(action);
		}
	}

	public void replaceWebViewInUI(WebView webview) {
		// Making the main WebView current empties the stack; any other view truncates the stack
		// from its own position so it is not listed twice. Example: [A,B,C] with B becomes [A] and
		// then [A,B].
		if (webview == mWebView) {
			while (this.mVisitedWebView.size() > 0) {
				this.mVisitedWebView.remove(0);
			}
		} else {
			int index = this.mVisitedWebView.indexOf(webview);
			if (index > -1) {
				for (int k = this.mVisitedWebView.size() - 1; k >= index; k--) {
					this.mVisitedWebView.remove(k);
				}
			}
		}

		this.mVisitedWebView.add(webview);

		ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams)mWebView.getLayoutParams();
		
		// Swaps the views in the container at index 0 using the main view's layout params, moves
		// the R.id.webview ID to the new view, and resumes it by reflection.
		WebView oldWebView = (WebView) findViewById(R.id.webview);
		
		if(oldWebView != webview) {
			ViewGroup parent = (ViewGroup)oldWebView.getParent();
			
			parent.removeViewInLayout(oldWebView);
			webview.setId(R.id.webview);
			ViewParent vp = webview.getParent();
			if(vp != null) {
				ViewGroup vg = (ViewGroup)vp;
				vg.removeViewInLayout(webview);
			}

			parent.addView(webview, 0, lp);
			ReflectHelper.callMethod(webview, "onResume", null, null);
		}
		
		// With 17 entries, index 1 is removed, destroyed if detached, and also taken out of the
		// pool.
		if (mVisitedWebView.size() > MAX_WEBVIEW_SIZE) {
			//不要将最bottom数第一个销毁。
			WebView oldWebView1 = mVisitedWebView.remove(1);
			if (oldWebView1.getParent() == null) {
				oldWebView1.destroy(); // no one can see you, just forget you
			}

			mRecycledWebView.remove(oldWebView1);
		}

		webview.requestFocus();
	}

	public void clearWebView(WebView webview) {
		// Blanks the view, clears only the in-memory cache because disk files are kept with false,
		// and drops history.
		webview.clearView();
		webview.clearCache(false);
		webview.clearHistory();
	}

	/**
	 * Sets the bar's width in pixels directly and relayouts the container, so the argument is a
	 * width, not a percentage.
	 */
	private void updateProgress(int progress) {

		ViewGroup.LayoutParams lp = mProgressBar.getLayoutParams();
		lp.width = progress;

		mLoadingProgress.setVisibility(View.VISIBLE);
		mLoadingProgress.requestLayout();
	}

	public void updateProgress(final float _percent) {
		
		// Real progress takes over: setting mProgressPercent to PROGRESS_STOP and cancelling the
		// timer stops the simulated creep.
		mProgressPercent = PROGRESS_STOP;
		mHandler.removeCallbacks(mUpdateProgressBarRun);
		
		Runnable processrun = new Runnable() {
			@Override
			public void run() {
				//直接使用传进来的进度
				float percent = _percent;
				// The value is clamped to between 0.1 and 100 and multiplied by the container's
				// measured width; for example, 0.5 on a 720-pixel container gives a 360-pixel bar.
				if (percent > 100) {
					percent = 100;
				} else if (percent < PROGRESS_STOP) {
					percent = PROGRESS_STOP;
				}

				updateProgress((int) (mLoadingProgress.getMeasuredWidth() * percent));
			}
		};
		
		if(isUIThread()) {
			processrun.run();
		} else {
			runOnUiThread(processrun);
		}
	}

	class UpdateProgressBarRun implements Runnable {
		/**
		 * Sixty steps of this size reach PROGRESS_STOP (60 × 0.0016666668 ≈ 0.1), matching 9000 /
		 * 150 = 60 timer ticks.
		 */
		static final float PROGRESS_STEP = 0.0016666668f;
		long mLastTime = System.currentTimeMillis();
		@Override
		public void run() {
			if (mProgressPercent == 0) {
				// 每次启动，就重新开始计时
				mLastTime = System.currentTimeMillis();
			} 
			float time = System.currentTimeMillis() - mLastTime;	
			
			if(mProgressPercent < PROGRESS_STOP) {
				// Each tick adds the step scaled by the time since the first tick divided by 150
				// ms, so increments grow: the first tick adds one step, and a tick about 300 ms in
				// adds two.
				float step_percent = PROGRESS_STEP * (time > 0 ? (time / TIMER_INTERVAL) : 1);
				mProgressPercent = mProgressPercent + step_percent;
			}
			
			// The chain ends once PROGRESS_STOP is reached or the bar has been hidden; otherwise
			// it re-posts itself every 150 ms.
			if (mProgressPercent >= PROGRESS_STOP || mLoadingProgress.getVisibility() == View.GONE) {
				mProgressPercent = PROGRESS_STOP;
				mHandler.removeCallbacks(this);
			} else {
				mHandler.postDelayed(this, TIMER_INTERVAL);
			}

			updateProgress((int) (mLoadingProgress.getMeasuredWidth() * mProgressPercent));
		}
	};
	
	private Map<String, String> getPrivateHttpHeader(String url) {
		Map<String, String> headers = null;
		// Header setup is done lazily, the first time no user agent is known.
		if (getUserAgent() == null) {
			setInnerHttpHeader();
		}
		
		if(mHeaderMaker != null) {
			// mHeaderMaker writes its headers onto a throwaway HttpGet, and only names in the list
			// below are copied, matched case-sensitively; the map stays null when there is no
			// header maker.
			HttpGet hg = new HttpGet();
				
			mHeaderMaker.makeHeader(hg, false);

			Header[] hs = hg.getAllHeaders();
			
			headers = new HashMap<String, String>();

			String[] includeheaders = { "X-Up-Bearer-Type", "appname",
					"asp-token", "phone", "sessionid", "ua", "Id-Token",
					"X-Up-Calling-Line-ID", "cid", "iid", "vid", "did", "pid",
					"mt", "User-Agent" };

			if(hs != null) {
				for (Header h : hs) {
					for (String s : includeheaders) {
						if (s.equals(h.getName())) {
							headers.put(h.getName(), h.getValue());
						}
					}
				}
			}
		}
		return headers;
	}
	
	private String getPrivateUserAgent(WebView webview, Map<String, String> headers) {
		String userAgent = webview.getSettings().getUserAgentString();
		
		if(!TextUtils.isEmpty(userAgent)) {
			// Extra headers are packed into the user-agent string as CRLF-separated lines, so when
			// new headers exist only the first line is kept, which strips the lines added by an
			// earlier call.
			String[] hds = userAgent.split("\r\n");
			if(headers != null && hds.length > 0) {
				userAgent = hds[0];
			}
		}
		
		// 设置user-agent和特殊的请求头
		if (headers != null && headers.size() != 0) {
			// Example: agent "UA" with headers appname=x and User-Agent=y gives "UA\r\nappname:
			// x"; the User-Agent entry is skipped, and the map's iteration order decides the line
			// order.
			StringBuilder sb = new StringBuilder();
			sb.append(userAgent);
			Set<Map.Entry<String, String>> set = headers.entrySet();
			if(set != null) {
				for (Map.Entry<String, String> e : set) {
					String name = e.getKey();
					if (name == null || name.equals("User-Agent"))
						continue;

					if (sb.length() > 0)
						sb.append("\r\n");
					sb.append(e.getKey() + ": ");
					sb.append(e.getValue());
				}
			}
			userAgent = sb.toString();
		}
		
		return userAgent;
	}

	public void loadUrlWithHeaders(final WebView webview, final String url) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				Map<String, String> headers = getPrivateHttpHeader(url);
				String userAgent = getPrivateUserAgent(webview, headers);
				
				// An empty result leaves the WebView's existing agent unchanged.
				if(!TextUtils.isEmpty(userAgent))
					webview.getSettings().setUserAgentString(userAgent);
				
				// Only a decorator named in the intent can turn on the JSAutoJump wrapping, which
				// also clears the cache before loading.
				if (mDecorator != null && mDecorator.usingJsAutoJump()) {
					String wrapurl = JSAutoJump.buildAutoJumpUrl(WapBrowserActivity.this, url);
					webview.clearCache(false);
					webview.loadUrl(wrapurl);
				} else
					webview.loadUrl(url);
			}
		};
		
		if(isUIThread()) {
			action.run();
		} else {
			runOnUiThread(action);
		}
	}

	/**
	 * Fallback handler that forwards the layout lookup and the refresh action to the activity, so
	 * pulling down runs doRefreshBackground.
	 */
	static class DefaultPullRefreshListener extends
			AbstractPullRefreshHandler {
		WapBrowserActivity mActivity;

		DefaultPullRefreshListener(WapBrowserActivity activity) {
			mActivity = activity;
		}

		@Override
		protected PullRefreshLayout getPullRefreshLayout() {
			return mActivity.getPullRefreshLayout();
		}

		@Override
		protected void doRefreshBackground() {
			mActivity.doRefreshBackground();
		}
	}
	
	
	private class MyRefreshListener implements  PullRefreshLayout.RefreshListener {
		AbstractPullRefreshHandler mPullRefreshHandler;
		
		/**
		 * Asks the decorator for a handler and falls back to DefaultPullRefreshListener when it
		 * yields none.
		 */
		MyRefreshListener() {
			if(mDecorator != null)
				mPullRefreshHandler = mDecorator.createPullRefreshHandler(WapBrowserActivity.this);
			
			if(mPullRefreshHandler == null) {
				mPullRefreshHandler = new DefaultPullRefreshListener(WapBrowserActivity.this);
			}
		}
		@Override
		public void dragDown(int diffY) {
			mPullRefreshHandler.dragDown(diffY);
		}

		@Override
		public void dragUp(int diffY) {
			mPullRefreshHandler.dragUp(diffY);
		}

		@Override
		public void onRefresh(PullRefreshLayout view) {
			mPullRefreshHandler.onRefresh(view);
		}

		@Override
		public void onRefreshComplete(boolean refresh_success) {
			// Clears the background-refresh flag set by doRefreshBackground before the handler
			// sees the completion.
			setBackgroundRefresh(false);
			mPullRefreshHandler.onRefreshComplete(refresh_success);
		}
	}
	
	private void setupDecorator() {
		Intent intent = getIntent();
		Class<? extends AbsWapBrowserDecorator> clazz = IntentUtil.getWapBrowserDecorator(intent);
		if(clazz != null) {
			// Creates the decorator by reflection with this activity as the only constructor
			// argument; with no class in the intent, mDecorator stays null.
			mDecorator = (AbsWapBrowserDecorator) ReflectHelper.newInstance(clazz, 
					new Class[]{WapBrowserActivity.class}, new Object[]{this});
		}
	}
	
	public AbsWapBrowserDecorator getDecorator() {
		return mDecorator;
	}
	
	static class WebViewDownloadListener implements DownloadListener {
		WapBrowserActivity mActivity;
		WapWebViewClient mMMWebViewClientWap;

		WebViewDownloadListener(WapBrowserActivity activity,
				WapWebViewClient webViewClientWap) {
			mActivity = activity;
			mMMWebViewClientWap = webViewClientWap;
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Flags the WebView client as downloading before anything else happens.
			mMMWebViewClientWap.setDownloading(true);
			
			if ((contentDisposition == null
					|| !contentDisposition.regionMatches(true, 0,
							"attachment", 0, 10))
					&& TextUtils.isEmpty(Utils
							.getAttachmentFilename(contentDisposition))) {
				FileUtil.getFileNameFromUrl(url);
			}

			onDownloadStartNoStream(url, userAgent, contentDisposition,
					mimetype, contentLength);
		}

		private void onDownloadStartNoStream(String url, String userAgent,
				String contentDisposition, String mimetype,
				long contentLength) {
			// Strings that are not URLs are dropped silently.
			if (!Utils.isUrlString(url)) {
				return;
			}

			// 下载资源管理器直接使用url来下载，各状态位直接使用url作为键值
			AbstractDownloadManager downloadMgr = AbstractDownloadManager.getInstance(mActivity);

			// A registered AbstractDownloadManager takes precedence and the decorator's
			// startDownload is the fallback; without either, only a warning is logged.
			if (downloadMgr != null) {
				downloadMgr.startDownload(url,
						userAgent, contentDisposition, mimetype,
						contentLength);
				return;
			} else if(mActivity.mDecorator != null) {
				AbsWapBrowserDecorator decorator = mActivity.mDecorator;
				decorator.startDownload(url, userAgent,
						contentDisposition, mimetype, contentLength);
			} else {
				AspLog.w(mActivity.TAG,
						"onDownloadStartNoStream error, 'download.manager.class' not defined");
			}
		}
	}
}
