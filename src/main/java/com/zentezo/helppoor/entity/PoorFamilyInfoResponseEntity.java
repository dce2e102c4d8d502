/*
 * Getter-only wrapper of one PoorFamilyBasicInfoEntity, which stays null when nothing fills the
 * residence field.
 */
package com.zentezo.helppoor.entity;

/**
 * Response of residence/get.action: the basic information of one household.
 */
public class PoorFamilyInfoResponseEntity {
	private PoorFamilyBasicInfoEntity residence;

	public PoorFamilyBasicInfoEntity getResidence() {
		return residence;
	}

}
