/*
 * Holds one ResidenceOverviewBean behind a getter; nothing in this class sets it, so it stays null
 * unless filled from outside.
 */
package com.zentezo.helppoor.entity;

/**
 * Response of residence/get/overview.action: the latest overview of one household.
 */
public class DataReportOfPoorFamilyEntity {
	private ResidenceOverviewBean residenceOverview;

	/** Null when the response carries no overview. **/
	public ResidenceOverviewBean getResidenceOverview() {
		return residenceOverview;
	}

}
