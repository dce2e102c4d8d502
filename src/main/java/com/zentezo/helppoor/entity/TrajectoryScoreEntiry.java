/*
 * Holds one month's total score for a score trajectory, and is serializable.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;

public class TrajectoryScoreEntiry implements Serializable{

    private String monthTag;//月份
    
    private double totalScore;//月得分
    
    /**
     * Accessor names differ from the fields: getScore/setScore use totalScore, and
     * getMonth/setMonth use monthTag.
     */
    public double getScore(){
        return totalScore;
    }
    
    public void setScore(double score){
        this.totalScore = score;
    }

    public String getMonth(){
        return monthTag;
    }
    
    public void setMonth(String month){
        this.monthTag = month;
    }
    
}
