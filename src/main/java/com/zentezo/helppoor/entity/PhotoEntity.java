/*
 * Serializable picture record whose fields are all kept as Strings, including id, type and year.
 * It adds a creation timestamp and a public count field, and its getters and setters do no parsing
 * or checks.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;

public class PhotoEntity implements Serializable {
    private String picId;
    private String pictureType;
    private String pictureDescribe;
    private String annual;
    private String path;
    /**
     * Public and without accessors, unlike every other field here, so callers read and write it
     * directly. It defaults to 0.
     */
    public int count;
    private String pathZoom;
    /**
     * Stored as a plain String; the class enforces no date format.
     */
    private String createAt;
    
    public String getPicId() {
        return picId;
    }

    public void setPicId(String picId) {
        this.picId = picId;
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

	public String getCreateAt() {
		return createAt;
	}

	public void setCreateAt(String createAt) {
		this.createAt = createAt;
	}
    
    
}
