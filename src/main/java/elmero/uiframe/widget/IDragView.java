package elmero.uiframe.widget;

/**
 * A container whose header can be dragged away (ScrollViewGroup, DragTabPagerHost). A nested
 * DragListView reads these heights to decide whether a vertical drag moves the container or the
 * list.
 */
public interface IDragView {
	/** How far the container is scrolled now, in pixels. */
	int getScrollHeight();

	/** How far the container can scroll (its reserved scroll range), in pixels. */
	int getReversedHeight();

	/** Height of the header above the list, in pixels. */
	int getHeaderHeight();
}
