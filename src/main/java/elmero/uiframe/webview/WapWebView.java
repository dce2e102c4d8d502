/*
 * A WebView that remembers a title per URL and hides back navigation to a first history entry that
 * JSAutoJump treats as an auto-jump. When AndroidVersion reports 10, it computes its visible rect
 * by walking its ancestors, and it records vertical over-scroll for a short time window. For video
 * it works with WapWebChromeClient: setWebChromeClient keeps that client, and every load registers
 * this view as the _VideoEnabledWebView script interface. The page script the client injects then
 * calls notifyVideoEnd, which hides the client's custom view on the main thread.
 */
package elmero.uiframe.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import elmero.util.AndroidVersion;

public class WapWebView extends WebView {
    /**
     * Set only by setWebChromeClient when the client is a WapWebChromeClient; it stays null
     * otherwise, and notifyVideoEnd then does nothing.
     */
    private WapWebChromeClient mWapClient;

    /**
     * Title stored while the view had no URL; getReceivedTitle falls back to it when the current
     * URL has no stored title.
     */
    private String  mOrigTitle = null;
    /**
     * Titles keyed by URL; the shown code only adds or overwrites entries, so the map grows with
     * each distinct titled URL.
     */
    private Map<String, String> mReceivedTitles;

	// add in show video
	private boolean addedJavascriptInterface;


	public WapWebView(Context context) {
		super(context);
		addedJavascriptInterface = false;
		mReceivedTitles = new HashMap<String, String>();
	}

	public WapWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReceivedTitles = new HashMap<String, String>();
        addedJavascriptInterface = false;
    }

	@SuppressWarnings("unused") // Called from Javascript
	@JavascriptInterface
	public void notifyVideoEnd() {
		// This code is not executed in the UI thread, so we must force that to happen
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread; it does nothing when no WapWebChromeClient was set.
				if (mWapClient != null) {
					mWapClient.onHideCustomView();
				}
			}
		});
	}

    /*
     * Returns the chrome client if it is a WapWebChromeClient.
     */
    public WapWebChromeClient getWebChromeClient_2(){
        return mWapClient;
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Takes focus before the touch is dispatched when it has none; a failing requestFocus is
		// printed and the touch still goes through.
		if (!hasFocus()) {
			try {
			requestFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

    @Override
    public void setWebChromeClient(WebChromeClient client) {
    	// JavaScript is switched on whenever any chrome client is set, which the video-end script
    	// from WapWebChromeClient needs; other client types are passed on but not kept.
    	getSettings().setJavaScriptEnabled(true);
        if (client instanceof WapWebChromeClient){
        	mWapClient = (WapWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean handle = false;
        // Uses the overridden canGoBack, so the back key is not consumed when the only earlier
        // entry is an auto-jump URL.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            handle = true;
        } else {
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

	@Override
	public boolean showContextMenu() {
		// super is not called; the result comes only from the hit test: false for an editable text
		// field, true otherwise, including a null hit result.
		HitTestResult htr = getHitTestResult();
		// no context menu for an edit text target
		return htr == null || htr.getType() != HitTestResult.EDIT_TEXT_TYPE;
	}

    /**
     * On version 10 the visible rect is computed here by walking
     * the parent views instead of using the framework implementation.
     */
    @SuppressLint("NewApi") @Override
    public boolean getGlobalVisibleRect(Rect r, Point globalOffset) {
        if (AndroidVersion.getVersion() != 10) {
            return super.getGlobalVisibleRect(r, globalOffset);
	}

        // custom implement getGlobalVisibleRect with coord recalculate
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        // A zero or negative size is never visible.
        if ((width <= 0) || (height <= 0)) {
            return false;
        }
        // r starts as the view's own size at the origin and the offset as the negated scroll;
        // getChildVisibleRectExt then shifts and clips both level by level, and with no parent the
        // unclipped rect counts as visible.
        r.set(0, 0, width, height);
        if (globalOffset != null) {
            globalOffset.set(-getScrollX(), -getScrollY());
        }
        ViewParent parent = getParent();
        return (parent == null) || getChildVisibleRectExt(this, r, globalOffset);
    }

    /**
     * Collects the view and its View ancestors, then walks upward. Each step shifts r and offset
     * by the view's position in its parent minus the parent's scroll, then clips r to the parent's
     * size. It stops at the first empty intersection (Rect.intersect returns false) or at a parent
     * that is not a View. Example: a 100x50 rect in a child at left 20 of a parent scrolled by 5
     * moves right by 15 before clipping.
     */
    private static boolean getChildVisibleRectExt(View child, Rect r, Point offset) {
        List<View> viewstacks = new ArrayList<View>();
        viewstacks.add(child);
        ViewParent parent = child.getParent();
        while (parent != null && parent instanceof View) {
            viewstacks.add((View)parent);
            parent = parent.getParent();
        }

        boolean success = true;
        Iterator<View> iter = viewstacks.iterator();
        while (iter.hasNext()) {
            View view = iter.next();
            if (!(view.getParent() instanceof View)) {
                break;
            }

            View parentView = (View) view.getParent();

            // Change views coord which offset to the view stack
            int dx = view.getLeft() - parentView.getScrollX();
            int dy = view.getTop() - parentView.getScrollY();
            if (offset != null) {
                offset.x += dx;
                offset.y += dy;
            }
            int right = parentView.getRight();
            int left = parentView.getLeft();
            int bottom = parentView.getBottom();
            int top = parentView.getTop();

            r.offset(dx, dy);
            success = r.intersect(0, 0, right - left, bottom - top);
            if (!success) {
                break;
            }
        }
        return success;
    }


	// added for show video

	private void addJavascriptInterface() {

		// Registration is tried once per view; below JELLY_BEAN_MR1 nothing is registered, yet the
		// flag is still set, so it is not retried.
		if (!addedJavascriptInterface) {
			// Add javascript interface to be called when the video ends (must be done before page load)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				addJavascriptInterface(this, "_VideoEnabledWebView");
			}

			addedJavascriptInterface = true;
		}
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		// Every load path registers the interface before loading, so the name the client's
		// injected script calls already exists when the page runs.
		addJavascriptInterface();
		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		addJavascriptInterface();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void loadUrl(String url) {
		addJavascriptInterface();
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		addJavascriptInterface();
		super.loadUrl(url, additionalHttpHeaders);
	}

    /**
     * A null or empty URL stores the title as mOrigTitle; otherwise it overwrites the entry for
     * that URL.
     */
    public void setReceivedTitle(String title) {
        String url = this.getUrl();
        
        if (TextUtils.isEmpty(url)) {
            this.mOrigTitle = title;
        } else {
            this.mReceivedTitles.put(url, title);
        }
    }

    public String getReceivedTitle() {
        String url = this.getUrl();
        String title = null;
        
        // Example: after title "A" with no URL and "B" at url1, url1 gives "B" and an untitled
        // url2 gives "A".
        if (url == null) {
            title = mOrigTitle;
        } else {
            title = mReceivedTitles.get(url);
            if (title == null) {
                title = mOrigTitle;
            }
        }
        
        return title;
    }

    @Override
    public boolean canGoBack() {
        // When the current entry is at index 1 and entry 0 is an auto-jump URL according to
        // JSAutoJump, back is reported impossible, so going back cannot land on that entry; other
        // positions defer to the framework.
        WebBackForwardList history = this.copyBackForwardList();
        boolean canBack = false;
        if (history != null && history.getCurrentIndex() == 1) {
            WebHistoryItem histitem = history.getItemAtIndex(0);
            if (JSAutoJump.isAutoJumpUrl(getContext(), histitem.getUrl())) {
                canBack = false;
            } else {
                canBack = super.canGoBack();
            }
        } else {
            canBack = super.canGoBack();
        }
        return canBack;
    }
    
	@Override
    public boolean canGoBackOrForward(int steps) {
	    WebBackForwardList history = this.copyBackForwardList();
	    boolean canBack = false;
	    // Only backward moves are checked: with current index 3 and steps -3 the target is 0, and
	    // that move is refused when entry 0 is an auto-jump URL.
	    if (history != null && steps < 0) {
	        int to_index = history.getCurrentIndex() + steps;
	        if (to_index == 0) {
	            WebHistoryItem histitem = history.getItemAtIndex(0);
	            if (JSAutoJump.isAutoJumpUrl(getContext(), histitem.getUrl())) {
	                canBack = false;
	            } else {
	                canBack = super.canGoBackOrForward(steps);
	            }
	        } else {
	            canBack = super.canGoBackOrForward(steps);
	        }
	    } else {
	        canBack = super.canGoBackOrForward(steps);
	    }
        return canBack;
    }

	/**
	 * Written by overScrollBy and read through isUpOverScroll and isDownOverScroll, which trust
	 * them only within 50 ms of mLastOverScrollTime.
	 */
	boolean mUpOverScroll;
	boolean mDownOverScroll;
	long mLastOverScrollTime;

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		int mode = getOverScrollMode();
		boolean canScrollVertical = computeVerticalScrollRange() > computeVerticalScrollExtent();
		boolean overScrollVertical = (mode == View.OVER_SCROLL_ALWAYS ||
	                (mode == View.OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollVertical));

		// Without vertical over-scroll allowed, the bounds shrink to the content range and the
		// zeroed limit is also passed to super. Example: scrollY 0, deltaY -30 and max 0 give -30
		// < 0, so mUpOverScroll is true; with scrollRangeY 500, reaching 520 sets mDownOverScroll.
		if (!overScrollVertical){
			maxOverScrollY = 0;
		}
		int newscrollY = scrollY + deltaY;
		int top = -maxOverScrollY;
		int bottom = maxOverScrollY + scrollRangeY;

		mUpOverScroll = newscrollY < top;
		mDownOverScroll = newscrollY > bottom;
		mLastOverScrollTime = System.currentTimeMillis();

		return super.overScrollBy(
				deltaX, deltaY,
				scrollX, scrollY,
				scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY,
				isTouchEvent);
	}

	public boolean isUpOverScroll(){
		// A reading older than 50 ms counts as no over-scroll, so a flag left from an earlier
		// gesture is ignored.
		if (System.currentTimeMillis() - mLastOverScrollTime < 50){
			return mUpOverScroll;
		} else {
			return false;
		}
	}

	public boolean isDownOverScroll(){
		if (System.currentTimeMillis() - mLastOverScrollTime < 50){
			return mDownOverScroll;
		} else {
			return false;
		}
	}

	/**
	 * Clears both flags but leaves the timestamp as it is.
	 */
	public void resetOverScrollFlags(){
		mUpOverScroll = false;
		mDownOverScroll = false;
	}

}
