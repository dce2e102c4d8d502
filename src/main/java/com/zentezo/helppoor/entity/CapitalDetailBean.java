/*
 * Pairs one month with its capital amount, an int month and a double amount, with no validation on
 * either.
 */
package com.zentezo.helppoor.entity;

public class CapitalDetailBean {
	private int projInvestMonth;// 查看月份
	private double capital;// 资金金额

	/** 查看月份 **/
	public int getProjInvestMonth() {
		return projInvestMonth;
	}

	/** 查看月份 **/
	public void setProjInvestMonth(int projInvestMonth) {
		this.projInvestMonth = projInvestMonth;
	}

	/** 资金金额 **/
	public double getCapital() {
		return capital;
	}

	/** 资金金额 **/
	public void setCapital(double capital) {
		this.capital = capital;
	}

}
