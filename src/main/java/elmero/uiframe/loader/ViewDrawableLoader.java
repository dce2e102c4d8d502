/*
 * Drawable loader that hands its work to a delegate loader. The delegate's class name comes from
 * the app's meta-data key view.drawable.loader.class, or is the nested DefaultDrawableLoader when
 * no meta-data bundle is found. Each constructor calls the matching super constructor, then builds
 * the delegate by reflection with the same arguments. When the delegate cannot be built, mLoader
 * stays null and the overrides fall back to the inherited behavior, except getBaseUrl, which then
 * returns null.
 */
package elmero.uiframe.loader;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import elmero.imageloader.BaseViewDrawableLoader;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

public class ViewDrawableLoader extends BaseViewDrawableLoader {
    /**
     * Delegate built from the configured class; null when reflection gave nothing usable, which
     * every override checks before forwarding.
     */
    private BaseViewDrawableLoader mLoader;
    /**
     * Fallback delegate that declares all four constructor signatures the reflective calls below
     * ask for.
     */
    static class DefaultDrawableLoader extends BaseViewDrawableLoader {

        public DefaultDrawableLoader(Context context,
                ViewDrawableListener listener, boolean only_loadinui) {
            super(context, listener, only_loadinui);
        }

        public DefaultDrawableLoader(Context context,
                ViewDrawableListener listener) {
            super(context, listener);
        }

        public DefaultDrawableLoader(Context context, boolean only_loadinui) {
            super(context, only_loadinui);
        }

        public DefaultDrawableLoader(Context context) {
            super(context);
        }

        @Override
        public String getBaseUrl() {
            return null;  // using origin location
        }
    }
    
    public ViewDrawableLoader(Context context) {
        super(context);

        String loader_class = getDrawableLoaderClass();
        // The lookup names exactly these parameter types, so a configured class needs a
        // constructor taking just a Context.
        Object obj = ReflectHelper.newInstance(loader_class, new Class[]{Context.class}, new Object[]{context});
        // A null result, or an object of another type, leaves mLoader null instead of failing
        // construction.
        if (obj!=null && obj instanceof BaseViewDrawableLoader) {
            mLoader = (BaseViewDrawableLoader) obj;
        } else { // error !!!,ignore this file or using download-origin-url
            mLoader = null;
        }
    }

    public ViewDrawableLoader(Context context, boolean only_loadinui) {
        super(context, only_loadinui);

        String loader_class = getDrawableLoaderClass();
        // The signature names the primitive boolean type, so the configured class must declare
        // (Context, boolean) with a primitive second parameter.
        Object obj = ReflectHelper.newInstance(loader_class, new Class[]{Context.class,boolean.class}, new Object[]{context,only_loadinui});
        if (obj!=null && obj instanceof BaseViewDrawableLoader) {
            mLoader = (BaseViewDrawableLoader) obj;
        } else { // error !!!,ignore this file or using download-origin-url
            mLoader = null;
        }
    }

    public ViewDrawableLoader(Context context, ViewDrawableListener listener) {
        super(context, listener);

        String loader_class = getDrawableLoaderClass();
        // The listener goes both to this object's super constructor and to the delegate.
        Object obj = ReflectHelper.newInstance(loader_class, new Class[]{Context.class,ViewDrawableListener.class}, new Object[]{context,listener});
        if (obj!=null && obj instanceof BaseViewDrawableLoader) {
            mLoader = (BaseViewDrawableLoader) obj;
        } else { // error !!!,ignore this file or using download-origin-url
            mLoader = null;
        }
    }

    public ViewDrawableLoader(Context context, ViewDrawableListener listener,
            boolean only_loadinui) {
        super(context, listener, only_loadinui);

        String loader_class = getDrawableLoaderClass();
        // All three arguments are forwarded in the same order as the parameter types listed beside
        // them.
        Object obj = ReflectHelper.newInstance(loader_class, new Class[]{Context.class,ViewDrawableListener.class,boolean.class}, new Object[]{context,listener,only_loadinui});
        if (obj!=null && obj instanceof BaseViewDrawableLoader) {
            mLoader = (BaseViewDrawableLoader) obj;
        } else { // error !!!,ignore this file or using download-origin-url
            mLoader = null;
        }
    }

    @Override
    public String getBaseUrl() {
        // Unlike the other overrides, a missing delegate yields null here rather than the
        // inherited value.
        return mLoader!=null?mLoader.getBaseUrl():null;
    }

    @Override
    public void setBaseUrl(String baseurl) {
        // Without a delegate, the base URL is kept by the inherited implementation, although
        // getBaseUrl above will still report null.
        if (mLoader != null) {
            mLoader.setBaseUrl(baseurl);
        } else {
            super.setBaseUrl(baseurl);
        }
    }

    @Override
    public void stopFlingView(View view, boolean isfling, String url) {
        if (mLoader != null) {
            mLoader.stopFlingView(view, isfling, url);
        } else {
            super.stopFlingView(view, isfling, url);
        }
    }


    @Override
    public void startImageLoader(View view, String url,
            IHttpHeaderMaker header_maker, boolean download_orig) {
        if (mLoader != null) {
            mLoader.startImageLoader(view, url, header_maker, download_orig);
        } else {
            super.startImageLoader(view, url, header_maker, download_orig);
        }
    }

    @Override
    public void startBackgroundImageLoader(View view, String url,
            IHttpHeaderMaker header_maker, boolean download_orig) {
        if (mLoader != null) {
            mLoader.startBackgroundImageLoader(view, url, header_maker, download_orig);
        } else {
            super.startBackgroundImageLoader(view, url, header_maker, download_orig);
        }
    }

    private String getDrawableLoaderClass() {
        // If a bundle comes back but lacks the key, Bundle.getString returns null, so the default
        // class is chosen only when no bundle is returned at all.
        Bundle meta = Utils.getMetaData(mContext);
        String default_loader_class = null;
        if (meta!=null) {
            default_loader_class = meta.getString("view.drawable.loader.class");
        } else {
            default_loader_class = DefaultDrawableLoader.class.getName();
        }
        
        return default_loader_class;
    }
}
