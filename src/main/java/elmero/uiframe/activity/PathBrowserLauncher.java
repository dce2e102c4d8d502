/*
 * Keys launchers by URI authority plus path, ignoring scheme, query and fragment, and forwards the
 * whole path as parameters.
 */
package elmero.uiframe.activity;

import android.content.Context;
import android.text.TextUtils;

import java.net.URI;

import elmero.util.AspLog;
import elmero.util.MMURI;

public class PathBrowserLauncher extends KeyBrowserLauncher
{	
	public PathBrowserLauncher(Context context)
	{
		super(context);
	}

	@Override
	protected String getKey(String path)
	{
		String key = null;
		
		if(!TextUtils.isEmpty(path))
		{
			path = path.trim();
			
			//make sure path is not relative path.
			if(isRelativePath(path))
			{
				path = buildAbsolutePath(path);
				
				if(isRelativePath(path))
				{
					AspLog.e(TAG, "getKey fail,reason = path is relative, no rule to build absolute path.");
					return key;
				}
			}	

			final URI uri = MMURI.create(path); 
			key = uri.getAuthority() + uri.getPath();
		}
		
		return key;
	}
	
	@Override
	protected String getParams(String path)
	{
		// The registered launcher receives the full absolute path, including any query.
		return path;
	}
}
