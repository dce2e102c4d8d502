/*
 * Mutable row of four display strings with plain getters and setters; nothing is parsed or checked
 * here, so whatever text is set is exactly what gets shown, and an unset field reads as null.
 */
package com.zentezo.helppoor.entity;

/**
 * One indicator row of the drop-poor track, already formatted for display. Yes/no indicators
 * leave real and goal null.
 */
public class TrajectoryEntiry {
	private String name;// 指标名称
	private String real;// 实际值
	private String goal;// 目标值
	private String weight;// 权重

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReal() {
		return real;
	}

	public void setReal(String real) {
		this.real = real;
	}

	public String getGoal() {
		return goal;
	}

	public void setGoal(String goal) {
		this.goal = goal;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

}
