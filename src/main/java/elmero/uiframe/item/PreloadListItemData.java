package elmero.uiframe.item;

/**
 * A list item that stays in the list while its pages are (re)loaded. The browser keeps such items
 * when the first page is loaded again and puts them in front of the new rows; added later, an item
 * is placed among the other preload items by its insert position.
 */
public abstract class PreloadListItemData extends AbstractListItemData {

	/**
	 * The wanted slot of this item among the preload items of the list.
	 */
	public abstract int getInsertPosition();
}
