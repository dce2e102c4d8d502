/*
 * Holds a village's population overview: total and poor population, a poor rate, an integer score
 * and an aid population count. poorRate is stored on its own rather than computed from poorPop and
 * pop, so the three values can disagree. score is an int here, unlike the double score in
 * VillageBasicInfoEntity.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;

public class VillageCountryOverviewEntity implements Serializable{

    private String countryPac;
    private int pop;
    private int poorPop;
    private double poorRate;
    private int score;
    private int allAidPop;
    
    public String getCountryPac() {
        return countryPac;
    }
    public void setCountryPac(String countryPac) {
        this.countryPac = countryPac;
    }
    public int getPop() {
        return pop;
    }
    public void setPop(int pop) {
        this.pop = pop;
    }
    public int getPoorPop() {
        return poorPop;
    }
    public void setPoorPop(int poorPop) {
        this.poorPop = poorPop;
    }
    public double getPoorRate() {
        return poorRate;
    }
    public void setPoorRate(double poorRate) {
        this.poorRate = poorRate;
    }
    public int getScore() {
        return score;
    }
    public void setScore(int score) {
        this.score = score;
    }
    public int getAllAidPop() {
        return allAidPop;
    }
    public void setAllAidPop(int allAidPop) {
        this.allAidPop = allAidPop;
    }
    
    
}
