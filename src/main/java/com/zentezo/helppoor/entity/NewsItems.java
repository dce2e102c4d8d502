/*
 * Read-only news entry of four strings; no setters exist, so any field that is never filled stays
 * null and callers must allow for it.
 */
package com.zentezo.helppoor.entity;

/**
 * One news entry. url is the page to open and pic an absolute picture address; time is text.
 */
public class NewsItems {
	private String title;// 标题
	private String time;// 发布时间
	private String url;// 新闻页面地址
	private String pic;// 图片地址

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getUrl() {
		return url;
	}

	public String getPic() {
		return pic;
	}

}
