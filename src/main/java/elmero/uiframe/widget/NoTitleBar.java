/*
 * Implements ITitleBar with no effect. Every getter returns null and every setter or lifecycle
 * callback does nothing, so callers get no view, no title text and an always empty holder stack.
 */
package elmero.uiframe.widget;

import android.content.Context;
import android.view.View;

import elmero.uiframe.baseactivity.ITitleBar;
import elmero.uiframe.baseactivity.TitleBarHolder;
import elmero.uiframe.proto.ShareInfo;

public class NoTitleBar implements ITitleBar{

	/**
	 * The context is ignored; no view is created.
	 */
	public NoTitleBar(Context context){
		
	}	
	
	@Override
	public View getTitleBar() {
		return null;
	}

	@Override
	public void setViewId(int id) {
		
	}

	@Override
	public void setTitleText(String title) {	}

	@Override
	public CharSequence getTitleText() {
		return null;
	}

	@Override
	public void onActivityResume() {	}

	@Override
	public void onActivityPause() {}

	@Override
	public void pushTitleBarHolder(TitleBarHolder holder) {	}

	@Override
	public TitleBarHolder popTitleBarHolder() {
		return null;
	}

	@Override
	public void onActivityDestroy() {}

	@Override
	public TitleBarHolder peekTitleBarHolder() {
		return null;
	}

	@Override
	public View getTitleShareBar() {
		return null;
	}

	@Override
	public void setShareInfo(ShareInfo mShareInfo) {
	}

}
