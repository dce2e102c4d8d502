package elmero.uiframe.widget;

/**
 * Marks a horizontally paging view (e.g. a ViewPager) nested in a scrolling container. The
 * containers (ListViewExt, TabPagerHost) first offer touches over such a view to it, so it can
 * page before they scroll.
 */
public interface ViewPagerDecor {
}
