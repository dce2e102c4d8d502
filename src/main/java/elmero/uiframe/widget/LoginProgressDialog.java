/*
 * Shows a waiting dialog with a replaceable message and no background dimming. The key listener
 * consumes every key, so back never closes the dialog. When setNeedcloseActivity(true) was called,
 * back finishes the activity passed to the constructor instead.
 */
package elmero.uiframe.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import elmero.uiframe.R;
import elmero.util.Utils;

public class LoginProgressDialog{
	private Dialog mDlg;
	private TextView tv;
	private boolean mIsNeedCloseActivity;
	private Activity mActivity;
	public LoginProgressDialog(Activity activity){
		mActivity=activity;
		mDlg =new Dialog(Utils.getRootActivity(activity), R.style.MMDialog);
		LayoutInflater flate=LayoutInflater.from(activity);
		LinearLayout ll=(LinearLayout) flate.inflate(R.layout.uif_login_waiting, null);
		
		mDlg.setContentView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		tv=(TextView)ll.findViewById(R.id.message);
		
		mDlg.getWindow().getAttributes().dimAmount=0f;
		
		mDlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// Runs for every back key event the dialog receives, presses and releases alike.
				if(keyCode == KeyEvent.KEYCODE_BACK && mIsNeedCloseActivity){
					if(mActivity!=null)mActivity.finish();
				}
				return true;
			}
		});
	}
	/**
	 * Only changes the dialog's owner; finish and setText(int) still use the constructor's
	 * activity.
	 */
	public void setActivity(Activity activity){
		mDlg.setOwnerActivity(activity);
	}

	public void setNeedcloseActivity(boolean isNeedClose){
		mIsNeedCloseActivity=isNeedClose;
	}
	public void setText(int resId){
		setText(mActivity.getText(resId));
	}

	public void setText(CharSequence s){
		tv.setText(s);
	}

	/**
	 * Exceptions here are printed and swallowed, as in show.
	 */
	public void dismiss(){
		try{
			if(mDlg.isShowing())
				mDlg.dismiss();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public boolean isShow(){
		return mDlg.isShowing();
	}

	public void show(){
		try{
			mDlg.show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
