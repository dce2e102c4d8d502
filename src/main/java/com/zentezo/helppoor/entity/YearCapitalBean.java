/*
 * Getter-only pair of a year number and its list of CapitalDetailBean entries; the year reads 0
 * until filled.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * The amounts of one year, month by month.
 */
public class YearCapitalBean {
	private int year;// 年份
	private List<CapitalDetailBean> capitalDetail;// 每月金额

	public int getYear() {
		return year;
	}

	public List<CapitalDetailBean> getCapitalDetail() {
		return capitalDetail;
	}

}
