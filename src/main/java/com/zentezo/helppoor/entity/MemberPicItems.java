/*
 * Holds one picture record: numeric id, type and year, a description, a URL, and a standard and a
 * zoomed path. It has only plain getters and setters.
 */
package com.zentezo.helppoor.entity;

/**
 * Unlike the other entity classes shown, this one does not implement Serializable. Id, type and
 * year are numeric here, while PhotoEntity keeps the same fields as Strings.
 */
public class MemberPicItems {
    /** 图片id */
    private long picId; 
    /** 图片类型 */
    private int pictureType; 
    /** 图片描述 */
    private String pictureDescribe; 
    /** 图片地址 */
    private String url;  
    /** 建档年份 */
    private int annual;
    /** 标准图 */
    private String path; 
    /** 缩略图 */
    private String pathZoom;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public long getPicId() {
		return picId;
	}
	public void setPicId(long picId) {
		this.picId = picId;
	}
	public int getPictureType() {
		return pictureType;
	}
	public void setPictureType(int pictureType) {
		this.pictureType = pictureType;
	}
	public String getPictureDescribe() {
		return pictureDescribe;
	}
	public void setPictureDescribe(String pictureDescribe) {
		this.pictureDescribe = pictureDescribe;
	}
	public int getAnnual() {
		return annual;
	}
	public void setAnnual(int annual) {
		this.annual = annual;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPathZoom() {
		return pathZoom;
	}
	public void setPathZoom(String pathZoom) {
		this.pathZoom = pathZoom;
	}
	
    
    
}
