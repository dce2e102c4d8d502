/*
 * An invisible activity that hosts a dialog built by a factory class whose name arrives in the
 * launch intent. onCreate instantiates that factory by reflection, passing this activity, and then
 * forwards lifecycle and key events to it. The static helpers carry the user's choice back to the
 * caller as a broadcast on the "elmero.download.dialog.choice" action, tagged with a calling id
 * and kept inside this app's package. A listener must register with registerChoiceReceiver before
 * sendChoiceBroadcast fires, or it misses the choice.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import elmero.uiframe.datafactory.AbstractDialogFactory;
import elmero.uiframe.util.IntentUtil;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public class DialogDelegateActivity extends Activity
{
    private AbstractDialogFactory mDialogFactory;

    public static void registerChoiceReceiver(Context context,BroadcastReceiver receiver)
    {
        final IntentFilter filter = new IntentFilter("elmero.download.dialog.choice");
        // From API 33 a receiver registered at runtime can be marked not exported, so other apps
        // cannot deliver this action to it. Older releases lack that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter);
        }
    }
    
    public static void unregisterChoiceReceiver(Context context,BroadcastReceiver receiver)
    {
        try
        {
            // Unregistering a receiver that was never registered throws. The exception is only
            // logged, so callers may unregister unconditionally.
            context.unregisterReceiver(receiver);
        }catch (Exception e)
        {
            AspLog.v(DialogDelegateActivity.class.getSimpleName(), "unregisterChoiceReceiver fail ,reason=" + e);
        }
    }

    public static Intent getLaunchMeIntent(Context packageContext,String factoryclassname)

    {
    	Intent intent = new Intent();
		intent.setClass(packageContext, DialogDelegateActivity.class);
		IntentUtil.setContentFactoryClass(intent, factoryclassname);	
		// NEW_TASK is required when starting an activity from a context that is not an activity,
		// such as a service or the application.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
        return intent;
    }

    public static void sendChoiceBroadIntent(Context context, String callingId,int choice)
    {
        final Intent intent = new Intent("elmero.download.dialog.choice");
        // Limiting delivery to this package pairs with the not-exported registration above.
        intent.setPackage(context.getPackageName());
        elmero.uiframe.util.IntentUtil.setCalling(intent, callingId);
        elmero.uiframe.util.IntentUtil.setDialogChoice(intent, choice);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, which is why content is set last in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	//disable the dialog's title

        //create dialog factory
        final Intent intent = getIntent();
        final String createFactory = IntentUtil.getContentFactoryClass(intent);

        // The factory class needs a constructor taking a DialogDelegateActivity. If mDialogFactory
        // is null, every lifecycle and key call below falls back to default behaviour.
        mDialogFactory = (AbstractDialogFactory) ReflectHelper.newInstance(createFactory, new Class[]{DialogDelegateActivity.class}, new Object[]{this});

        if(null != mDialogFactory)
        {
        	mDialogFactory.onActivityCreate(savedInstanceState);
        }

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Alpha 0 with a transparent background leaves the activity itself invisible, so only what
        // the factory shows appears on screen.
        params.alpha = 0.0f;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(0));
        View v = new View(this);
        v.setBackgroundResource(android.R.color.transparent);
        setContentView(v);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        //allow dialog factory to do something
        if(null != mDialogFactory)
        {
        	mDialogFactory.onActivityDestroy();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        //allow dialog factory to do something
        if(null != mDialogFactory)
        {
        	mDialogFactory.onActivityResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        //allow dialog factory to do something
        if(null != mDialogFactory)
        {
        	mDialogFactory.onActivityPause();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// When a factory exists it alone decides key handling, and the superclass is not
    	// consulted.
    	return (null == mDialogFactory) ? super.onKeyDown(keyCode, event) : mDialogFactory.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	return (null == mDialogFactory) ? super.onKeyUp(keyCode, event) : mDialogFactory.onKeyUp(keyCode, event);
    }
}
