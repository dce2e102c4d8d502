/*
 * Getter-only wrapper of the member list, each a PoorFamilyMemberEntity; null until filled and
 * returned without copying.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * Response of family/list.action: the members of one household.
 */
public class PoorFamilyMemberListResponseEntity {
	private List<PoorFamilyMemberEntity> familyList;

	public List<PoorFamilyMemberEntity> getFamilyList() {
		return familyList;
	}

}
