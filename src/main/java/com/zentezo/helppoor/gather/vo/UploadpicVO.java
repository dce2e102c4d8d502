/*
 * One queued photo upload stored through DbUtils, with id as its key. UploadManager selects rows
 * by updateState and sends pictureType, tag and the id fields in the request body. After a
 * successful upload it deletes every row whose file equals the uploaded one.
 */
package com.zentezo.helppoor.gather.vo;

import com.zentezo.helppoor.common.db.annotation.Id;

public class UploadpicVO {

	@Id
	private int id;
	String pictureType;//图片类型
	String pictureDescribe;//描述
	/**
	 * Picks which id becomes the upload's fid unless the picture type decides first: 2 gives
	 * villagerfId, 1 or 6 give householdhfId, 4 or 5 give projeceId, and other values give
	 * memberId.
	 */
	int tag;
	String person;//作者
	String fund;//善款
	String month;//月份
	String annual;//年份
	/**
	 * Local path of the image. Uploads skip rows whose path is null or whose file is missing, and
	 * a successful upload deletes both this file and the row.
	 */
	String file;//图片路径
	String picId;//每张图片唯一id
	String memberId;//成员类型的id
	String householdhfId;//户编号
	String villagerfId;//受助者id
	String projeceId;//项目id
	/**
	 * Rows with value 2 are the ones uploadPicByDB sends.
	 */
	int updateState;//更新状态

	public String getPicId() {
		return picId;
	}
	public void setPicId(String picId) {
		this.picId = picId;
	}
	public int getUpdateState() {
		return updateState;
	}
	public void setUpdateState(int updateState) {
		this.updateState = updateState;
	}
	public String getVillagerfId() {
		return villagerfId;
	}
	public void setVillagerfId(String villagerfId) {
		this.villagerfId = villagerfId;
	}
	public String getHouseholdhfId() {
		return householdhfId;
	}
	public void setHouseholdhfId(String householdhfId) {
		this.householdhfId = householdhfId;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getPictureType() {
		return pictureType;
	}
	public void setPictureType(String pictureType) {
		this.pictureType = pictureType;
	}
	public String getPictureDescribe() {
		return pictureDescribe;
	}
	public void setPictureDescribe(String pictureDescribe) {
		this.pictureDescribe = pictureDescribe;
	}
	public String getAnnual() {
		return annual;
	}
	public void setAnnual(String annual) {
		this.annual = annual;
	}
	public int getTag() {
		return tag;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}
	public String getFund() {
		return fund;
	}
	public void setFund(String fund) {
		this.fund = fund;
	}
	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public String getProjeceId() {
		return projeceId;
	}
	public void setProjeceId(String projeceId) {
		this.projeceId = projeceId;
	}
	public String getPerson() {
		return person;
	}
	public void setPerson(String person) {
		this.person = person;
	}
	
	
}
