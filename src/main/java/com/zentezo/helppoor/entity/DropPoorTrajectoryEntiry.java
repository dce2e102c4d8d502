/*
 * result and the monthly score list are reachable only through getters; result stays 0 and every
 * object field null until something sets them.
 */
package com.zentezo.helppoor.entity;

import java.util.List;

/**
 * Response of the village and household conquerpoortrack actions. The latest scores and the
 * weights are public fields read directly; only the village or the household score is sent.
 */
public class DropPoorTrajectoryEntiry {
	private int result;
	// 每月综合评分
	private List<TrajectoryScoreEntiry> score;
	// 村最新评分
	public CountryLatestScore countryLatestScore;
	// 户最新评分
	public ResideLatestScore resideLatestScore;
	// 各指标权重
	public Weight weight;

	public int getResult() {
		return result;
	}

	public List<TrajectoryScoreEntiry> getScore() {
		return score;
	}

}
