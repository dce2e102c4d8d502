/*
 * Immutable slice value: the constructor sets label, value and colour once and only getters
 * follow, so a changed slice needs a new object.
 */
package com.zentezo.helppoor.entity;

/**
 * One slice of the data report pie chart: its label, its value in percent and its colour (ARGB).
 */
public class PieDataEntity {
	private String label;
	private float value;
	private int color;

	public PieDataEntity(String label, float value, int color) {
		this.label = label;
		this.value = value;
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public float getValue() {
		return value;
	}

	public int getColor() {
		return color;
	}

}
