/*
 * Carries a residence's score overview through getter and setter pairs that store and return each
 * value unchanged; totalScore is not computed from the parts.
 */
package com.zentezo.helppoor.entity;

public class ResidenceOverviewBean
{

    private String residenceId;

    private String famProperty;

    private double famDpi;

    private double famDpiTarget;

    /**
     * basicLiving is a double here but an int in ResideLatestScore, so copying it into that class
     * needs an explicit cast that drops any fraction, e.g. 2.7 becomes 2.
     */
    private double basicLiving;

    private int house;

    private double education;

    private double educationTarget;

    private double medical;

    private double social;

    /**
     * helpFam is likewise a double here and an int in ResideLatestScore.
     */
    private double helpFam;

    private double totalScore;

    /**
     * monthTag is a double here, an int in ResideLatestScore and a String in
     * TrajectoryScoreEntiry; convert it explicitly when moving a month tag between them.
     */
    private double monthTag;

    private int statTime;

    public String getResidenceId()
    {
        return residenceId;
    }

    public void setResidenceId(String residenceId)
    {
        this.residenceId = residenceId;
    }

    public String getFamProperty()
    {
        return famProperty;
    }

    public void setFamProperty(String famProperty)
    {
        this.famProperty = famProperty;
    }

    public double getFamDpi()
    {
        return famDpi;
    }

    public void setFamDpi(double famDpi)
    {
        this.famDpi = famDpi;
    }

    public double getFamDpiTarget()
    {
        return famDpiTarget;
    }

    public void setFamDpiTarget(double famDpiTarget)
    {
        this.famDpiTarget = famDpiTarget;
    }

    public double getBasicLiving()
    {
        return basicLiving;
    }

    public void setBasicLiving(double basicLiving)
    {
        this.basicLiving = basicLiving;
    }

    public int getHouse()
    {
        return house;
    }

    public void setHouse(int house)
    {
        this.house = house;
    }

    public double getEducation()
    {
        return education;
    }

    public void setEducation(double education)
    {
        this.education = education;
    }

    public double getEducationTarget()
    {
        return educationTarget;
    }

    public void setEducationTarget(double educationTarget)
    {
        this.educationTarget = educationTarget;
    }

    public double getMedical()
    {
        return medical;
    }

    public void setMedical(double medical)
    {
        this.medical = medical;
    }

    public double getSocial()
    {
        return social;
    }

    public void setSocial(double social)
    {
        this.social = social;
    }

    public double getHelpFam()
    {
        return helpFam;
    }

    public void setHelpFam(double helpFam)
    {
        this.helpFam = helpFam;
    }

    public double getTotalScore()
    {
        return totalScore;
    }

    public void setTotalScore(double totalScore)
    {
        this.totalScore = totalScore;
    }

    public double getMonthTag()
    {
        return monthTag;
    }

    public void setMonthTag(double monthTag)
    {
        this.monthTag = monthTag;
    }

    public int getStatTime()
    {
        return statTime;
    }

    public void setStatTime(int statTime)
    {
        this.statTime = statTime;
    }

}
