/*
 * Defines the lifecycle calls that a list item receives from the activity showing it, from
 * creation with its saved state to destroy.
 */
package elmero.uiframe.datafactory;

import android.os.Bundle;

/**
 * Implemented by list items that want the lifecycle of the activity showing them. The list
 * browsers call it for the items bound at the time of each event.
 */
public interface IActivityLifeCycleCallback {
	void onActivityCreate(Bundle savedInstanceState);

	void onActivityResume();

	void onActivityPause();

	void onActivityDestroy();
}
