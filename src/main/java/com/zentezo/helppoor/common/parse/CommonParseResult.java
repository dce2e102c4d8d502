/*
 * Holds a reply's status code and message behind read-only getters; subclasses such as
 * GoSignEntity reuse both without adding fields.
 */
package com.zentezo.helppoor.common.parse;

/**
 * Generic server reply, filled by JsonObjectReader from the "result" and "msg" keys. A result of
 * 1 means success and 0 failure, with msg giving the reason; absent keys leave 0 and null.
 */
public class CommonParseResult {

	private int result;

	private String msg;

	public int getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}
}
