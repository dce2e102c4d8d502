/*
 * Serializable holder for a single int month id, with a plain getter and setter.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;

public class MothItemsEntity implements Serializable {
	private int monthId; // 月ID

	public int getMonthId() {
		return monthId;
	}

	public void setMonthId(int monthId) {
		this.monthId = monthId;
	}
}
