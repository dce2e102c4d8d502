/*
 * Holds title bar colors, the back button drawable and the separator colors, tied to the root
 * activity that Utils.getRootActivity resolves from the given owner rather than to the owner
 * itself.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import elmero.util.Utils;

public class TitleBarHolder {
	public Activity mOwnerActivity;
	public int bgColor;
	public int textColor;
	public Drawable btnBack;
	public int VSeparatorColor;
	public int HSeparatorColor;
	
	public TitleBarHolder(Activity owner) {
		mOwnerActivity = Utils.getRootActivity(owner);
	}
	
	public TitleBarHolder(Activity owner, int bgColor,int textColor,Drawable btn,int VSeparatorColor) {
		this(owner);
		// HSeparatorColor is not set by this constructor and stays 0 unless assigned later.
		this.bgColor = bgColor;
		this.textColor = textColor;
		btnBack = btn;
		this.VSeparatorColor = VSeparatorColor;
	}

}
