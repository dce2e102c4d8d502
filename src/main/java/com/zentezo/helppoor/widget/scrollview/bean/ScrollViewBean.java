/*
 * Adds a numeric type, a business URL and a picture type to inherited image data.
 */
package com.zentezo.helppoor.widget.scrollview.bean;

import elmero.uiframe.item.AdvImageItem;

public class ScrollViewBean extends AdvImageItem.AdvData {
	public int type;
	public String bizURL;
	public String pictureType;
}
