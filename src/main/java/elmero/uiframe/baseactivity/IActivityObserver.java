/*
 * Defines the callbacks an observer gets as the frame activity it watches is created, resumed,
 * paused and destroyed.
 */
package elmero.uiframe.baseactivity;

/**
 * Lifecycle observer registered with {@link FrameActivity#registerActivityObserver}.
 */
public interface IActivityObserver {
	void onActivityCreate(FrameActivity activity);

	void onActivityResume(FrameActivity activity);

	void onActivityPause(FrameActivity activity);

	void onActivityDestroy(FrameActivity activity);
}
