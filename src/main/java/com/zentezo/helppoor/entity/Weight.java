/*
 * Holds integer weights in public fields, all zero until assigned: seven are named like the
 * ResideLatestScore score fields, and eight more weight village indicators.
 */
package com.zentezo.helppoor.entity;

public class Weight {

    public int house;
    public int basicLiving;
    public int education;
    public int medical;
    public int famDpi;
    public int helpFam;
    public int social;
    public int poorRateWeight;//贫困人口发生率权重
    public int ownCapitalWeight;//自有资金权重
    public int netWeight;//宽带权重
    public int electrifyWeight;//通电权重
    public int healthWeight;//卫生室权重
    public int roadWeight;//通村水泥路权重
    public int tvWeight;//华数电视权重
    public int waterWeight;//安全饮水工程权重
}
