/*
 * Holds a caller's id, app name, phone and token, and moves them in and out of an Intent under
 * four fixed extra keys. fromIntent builds an instance only when the intent is non-null and
 * carries a non-empty "callerid"; otherwise it returns null. writeToIntent and removeFromIntent
 * use the same keys.
 */
package elmero.uiframe.baseactivity;

import android.content.Intent;
import android.text.TextUtils;

public class BaseAppCallParams
{
    private String mCallerId;
    private String mPhone;
    private String mToken;

    private String mCallerAppName;

    private BaseAppCallParams(String callerid, String appname, String phone, String token)
    {
        mCallerId = callerid;
        mPhone = phone;
        mToken = token;
        mCallerAppName = appname;
    }

    public String getCallerId ()
    {
        return mCallerId;
    }

    public String getCallerName()
    {
        return mCallerAppName;
    }
    
    public String getPhone()
    {
        return mPhone;
    }

    public String getToken()
    {
        return mToken;
    }

    /*
     * 是否需要登录，始终返回false
     */
    public boolean needLogin()
    {
        return false;
    }

    public void writeToIntent(Intent intent)
    {
        intent.putExtra("callerid", mCallerId);
        intent.putExtra("phone", mPhone);
        intent.putExtra("token", mToken);
        intent.putExtra("appname", mCallerAppName);
    }

    /**
     * Removes exactly the four keys that writeToIntent sets, so other extras are untouched.
     */
    public static void removeFromIntent(Intent intent)
    {
        intent.removeExtra("callerid");
        intent.removeExtra("phone");
        intent.removeExtra("token");
        intent.removeExtra("appname");
    }

    public static BaseAppCallParams fromIntent(Intent intent)
    {
        BaseAppCallParams params = null;
        if (intent != null)
        {
            String callerid = intent.getStringExtra("callerid");
            String phone = intent.getStringExtra("phone");
            String token = intent.getStringExtra("token");
            String appname = intent.getStringExtra("appname");

            // An absent or empty caller id yields null even if phone, token or app name are
            // present. For example, callerid "" with token "t" still returns null.
            if (!TextUtils.isEmpty(callerid))
            {
                params = new BaseAppCallParams(callerid, appname,phone, token);
            }
        }
        return params;
    }

    /**
     * Prints caller id, phone and token; the app name is not included.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append("callerid=" + mCallerId).append(",phone=" + mPhone)
                .append(",token=" + mToken + "}");
        return sb.toString();
    }

}
