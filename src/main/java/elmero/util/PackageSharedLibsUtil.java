/*
 * Extracts the app's own native libraries from its APK into a private app_lib folder under the
 * data directory and points the jni.libpath system property at that folder. Only entries directly
 * under lib/armeabi/ named lib<name>.so are taken. hasUnzipFiles lets a call skip extraction when
 * the folder already looks filled, unless clean is true. Each chosen entry is written by
 * cacheSharedLibLI through a temp file that is renamed into place. isInstalledAsSystemApp is a
 * separate check based on the install path and the contents of dataDir/lib.
 */
package elmero.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import elmero.proguard.IProguard;

public class PackageSharedLibsUtil implements IProguard.ProtectClassAndMembers {
    private static final String TAG = "PackageSharedLibsUtil";

    /**
     * Returns true when sourceDir starts with /system/app, or when dataDir/lib is missing,
     * unlistable or empty, because list() then returns null or no names. It returns false only
     * when ai is null or that folder has entries.
     */
    public static boolean isInstalledAsSystemApp(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        AspLog.i(TAG, "ai is null:" + ((ai == null)?"true":"false"));

        if(ai != null && ai.sourceDir.startsWith("/system/app")) {
            return true;
        } else if (ai != null) {
            File privateLibDir = new File(ai.dataDir + "/lib/");
            String[] f = privateLibDir.list();
            return (f == null || f.length == 0);
        }
        return false;
    }

    /**
     * Counts only regular files and needs more than three, so a folder with exactly three
     * extracted libraries returns false and extraction runs again. A null or unlistable directory
     * also returns false.
     */
    public static boolean hasUnzipFiles(File privateLibDir) {
        if (privateLibDir == null) {
            return false;
        }

        File f[] = privateLibDir.listFiles();
        if (f == null) {
            return false;
        }

        int count = 0;
        for (File file : f) {
            if (file.isFile()) {
                count++;
            }
        }

        if (count > 3) {
            return true;
        }

        return false;
    }

    public static void cachePackageSharedLibsForAbi(Context context, boolean clean) {
        ZipFile zipFile = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;

            try {
                ai = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            final String apk = ai.sourceDir;
            AspLog.w(TAG, "" + context.getPackageName() + " source located at " + apk);
            File privateLibDir = new File(ai.dataDir + "/" + "app_lib/");
            context.getFilesDir();

            if (!privateLibDir.exists()) {
                privateLibDir.mkdirs();
                AspLog.w(TAG, "*** make dir =" + ai.dataDir + "/app_lib/");
            }

            // The property is set before the early return below, so it is set on every call, even
            // when extraction is skipped.
            System.setProperty("jni.libpath", ai.dataDir + "/app_lib");

            // if the directory already holds extracted lib files, skip extraction
            if(!clean && hasUnzipFiles(privateLibDir)) {
                AspLog.w(TAG, "cachePackageSharedLibsForAbi hasUnzipFiles, just return!");
                return;
            }

            final String sAbi = "armeabi";
            final String apkLibFolder = "lib/";
            final int apkLibFolderLen = apkLibFolder.length();
            final int sAbiLen = sAbi.length();
            final String libPrefix = "lib";
            final int libPrefixLen = libPrefix.length();
            final String libSuffix = ".so";
            final int libSuffixLen = libSuffix.length();

            // This gives 4 + 2 + 3 + 1 + 3 = 13, where the 2 covers one folder character plus its
            // slash, so "lib/a/libb.so" is the shortest name that passes.
            final int minLen = apkLibFolderLen + 2 + libPrefixLen
                   + 1 /* must have at least one char for library name */
                   + libSuffixLen;

            zipFile = new ZipFile(apk);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // skip directories
                if (entry.isDirectory()) {
                    continue;
                }

                String fileName = entry.getName();

                // check that the entry looks like lib/<something>/lib<blah>.so
                // and is not too short to be of any use to us.
                if (fileName.length() < minLen ||
                    !fileName.endsWith(libSuffix) ||
                    !fileName.startsWith(apkLibFolder)) {
                    continue;
                }

                int slash = fileName.lastIndexOf('/');
                if (slash < 0) {
                    continue;
                }

                // check lib prefix (right after slash).
                if (!fileName.regionMatches(slash + 1, libPrefix, 0, libPrefixLen)) {
                    continue;
                }

                // ...and is in the proper subfolder
                if (slash != apkLibFolderLen + sAbiLen ||
                    !fileName.regionMatches(apkLibFolderLen, sAbi, 0, sAbiLen)) {
                    continue;
                }

                // Only the base name is kept, so the library lands flat in privateLibDir.
                fileName = fileName.substring(slash + 1);

                // make sure the filename does not contains bad characters
                if (!FileUtil.isFilenameSafe(new File(fileName))) {
                    continue;
                }

                String sharedLibraryFilePath = privateLibDir.getPath() + File.separator + fileName;
                File sharedLibraryFile = new File(sharedLibraryFilePath);

                // An unchanged library is not rewritten. cacheSharedLibLI stamps each copy with
                // the entry time, so a matching size and time mean the copy came from this same
                // entry.
                if (sharedLibraryFile.exists()
                        && sharedLibraryFile.length() == entry.getSize()
                        && sharedLibraryFile.lastModified() == entry.getTime()) {
                    continue;
                }

                if (!privateLibDir.exists()) {
                    privateLibDir.mkdirs();
                }
                // An IOException here leaves the loop, so the entries that follow are not
                // extracted on this call, and those already written stay on disk.
                cacheSharedLibLI(zipFile, entry, privateLibDir, sharedLibraryFile);
            }

        } catch (IOException ioe) {
            AspLog.e(TAG, "cachePackageSharedLibsForAbi ioerr=" + Log.getStackTraceString(ioe));
        } catch (Exception e) {
            AspLog.e(TAG, "cachePackageSharedLibsForAbi excepterr=" + Log.getStackTraceString(e));
        } finally {
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies into a temp file created in dir, sets its modified time to the entry time, then
     * renames it to dest, so dest never holds a partial copy. If any step fails, the temp file is
     * deleted and an IOException is thrown. The entry stream is closed in finally either way.
     */
    private static void cacheSharedLibLI(ZipFile zipFile, ZipEntry entry,
            File dir, File dest) throws IOException {
        InputStream inputStream = zipFile.getInputStream(entry);

        try {
            File tmpPackageFile = File.createTempFile("tmp", ".tmp", dir);
            if (FileUtil.copyToFile(inputStream, tmpPackageFile) && tmpPackageFile.setLastModified(entry.getTime())
                && tmpPackageFile.renameTo(dest)) {
                return;
            } else {
                tmpPackageFile.delete();
                throw new IOException("Couldn't create cached shared lib " + dest + " in " + dir);
            }

        } finally {
            inputStream.close();
        }
    }
}
