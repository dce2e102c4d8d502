/*
 * Serializable holder for one photo entry. It stores its file URL, fixed at construction because
 * there is no setter, along with an optional name, id and type, and a flag set through setIsCamera
 * and read back by isCamera.
 */
package com.zentezo.helppoor.gather.vo;

import java.io.Serializable;

public class PhotoVO implements Serializable {

	String photoName;
	String fileUrl;
	String picId;
	boolean IsCamera;
	String type;
	public PhotoVO(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getPicId() {
		return picId;
	}

	public boolean isCamera() {
		return IsCamera;
	}

	public void setIsCamera(boolean isCamera) {
		IsCamera = isCamera;
	}

	public void setPicId(String picId) {
		this.picId = picId;
	}

	public String getPhotoName() {
		return photoName;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
