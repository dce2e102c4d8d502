/*
 * Mutable holder of three strings for the village's person in charge, each set one by one through
 * plain setters with no checks.
 */
package com.zentezo.helppoor.entity;

/**
 * The village's person in charge, filled from the village basic info.
 */
public class VillageChargerInfo {
	private String name;// 负责人
	private String job;// 职务
	private String telNumber;// 联系电话

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getTelNumber() {
		return telNumber;
	}

	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}

}
