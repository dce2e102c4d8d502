/*
 * Getter-only wrapper of a single VillageCountryOverviewEntity; the figures themselves live in
 * that nested object.
 */
package com.zentezo.helppoor.entity;

/**
 * Response of country/get/overview.action: the figures of one village.
 */
public class VillageOverviewEntity {
	private VillageCountryOverviewEntity countryOverview;

	/** Null when the response carries no overview. **/
	public VillageCountryOverviewEntity getCountryOverview() {
		return countryOverview;
	}

}
