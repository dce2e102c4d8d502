/*
 * Collects static Android helpers that query PackageManager, ActivityManager, /proc and StatFs for
 * packages, processes, tasks and storage sizes. Installation goes through installPackageNormal,
 * which tries a FileProvider content-URI install intent, then a silent-install intent, then a
 * plain view intent, and hands the chosen intent to callInstallActivity. Task lookups fall back
 * from ActivityManager to a reflective ServiceManager path, and finally to a task record built
 * from a given root class. startActivityInService brings this app's task forward and delays the
 * real start until a watcher callback or a timeout on the main looper. init should run before
 * installs so the FileProvider authority matches this package, and all synchronized static methods
 * share one class-wide lock.
 */
package elmero.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IActivityWatcher;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageUtil {
    private static final String TAG = "PackageUtil";

    /**
     * MIME type set on every install intent built here, whether its data is a content URI or a
     * file URI.
     */
    private static final String ApkType = "application/vnd.android.package-archive";
    public static String[] homeAppPackets;

    /**
     * FileProvider authority passed to getUriForFile; it stays at this default until init replaces
     * it with the running package name plus the same suffix.
     */
    private static String AUTHORITY = "elmero.fileprovider";

    /**
     * Must run before getinstallPackageIntent is used, or the URI is requested under the default
     * authority instead of this package's provider.
     */
    public static void init(Context context) {
        AUTHORITY = context.getPackageName() + ".fileprovider";
    }

    /**
     * Matching is by substring rather than prefix or equality, so "com.foo.launcher2" matches the
     * entry "launcher". An empty or null packageName returns false without touching the list, and
     * empty list entries are skipped so they never match everything. A null list throws
     * NullPointerException once packageName is non-empty.
     */
    public static boolean isContainsString(String packageName, String[] excludeList) {
        boolean bResult = false;
        if (!TextUtils.isEmpty(packageName)) {
            for (String excludeitem : excludeList) {
                if (!TextUtils.isEmpty(excludeitem) && packageName.contains(excludeitem)) {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }

    /**
     * Entries are matched as substrings through isContainsString; for example
     * "com.samsung.app.music" matches "com.samsung".
     */
    public final static String[] INNER_PACKAGE = new String[] {
            "com.android.", "com.htc", "com.miui", "com.motorola",
            "com.sonyericsson", "com.sony", "com.zte", "com.samsung"
    };

    public static boolean isInnerPackage(String packageName) {
        return isContainsString(packageName, INNER_PACKAGE);
    }

    /** Processes to be excluded */
    public static String[] EXCLUDE_PROCESS = new String[] {
            "system", "home", "launcher", "android.process", "com.chinamobile.icontacts.im",
            "cn.com.fetion", "com.zentezo.g3wlan.client", "cmcc.kvpioneer",
            "com.feinno.felio", "cn.cj.pe", "com.huawei.mobilenotes", "com.sec.",
            "com.thunderst.radio", "kvpioneer.safecenter", "com.autonavi.cmccmap"
    };

    /**
     * Delegates to the substring test, so a short entry such as "home" or "system" also excludes
     * any process whose name merely contains it.
     */
    public static boolean isExcludeProcess(String packageName) {
        return isContainsString(packageName, EXCLUDE_PROCESS);
    }

    /**
     * Returns true when the package carries FLAG_UPDATED_SYSTEM_APP, or when FLAG_SYSTEM is
     * absent. It returns false for a system package that has not been updated, and also when the
     * name cannot be resolved as a package.
     */
    public static boolean isSystemProcess(Context context, String processName) {
        boolean result = false;
        ApplicationInfo info;

        PackageManager pm = context.getPackageManager();
        try {
            info = pm.getApplicationInfo(processName, 0);
        } catch (NameNotFoundException e) {
            AspLog.e(TAG, "not found this process, processName = " + processName);
            return result;
        }

        if (info != null) {
            if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                result = true;
            } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Reads an archive's metadata including its activities; synchronized on the class lock, so it
     * waits behind any other synchronized helper here.
     */
    public static synchronized PackageInfo archievePackageInfo(Context context, String filePath)
            throws Exception {
        return context.getPackageManager().getPackageArchiveInfo(filePath,
                PackageManager.GET_ACTIVITIES);
    }

    /**
     * Returns null both when the package is not installed and when it has no application info.
     */
    public static String getPackageSourceDir(Context c, String packagename) {
        String result = null;
        PackageInfo pkgInfo;
        try {
            pkgInfo = c.getPackageManager().getPackageInfo(packagename, 0);
            if (pkgInfo != null && pkgInfo.applicationInfo != null)
                result = pkgInfo.applicationInfo.publicSourceDir;
        } catch (NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Only the first 100 running services reported are checked, so a service beyond that count
     * reports false. Matching uses ComponentName equality, which needs both package and class to
     * be equal.
     */
    public synchronized static boolean isServiceRunning(Context context, ComponentName mComponent) {

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> serviceList = activityManager.getRunningServices(100);// 最多查找100个服务
        if (serviceList == null)
            return false;

        for (RunningServiceInfo service : serviceList) {
            if (service.service.equals(mComponent))
                return true;
        }
        return false;
    }

    /**
     * Stops the service through an explicit intent built from its component. Any exception is
     * logged and reported as false, like a stopService call that found nothing to stop.
     */
    public synchronized static boolean stopService(Context context, RunningServiceInfo serviceInfo) {
        boolean result = false;
        try {
            Intent intent = new Intent();
            intent.setComponent(serviceInfo.service);
            result = context.stopService(intent);
            AspLog.d(TAG, "stopService: " + serviceInfo.service + " result=" + result);
        } catch (Exception e) {
            AspLog.w(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Uses ActivityManager.restartPackage; failures are only logged, so the caller cannot tell
     * whether anything was killed.
     */
    public synchronized static void killPackageProcess(Context context, String packageName) {
        try {
            AspLog.v(TAG, "killPackageProcess: " + packageName);
            ActivityManager am = (ActivityManager)context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(packageName);
        } catch (Exception e) {
            AspLog.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Returns every activity that answers the home intent, possibly several per package;
     * queryHomeAppPackets gives the same query reduced to distinct package names.
     */
    public synchronized static List<ResolveInfo> getAllLauncherPackage(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Gathers the package lists of every process at foreground importance. The HashSet removes
     * packages that appear in several processes, so the array order is unspecified.
     */
    public static String[] getActivePackages(Context context) {
        final ActivityManager am = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        Set<String> activePackages = new HashSet<String>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
            }
        }
        return activePackages.toArray(new String[activePackages.size()]);
    }

    /**
     * The local set shadows the static field of the same name, so that field is left unchanged by
     * this method.
     */
    public static String[] queryHomeAppPackets(Context context) {
        Set<String> homeAppPackets = new HashSet<String>();
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            // Entries without activity info, application info or package name are skipped rather
            // than added as null.
            if (resolveInfo.activityInfo != null
                    && resolveInfo.activityInfo.applicationInfo != null
                    && resolveInfo.activityInfo.applicationInfo.packageName != null) {
                homeAppPackets.add(resolveInfo.activityInfo.applicationInfo.packageName);
            }
        }
        return homeAppPackets.toArray(new String[homeAppPackets.size()]);
    }

    /**
     * Linear scan of running app processes; returns null when no process has the given pid.
     */
    public static RunningAppProcessInfo getProcess(Context context, int pid) {
        AspLog.d(TAG, "getProcess: " + pid);
        final ActivityManager am = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                AspLog.v(TAG, "get process: " + process.processName + " " + process.pid + " "
                        + process.importance);
                return process;
            }
        }
        return null;
    }

    /**
     * Reads the process name from /proc/[pid]/cmdline.
     */
    public static String getProcessName(int pid) {
        // The cmdline file holds the arguments separated by NUL bytes, and the name is the part
        // before the first NUL.
        String processName = null;
        FileInputStream in = null;
        try {
            // Only the first 1024 bytes are read; a longer first argument is cut at that length.
            byte[] buffer = new byte[1024];
            in = new FileInputStream("/proc/" + pid + "/" + "cmdline");
            int len = in.read(buffer);
            int index = -1;
            for (int i = 0; i < len; i++) {
                if (buffer[i] == 0) {
                    index = i;
                    break;
                }
            }
            // When the first byte is NUL, no NUL is found, or read returns -1, the whole 1024-byte
            // buffer becomes the string, trailing zero bytes included. Any read failure leaves the
            // result null.
            if (index > 0) {
                processName = new String(buffer, 0, index);
            } else {
                processName = new String(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return processName;
    }

    public static String getCurrentProgressName(Context context) {
        // Same /proc lookup as getProcessName, applied to this process's own pid.
        return getProcessName(android.os.Process.myPid());
    }

    /**
     * Decides by name alone: a process whose lowercased name contains "launcher" or "home" counts,
     * for example "com.example.homescreen". An unknown pid gives false.
     */
    public synchronized static boolean isLauncherProcess(Context context, int pid) {
        RunningAppProcessInfo ui = PackageUtil.getProcess(context, pid);
        boolean result = false;
        if (ui != null) {
            String processName = ui.processName.toLowerCase();
            if (processName.contains("launcher") || processName.contains("home")) {
                result = true;
            }
        }
        AspLog.v(TAG, "isLauncherProcess: pid = " + pid + " result = " + result);
        return result;
    }

    /**
     * Treats the process as alive while /proc/<pid> exists as a directory; zero and negative pids
     * are always false.
     */
    public synchronized static boolean isProcessRunning(int pid) {
        boolean result = false;
        if (pid > 0) {
            File procfile = new File("/proc/" + pid);
            if (procfile != null && procfile.exists() && procfile.isDirectory()) {
                result = true;
            }
        }
        return result;
    }

    /** for system application */
    public static boolean isSystemApplication(final Context context, final String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // Only FLAG_SYSTEM is tested; a package that cannot be found falls through and is
            // reported as not a system app.
            packageInfo = packageManager.getPackageInfo(packageName, 16384);
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                AspLog.d(TAG, "package:[" + packageName + "] is system app");
                return true;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        AspLog.d(TAG, "package:[" + packageName + "] is not system app");

        return false;
    }

    /**
     * 通过反射解析APK文件，获取PackageInfo。
     */
    public static PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Parses the archive with android.content.pm.PackageParser through reflection instead of
        // PackageManager, so signatures can be collected as well. Any missing class, method or
        // parse failure is caught, logged and turned into a null result.
        final String archiveFilePathFinal = archiveFilePath;
        final int flagsFinal = flags;
        PackageInfo info = null;
        try {
            // 这一段使用了Java 反射技术调用了
            // android.content.pm.PackageParser 这个隐藏类
            Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
            Class<?>[] typeArgs = new Class<?>[1];
            typeArgs[0] = String.class;
            Constructor<?> pkgParserCt = pkgParserCls.getConstructor(typeArgs);

            Object[] valueArgs = new Object[1];
            valueArgs[0] = archiveFilePathFinal;

            // 在内部类中查找 android.content.pm.PackageParser.Package
            Class<?> cls = null;
            // The inner Package class is needed as the parameter type when looking up
            // collectCertificates and generatePackageInfo.
            for (Class<?> innerCls : pkgParserCls.getDeclaredClasses()) {
                if (innerCls.getName().compareTo("android.content.pm.PackageParser$Package") == 0) {
                    cls = innerCls;
                    break;
                }
            }
            Class<?>[] intAgrClassArray = new Class[4];
            intAgrClassArray[0] = File.class;
            intAgrClassArray[1] = String.class;
            intAgrClassArray[2] = DisplayMetrics.class;
            intAgrClassArray[3] = int.class;
            Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage",
                    intAgrClassArray);

            intAgrClassArray = new Class[2];
            intAgrClassArray[0] = cls;
            intAgrClassArray[1] = int.class;
            Method pkgParser_collectCertificatesMtd = pkgParserCls.getDeclaredMethod(
                    "collectCertificates", intAgrClassArray);

            intAgrClassArray = new Class[5];
            intAgrClassArray[0] = cls;
            intAgrClassArray[1] = int[].class;
            intAgrClassArray[2] = int.class;
            intAgrClassArray[3] = long.class;
            intAgrClassArray[4] = long.class;
            Method pkgParser_generatePackageInfoMtd = pkgParserCls.getDeclaredMethod(
                    "generatePackageInfo", intAgrClassArray);

            // setAccessible is required because these members are not public API and cannot
            // otherwise be invoked.
            pkgParserCt.setAccessible(true);
            pkgParser_parsePackageMtd.setAccessible(true);
            pkgParser_collectCertificatesMtd.setAccessible(true);
            pkgParser_generatePackageInfoMtd.setAccessible(true);

            Object pkgParser = pkgParserCt.newInstance(valueArgs);
            DisplayMetrics metrics = new DisplayMetrics();
            // Default display metrics are enough here, since the parse is used only to build
            // package metadata.
            metrics.setToDefaults();
            File sourceFile = new File(archiveFilePathFinal);
            Object pkg = pkgParser_parsePackageMtd.invoke(pkgParser, sourceFile,
                    archiveFilePathFinal, metrics, 0);
            if (pkg == null) {
                return null;
            }
            // Certificates are collected only when the caller asked for GET_SIGNATURES, so a
            // PackageInfo built without that bit has no signatures.
            if ((flagsFinal & PackageManager.GET_SIGNATURES) != 0) {
                pkgParser_collectCertificatesMtd.invoke(pkgParser, pkg, 0);
            }
            // generatePackageInfo is invoked as a static method, hence the null receiver; the null
            // gids array and zero timestamps mean those fields carry no real values.
            info = (PackageInfo)pkgParser_generatePackageInfoMtd.invoke(null, pkg, null,
                    flagsFinal, 0, 0);
        } catch (Exception e) {
            Log.e("Signature Monitor", "android.content.pm.PackageParser reflection failed: "
                    + e.toString());
        }
        return info;
    }

    /**
     * Boolean extra that the fallback install intents in installPackageNormal set to true.
     */
    private static final String EXTRA_NOT_UNKNOWN_SOURCE = "android.intent.extra.NOT_UNKNOWN_SOURCE";

    /**
     * Returns an intent aimed at one fixed installer package only when some activity resolves it;
     * otherwise it returns null, so callers can fall back to another intent.
     */
    public static Intent getSilentInstallIntent(Context context, Uri package_uri) {
        Intent intent = new Intent("android.intent.action.SILENT_INSTALL_PACKAGE");
        intent.setPackage("com.zentezo.silentinstaller");
        intent.setDataAndType(package_uri, ApkType);

        List<ResolveInfo> riList = context.getPackageManager().queryIntentActivities(intent, 1);
        if (riList != null && riList.size() > 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = null;
        }
        return intent;
    }

    /**
     * Returns true only for a package with the exact expected name whose signatures, each turned
     * into its char string and joined with newlines (two signatures A and B give "A\nB"), hash to
     * the stored MD5 value. A missing PackageInfo, missing signatures, another name or a hashing
     * failure gives false.
     */
    public static boolean isMMApp(PackageInfo pkgInfo) {
        boolean res = false;
        if (pkgInfo == null) {
            return res;
        }

        Signature[] sigs = pkgInfo.signatures;
        if (sigs == null || sigs.length == 0) {
            return false;
        }
        if (!"com.zentezo.mm".equals(pkgInfo.packageName)) {
            return res;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (Signature sig : sigs) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(sig.toCharsString());
            }
            // getBytes uses the platform default charset; the char strings are hex text, so the
            // bytes come out the same under common charsets.
            String md5str = toMD5HexStr(sb.toString().getBytes());
            return "EAE55D9068DA271B1134B8BBAEBE8836".equals(md5str);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Turns the 16-byte MD5 digest into 32 uppercase hex characters.
     */
    private static String toMD5HexStr(byte[] arrIn) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte arrB[] = md.digest(arrIn);
        int intTmp;
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < arrB.length; i++) {
            intTmp = arrB[i];
            // Java bytes are signed, so adding 256 maps them to 0..255; for example the byte -1
            // becomes 255 and prints as "ff".
            while (intTmp < 0)
                intTmp = intTmp + 256;
            // Values below 16 get a leading zero so every byte takes two characters; 10 becomes
            // "0a", not "a".
            if (intTmp < 16)
                sb.append('0');
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Return data directory available size, unit is byte.
     */
    public static float getDataStorageAvailableSize() {
        // Measures the filesystem of the data directory through the shared StatFs helper.
        File file = Environment.getDataDirectory();
        return getStatFsAvailableSize(file.getPath());
    }

    /**
     * Return data directory total size, unit is byte.
     */
    public static float getDataStorageTotalSize() {
        File file = Environment.getDataDirectory();
        return getStatFsTotalSize(file.getPath());
    }

    /**
     * Adds the total size of every directory listed by Utils.getExternalStorageDirectories; a null
     * list gives 0, as does an empty one.
     */
    public static float getExternalStoragetTotalSize(Context context) {
        String[] sddirs = Utils.getExternalStorageDirectories(context);
        float totalsize = 0;
        if (sddirs == null)
            return 0;
        for (String d : sddirs) {
            totalsize += getStatFsTotalSize(d);
        }
        return totalsize;
    }

    /**
     * Same summation as the total-size method, but using free blocks available to apps.
     */
    public static float getExternalStoragetAvailableSize(Context context) {
        String[] sddirs = Utils.getExternalStorageDirectories(context);
        float totalsize = 0;
        if (sddirs == null)
            return 0;
        for (String d : sddirs) {
            totalsize += getStatFsAvailableSize(d);
        }
        return totalsize;
    }

    /**
     * A path that is not a directory, such as a file, is swapped for its parent so StatFs gets a
     * directory on the same filesystem.
     */
    private static float getStatFsTotalSize(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            path = file.getParent();
        }
        AspLog.i(TAG, "getStatFsAvailableSize: path = " + path);
        StatFs statfs = new StatFs(path);
        int blockSize = statfs.getBlockSize();
        int totalBlocks = statfs.getBlockCount();
        // Both factors are widened to long before multiplying, since 4096-byte blocks times
        // 1,000,000 blocks gives 4,096,000,000, above the int range. The returned float then keeps
        // about 24 bits of mantissa, so large sizes are rounded.
        long totalSize = (long)blockSize * (long)totalBlocks;
        AspLog.d(TAG, "getStatFstotalSize: " + totalSize);
        return totalSize;
    }

    /**
     * Rejects an empty path or a length of zero or less with IllegalArgumentException. The
     * comparison is strict: a length equal to the free space gives false.
     */
    public static boolean hasEnoughAvailableSize(String path, long length) {
        AspLog.v(TAG, "hasEnoughAvailableSize: " + path + " " + length);
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path = " + path);
        }
        if (length <= 0) {
            throw new IllegalArgumentException("length = " + length);
        }
        if (length < getStatFsAvailableSize(path)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Available blocks are those usable by apps, which can be fewer than the free blocks of the
     * filesystem.
     */
    public static float getStatFsAvailableSize(String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            path = file.getParent();
        }
        AspLog.i(TAG, "getStatFsAvailableSize: path = " + path);
        StatFs statfs = new StatFs(path);
        int blockSize = statfs.getBlockSize();
        int avaliableBlocks = statfs.getAvailableBlocks();
        long availableSize = (long)blockSize * (long)avaliableBlocks;
        AspLog.d(TAG, "getStatFsAvailableSize: " + availableSize);
        return availableSize;
    }

    /**
     * Return root directory available size, unit is byte.
     */
    public static float getRootStorageAvailableSize() {
        // Measures free space on the filesystem that holds the system root directory.
        File file = Environment.getRootDirectory();
        return getStatFsAvailableSize(file.getPath());
    }

    /**
     * Scans every launcher activity on the device and starts the first one belonging to
     * packageName; returns false when the package has none.
     */
    public static boolean startPackage(Context context, String packageName) {
        boolean startSuccess = false;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(mainIntent,
                0);
        if (apps != null) {
            final int count = apps.size();
            for (int i = 0; i < count; i++) {
                final ResolveInfo resolveInfo = apps.get(i);
                final ActivityInfo activityInfo = resolveInfo.activityInfo;

                if (packageName.equals(activityInfo.packageName)) {
                    String className = activityInfo.name;
                    AspLog.i(TAG, "startPackage: " + packageName + " & " + className);

                    ComponentName cn = new ComponentName(packageName, className);
                    Intent it = new Intent(Intent.ACTION_MAIN);
                    it.addCategory(Intent.CATEGORY_LAUNCHER);
                    it.setComponent(cn);
                    // NEW_TASK is needed because the context may not be an activity, for example a
                    // service or the application context.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                    startSuccess = true;
                    break;
                }
            }
        }
        return startSuccess;
    }

    /**
     * Builds a content-URI install intent only when both this app's target SDK and the device are
     * at level 24 or above; otherwise, or when nothing resolves the intent, it returns null. The
     * read-URI grant lets the installer open the file through the provider named by AUTHORITY.
     */
    public static Intent getinstallPackageIntent(Context context, File file) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        int targetSDK = appinfo.targetSdkVersion;
        Intent intent = null;
        if (targetSDK >= 24 && Build.VERSION.SDK_INT >= 24) {
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(FileProvider.getUriForFile
                    (context, AUTHORITY, file), PackageUtil.ApkType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 1);
            if(list == null || list.size() == 0){
                intent = null;
            }
        }
        return intent;
    }

    /** 普通的安装package的方法 */
    public static boolean installPackageNormal(Context context, String filePath) {

        // Returns false only when the file is missing; every other path returns true once the
        // intent has been handed off, without checking that an installer actually started.
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        Intent it;
        it = getinstallPackageIntent(context, file);
        if(it != null){
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageUtil.callInstallActivity(context, it);
        } else {
            Uri pkg_uri = Uri.fromFile(file);
            it = PackageUtil.getSilentInstallIntent(context, pkg_uri);
            if (it == null) {
                it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(pkg_uri, ApkType);
            }


            it.putExtra(EXTRA_NOT_UNKNOWN_SOURCE, true);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageUtil.callInstallActivity(context, it);
        }
        return true;
    }

    /**
     * @return 返回属于本应用的Task信息，找不到则返回栈顶的Task
     */
    public synchronized static RunningTaskInfo getCurrentTask(Context context, Class<?> rootclass) {
        // Tries ActivityManager first, then after a 500 ms pause the reflective getRunningTasks,
        // and finally builds a task record naming rootclass as both base and top activity with
        // counts of 1. The result is never null. The sleep runs on the caller's thread while
        // holding the class lock, so other synchronized helpers here wait too.
        final ActivityManager am = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> list = null;
        try{
            list = am.getRunningTasks(100);
        }catch(Exception e){
            AspLog.w(TAG,"getRunningTasks fail,reasion="+e);
        }
        
        // 等待500ms后再通过反射重新获取
        if(list == null || list.isEmpty()){
            AspLog.w(TAG, "RunningTaskInfo list is null or empty, reload!");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            list = getRunningTasks(100);
        }

        if (list == null || list.isEmpty()) {
            AspLog.w(TAG, "RunningTaskInfo list is null or empty, create self RunningTaskInfo!");
            RunningTaskInfo selfTaskInfo = new RunningTaskInfo();
            selfTaskInfo.baseActivity = new ComponentName(context, rootclass);
            selfTaskInfo.numActivities = 1;
            selfTaskInfo.topActivity = new ComponentName(context, rootclass);
            selfTaskInfo.numRunning = 1;
            return selfTaskInfo;
        }
        // The first list entry is kept as the fallback, so a task of another app is returned when
        // none belongs to this package.
        RunningTaskInfo t = list.get(0);
        for (RunningTaskInfo task : list) {
            if (isMyTask(context, task)) {
                AspLog.v(TAG, "getCurrentTask: " + task.topActivity);
                return task;
            }
        }
        AspLog.v(TAG, "getCurrentTask2: " + t.topActivity);
        return t;
    }

    /**
     * 判断此task是否属于应用程序中的一个
     */
    public synchronized static boolean isMyTask(Context context, RunningTaskInfo task) {
        // A task counts as this app's when either its base or its top activity is in this package.
        boolean result = false;
        if (task != null && context != null) {
            String packagename = context.getPackageName();
            if (packagename != null
                    && (packagename.equals(task.baseActivity.getPackageName()) || packagename
                            .equals(task.topActivity.getPackageName()))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * @return 返回当前Task栈顶Activity的类名
     */
    public synchronized static String getTopActivity(Context context, Class<?> rootclass)
            throws Exception {
        // getCurrentTask never returns null, so this yields a class name even when only the
        // synthesized record exists, in which case it is rootclass.
        String result = getCurrentTask(context, rootclass).topActivity.getClassName();
        AspLog.v(TAG, "getTopActivity: " + result);
        return result;
    }

    /** @return 返回当前应用的第一个Activity信息 */
    public synchronized static String getBaseActivity(Context context, Class<?> rootclass) {
        String result = getCurrentTask(context, rootclass).baseActivity.getClassName();
        AspLog.v(TAG, "getBaseActivity: " + result);
        return result;
    }

    /** @return 返回当前task中的Activity的个数 */
    public synchronized static int getNumActities(Context context, Class<?> rootclass) {
        // Gives 1 when the task record was synthesized, since that record sets numActivities to 1.
        final int result = getCurrentTask(context, rootclass).numActivities;
        AspLog.v(TAG, "getNumActities: " + result);
        return result;
    }

    /**
     * Reaches the activity service through ServiceManager.getService and
     * ActivityManagerNative.asInterface, then calls getTasks(maxNum, 0, null). Returns null when
     * the binder, the interface or the IThumbnailReceiver class is unavailable, or when the call
     * itself yields null.
     */
    public static List<RunningTaskInfo> getRunningTasks(int maxNum) {
        Object binder = ReflectHelper.callStaticMethod("android.os.ServiceManager", "getService",
                new Class[] {
                    String.class
                }, new Object[] {
                    Context.ACTIVITY_SERVICE
                });
        List<RunningTaskInfo> tasks = null;
        if (binder != null) {
            // 首先调用asInterface方法
            Object amobj = ReflectHelper.callStaticMethod("android.app.ActivityManagerNative",
                    "asInterface", new Class[] {
                        IBinder.class
                    }, new Object[] {
                        binder
                    });
            if (amobj != null) {
                Class<?> clazz = null;
                try {
                    clazz = Class.forName("android.app.IThumbnailReceiver");
                } catch (ClassNotFoundException e) {
                    AspLog.e(TAG, "Class 'android.app.IThumbnailReceiver' not found!");
                    return tasks;
                }
                tasks = (List<RunningTaskInfo>)ReflectHelper.callMethod(amobj, "getTasks",
                        new Class[] { int.class, int.class, clazz }, new Object[] { maxNum, 0, null });
            }
        }
        return tasks;
    }

    /** 首先调用ActivityMgr来将应用的task move_to_front，然后再发送原intent */
    public static void startActivityInService(final Context context, final Intent intent,
            int type) {

        // Both timeouts are 0, so the first fallback message fires at once and retries are
        // reposted without delay; SECOND_TIMEOUT also takes part in the resume delay calculation.
        final int FIRST_TIMEOUT = 0; // 第一次等待。超过后进行重试（调用moveTaskToFront）。
        final int SECOND_TIMEOUT = 0;// 后续等待超(SECOND_TIMEOUT)倍后递增等待时间的。

        AspLog.v(TAG, "model==" + Build.MODEL);

        // The activity manager proxy is used reflectively for registerActivityWatcher,
        // moveTaskToFront and unregisterActivityWatcher, picking whichever signature is present.
        Object amobj = ReflectHelper.callStaticMethod("android.app.ActivityManagerNative",
                "getDefault", null, null);
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Runs on the main looper, so the watcher's binder callbacks and the timeouts all end up
        // here. A message with what 1 carries the task id in arg1, the watcher in obj, and in arg2
        // either 1, meaning the move is not yet confirmed, or 0, meaning the watcher saw this task
        // resume.
        Handler handler = new Handler(context.getMainLooper()) {
            // Counts retries for this call only, since a new handler is built on every call.
            int mFailCount = 0;

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        // Clears any other pending message so only one timeout or confirmation is
                        // processed per round.
                        removeMessages(1);
                        boolean error = false;
                        // An unconfirmed message retries moveTaskToFront until the fourth failure,
                        // so at most three retries happen. A confirmed message (arg2 0) or running
                        // out of retries goes to the final branch.
                        if (msg.arg2 != 0 && ++mFailCount < 4) {
                            AspLog.i(TAG, "moveTaskToFront fail,try count=" + mFailCount);
                            if (!ReflectHelper.methodSupported(amobj, "registerActivityWatcher",
                                    new Class[] {
                                        IActivityWatcher.class
                                    })) {
                                AspLog.e(TAG, "registerActivityWatcher not support!");
                                error = true;
                            } else if (ReflectHelper.methodSupported(amobj, "moveTaskToFront",
                                    new Class[] {
                                        int.class
                                    })) {
                                ReflectHelper.callMethod(amobj, "moveTaskToFront",
                                        new Class[] {
                                            int.class
                                        }, new Object[] {
                                            msg.arg1
                                        });
                            } else if (ReflectHelper.methodSupported(amobj, "moveTaskToFront",
                                    new Class[] {
                                            int.class, int.class
                                    })) {
                                ReflectHelper.callMethod(amobj, "moveTaskToFront", new Class[] {
                                        int.class, int.class
                                }, new Object[] {
                                        msg.arg1, 1
                                });
                            } else if (ReflectHelper.methodSupported(amobj, "moveTaskToFront",
                                    new Class[] {
                                            int.class, int.class, Bundle.class
                                    })) {
                                ReflectHelper.callMethod(amobj, "moveTaskToFront", new Class[] {
                                        int.class, int.class, Bundle.class
                                }, new Object[] { msg.arg1, 1, null });
                            } else {
                                AspLog.e(TAG, "moveTaskToFront not support!");
                                error = true;
                            }
                            if (!error) {
                                // The message being dispatched is recycled once handleMessage
                                // returns, so a copy is posted for the next retry.
                                msg = Message.obtain(msg);
                                this.sendMessageDelayed(msg, SECOND_TIMEOUT);
                            }
                        } else {
                            error = true;
                        }
                        // Despite the name, this branch also runs on success: it unregisters the
                        // watcher and sends the original intent by the requested type.
                        if (error) {
                            ReflectHelper.callMethod(amobj, "unregisterActivityWatcher",
                                    new Class[] {
                                        IActivityWatcher.class
                                    }, new Object[] {
                                        msg.obj
                                    });
                            PackageUtil.startIntent(context, intent, type);
                        }
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            }
        };
        // Start time of this call, used to stretch the post-resume delay the longer the move
        // takes.
        final long callingtime = System.currentTimeMillis();
        IActivityWatcher watcher = new IActivityWatcher.Stub() {
            @Override
            public void activityResuming(int newuid) throws RemoteException {
                // Confirms only when the top task's base activity is in this package; a resume in
                // any other task leaves the pending timeout in place.
                List<RunningTaskInfo> tasks = am.getRunningTasks(1);
                if (tasks == null || tasks.size() == 0) {
                    tasks = PackageUtil.getRunningTasks(1);
                }
                if (tasks != null && tasks.size() > 0
                        && context.getPackageName().equals(tasks.get(0).baseActivity.getPackageName())) {
                    handler.removeMessages(1);
                    Message message = handler.obtainMessage(1, this);
                    message.arg1 = tasks.get(0).id;
                    message.arg2 = 0;
                    long delaytime = 200;// 第一次等待200ms。
                    // Worked example with both timeouts at 0: an elapsed time of 150 ms gives n =
                    // 0, the guard keeps the division from dividing by zero, and the delay becomes
                    // 200 + 0 + 200 = 400 ms. An elapsed time of 0 keeps 200 ms, and the cap holds
                    // it at most at 600 ms.
                    long duration = System.currentTimeMillis() - callingtime;
                    duration -= FIRST_TIMEOUT;// 减去第一次等待的时间，如果仍有剩余，需要递增等待时间
                    if (duration > 0) {
                        long n = SECOND_TIMEOUT > 0 ? duration / SECOND_TIMEOUT : 0;// 超过的时间是第二次超时时间的几倍。等待时间也在递增
                        delaytime += 100 * n + 200;
                        if (delaytime > 600) {// 最多600ms
                            delaytime = 600;
                        }
                    }
                    AspLog.i(TAG, "moveTaskToFront success! startActivity after " + delaytime
                            + "ms");
                    handler.sendMessageDelayed(message, delaytime);
                }
            }

            @Override
            public void closingSystemDialogs(String reason) throws RemoteException {
            }
        };
        // Picks the first running task whose base activity is in this package; if there is none,
        // the intent is sent at once without any task move.
        List<RunningTaskInfo> tasks = am.getRunningTasks(100);
        int taskid = -1;
        if (tasks != null) {
            for (RunningTaskInfo t : tasks) {
                if (context.getPackageName().equals(t.baseActivity.getPackageName())) {
                    taskid = t.id;
                    break;
                }
            }
        }
        if (taskid < 0) {
            startIntent(context, intent, type);
        } else {
            int timeout = FIRST_TIMEOUT;
            // Without watcher support no confirmation can arrive, so the fallback timeout is
            // raised to 1200 ms to give the move time to finish.
            if (!ReflectHelper.methodSupported(amobj, "registerActivityWatcher",
                    new Class[] {
                        IActivityWatcher.class
                    })) {
                timeout = 1200;
                AspLog.e(TAG, "registerActivityWatcher not support!");
            }
            ReflectHelper.callMethod(amobj, "registerActivityWatcher", new Class[] {
                IActivityWatcher.class
            }, new Object[] {
                watcher
            });
            if (ReflectHelper.methodSupported(amobj, "moveTaskToFront", new Class[] {
                int.class
            })) {
                ReflectHelper.callMethod(amobj, "moveTaskToFront", new Class[] {
                    int.class
                }, new Object[] {
                    taskid
                });
            } else if (ReflectHelper.methodSupported(amobj, "moveTaskToFront", new Class[] {
                    int.class, int.class
            })) {
                ReflectHelper.callMethod(amobj, "moveTaskToFront", new Class[] {
                        int.class, int.class
                }, new Object[] {
                        taskid, 1
                });
            } else if (ReflectHelper.methodSupported(amobj, "moveTaskToFront", new Class[] {
                    int.class, int.class, Bundle.class
            })) {
                ReflectHelper.callMethod(amobj, "moveTaskToFront", new Class[] {
                        int.class, int.class, Bundle.class
                }, new Object[] { taskid, 1, null });
            } else {
                // With no known moveTaskToFront signature, the proxy's declared methods are logged
                // and the intent is sent after 500 ms.
                timeout = 500;
                AspLog.e(TAG, "moveTaskToFront not support!");
                Class<?> clazz = amobj.getClass();
                Method[] methods = clazz.getDeclaredMethods();
                for (Method m : methods) {
                    AspLog.i(TAG, "method=" + m.toString());
                }
            }
            // This timeout message is marked unconfirmed; a watcher confirmation removes it and
            // posts its own.
            Message message = handler.obtainMessage(1, watcher);
            message.arg1 = taskid;
            message.arg2 = 1;
            handler.sendMessageDelayed(message, timeout);
        }
    }

    /**
     * Sends the intent as a service start, an activity start or a broadcast according to type; a
     * null intent or an unknown type does nothing.
     */
    protected static void startIntent(Context context, Intent ti, int type) {
        if (ti != null) {
            if (type == TYPE_SERVICE) {
                context.startService(ti);
            } else if (type == TYPE_ACTIVITY) {
                context.startActivity(ti);
            } else if (type == TYPE_BROADCAST) {
                context.sendBroadcast(ti);
            }
        }
    }

    /**
     * Values accepted as the type argument of startActivityInService and startIntent.
     */
    public static final int TYPE_SERVICE = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_BROADCAST = 3;

    /**
     * Adds NEW_TASK to the caller's intent, changing it in place. Below Android N, when
     * Context.startActivities(Intent[]) is present, it launches through that method with a
     * one-element array; otherwise it uses startActivity.
     */
    public static void callInstallActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                ReflectHelper.methodSupported(context, "startActivities", new Class[] {
                Intent[].class
        })) {
            Intent[] its = new Intent[] { intent };
            ReflectHelper.callMethod(context, "startActivities", new Class[] {
                Intent[].class
            }, new Object[] { its });
        } else {
            context.startActivity(intent);
        }
    }
}
