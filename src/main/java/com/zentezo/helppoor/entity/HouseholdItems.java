/*
 * Serializable bean holding one household's basic details, income, education, social insurance and
 * housing figures, plus a few boolean flags. Most accessors read or write a field directly. The
 * two poor-reason getters are the exception: they do not return the stored codes but look them up
 * in the static PoorListAttrContants.mPoorReasonMap, calling getInstants() before each lookup.
 * getPoorReason builds on both getters to give one joined reason string, so its output depends on
 * that map's contents.
 */
package com.zentezo.helppoor.entity;

import android.text.TextUtils;

import com.zentezo.helppoor.common.config.PoorListAttrContants;

import java.io.Serializable;

public class HouseholdItems implements Serializable{

    //基本信息
    private String residence_id;
    private String country_id;
    private String area_code;
    private String house_holder;
    private String poor_property;
    /**
     * Holds the code as given to the setter; the getter returns the looked-up text instead.
     */
    private String poor_main_reason;
    /**
     * Holds several codes separated by "、", for example "2、5", which getPoor_other_reason splits
     * and translates one by one.
     */
    private String poor_other_reason;
    private String tel;
    private double longitude;
    private double latitude;
    private String helper_name;
    private String visit_time;
    private String visit_count;
    //收入
    private double revenue;
    private double revenue_target;
    //教育保障
    private double education_target;
    private String education;
    //社会保险
    private double society;
    private double society_target;
    //住房
    private String danger_house_target;
    private String danger_house;

    private boolean coord;
    /**
     * A String here, while PoorFamilyBasicInfoEntity stores coord_operate as an int, so copying
     * between the two needs a conversion.
     */
    private String coord_operate;
    private boolean capture;
    private boolean overall;



    public String getResidence_id() {
        return residence_id;
    }

    public void setResidence_id(String residence_id) {
        this.residence_id = residence_id;
    }

    public String getCountry_id() {
        return country_id;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    public String getArea_code() {
        return area_code;
    }

    public void setArea_code(String area_code) {
        this.area_code = area_code;
    }

    public String getHouse_holder() {
        return house_holder;
    }

    public void setHouse_holder(String house_holder) {
        this.house_holder = house_holder;
    }

    public String getPoor_property() {
        return poor_property;
    }

    public void setPoor_property(String poor_property) {
        this.poor_property = poor_property;
    }

    /**
     * Returns the map's entry for the stored code, not the code, so getter and setter are not
     * symmetric. Passing this result back into setPoor_main_reason would store the text where a
     * code is expected.
     */
    public String getPoor_main_reason() {
        // Called before the static map is read, so the lookup below happens after it; keep this
        // order if the lookup moves.
        PoorListAttrContants.getInstants();
        String tempReason = PoorListAttrContants.mPoorReasonMap.get(poor_main_reason);
        return tempReason;
    }

    public void setPoor_main_reason(String poor_main_reason) {
        this.poor_main_reason = poor_main_reason;
    }

    /**
     * Splits the stored codes on "、", translates each through the map and drops codes with no
     * entry, then rejoins with "、". For example, "1、9" where only "1" has an entry gives just that
     * entry's text. A null field gives "".
     */
    public String getPoor_other_reason() {
        //处理脏数据
        String tempReason = "";
        if (poor_other_reason == null) {
            return tempReason;
        }
        String[] attr = poor_other_reason.split("、");
        for (String tem : attr) {
            PoorListAttrContants.getInstants();
            String tem1 = PoorListAttrContants.mPoorReasonMap.get(tem);
            if(tem1 != null){
                // Each kept name is followed by a separator, so a trailing "、" is always left for
                // the trim below.
                tempReason += tem1 +"、";
            }
        }
        // Guards the trim: with no code translated the string is empty, and substring(0, -1) would
        // throw.
        if(tempReason.length()>0){
            tempReason = tempReason.substring(0,tempReason.length()-1);
        }
        return tempReason;
    }

    public void setPoor_other_reason(String poor_other_reason) {
        this.poor_other_reason = poor_other_reason;
    }
    /**
     * Joins the translated main reason with the translated other reasons. The "、" and the second
     * part are added only when other reasons are non-empty, so no trailing separator appears.
     * getPoor_other_reason runs twice here, each time redoing the split and lookups.
     */
    public String getPoorReason(){
        String reason;
        // getPoor_other_reason returns "" rather than null, so in practice this check only tests
        // for an empty string.
        if(!TextUtils.isEmpty(getPoor_other_reason())){
            reason = getPoor_main_reason()+"、"+getPoor_other_reason();
        } else {
            reason = getPoor_main_reason();
        }
        return reason;
    }
    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getHelper_name() {
        return helper_name;
    }

    public void setHelper_name(String helper_name) {
        this.helper_name = helper_name;
    }

    public String getVisit_time() {
        return visit_time;
    }

    public void setVisit_time(String visit_time) {
        this.visit_time = visit_time;
    }

    public String getVisit_count() {
        return visit_count;
    }

    public void setVisit_count(String visit_count) {
        this.visit_count = visit_count;
    }

    public double getRevenue() {
        return revenue;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public double getRevenue_target() {
        return revenue_target;
    }

    public void setRevenue_target(double revenue_target) {
        this.revenue_target = revenue_target;
    }

    public double getEducation_target() {
        return education_target;
    }

    public void setEducation_target(double education_target) {
        this.education_target = education_target;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public double getSociety() {
        return society;
    }

    public void setSociety(double society) {
        this.society = society;
    }

    public double getSociety_target() {
        return society_target;
    }

    public void setSociety_target(double society_target) {
        this.society_target = society_target;
    }

    public String getDanger_house_target() {
        return danger_house_target;
    }

    public void setDanger_house_target(String danger_house_target) {
        this.danger_house_target = danger_house_target;
    }

    public String getDanger_house() {
        return danger_house;
    }

    public void setDanger_house(String danger_house) {
        this.danger_house = danger_house;
    }

    public boolean isCapture() {
        return capture;
    }

    public void setCapture(boolean capture) {
        this.capture = capture;
    }

    public boolean isCoord() {
        return coord;
    }

    public void setCoord(boolean coord) {
        this.coord = coord;
    }

    public String getCoord_operate() {
        return coord_operate;
    }

    public void setCoord_operate(String coord_operate) {
        this.coord_operate = coord_operate;
    }

    public boolean isOverall() {
        return overall;
    }

    public void setOverall(boolean overall) {
        this.overall = overall;
    }
}
