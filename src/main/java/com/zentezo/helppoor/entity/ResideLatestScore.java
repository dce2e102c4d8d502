/*
 * Holds one residence's latest score breakdown in public mutable fields, read and written
 * directly: per-area scores, two target values and a total.
 */
package com.zentezo.helppoor.entity;

public class ResideLatestScore {
    
    public int statTime;
    
    public int monthTag;
    
    public int house;
    
    public int basicLiving;
    
    public String famProperty;
    
    public double famDpi;
    
    public double famDpiTarget;
    
    public double education;
    
    public double educationTarget;
    
    public double medical;
    
    public double social;
    
    public int helpFam;
    
    public double totalScore;

}
