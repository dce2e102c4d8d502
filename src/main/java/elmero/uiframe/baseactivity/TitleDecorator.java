/*
 * Defines a hook that sets up the title area of a given activity.
 */
package elmero.uiframe.baseactivity;

import android.app.Activity;

/**
 * Decorates the title area of an activity, e.g. {@link ThirdCallTitleDecorator}.
 */
public interface TitleDecorator {
	void setup(Activity activity);
}
