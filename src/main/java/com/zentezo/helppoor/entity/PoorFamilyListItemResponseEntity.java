/*
 * Getter-only wrapper of a list of HouseholdItems, returned as stored and null until it is filled.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * Response of residence/list.action: one page of households. The key is spelled reidenceList.
 */
public class PoorFamilyListItemResponseEntity {
	private List<HouseholdItems> reidenceList;

	public List<HouseholdItems> getReidenceList() {
		return reidenceList;
	}

}
