/*
 * Decides whether the process on the other side of the current Binder call signs with one of a
 * fixed set of certificates. isCallerValid maps Binder.getCallingUid to its package names and
 * picks the first non-empty one. It then asks getSignatureMd5Hex for the MD5 hex of that package's
 * first signing certificate and compares the result, by exact string equality, against
 * mValidCallerSignatureMd5s. isCallValid is a static wrapper that builds a new checker for each
 * call.
 */
package elmero.uiframe.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import elmero.util.AspLog;
import elmero.util.Utils;

public class PackageSignatureChecker {
    private static final String TAG = "PackageSignatureChecker";
    private static final boolean DEBUG = false;

    protected Context mContext;
    /**
     * Accepted digests; String.equals is case-sensitive, so entries must use the same hex letter
     * case that Utils.getHexMD5Str produces.
     */
    private String[] mValidCallerSignatureMd5s =
            new String[] {
                "A386EFDCB483DF70E233CB5D02015C53",
                "D6C72A22F2C3851A3A7C926C6A5D248C",
                "BBDF3A2793DABB09FC6C3CB8A9CE7F95",
           };

    public PackageSignatureChecker(Context context) {
        mContext = context;
    }

    public boolean isCallerValid() {
        boolean isValid = false;
        // Outside a Binder transaction this returns this process's own uid, so the check then
        // tests the app's own signature.
        int callingUid = Binder.getCallingUid();
        PackageManager pm = mContext.getPackageManager();
        String[] callerNamesFromUid = pm.getPackagesForUid(callingUid);
        // A shared uid can map to several packages, and only the first non-empty name is checked;
        // a null here (unknown uid) leaves isValid false.
        String callerName = getFirstNotNullString(callerNamesFromUid);

        AspLog.d(TAG, "packageName=" + getLogString(callerName));
        if (callerName != null) {
            try {
                String callerSignatureMd5 = getSignatureMd5Hex(callerName, mContext);
                AspLog.d(TAG, "md5=" + getLogString(callerSignatureMd5));
                for (String vaildSignatureMd5 : mValidCallerSignatureMd5s) {
                    if (vaildSignatureMd5.equals(callerSignatureMd5)) {
                        isValid = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isValid;
    }

    public static String getSignatureMd5Hex(String appPackage, Context ctx) {
        // The empty string is the failure result (package not found, no signatures, or any
        // exception), and it matches none of the accepted entries.
        String signatureMd5Hex = "";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(appPackage,
                    PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            if (signs != null && signs.length > 0) {
                // Only the first signature is hashed; further certificates of a package signed
                // more than once are ignored.
                Signature sign = signs[0];
                byte[] b = sign.toByteArray();
                signatureMd5Hex = Utils.getHexMD5Str(b);
            }
        } catch (Exception e) {
        }
        return signatureMd5Hex;
    }

    private String getFirstNotNullString(String[] strings) {
        String theFirst = null;
        if (strings != null && strings.length > 0) {
            for (String aString : strings) {
                if (aString != null && aString.length() > 0) {
                    theFirst = aString;
                    break;
                }
            }
        }
        return theFirst;
    }

    public static boolean isCallValid(Context context) {
        PackageSignatureChecker checker = new PackageSignatureChecker(context);
        return checker.isCallerValid();
    }

    /**
     * Used for log lines so that a null value prints as the text null.
     */
    public static String getLogString(Object object) {
        return object == null ? "null" : object.toString();
    }
}
