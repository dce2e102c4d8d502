package com.zentezo.helppoor.entity;

/**
 * Fields are public and read directly. countryPac identifies the village these figures belong to.
 */
public class CountryLatestScore {
	// 贫困发生率
	public double poorRate;
	// 考核标-贫困发生率
	public double poorRateTarget;
	// 全年已脱贫户数
	public int ownCapital;
	// 全年脱贫目标
	public int ownCapitalTarget;
	// 农村饮用水
	public int water;
	// 道路硬化率
	public int road;
	// 村民生活用电
    public int electrify;
	// 通宽带村率
	public int net;
	// 有线电视通村率
	public int tv;
	// 计生政策
	public int health;
	// 该村pac码
	public String countryPac;
	//统计时间
	public int statTime;
	//统计月份
	public int monthTag;
	//总分
	public double totalScore;
}
