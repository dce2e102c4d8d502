package elmero.eventbus;

/**
 * The thread an ObserverCallback is called on.
 */
public enum EventThread {
	/** The main (UI) thread: at once when posted from it, else through its looper. */
	MAIN_THREAD
}
