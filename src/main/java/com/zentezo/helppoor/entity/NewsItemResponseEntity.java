/*
 * Getter-only holder of a result code and the news groups, each a NewsItemListEntity, kept in the
 * order they were stored.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * Response of news/index.action. The first group feeds the carousel, the others are sections.
 */
public class NewsItemResponseEntity {
	private int result;
	private List<NewsItemListEntity> data;

	public int getResult() {
		return result;
	}

	public List<NewsItemListEntity> getData() {
		return data;
	}

}
