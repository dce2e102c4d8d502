/*
 * Image loader that forwards every loading call to a delegate created by reflection. The
 * delegate's class name is read from the app meta-data key view.img.loader.class, or is the nested
 * DefaultImageLoader when no meta-data bundle exists. Every constructor first runs the matching
 * super constructor, then asks ReflectHelper for an instance with the same argument list. If that
 * yields nothing of the right type, mLoader is null and calls run the inherited code, while
 * getBaseUrl returns null.
 */
package elmero.uiframe.loader;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import elmero.imageloader.BaseViewImageLoader;
import elmero.loader.dataloader.IHttpHeaderMaker;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

public class ViewImageLoader extends BaseViewImageLoader {
    /**
     * Reflectively built delegate; each override tests it for null before choosing between it and
     * the superclass.
     */
    private BaseViewImageLoader mLoader;
    /**
     * Built-in delegate offering each constructor shape the reflective lookups request.
     */
    static class DefaultImageLoader extends BaseViewImageLoader {

        public DefaultImageLoader(Context context,
                ViewImageListener listener, boolean only_loadinui) {
            super(context, listener, only_loadinui);
        }

        public DefaultImageLoader(Context context,
                ViewImageListener listener) {
            super(context, listener);
        }

        public DefaultImageLoader(Context context, boolean only_loadinui) {
            super(context, only_loadinui);
        }

        public DefaultImageLoader(Context context) {
            super(context);
        }

        @Override
        public String getBaseUrl() {
            return null;  // using origin location
        }
    }
    
    public ViewImageLoader(Context context) {
        super(context);

        String loader_class = getDrawableLoaderClass();
        // Only a constructor taking a single Context satisfies this lookup.
        Object obj = ReflectHelper.newInstance(loader_class, new Class[]{Context.class}, new Object[]{context});
        // Any other outcome, including a null from ReflectHelper, leaves mLoader null instead of
        // throwing from the constructor.
        if (obj!=null && obj instanceof BaseViewImageLoader) {
            mLoader = (BaseViewImageLoader) obj;
        } else { // error !!!,ignore this file or using download-origin-url
            mLoader = null;
        }
    }

    public ViewImageLoader(Context context, boolean only_loadinui) {
        super(context, only_loadinui);

        String loader_class = getDrawableLoaderClass();
        // The primitive boolean.class in the signature means the configured class needs a
        // (Context, boolean) constructor with a primitive flag.
        Object obj = ReflectHelper.newInstance(loader_class, new Class[]{Context.class,boolean.class}, new Object[]{context,only_loadinui});
        if (obj!=null && obj instanceof BaseViewImageLoader) {
            mLoader = (BaseViewImageLoader) obj;
        } else { // error !!!,ignore this file or using download-origin-url
            mLoader = null;
        }
    }

    public ViewImageLoader(Context context, ViewImageListener listener) {
        super(context, listener);

        String loader_class = getDrawableLoaderClass();
        // The same listener instance is registered with the superclass and handed to the delegate.
        Object obj = ReflectHelper.newInstance(loader_class, new Class[]{Context.class,ViewImageListener.class}, new Object[]{context,listener});
        if (obj!=null && obj instanceof BaseViewImageLoader) {
            mLoader = (BaseViewImageLoader) obj;
        } else { // error !!!,ignore this file or using download-origin-url
            mLoader = null;
        }
    }

    public ViewImageLoader(Context context, ViewImageListener listener,
            boolean only_loadinui) {
        super(context, listener, only_loadinui);

        String loader_class = getDrawableLoaderClass();
        // Argument values line up one-to-one with the three parameter types in the Class array.
        Object obj = ReflectHelper.newInstance(loader_class, new Class[]{Context.class,ViewImageListener.class,boolean.class}, new Object[]{context,listener,only_loadinui});
        if (obj!=null && obj instanceof BaseViewImageLoader) {
            mLoader = (BaseViewImageLoader) obj;
        } else { // error !!!,ignore this file or using download-origin-url
            mLoader = null;
        }
    }

    @Override
    public String getBaseUrl() {
        // With no delegate this returns null, not the superclass's base URL.
        return mLoader!=null?mLoader.getBaseUrl():null;
    }

    @Override
    public void setBaseUrl(String baseurl) {
        // A base URL set while no delegate exists is stored by the superclass, yet getBaseUrl
        // still reports null.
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
        // A bundle without the key gives a null class name from Bundle.getString;
        // DefaultImageLoader is only picked when the bundle itself is null.
        Bundle meta = Utils.getMetaData(mContext);
        String default_loader_class = null;
        if (meta!=null) {
            default_loader_class = meta.getString("view.img.loader.class");
        } else {
            default_loader_class = DefaultImageLoader.class.getName();
        }
        
        return default_loader_class;
    }
}
