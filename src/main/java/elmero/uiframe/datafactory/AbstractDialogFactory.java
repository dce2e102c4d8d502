/*
 * Dialog factories extend this base and are hosted by a DialogDelegateActivity. The constructor
 * records the concrete class's simple name as TAG, keeps the host activity and builds the alert
 * dialog builder whose cancel listener finishes that host. The lifecycle and key hooks are empty
 * defaults for subclasses to override. Activity launches go through the host, while results are
 * set on the activity that Utils.getRootActivity returns for it.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import elmero.proguard.IProguard;
import elmero.uiframe.activity.CustomAlertDialogBuilder;
import elmero.uiframe.activity.DialogDelegateActivity;
import elmero.util.Utils;

public class AbstractDialogFactory implements IProguard.ProtectConstructs {
    
    protected String TAG = "";  
    protected DialogDelegateActivity mCallerActivity = null;
    protected CustomAlertDialogBuilder mAlertDialogBuilder;
    
    /**
     * onCreateAlertDialogBuilder is an overridable method called from the constructor, so a
     * subclass override runs before the subclass's own field initializers have run.
     */
    protected AbstractDialogFactory(DialogDelegateActivity activity) {
        TAG = getClass().getSimpleName();
        mCallerActivity = activity;
        onCreateAlertDialogBuilder();
    }
    
    protected AbstractDialogFactory(DialogDelegateActivity activity, int theme) {
        TAG = getClass().getSimpleName();
        mCallerActivity = activity;
        onCreateAlertDialogBuilder(theme);
    }
    
    protected void onCreateAlertDialogBuilder() {
        mAlertDialogBuilder = new CustomAlertDialogBuilder(mCallerActivity);
        // Cancelling the dialog finishes the host activity, so back or an outside touch closes the
        // whole screen rather than leaving an empty delegate activity.
        mAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCallerActivity.finish();
            }
        });
    }

    /**
     * Same as the no-argument variant, but it passes the theme through to the builder; the cancel
     * behaviour is identical.
     */
    protected void onCreateAlertDialogBuilder(int theme) {
        mAlertDialogBuilder = new CustomAlertDialogBuilder(mCallerActivity, theme);
        mAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCallerActivity.finish();
            }
        });
    }
    
    public void onActivityCreate(Bundle savedInstanceState) {
        
    }

    public void onActivityPostCreate(Bundle savedInstanceState) {
        
    }

    public void onActivityResume() {
        
    }

    public void onActivityPause() {
        
    }

    public void onActivityDestroy() {
        
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
    
    /**
     * Returning null means the factory contributes no saved state unless a subclass overrides
     * this.
     */
    public Bundle saveInstanceState() {
        return null;
    }
    
    public void startActivity(Intent intent) {
        mCallerActivity.startActivity(intent);
    }
    
    public void startActivityForResult(Intent intent, int requestCode) {
        mCallerActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result goes to the root activity rather than directly to the delegate; final so
     * subclasses cannot send it elsewhere.
     */
    public final void setResult(int resultCode) {
        Activity root = Utils.getRootActivity(mCallerActivity);
        root.setResult(resultCode);
    }
    
    public final void setResult(int resultCode, Intent data) {
        Activity root = Utils.getRootActivity(mCallerActivity);
        root.setResult(resultCode, data);
    }

}
