/*
 * Read-only pair of strings, title and date; with no setters or constructor arguments, both start
 * null until filled.
 */
package com.zentezo.helppoor.entity;

/**
 * One help plan in a list: its title and date, both shown as given.
 */
public class HelpPlanItems {
	private String title;// 帮扶计划标题
	private String date;// 制定时间

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

}
