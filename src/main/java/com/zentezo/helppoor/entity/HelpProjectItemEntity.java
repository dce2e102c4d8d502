/*
 * Describes one help project: its ids, type and name, progress percent, expected and applied
 * investment, planned and actual start, benefit, profit and unit, plus an int status and an
 * isPlanning flag. It also nests month items, pictures and picture counts as lists. Amounts,
 * percents and dates are Strings, so any arithmetic or date comparison must parse them first.
 * Because the type is Serializable, Java serialization of an instance also needs every element of
 * its three lists to be Serializable.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;
import java.util.List;

public class HelpProjectItemEntity implements Serializable{
	
	
	private String vpId;
	private String projectTypeName;
	private String projectName;
	private String schedulePercent;
	private String expectInvested;	
	private String applyInvested;	
	private String expBeginAt;	
	private String benefit;	
	private String unit;	
	/**
	 * status and isPlanning are plain ints, and their setters do no range check.
	 */
	private int status;
	private int isPlanning;
	
	/**
	 * List fields are stored and returned as given, so a getter returns null when nothing was set,
	 * and changes to a returned list affect this object.
	 */
	private List<MothItemsEntity> monthItems;
	private String hpId;
	private String actBeginAt;
	private String profit;	
	private String partType;	
	private List<PhotoEntity> pictures;
	private List<PicturesCountEntity> picturesCount;
	public String getVpId() {
		return vpId;
	}
	public void setVpId(String vpId) {
		this.vpId = vpId;
	}
	public String getProjectTypeName() {
		return projectTypeName;
	}
	public void setProjectTypeName(String projectTypeName) {
		this.projectTypeName = projectTypeName;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getSchedulePercent() {
		return schedulePercent;
	}
	public void setSchedulePercent(String schedulePercent) {
		this.schedulePercent = schedulePercent;
	}
	public String getExpectInvested() {
		return expectInvested;
	}
	public void setExpectInvested(String expectInvested) {
		this.expectInvested = expectInvested;
	}
	public String getApplyInvested() {
		return applyInvested;
	}
	public void setApplyInvested(String applyInvested) {
		this.applyInvested = applyInvested;
	}
	public String getExpBeginAt() {
		return expBeginAt;
	}
	public void setExpBeginAt(String expBeginAt) {
		this.expBeginAt = expBeginAt;
	}
	public String getBenefit() {
		return benefit;
	}
	public void setBenefit(String benefit) {
		this.benefit = benefit;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getIsPlanning() {
		return isPlanning;
	}
	public void setIsPlanning(int isPlanning) {
		this.isPlanning = isPlanning;
	}
	public List<MothItemsEntity> getMonthItems() {
		return monthItems;
	}
	public void setMonthItems(List<MothItemsEntity> monthItems) {
		this.monthItems = monthItems;
	}
	public String getHpId() {
		return hpId;
	}
	public void setHpId(String hpId) {
		this.hpId = hpId;
	}
	public String getActBeginAt() {
		return actBeginAt;
	}
	public void setActBeginAt(String actBeginAt) {
		this.actBeginAt = actBeginAt;
	}
	public String getProfit() {
		return profit;
	}
	public void setProfit(String profit) {
		this.profit = profit;
	}
	public String getPartType() {
		return partType;
	}
	public void setPartType(String partType) {
		this.partType = partType;
	}
	public List<PhotoEntity> getPictures() {
		return pictures;
	}
	public void setPictures(List<PhotoEntity> pictures) {
		this.pictures = pictures;
	}
	public List<PicturesCountEntity> getPicturesCount() {
		return picturesCount;
	}
	public void setPicturesCount(List<PicturesCountEntity> picturesCount) {
		this.picturesCount = picturesCount;
	}

	
}
