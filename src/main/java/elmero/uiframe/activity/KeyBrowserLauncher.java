/*
 * Routes a path to a launcher class chosen by a key derived from that path; subclasses supply
 * getKey and getParams. Each entry point trims the path and resolves a relative one through
 * buildAbsolutePath, rejecting it if it stays relative. It then looks up the key in a static
 * registry shared by all instances and builds a fresh launcher by reflection. The work is
 * delegated to that launcher with getParams(path). Keys must be added with registerPath before any
 * lookup succeeds.
 */
package elmero.uiframe.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public abstract class KeyBrowserLauncher extends AbstractBrowserLauncher
{
	/**
	 * Process-wide map from key to launcher class, filled only through registerPath and
	 * unregisterPath.
	 */
	private final static Map<String, Class<? extends AbsLauncher>> sRegisteredKeys = new HashMap<String, Class<? extends AbsLauncher>>();
	
	public KeyBrowserLauncher(Context context)
	{
		super(context);
	}
	
	public static void registerPath(String key, Class<? extends AbsLauncher> BrowserLauncherClass)
	{
		// Registering an existing key replaces its earlier class.
		if(sRegisteredKeys.containsKey(key))
		{
			sRegisteredKeys.remove(key);
		}
		
		sRegisteredKeys.put(key, BrowserLauncherClass);
	}
	
	public static void unregisterPath(String key)
	{
		sRegisteredKeys.remove(key);
	}
	
	protected abstract String getKey(String path);
	protected abstract String getParams(String path);
	
	protected AbsLauncher createBrowserLauncher(Class<? extends AbsLauncher> clazz)
	{
		// The target class needs a constructor taking a single Context; mContext comes from the
		// base launcher.
		final AbsLauncher launcher = (AbsLauncher)ReflectHelper.newInstance(clazz, new Class[]{Context.class}, new Object[]{mContext});
		
		return launcher;
	}
	
	@Override
	public boolean canLaunchWithClient(String path)
	{
		boolean br = false;
		
		// A null or empty path yields false without calling getKey.
		if(!TextUtils.isEmpty(path))
		{
			path = path.trim();
			
			//make sure path is not relative path.
			if(isRelativePath(path))
			{
				path = buildAbsolutePath(path);
				
				// buildAbsolutePath can leave the path relative when no rule applies, and such a
				// path is refused.
				if(isRelativePath(path))
				{
					AspLog.e(TAG, "canLaunchWithClient fail,reason = path is relative, no rule to build absolute path.");
					return br;
				}
			}	

			final String key = getKey(path);
			
			if(null == key)
			{
				AspLog.e(TAG, "canLaunchWithClient fail,reason = getKey return null");
			}
			else if(sRegisteredKeys.containsKey(key))
			{
				br = true;
			}
			
		}
		
		return br;
	}
	
	@Override
	public boolean needOpenWithSysBrowser(String url)
	{
		// Registered paths are never handed to the system browser.
		return false;
	}
	
	@Override
	public void launchBrowser(String refsite, String path,Bundle extinfo,boolean need_check_network)
	{	
		if(!TextUtils.isEmpty(path))
		{
			path = path.trim();
			
			//make sure path is not relative path.
			if(isRelativePath(path))
			{
				path = buildAbsolutePath(path);
				
				if(isRelativePath(path))
				{
					AspLog.e(TAG, "launchBrowser fail,reason = path is relative, no rule to build absolute path.");
					return;
				}
			}	

			final String key = getKey(path);
			
			if(null == key)
			{
				AspLog.e(TAG, "launchBrowser fail,reason = getKey return null");
			}
			else
			{
				// A new launcher is built on every call, and nothing is cached between launches.
				final Class<? extends AbsLauncher> clazz = sRegisteredKeys.get(key);
				
				if(null == clazz)
				{
					AspLog.e(TAG, "launchBrowser fail, reason= not found path BrowserLauncher.");
				}
				else
				{
					final AbsLauncher launcher = createBrowserLauncher(clazz);
					
					if(null == launcher)
					{
						AspLog.e(TAG, "launchBrowser fail, reason= create " + clazz.toString() + " fail.");
					}
					else
					{
						// The target launcher receives getParams of the trimmed absolute path, not
						// the caller's original string.
						launcher.launchMe(refsite, getParams(path),extinfo, need_check_network);
					}
				}
			}
		}
	}
	
	@Override
	public Intent getLaunchIntent(String refsite, String path,Bundle baseinfo,boolean need_check_network)
	{
		Intent intent = null;
		
		if(!TextUtils.isEmpty(path))
		{
			path = path.trim();
			
			//make sure path is not relative path.
			if(isRelativePath(path))
			{
				path = buildAbsolutePath(path);
				
				if(isRelativePath(path))
				{
					AspLog.e(TAG, "getLaunchIntent fail,reason = path is relative, no rule to build absolute path.");
					return intent;
				}
			}	

			final String key = getKey(path);
			
			if(null == key)
			{
				AspLog.e(TAG, "getLaunchIntent fail,reason = getKey return null");
			}
			else
			{
				final Class<? extends AbsLauncher> clazz = sRegisteredKeys.get(key);
				
				if(null == clazz)
				{
					AspLog.e(TAG, "getLaunchIntent fail, reason= not found path BrowserLauncher.");
				}
				else
				{
					final AbsLauncher launcher = createBrowserLauncher(clazz);
					
					if(null == launcher)
					{
						AspLog.e(TAG, "getLaunchIntent fail, reason= create " + clazz.toString() + " fail.");
					}
					else
					{
						// Any earlier failure leaves intent null, which is what the caller
						// receives.
						intent = launcher.getLaunchIntent(refsite, getParams(path), baseinfo,need_check_network);
					}
				}
			}
		}
		
		return intent;
	}

}
