/*
 * Builds a WbxmlParser that already knows kXML2's WML token tables, so WML's binary form decodes
 * to tag, attribute and value names.
 */
package org.kxml2.wap4asp.wml;

import org.kxml2.wap4asp.WbxmlParser;

/**
 * WML token tables for WBXML decoding, taken from kXML2's org.kxml2.wap.wml.Wml.
 */
public abstract class Wml {

	/**
	 * Returns a parser that knows WML's tag, attribute start and attribute value tokens (code
	 * page 0).
	 */
	public static WbxmlParser createParser() {
		WbxmlParser p = new WbxmlParser();
		// Only code page 0 gets tables here; no other page is set.
		p.setTagTable(0, org.kxml2.wap.wml.Wml.TAG_TABLE);
		p.setAttrStartTable(0, org.kxml2.wap.wml.Wml.ATTR_START_TABLE);
		p.setAttrValueTable(0, org.kxml2.wap.wml.Wml.ATTR_VALUE_TABLE);
		return p;
	}
}
