package elmero.eventbus;

/**
 * Receives the events of one subscription.
 */
public interface ObserverCallback {
	/**
	 * @param sender the bus the subscription was made on
	 * @param message the event posted
	 */
	void handleBusEvent(Object sender, Object message);
}
