/*
 * Declares the login contract: subclasses keep the Context given at construction, answer whether a
 * given user type is logged in, and attempt a login that reports back through two PendingIntents.
 */
package elmero.uiframe.authen;

import android.app.PendingIntent;
import android.content.Context;

/**
 * 鉴权类抽象类
 * 
 */
public abstract class AbstractAuthenticator
{

    protected Context mContext;

    public AbstractAuthenticator(Context ctx)
    {
        mContext = ctx;
    }

    public abstract boolean isLogged(int user_type);

    public abstract void tryLogin(int user_type, boolean bShowDialogIfNoLogged,
            PendingIntent loggedIntent, PendingIntent logFailIntent);

}
