/*
 * Getter-only holder of a result code, the cumulative amounts as a CumulativeCapitalBean and the
 * current year's total as a double, which reads 0.0 until filled.
 */
package com.zentezo.helppoor.entity;

/**
 * Response of the village and household capital actions: the amounts put in so far, by source,
 * and the total of the current year.
 */
public class RevenueResponseEntity {
	private int result;
	/** 累计投入 **/
	private CumulativeCapitalBean cumulativeCapital;
	/** 本年度投入 **/
	private double currentYearCapital;

	public int getResult() {
		return result;
	}

	public CumulativeCapitalBean getCumulativeCapital() {
		return cumulativeCapital;
	}

	public double getCurrentYearCapital() {
		return currentYearCapital;
	}

}
