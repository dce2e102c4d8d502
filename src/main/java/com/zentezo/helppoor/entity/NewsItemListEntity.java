/*
 * Getter-only holder pairing a category string with its list of NewsItems; the list is returned as
 * stored.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * One news group: a category title and its news.
 */
public class NewsItemListEntity {
	private String category;// 栏目名称
	private List<NewsItems> list;

	public String getCategory() {
		return category;
	}

	public List<NewsItems> getList() {
		return list;
	}

}
