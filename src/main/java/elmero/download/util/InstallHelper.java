/*
 * Installs APK files given a file path and sends begin and end broadcasts, limited to this app,
 * around the install attempts. installPackage looks up the task row for the path to get its
 * package name and compares signatures with any installed copy. It then passes the work to
 * installPackageSyn, which runs on a worker thread. installPackageSyn tries installPackageSilent
 * first, which runs a vendor binary when one exists and then checks the result. It falls back to
 * installPackageNormal, which starts the system installer activity. Version and package details
 * for a file come from DownloadDBTool by path.
 */
package elmero.download.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import elmero.download.db.DownloadDBTool;
import elmero.download.db.DownloadField;
import elmero.util.AspLog;
import elmero.util.PackageUtil;
import elmero.util.ThreadUtil;

public class InstallHelper
{
    private final static String TAG = "InstallHelper";
    public static Boolean userRefused = false;
	
	private static void installPackageBegin(Context context, String filepath)
	{
		// setPackage limits delivery to this app's own receivers. The file path travels through
		// IntentUtil.setContentUrl.
		Intent intent = new Intent("com.zentezo.installpkg.begin");
		intent.setPackage(context.getPackageName());
		IntentUtil.setContentUrl(intent, filepath);		
		context.sendBroadcast(intent);
	}

	private static void installPackageEnd(Context context, String filepath)
	{
		Intent intent = new Intent("com.zentezo.installpkg.end");
		intent.setPackage(context.getPackageName());
		IntentUtil.setContentUrl(intent, filepath);
		context.sendBroadcast(intent);
	}
	

    public static void installPackageSyn(final Context context, final String filePath, String packageName)
    {
        // 安装成功或失败广播
    	AspLog.d(TAG, "installPackageSyn filepath = " + (filePath == null ? "null" : filePath));
        // The method returns at once, and the queued task does the work. A missing file produces
        // only the end broadcast. When the silent path returns false, the task sends the end
        // broadcast and then opens the normal installer. When it returns true, the silent path's
        // own task sends the end broadcast.
        installPackageBegin(context, filePath);
        
        // 安装
        ThreadUtil.queueWork(new Runnable()
        {
            @Override
            public void run()
            {
                File posfile = new File(filePath);
                if (!posfile.exists())
                {
                    AspLog.d(TAG, "File is not exists filePath = " + filePath);
    	            
    	            // 安装成功或失败广播
    				installPackageEnd(context, filePath);
    	            
                    return;
                }

                else if (!installPackageSilent(context, filePath, packageName))
                {
                    AspLog.d(TAG, "not installPackageSilent");
                    
                    // 安装成功或失败广播
                    installPackageEnd(context, filePath);
                    
                    // Checks the path again after the silent attempt, because the file may have
                    // been removed in the meantime.
                    File lastinstallFile = new File(posfile.getAbsolutePath());
                    if (!lastinstallFile.exists())
                    {
                        AspLog.e(TAG, "installPackage fail,file="
                                + filePath + ", not exist!");
                        return;
                    }
                    try
                    {
                        installPackageNormal(context, filePath);
                    } catch (Exception e)
                    {
                        AspLog.e(TAG, "installPackageNormal fail, reason=" + e);
                    }
                }
            }
        }, true);
        return;
    }
    
    public static void installPackages(final Context context, final List<String> paths){
    	if(paths == null || paths.size()<=0){
    		AspLog.d(TAG, "installPackages: paths is empty");
    		return;
    	}
    }
    
    public static int getVersionCodeByPath(Context context, String filePath) {
        // Gives -1 when there is no matching row or any step throws. A missing versioncode value
        // fails on unboxing and is caught, which also gives -1. Only the first matching row is
        // used.
        int versionCode = -1;
        try {
            // 通过物理文件路径filePath查出versionCode.
            Uri[] uris = DownloadDBTool.queryByFileName(context, filePath);
            if(uris!=null && uris.length>0) {
                ContentValues values = DownloadDBTool.getContentValues(context, uris[0]);
                if(values != null) {
                	versionCode = values.getAsInteger(DownloadField.field_versioncode);
                }
            }
        } catch (Exception e) {
        }
        return versionCode;
    }
	
    /**
     * 安装apk
     * @param context
     * @param filePath
     * @throws Exception
     * @throws FileNotFoundException
     */
    public static void installPackage(final Context context, final String filePath)
            throws FileNotFoundException, Exception
    {
        AspLog.d(TAG, "installPackage: "+filePath+" "+context);
		File posfile = new File(filePath);
		// Throws before any broadcast is sent, so a missing file produces no begin or end pair.
		if (!posfile.exists())
		{
			throw new FileNotFoundException("File is not exists filePath = " + filePath);
		}

        // 安装成功或失败广播
        installPackageBegin(context, filePath);
        Runnable install = new Runnable(){

            @Override
            public void run()
            {
                // Stays null when no task row matches. installPackageSilent then reads the name
                // from the archive itself.
                String packageName = null;
                try
                {
                    // 通过物理文件路径filePath查出packageName.
                    Uri[] uris = DownloadDBTool.queryByFileName(context, filePath);
                    if(uris!=null && uris.length>0) {
                        ContentValues values = DownloadDBTool.getContentValues(context, uris[0]);
                        if(values != null)
                            packageName = values.getAsString(DownloadField.field_packagename);
                    }
                    
                    // 已安装同app的packageInfo
                    PackageInfo infoinstall = null;
                    if (!TextUtils.isEmpty(packageName)) {
                        try {
                            infoinstall = context
                                    .getPackageManager()
                                    .getPackageInfo(
                                            packageName,
                                            PackageManager.GET_ACTIVITIES);
                        } catch (Exception e)
                        {
                        }
                    }
                    
                    // The signature check runs only when an app with that package name is already
                    // installed.
                    if (infoinstall != null) 
                    {
                        // 安装的目标apk。.
                        PackageInfo info;
                    
                        // API 14 and later use the platform's archive parser; older versions go
                        // through PackageUtil.
                        if (Build.VERSION.SDK_INT >= 14){
                            info = context.getPackageManager().getPackageArchiveInfo(filePath, 
                                    PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES);
                        } else {
                            info = PackageUtil.getPackageArchiveInfo(filePath,
                                    PackageManager.GET_SIGNATURES | PackageManager.GET_ACTIVITIES);

                        }
                        
                        // The archive could not be parsed, so the task sends the end broadcast and
                        // stops without installing.
                        if (info == null)// 解压包失败
                        {
                            installPackageEnd(context, filePath);
                            return;
                        }
                        
                        if (TextUtils.isEmpty(packageName))
                        {
                            packageName = info.packageName;
                        }

                        // 验证签名，结果不影响后续安装
                        needUninstallBeforeInstall(context, info, packageName);
                    }
                } catch (Exception e)
                {
                }
                // Also reached after any exception above is swallowed, so installation is still
                // tried with whatever packageName was found.
                InstallHelper.installPackageSyn(context, filePath, packageName);

            }};
        
            ThreadUtil.queueWork(install);
    }

    /**
     * Hashes the first signature of the archive and of the installed app with MD5 and compares the
     * hex strings. It returns true only when both exist and differ; a missing signature on either
     * side gives false. If the named package is not installed, getPackageInfo throws
     * NameNotFoundException, which reaches the caller.
     */
    public static boolean needUninstallBeforeInstall(Context context, PackageInfo apkPackageInfo,
            String packageName) throws Exception
    {
        PackageInfo info = apkPackageInfo;
        PackageInfo infoinstall=null;
        if(packageName != null){
        	infoinstall =  context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
        }
    	// Reached only when no name was passed in, so the archive's own package name is used
    	// instead.
    	if (infoinstall == null && info!=null) {
            // 已安装同app的packageInfo
            infoinstall =  context.getPackageManager().getPackageInfo(
                    info.packageName, PackageManager.GET_SIGNATURES);
        }

        /**
         * 如果安装包的签名和已安装apk的签名都有时不一样则忽略了 apk的签名没有则也认为签名相同.
         * 
         */
        String sign = null;
        Signature[] signs = info.signatures;
        if (signs != null && signs.length > 0)
        {
            Signature s0 = signs[0];
            byte[] md5Sign = s0.toByteArray();
            sign = elmero.util.Utils.getHexMD5Str(md5Sign);
        }
        String signInstall = null;
        Signature[] signsInstall = infoinstall.signatures;
        if (signsInstall != null && signsInstall.length > 0)
        {
            Signature s0 = signsInstall[0];
            byte[] md5Sign = s0.toByteArray();
            signInstall = elmero.util.Utils.getHexMD5Str(md5Sign);
        }

        if (sign != null && signInstall != null && !sign.equals(signInstall))
        {
            return true;
        }
        return false;
    }
	
    /**
     * 静默安装
     * @param context
     * @param filePath
     * @return 静默安装是否成功。
     */
    public static boolean installPackageSilent(final Context context, final String filePath, String pName)
    {
		// True only means the vendor binary exists and its task was queued. It does not mean the
		// install succeeded.
		boolean userSelectResult = false;
        String packageName = pName;
		try 
		{
			// 安装成功或失败广播
			installPackageBegin(context, filePath);
			if (TextUtils.isEmpty(packageName))
			{
				PackageInfo info = PackageUtil.archievePackageInfo(context, filePath);
				if (info != null) 
				{
					packageName = info.packageName;
				}
			}
			
			// Refuses to install this app over itself. Returning false makes installPackageSyn
			// fall back to the system installer.
			if(context.getPackageName().equals(packageName))
			{
				installPackageEnd(context, filePath);
				return userSelectResult;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		String mmcp = "/vendor/bin/mmcp";
		File f = new File(mmcp);
        final String pkgName = packageName;
        AspLog.d(TAG, "packageName:");
        AspLog.d(TAG, pkgName);
		// When the binary is present, the install runs on a worker thread. When it is absent, only
		// the end broadcast is sent and false is returned.
		if(f.exists())
		{
			AspLog.d(TAG, "mmcp exists");
			
			Runnable spInstallTask = new Runnable() 
			{
				
				@Override
				public void run() 
				{	
					try
					{
						if(filePath != null)
						{
							File file = new File(filePath);
							if (file.exists())
							{					
								String[] command = new String[] { mmcp, filePath };
								AspLog.d(TAG, "command: " + mmcp + " " + filePath);
								AspLog.d(TAG, Long.toString(System.currentTimeMillis()));
								// waitFor blocks the worker until the process exits. Success is
								// then judged from the installed package, not from the process.
								java.lang.Runtime.getRuntime().exec(command)
										.waitFor();
								AspLog.d(TAG, Long.toString(System.currentTimeMillis()));
							}
						}
					} 
					catch (Exception e)
					{
						AspLog.d(TAG, e.getMessage());
					}
					// 安装成功或失败广播
					installPackageEnd(context, filePath);
					boolean success = true;
					try 
					{
						PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
						int versionCode = getVersionCodeByPath(context, filePath);
						// A version code of -1, meaning no task row, skips the version comparison.
						// If the row says 120 and the installed version is 110, success becomes
						// false and the normal installer opens.
						if(info == null || (info.versionCode != versionCode && versionCode != -1)){
							success = false;
						}
						
					} 
					catch (PackageManager.NameNotFoundException e) 
					{
						success = false;
					}
				
					if(!success)
					{
						try {
							installPackageNormal(context, filePath);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};

			ThreadUtil.queueWork(spInstallTask);
			
			userSelectResult = true;
		}
		else
		{
			AspLog.d(TAG, "mmcp not exists");
			
			// userSelectResult is still false on this branch, so the end broadcast is always sent
			// here.
			if(!userSelectResult)
			{
				// 安装成功或失败广播
				installPackageEnd(context, filePath);
			}
		}
		return userSelectResult;
   	}
    
    /**
     * Returns null for a missing file. It prefers PackageUtil's silent intent and otherwise falls
     * back to ACTION_VIEW with the APK MIME type. FLAG_ACTIVITY_NEW_TASK is needed to start an
     * activity from a non-activity context.
     */
    public static Intent getInstallPackageNormalIntent(Context context, String filePath)
    {
        File posfile = new File(filePath);
        if (!posfile.exists())
        {
            return null;
        }

        Uri pkg_uri = Uri.fromFile(posfile);
        Intent installIntent = PackageUtil.getSilentInstallIntent (context, pkg_uri);
        if (installIntent == null)
        {
            installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(pkg_uri, "application/vnd.android.package-archive");
        }
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        return installIntent;
    }
    
    /**
     * 正常安装
     * @param context
     * @param filePath
     * @throws Exception
     * @throws FileNotFoundException
     */
    public static boolean installPackageNormal(Context context, String filePath) throws FileNotFoundException, Exception
    {
        // Returns false only when the file is missing, and true once an installer launch has been
        // requested.
        File posfile = new File(filePath);
        if (!posfile.exists())
        {
            return false;
        }
        
        // PackageUtil's install intent takes precedence. The intent built below is used only when
        // that returns null.
        Intent it = PackageUtil.getinstallPackageIntent(context, posfile);
        if(it != null){
        	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageUtil.callInstallActivity(context, it);
        	return true;
        }
        
        Uri pkg_uri = Uri.fromFile (posfile);
        Intent installIntent = PackageUtil.getSilentInstallIntent (context, pkg_uri);
        if (installIntent == null)
        {
            installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent
                    .setDataAndType(pkg_uri,
                            "application/vnd.android.package-archive");
        }
        // This string is the value of the platform constant Intent.EXTRA_NOT_UNKNOWN_SOURCE, which
        // asks the installer not to treat the package as coming from an unknown source.
        String EXTRA_NOT_UNKNOWN_SOURCE = "android.intent.extra.NOT_UNKNOWN_SOURCE";
        installIntent.putExtra(EXTRA_NOT_UNKNOWN_SOURCE, true);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageUtil.callInstallActivity(context, installIntent);
        return true;
    }

    public static String generatePmInstallCommand(String filePath)
    {
        String command;
        // Wraps the path in single quotes for the shell and turns each inner quote into '\''
        // (close, escaped quote, reopen). For example, /x/a'b.apk becomes '/x/a'\''b.apk'.
        String quotedPath = "'" + filePath.replace("'", "'\\''") + "'";
        
        // >= Android 4.2
        if (Build.VERSION.SDK_INT >= 17)
        {
            // -r reinstalls while keeping app data. -d, added from API 17, also allows a lower
            // version code.
            command = "pm install -r -d " + quotedPath;
        }
        else
        {
            command = "pm install -r " + quotedPath;
        }
        
        return command;
    }
}
