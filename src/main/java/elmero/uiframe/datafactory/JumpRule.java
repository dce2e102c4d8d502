/*
 * Carries the fallback list a browser loads when its first page comes back empty: the layout, the
 * factory class name and the request URL.
 */
package elmero.uiframe.datafactory;

/**
 * Where a list browser goes when the first page of its list comes back empty: the list is loaded
 * again with this layout, factory class and request URL (see
 * {@link AbstractJsonListDataFactory#getNextJumpRuleIfNoData()}).
 */
public class JumpRule {
	/**
	 * Kept as given; none of the code shown reads it.
	 */
	public String mAdvPlaceId;
	/** Layout of the list screen; -1 for the default. */
	public int mLayoutId = -1;
	public String mFactoryClassName;
	public String mRequestUrl;

	public JumpRule() {
	}
}
