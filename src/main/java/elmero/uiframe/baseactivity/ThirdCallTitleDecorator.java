/*
 * Puts a "back to caller" bar above the title bar of a TitleBarActivity opened by another app. On
 * the first setup, the title bar is wrapped in a RelativeLayout with the bar on top and the title
 * bar below it, keeping the title bar's old layout params. Later calls find the bar by id and only
 * refresh its label. Tapping the label calls TitleBarActivity.finishAll, and setup makes the
 * window fullscreen. hideTopBar hides the bar again.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import elmero.uiframe.R;

public class ThirdCallTitleDecorator implements TitleDecorator {
	BaseAppCallParams mBaseAppCallParams = null;

	public ThirdCallTitleDecorator(BaseAppCallParams baseAppCallParams) {
		mBaseAppCallParams = baseAppCallParams;
	}
	
	@Override
	public void setup(Activity activity) {
		if (activity != null && mBaseAppCallParams != null && activity instanceof TitleBarActivity) {
			ITitleBar titlebar = ((TitleBarActivity)activity).getTitleBar();
			if (titlebar != null) {
				View titlebarView = titlebar.getTitleBar();
				View view = (View)activity.findViewById(R.id.layout_backthird);
				if (view == null) {
					RelativeLayout rl = new RelativeLayout(activity);
					LayoutInflater layoutInflater = (LayoutInflater)activity.getLayoutInflater();
					view = layoutInflater.inflate(R.layout.uif_thirdparty_back_layout, rl, false);
					// The id lets later setup and hideTopBar calls find this bar instead of
					// building another one.
					view.setId(R.id.layout_backthird);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rl.addView(view, rlp);
					
					// The wrapper takes the title bar's place in the parent with the same layout
					// params, and the title bar is then placed below the back bar inside it.
					ViewGroup vp = (ViewGroup)titlebarView.getParent();
					ViewGroup.LayoutParams oldlp = titlebarView.getLayoutParams();
					vp.removeView(titlebarView);
					vp.addView(rl, oldlp);
					
					rlp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.BELOW, R.id.layout_backthird);
					rl.addView(titlebarView, rlp);
				}
				
		    	TextView textview = (TextView)view.findViewById(R.id.backthird);
		    	String clientName = mBaseAppCallParams.getCallerName();
				if (view != null && textview != null) {
					view.setVisibility(View.VISIBLE);
					// Puts the caller name in 【】 brackets. A null or empty name falls back to the
					// plain label.
					if (!TextUtils.isEmpty(clientName)) {
						textview.setText("返回【" + clientName + "】");
					} else {
						textview.setText("返回");
					}
					
					textview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TitleBarActivity.finishAll();
						}
					});
					activity.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN
							);
				}
			}
		}
	}
	
	public void hideTopBar(Activity activity) {
		if (activity != null) {
			View view = activity.findViewById(R.id.layout_backthird);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}
}
