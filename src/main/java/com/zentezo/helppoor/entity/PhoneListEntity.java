/*
 * Getter-only wrapper around one list of ContactListItemModel, handed out as stored rather than
 * copied.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * Response of notes/index.action. Each contact carries its title (name) and number.
 */
public class PhoneListEntity {
	private List<ContactListItemModel> data;

	public List<ContactListItemModel> getData() {
		return data;
	}

}
