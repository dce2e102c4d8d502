package elmero.uiframe.widget;

/**
 * Listener of an {@link IDragView}.
 */
public interface OnDragViewScrollListener {
	/** The container was scrolled; scrollHeight is its new scroll height in pixels. */
	void onScoll(int scrollHeight);

	/** The container was laid out; headerHeight is its header height in pixels. */
	void onLayout(int headerHeight);
}
