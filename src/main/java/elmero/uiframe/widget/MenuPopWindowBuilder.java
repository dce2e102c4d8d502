/*
 * Builds a bottom-anchored menu dialog as wide as the screen from two arrays of menu items and
 * keeps it in mMenuDialog. showMenu builds it once through createMenuPanel. Later calls only
 * reshow that dialog, ignoring the new items, until dismissPopupWindow clears the reference.
 * Cancelling, the menu key and a click on any item all go through dismissPopupWindow.
 */
package elmero.uiframe.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import elmero.uiframe.R;
import elmero.uiframe.item.BaseMenuItemData;
import elmero.util.Utils;

public class MenuPopWindowBuilder implements  View.OnClickListener {
	Activity mActivity=null;

	DialogInterface.OnClickListener docl=null;

	Dialog mMenuDialog=null;
	private LayoutInflater mLayoutInflater;
	public static final String TAG = "MenuPopWindowBuilder";

	public MenuPopWindowBuilder(Activity activity){
		mActivity=activity;
		mLayoutInflater = LayoutInflater.from(Utils.getRootActivity(mActivity));
	}
	
	public boolean isShowing(){
		if(mMenuDialog!=null&&mMenuDialog.isShowing())
			return true;
		return false;
	}
	
	public void showMenu(View anchorView, BaseMenuItemData[] menuItems,BaseMenuItemData[] extraItems) {
		// A kept dialog is reshown as it is; the arguments only matter when a new one is built.
		if(mMenuDialog!=null){
			mMenuDialog.show();
		}else{
			View contentView=createMenuPanel(menuItems,extraItems);

			DisplayMetrics metric = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int screenWidth = metric.widthPixels;
			
			contentView.setMinimumWidth(screenWidth);
			
			Dialog dialog=new Dialog(Utils.getRootActivity(mActivity), R.style.MMDialog);
			
			// Width is pinned to the display width so the panel spans the screen; the window
			// attributes are then edited in place for bottom gravity and the same size.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(screenWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.setContentView(contentView,lp);

			dialog.setCancelable(true);
			Window w = dialog.getWindow();
			WindowManager.LayoutParams wlp = w.getAttributes();
			wlp.gravity = Gravity.BOTTOM;
			wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			wlp.width = screenWidth;
			
			dialog.setCanceledOnTouchOutside(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissPopupWindow();
				}
			});
			
			View decorView = w.getDecorView();
			lp=decorView.getLayoutParams();
			if(lp!=null)lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;

			// Only the menu key is consumed, and it closes the menu; other keys are returned
			// unhandled to the dialog's default handling.
			dialog.setOnKeyListener(new Dialog.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean handled=false;
					if(keyCode==KeyEvent.KEYCODE_MENU){
						dismissPopupWindow();
						handled=true;
					}
					return handled;
				}
			});
			dialog.show();
			
			mMenuDialog=dialog;
		}
	}
	
	private View createMenuPanel(BaseMenuItemData[] menuItems,BaseMenuItemData[] extraItems) {
		LinearLayout contentView=(LinearLayout)mLayoutInflater.inflate(R.layout.uif_popup_menu_layout,null);
		LinearLayout llextra=(LinearLayout)contentView.findViewById(R.id.ll_extraitems);
		LinearLayout llroot=(LinearLayout)contentView.findViewById(R.id.ll_popwinroot);
		View imageroot_div=contentView.findViewById(R.id.popmenu_image_root_div);
		int visibile=View.GONE;
		// One shared weighted params object, so added items split the space evenly along each
		// layout's orientation.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		if(extraItems!=null&&extraItems.length>0){
			int pos=0;
			for (BaseMenuItemData m:extraItems) {
				// Every item reports its clicks here, so any tap closes the menu.
				m.setOnClickListener(this);
				View menuView=m.getView((pos++),llextra);
				llextra.addView(menuView,lp);
				
				// pos is incremented before this check, so the loop stops right after the fourth
				// extra item: at most four are shown.
				if(pos>3)break;
			}	
			llextra.setVisibility(View.VISIBLE);
			imageroot_div.setVisibility(View.VISIBLE);
			visibile=View.VISIBLE;
		}else{
			llextra.setVisibility(View.GONE);
			imageroot_div.setVisibility(View.GONE);
		}
		
		if(menuItems!=null&&menuItems.length>0)
		{
			int n=0;
			for (BaseMenuItemData m:menuItems) {	
				m.setOnClickListener(this);
				View menuView=m.getView((n++),llroot);
				llroot.addView(menuView,lp);
			}
			llroot.setVisibility(View.VISIBLE);
			visibile=View.VISIBLE;
		}else{
			llroot.setVisibility(View.GONE);
		}
		
		// The whole panel is GONE when both arrays are null or empty.
		contentView.setVisibility(visibile);

		return contentView;
	}

	public void dismissPopupWindow(){
		try{
			if(mMenuDialog!=null){
				mMenuDialog.dismiss();
				// Clearing the reference makes the next showMenu build a fresh dialog.
				mMenuDialog=null;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		dismissPopupWindow();
	}
}
