/*
 * Routes a link to a launcher chosen by the link's URI scheme, using a static registry that maps
 * scheme strings to AbstractBrowserLauncher subclasses. Each public method trims the link, tries
 * to turn a relative path absolute through the inherited helpers, reads its scheme with MMURI, and
 * builds a new launcher for that scheme by reflection with this object's context.
 * canLaunchWithClient and needOpenWithSysBrowser answer false when no launcher matches, while
 * launchBrowser and getLaunchIntent fall back to WapBrowserActivity for http links. The registry
 * is shared by all instances, so a scheme only routes after registerScheme has been called for it.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elmero.uiframe.util.IntentUtil;
import elmero.uiframe.util.ToastUtil;
import elmero.util.AspLog;
import elmero.util.MMURI;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

/**
 * 调度链接打开类，支持按链接的scheme进行注册传递给注册的Launcher打开， 并且将WAP打开链接独立出来。
 **/
public class SchemeBrowserLauncher extends AbstractBrowserLauncher
{
    /**
     * Keys are matched exactly as URI.getScheme returns them, so a launcher registered under "Tel"
     * does not match "tel:123".
     */
    private static final Map<String, Class<? extends AbstractBrowserLauncher>> sRegisteredSchemes = new HashMap<String, Class<? extends AbstractBrowserLauncher>>();

    public SchemeBrowserLauncher(Context context)
    {
        super(context);
    }
    
    /**
     * Empty or null schemes are ignored, and registering a scheme again replaces the earlier
     * class. A null class is stored as given and later lookups treat it as unregistered.
     */
    public static void registerScheme(String scheme, Class<? extends AbstractBrowserLauncher> launcher_class)
    {
        if(!TextUtils.isEmpty(scheme))
        {
            if(sRegisteredSchemes.containsKey(scheme))
            {
                sRegisteredSchemes.remove(scheme);
            }
            
            sRegisteredSchemes.put(scheme, launcher_class);
        }
    }
    
    public static void unregisterScheme(String scheme)
    {
        sRegisteredSchemes.remove(scheme);
    }

    /**
     * Builds a fresh launcher on every call through a constructor taking one Context; callers
     * treat a null result as a failed creation.
     */
    private AbstractBrowserLauncher createBrowserLauncher(
            Class<? extends AbstractBrowserLauncher> launcher_class)
    {
        AbstractBrowserLauncher launcher = (AbstractBrowserLauncher) ReflectHelper
                .newInstance(launcher_class,
                        new Class[] { Context.class },
                        new Object[] { mContext});
        return launcher;
    }
    
	/**
	 * An empty link, a path that stays relative after buildAbsolutePath, an unregistered scheme or
	 * a failed construction all give false. The delegate receives the trimmed, possibly
	 * absolutised link, not the original argument.
	 */
	@Override
	public boolean canLaunchWithClient(String uriString) 
	{
		boolean result = false;
		
		if(!TextUtils.isEmpty(uriString))
		{
			uriString = uriString.trim();
			
			if(isRelativePath(uriString))
			{
				uriString = buildAbsolutePath(uriString);
				
				if(isRelativePath(uriString))
				{
					AspLog.e(TAG, "canLaunchWithClient fail,reason = path is relative, no rule to build absolute path.");
					return result;
				}
			}
			
			URI uri = MMURI.create(uriString);
			// A link with no scheme gives null here, and the lookup then finds nothing, because
			// registerScheme never stores an empty key.
			String scheme =  uri.getScheme();
			Class<? extends AbstractBrowserLauncher> launcher_class = sRegisteredSchemes.get(scheme);
			if(launcher_class != null)
			{
				AbstractBrowserLauncher launcher = createBrowserLauncher(launcher_class);
				if(launcher != null)
				{
					result = launcher.canLaunchWithClient(uriString);
				}
			}
		}
		return result;
	}

	/**
	 * Same normalisation and lookup as canLaunchWithClient, with the same false result on every
	 * failure path.
	 */
	@Override
	public boolean needOpenWithSysBrowser(String uriString) {
		boolean result = false;
		
		if(!TextUtils.isEmpty(uriString))
		{
			uriString = uriString.trim();
			
			if(isRelativePath(uriString))
			{
				uriString = buildAbsolutePath(uriString);
				
				if(isRelativePath(uriString))
				{
					AspLog.e(TAG, "needOpenWithSysBrowser fail,reason = path is relative, no rule to build absolute path.");
					return result;
				}
			}
			
			URI uri = MMURI.create(uriString);
			String scheme =  uri.getScheme();
			Class<? extends AbstractBrowserLauncher> launcher_class = sRegisteredSchemes.get(scheme);
			if(launcher_class != null)
			{
				AbstractBrowserLauncher launcher = createBrowserLauncher(launcher_class);
				if(launcher != null)
				{
					result = launcher.needOpenWithSysBrowser(uriString);
				}
			}
		}
		return result;
	}

	@Override
	public void launchBrowser(String name, String uriString, Bundle extras,
			boolean need_logged) 
	{
		if(!TextUtils.isEmpty(uriString))
		{
			uriString = uriString.trim();
			
			if(isRelativePath(uriString))
			{
				uriString = buildAbsolutePath(uriString);
				
				if(isRelativePath(uriString))
				{
					AspLog.e(TAG, "launchBrowser fail,reason = path is relative, no rule to build absolute path.");
					return;
				}
			}
			
			URI uri = MMURI.create(uriString);
			String scheme =  uri.getScheme();
			Class<? extends AbstractBrowserLauncher> launcher_class = sRegisteredSchemes.get(scheme);
			if( launcher_class == null)
			{
				if(!Utils.isHttpUrl(uriString))
				{
					AspLog.e(TAG, "launchBrowser fail, reason= not found scheme BrowserLauncher.");
					lauchWithOtherClient(uriString, extras);
				}
				else
				{
					launchWithWapBrowser(uriString, extras);
				}
			}
			else 
			{
				if (extras == null)
					extras = new Bundle();

				// An explicit title already in extras wins over name. With no name and an Activity
				// context, the name is read from the root activity's launch intent and passed on,
				// but not written into extras.
				if (!TextUtils.isEmpty(name) && !IntentUtil.containTitleText(extras))
					IntentUtil.setTitleText(extras, name);
				else if (TextUtils.isEmpty(name) && mContext instanceof Activity)
				{
					Intent origIntent = Utils.getRootActivity((Activity) mContext)
							.getIntent();
					name = IntentUtil.getTitleText(origIntent);
				}

				AbstractBrowserLauncher launcher = createBrowserLauncher(launcher_class);
				if (launcher == null) 
				{
					if (!Utils.isHttpUrl(uriString))
					{
						AspLog.e(TAG, "launchBrowser fail, reason= create " + launcher_class.toString() + " fail.");
					}
					else 
					{
						launchWithWapBrowser(uriString, extras);
					}
				}
				else 
				{
					launcher.launchBrowser(name, uriString, extras, need_logged);
				}
			}
		}
	}
	
	protected void launchWithWapBrowser(String url, Bundle pararms)
	{
		WapBrowserActivity.launchWithMe(mContext, url, null, pararms);
	}

	/**
	 * Mirrors launchBrowser but returns an Intent, or null on every failure path. Unregistered
	 * non-http links get no intent, and no title is added to extras. FLAG_ACTIVITY_NEW_TASK lets
	 * the fallback intent be started from a non-Activity context.
	 */
	@Override
	public Intent getLaunchIntent(String name, String uriString, Bundle extras, boolean need_logged) 
	{
		Intent intent = null;
		
		if(!TextUtils.isEmpty(uriString))
		{
			uriString = uriString.trim();
			
			if(isRelativePath(uriString))
			{
				uriString = buildAbsolutePath(uriString);
				
				if(isRelativePath(uriString))
				{
					AspLog.e(TAG, "getLaunchIntent fail,reason = path is relative, no rule to build absolute path.");
					return intent;
				}
			}
			
			URI uri = MMURI.create(uriString);
			String scheme =  uri.getScheme();
			Class<? extends AbstractBrowserLauncher> launcher_class = sRegisteredSchemes.get(scheme);
			if( launcher_class == null)
			{
				if(!Utils.isHttpUrl(uriString))
				{
					AspLog.e(TAG, "getLaunchIntent fail, reason= not found scheme BrowserLauncher.");
				}
				else
				{
					intent = WapBrowserActivity.getLaunchMeIntent(mContext, uriString, extras);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}
			else 
			{
				AbstractBrowserLauncher launcher = createBrowserLauncher(launcher_class);
				if (launcher == null) 
				{
					if (!Utils.isHttpUrl(uriString))
					{
						AspLog.e(TAG, "launchBrowser fail, reason= create " + launcher_class.toString() + " fail.");
					}
					else 
					{
						intent = WapBrowserActivity.getLaunchMeIntent(mContext, uriString, extras);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
				}
				else 
				{
					intent = launcher.getLaunchIntent(name, uriString, extras, need_logged);
				}
			}
		}
		return intent;
	}
	
	/**
	 * Starts nothing unless some activity resolves the parsed intent; with no handler, it logs and
	 * shows a toast. A start is attempted only for non-http links whose handler filters on an
	 * authority or path.
	 */
	private void lauchWithOtherClient(String uriString, Bundle extras)
	{
		Intent intent;
		try {
			intent = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);    //定义intent的启动条件
        } catch (URISyntaxException ex) {
        	AspLog.w(TAG,"Bad URI " + uriString + ": " + ex.getMessage());
            return;
        }
		 			
		PackageManager pm = mContext.getPackageManager();
		if(pm.resolveActivity(intent,0) == null)
		{
			AspLog.w(TAG, "No client app can handle this url= " + uriString);
			ToastUtil.showCommonToast(mContext, "No app can open the uri:" + uriString, Toast.LENGTH_SHORT);
		}
		else 
		{
			if(!Utils.isHttpUrl(uriString) && isSpecializeHandlerAvailable(intent))
			{
				// Clearing component and selector and adding CATEGORY_BROWSABLE restricts delivery
				// to browsable activities matched by intent filter, not a component named inside
				// the link.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				if(mContext instanceof Activity)
				{
					try{
						// Request code -1 asks for no result; an exception from the start is
						// logged and not rethrown.
						Utils.getRootActivity((Activity)mContext).startActivityIfNeeded(intent, -1);
					}
					catch(Exception e)
					{
						AspLog.e(TAG, "startActivity fatal,reason=" + e);
					}
				}
				else
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Example: a filter declaring only a data scheme has no authorities and no paths, so it does
	 * not count; one that also declares a host does.
	 */
	private boolean isSpecializeHandlerAvailable(Intent intent)
	{
		boolean result = false;

		PackageManager packageManager = mContext.getPackageManager();
		// GET_RESOLVED_FILTER is what fills ResolveInfo.filter; without it each filter would be
		// null.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,PackageManager.GET_RESOLVED_FILTER);
		if (list == null || list.size() == 0) {
			return result;
		}

		for (ResolveInfo resolveInfo : list) {
			IntentFilter filter = resolveInfo.filter;
			if (filter != null
					&& (filter.countDataAuthorities() != 0 || filter
					.countDataPaths() != 0)) {
				result = true;
				break;
			}
		}

		return result;
	}
}
