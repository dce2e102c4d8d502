/*
 * Activity base that places subclass content in a frame view which also holds a lazily inflated
 * loading-indicator stub. onCreate picks that frame, and the setContentView overloads add content
 * at index 0 of it, so onCreate must run before any setContentView call. A header string is built
 * by letting an IHttpHeaderMaker fill a throwaway request and joining every header except
 * User-Agent. The maker's class comes from the intent, then from manifest meta-data, then falls
 * back to DefaultHttpHeaderMaker. The same maker supplies the proxy applied on the UI thread,
 * which is null for https content URLs.
 */
package elmero.uiframe.baseactivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;

import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.DefaultHttpHeaderMaker;
import elmero.loader.dataloader.ICachedUrlManager;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.uiframe.R;
import elmero.uiframe.util.IntentUtil;
import elmero.util.AndroidVersion;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

/**
 * 抽象浏览器Activity基类，处理请求header，并据此生成User-Agent字符串与代理设置
 */
public class AbstractBrowserActivity extends FrameActivityGroup
{

    /**
     * Replaced with the runtime subclass's simple name in onCreate, before super.onCreate, so
     * logging from that point carries the concrete class name.
     */
    protected String TAG = "BrowserActivity";

    /**
     * Stays false until setContentView has added a view, so the onContentChanged fired by
     * super.setContentView(frame layout) in onCreate is not passed on.
     */
    private boolean mViewOverrided;

    /**
     * Parent of both the content view (kept at index 0) and the loading-indicator stub; null until
     * onCreate, which the background setters check for.
     */
    private ViewGroup mFrameView;
    private ViewStub mViewStub;
    private View mContentView;
    private View mLoadingIndicatorView;

    /**
     * Cached after the first getHttpHeaderMaker call and reused for both the header string and the
     * proxy lookup.
     */
    protected IHttpHeaderMaker mHeaderMaker = null;
    protected String mUserAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        TAG = getClass().getSimpleName();
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.uif_frame_activity);

        mViewStub = (ViewStub)findViewById(R.id.loadingindicator_stub);

        // Because && binds tighter than ||, the stub's own parent is used when this is a top-level
        // activity with a ViewGroup parent, or on API 15 and later. Otherwise, for a child
        // activity on an older API, the window's decor view becomes the frame: it is emptied and
        // the stub is moved into it.
        ViewParent parentView = mViewStub.getParent();
        if (getParent() == null && parentView instanceof ViewGroup
                || AndroidVersion.getVersion() >= 15)
            mFrameView = (ViewGroup)parentView;
        else
        {
            mFrameView = (ViewGroup)getWindow().getDecorView();
            mFrameView.removeAllViews();
            ((ViewGroup)parentView).removeView(mViewStub);
            mFrameView.addView(mViewStub);
        }

        // The indicator view is still null here; it is only set in ensureLoadingIndicatorView.
        AspLog.i(TAG, "frameview=" + mFrameView + ",indview=" + mLoadingIndicatorView);
        setBackgroundColor(getResources().getColor(android.R.color.white));
    }

    @Override
    protected void onPostCreate(Bundle icicle)
    {
        // The indicator is requested only after onCreate has set mFrameView and mViewStub, which
        // the indicator is inflated from.
        showLoadingIndicator();
        super.onPostCreate(icicle);
    }

    @Override
    protected void onResume()
    {
        AspLog.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        AspLog.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        AspLog.i(TAG, "TabFrameActivity.onDestroy");
        // Hiding here also drops the indicator reference when called on the UI thread.
        hideLoadingIndicator();
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            AspLog.v(TAG, "dispatchKeyEvent onKeyDown");
            // Only the repeats of a held search key are consumed; the first press still reaches
            // super.
            if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() > 0)
            {
                // 忽略长按搜索键产生的重复事件
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        catch (Exception ex)
        {
            AspLog.e(TAG, "dispatchKeyEvent onKeyDown fail,reason=" + ex);
        }
        // An exception from the framework handler is logged and the event reported as handled
        // rather than rethrown.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        try
        {
            if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() > 0)
            {
                // 忽略长按搜索键产生的重复事件
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
        catch (Exception ex)
        {
            AspLog.e(TAG, "dispatchKeyEvent onKeyUp fail,reason=" + ex);
        }
        return true;
    }

    @Override
    public void onContentChanged()
    {
        if (mViewOverrided)
        {
            super.onContentChanged();
        }
    }

    /**
     * If the stub has no parent, it is added back to the frame first. ViewStub.inflate detaches
     * the stub, so this lets a later call inflate the default loading page again.
     */
    protected void overrideIndicatorLayout(ViewStub viewstub)
    {
        if (viewstub != null)
        {
            if (viewstub.getParent() == null)
                mFrameView.addView(viewstub);
            viewstub.setLayoutResource(R.layout.uif_default_loadingpage);
            viewstub.inflate();
        }
    }

    /**
     * Inflating with a null root drops the layout params of the XML root; the overload below
     * supplies MATCH_PARENT params instead.
     */
    public void setContentView(int layoutResID)
    {
        View v = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(v);
    }

    public void setContentView(View view)
    {
        ViewGroup.LayoutParams lp;

        // The params class matches the frame's type so that addView receives params the frame's
        // layout can use.
        if (mFrameView instanceof FrameLayout)
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        else if (mFrameView instanceof LinearLayout)
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        else
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        
        setContentView(view, lp);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        // Passing the current view again does nothing. Otherwise the old view is removed and the
        // new one inserted at index 0, beneath the indicator added later.
        if (mContentView != view)
        {
            if (mContentView != null)
            {
                mFrameView.removeView(mContentView);
            }
            mContentView = view;
            mFrameView.addView(view, 0, params);
            
            // Content added while the indicator is up starts GONE.
            if(loadingIndicatorIsShown())
            {
                mContentView.setVisibility(View.GONE);
            }
            
            // The flag is set before the call so that this onContentChanged, unlike the one during
            // onCreate, reaches super.
            mViewOverrided = true;
            onContentChanged();
        }
    }

    public void setBackgroundColor(int color)
    {
        if (mFrameView != null)
        {
            mFrameView.setBackgroundColor(color);
        }
    }

    public void setBackgroundDrawable(Drawable d)
    {
        if (mFrameView != null)
            mFrameView.setBackgroundDrawable(d);
    }

    public void setBackgroundResource(int resid)
    {
        if (mFrameView != null)
            mFrameView.setBackgroundResource(resid);
    }

    @Override
    protected View getLoadingIndicatorView()
    {
        return mLoadingIndicatorView;
    }

    @Override
    protected View getContentView()
    {
        return mContentView;
    }

    /**
     * Inflates only while no indicator view is held, which is on first use or after
     * hideLoadingIndicator cleared it on the UI thread. The touch listener returns true, so the
     * indicator consumes every touch and content beneath it gets none.
     */
    @Override
    protected void ensureLoadingIndicatorView()
    {
        if (mLoadingIndicatorView == null)
        {
            overrideIndicatorLayout(mViewStub);
            mLoadingIndicatorView = findViewById(R.id.loadingindicatorview);
            if (mLoadingIndicatorView != null)
            {
                mLoadingIndicatorView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return true;
                    }
                });
            }

            AspLog.i(TAG, "frameview=" + mFrameView + ",indview=" + mLoadingIndicatorView);
        }
    }

    @Override
    public void hideLoadingIndicator()
    {
        super.hideLoadingIndicator();
        // The reference is cleared only when isUIThread() returns true; the next
        // ensureLoadingIndicatorView then inflates a fresh indicator.
        if (mLoadingIndicatorView != null && isUIThread())
            mLoadingIndicatorView = null;
    }

    /**
     * The string is rebuilt whenever it is empty, so a maker that yields no headers other than
     * User-Agent causes a rebuild on every call.
     */
    public String getUserAgent()
    {
        if (TextUtils.isEmpty(mUserAgent))
        {
            setInnerHttpHeader();
        }
        AspLog.v(TAG, "getUserAgentString=" + mUserAgent + "=");
        return mUserAgent;
    }

    /**
     * The maker is resolved in this order: the cached instance, then a class name from
     * IntentUtil.getHttpHeaderMaker, then meta-data "http.header.maker.class". A named class is
     * built through a constructor taking Context. If no class is named, or the created object is
     * not an IHttpHeaderMaker, DefaultHttpHeaderMaker is used, and the result is cached.
     */
    public IHttpHeaderMaker getHttpHeaderMaker()
    {
        if (mHeaderMaker != null)
        {
            return mHeaderMaker;
        }
        else
        {
            Intent intent = getIntent();
            String headermaker_class = IntentUtil.getHttpHeaderMaker(intent);
            if (TextUtils.isEmpty(headermaker_class))
            {
                Bundle meta = Utils.getMetaData(this);
                headermaker_class = meta != null ? meta.getString("http.header.maker.class")
                        : null;
            }
            if (!TextUtils.isEmpty(headermaker_class))
            {
                Object obj = ReflectHelper
                        .newInstance(headermaker_class,
                                new Class<?>[] { Context.class }, new Object[] { this });
                if (obj instanceof IHttpHeaderMaker)
                {
                    mHeaderMaker = (IHttpHeaderMaker)obj;
                }
            }
            if (mHeaderMaker == null)
            {
                mHeaderMaker = new DefaultHttpHeaderMaker(this);
            }

            return mHeaderMaker;
        }
    }

    /**
     * The maker fills a throwaway HttpGet, the User-Agent header is removed, and the rest are
     * joined as "Name: value" lines separated by CRLF. For example, headers Accept=a and X-Id=7
     * give "Accept: a\r\nX-Id: 7".
     */
    protected void setInnerHttpHeader()
    {
        mHeaderMaker = getHttpHeaderMaker();
        if (mHeaderMaker != null)
        {
            HttpGet hg = new HttpGet();
            mHeaderMaker.makeHeader(hg, false);

            hg.removeHeaders("User-Agent");
            Header[] headers = hg.getAllHeaders();
            StringBuilder sb = new StringBuilder();
            final int size = headers.length;
            for (int k = 0; k < size; k++)
            {
                final Header h = headers[k];
                final String name = h.getName();

                if (name != null && !name.equals("User-Agent"))
                {
                    if (sb.length() > 0)
                        sb.append("\r\n");
                    sb.append(h.getName() + ": ");
                    sb.append(h.getValue());
                }
            }
            mUserAgent = sb.toString();
            // Utils.stringDeleteNoUsedChar is applied only to a non-empty result; an empty string
            // is stored as is.
            if (!TextUtils.isEmpty(mUserAgent))
            {
                mUserAgent = Utils.stringDeleteNoUsedChar(mUserAgent);
            }
        }
    }

    /**
     * Runs through runOnUiThread, immediately if already on the UI thread and otherwise posted.
     * For an https content URL the proxy stays null, and null is what Utils.ensureProxyConfig
     * receives.
     */
    protected void ensureProxyConfig()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpHost proxy = null;
                AbstractBrowserActivity activity = AbstractBrowserActivity.this;
                IHttpHeaderMaker header_maker = activity.getHttpHeaderMaker();
                if (header_maker != null)
                {
                    String contentUrl = IntentUtil.getContentUrl(activity.getIntent());
                    // 建立https连接的proxy设置为空
                    if (!Utils.isHttpsUrl(contentUrl))
                    {
                        proxy = header_maker.getProxy(contentUrl);
                    }

                    AspLog.i(
                            TAG,
                            "proxy.getHostName = "
                                    + (proxy == null ? "null" : proxy.getHostName())
                                    + ", proxy.getPort = "
                                    + (proxy == null ? "null" : proxy.getPort()));

                    Utils.ensureProxyConfig(activity, proxy, null);

                    AspLog.w(TAG, "**** ensureProxyConfig proxy=" + proxy + ",contenturl="
                            + contentUrl);
                }
            }
        });
    }

    /**
     * Headers are rebuilt synchronously first, so the proxy step then uses the same maker; the
     * proxy step itself may run later on the UI thread.
     */
    public void updateProxyConfig()
    {
        setInnerHttpHeader();
        ensureProxyConfig();
    }

    public boolean isNeedChangeBrowserScale()
    {
        Intent intent = getIntent();
        String url = null;
        if (intent != null)
            url = IntentUtil.getContentUrl(intent);
        if (url != null)
        {
            Uri uri = Uri.parse(url);
            if (uri != null)
            {
                String reqid = uri.getQueryParameter("requestid");
                if ("client_suggestion".equals(reqid))
                    return false;
            }
        }
        return true;
    }

    /**
     * Empty hook for subclasses to react to a loaded URL.
     */
    public void onUrlLoad(String url)
    {

    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        // Under memory pressure, expired entries of the shared cached-URL store are dropped.
        ICachedUrlManager cmgr = DataLoader.getCachedUrlManager(this);
        cmgr.clearExpiredCache();
    }

}
