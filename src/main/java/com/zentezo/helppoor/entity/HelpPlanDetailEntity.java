/*
 * Holds one help plan's cadre, person in charge, date, title and content as strings; the date is
 * kept as text and never parsed here.
 */
package com.zentezo.helppoor.entity;

public class HelpPlanDetailEntity {

    private String cadre;// 干部
    private String charger;// 负责人
    private String makeupDate;// 制定时间
    private String title; // 帮扶计划标题
    private String content;// 帮扶计划内容
    
    /**
     * The no-argument form leaves every field null until the setters run.
     */
    public HelpPlanDetailEntity() {
	}
    
    /**
     * All five parameters are Strings, so swapping two still compiles; pass them in the order
     * cadre, charger, makeupDate, title, content.
     */
    public HelpPlanDetailEntity(String cadre, String charger, String makeupDate, String title, String content) {
		this.cadre = cadre;
		this.charger = charger;
		this.makeupDate = makeupDate;
		this.title = title;
		this.content = content;
	}

    public String getCadre() {
        return cadre;
    }

    public void setCadre(String cadre) {
        this.cadre = cadre;
    }

    public String getCharger() {
        return charger;
    }

    public void setCharger(String charger) {
        this.charger = charger;
    }

    public String getMakeupDate() {
        return makeupDate;
    }

    public void setMakeupDate(String makeupDate) {
        this.makeupDate = makeupDate;
    }

        

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    

}
