/*
 * Getter-only wrapper of the YearCapitalBean list, one entry per year; null until filled and
 * returned without copying.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * Response of the village and household capitaldetail actions: one fund's amounts by year and
 * month.
 */
public class VillageMoneyInputDetailEntity {
	private List<YearCapitalBean> yearCapital;

	public List<YearCapitalBean> getYearCapital() {
		return yearCapital;
	}

}
