/*
 * Defines the title bar a title-bar activity hosts. The bar supplies the title view and its share
 * button, and takes the title text, a view id and share info. It follows the screen through the
 * resume, pause and destroy calls, and keeps TitleBarHolder objects through push, pop and peek
 * calls.
 */
package elmero.uiframe.baseactivity;

import android.view.View;

import elmero.uiframe.proto.ShareInfo;

/**
 * A title bar shown in the custom title area of a {@link TitleBarActivity}. The class is named by
 * the intent extra or the application meta-data "titlebar.class" and built with a (Context)
 * constructor.
 */
public interface ITitleBar {
	/** The view put in the title area, or null when the bar shows nothing. */
	View getTitleBar();

	void setViewId(int id);

	void setTitleText(String title);

	CharSequence getTitleText();

	void onActivityResume();

	void onActivityPause();

	void onActivityDestroy();

	void pushTitleBarHolder(TitleBarHolder holder);

	TitleBarHolder popTitleBarHolder();

	TitleBarHolder peekTitleBarHolder();

	/** The share button of the bar, or null when it has none. */
	View getTitleShareBar();

	void setShareInfo(ShareInfo info);
}
