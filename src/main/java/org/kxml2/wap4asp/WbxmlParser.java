/*
 * Subclasses kXML2's WBXML parser with no overrides, so every behaviour is the superclass's.
 */
package org.kxml2.wap4asp;

/**
 * The WBXML pull parser WmlcInputStream decodes with: kXML2's org.kxml2.wap.WbxmlParser under
 * this package's name.
 */
public class WbxmlParser extends org.kxml2.wap.WbxmlParser {
	public WbxmlParser() {
		super();
	}
}
