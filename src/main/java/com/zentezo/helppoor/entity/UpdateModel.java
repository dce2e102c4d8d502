/*
 * Mutable holder of an update check's answer: a result code, the two flags, and the new package's
 * notes, size, version and download address. The flags are ints rather than booleans, so callers
 * compare them with 1.
 */
package com.zentezo.helppoor.entity;

/**
 * Response of os/update.action. update and force are 1 for yes; appSize is in bytes and text may
 * hold HTML.
 */
public class UpdateModel {
	private int result;
	/**
	 * msg and requestId have setters but no getters, so this class keeps them without exposing
	 * them to callers.
	 */
	private String msg;
	private int update;// 是否有新版本
	private int force;// 是否强制升级
	private String requestId;
	private String text;// 升级说明
	private double appSize;// 安装包大小
	private String version;// 新版本号
	private String url;// 安装包地址

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * An unset flag reads 0, never 1, so a missing field counts as no update.
	 */
	public int getUpdate() {
		return update;
	}

	public void setUpdate(int update) {
		this.update = update;
	}

	public int getForce() {
		return force;
	}

	public void setForce(int force) {
		this.force = force;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public double getAppSize() {
		return appSize;
	}

	public void setAppSize(double appSize) {
		this.appSize = appSize;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
