/*
 * Authenticator that never reports a logged-in user; tryLogin ignores the user type and the dialog
 * flag and only fires the failure PendingIntent when one is supplied.
 */
package elmero.uiframe.authen;

import android.app.PendingIntent;
import android.content.Context;

/*
 *  鉴权类
 */
public class NoneAuthenticator extends AbstractAuthenticator
{

    public NoneAuthenticator(Context context)
    {
        super(context);
    }

    @Override
    public boolean isLogged(int user_type)
    {
    	return false;
    }
    
    @Override
    public void tryLogin(int user_type, boolean bShowDialogIfNoLogged, PendingIntent loggedIntent, PendingIntent logFailIntent)
    {
        if (logFailIntent != null)
        {
            try
            {
                logFailIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled failure intent is only logged, so the caller gets no other signal of
                // the outcome.
                e.printStackTrace();
            }
        }
    }
}
