/*
 * Serializable bean for one poor household's detail view. It holds reasons, property, income
 * figures, housing danger level, address, coordinates, a list of PhotoEntity pictures and per-type
 * picture counts. Unlike HouseholdItems and PoorFamilyMemberEntity, every getter returns its field
 * exactly as stored, so poor reasons here stay in code form with no map lookup.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;
import java.util.List;

/** 贫困户详细信息 */
public class PoorFamilyBasicInfoEntity implements Serializable {
    private String residence_base;
    /**
     * Returned raw by its getter, whereas HouseholdItems translates the same field through
     * PoorListAttrContants.
     */
    private String poor_main_reason;
    /**
     * Kept as the raw string, with any "、" separators left intact; nothing here splits it.
     */
    private String poor_other_reason;
    private String poor_property;
    private double family_income;
    private double family_avg_income;
    /**
     * Kept as a String, so no numeric range is checked.
     */
    private String house_danger_level;
    private String family_address;
    private String area_code;
    private String house_holder;
    private String residence_id;
    /**
     * The list reference is stored and returned as is, with no copy, and stays null until
     * setPictures is called.
     */
    private List<PhotoEntity> pictures;
    private String tel;
    private double longitude;
    private double latitude;
    /**
     * Defaults to false until set; this class attaches no behaviour to it.
     */
    private boolean coord;
    /**
     * An int here but a String in HouseholdItems; it defaults to 0 when never set.
     */
    private int coord_operate;

    /**
     * Public as well as exposed through getter and setter, so it can change without passing
     * through setPictures_count.
     */
    public List<PicturesCountEntity> pictures_count;

    public String getResidence_id() {
        return residence_id;
    }

    public void setResidence_id(String residence_id) {
        this.residence_id = residence_id;
    }

    public List<PhotoEntity> getPictures() {
        return pictures;
    }

    public void setPictures(List<PhotoEntity> pictures) {
        this.pictures = pictures;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getResidence_base() {
        return residence_base;
    }

    public void setResidence_base(String residence_base) {
        this.residence_base = residence_base;
    }

    public String getPoor_main_reason() {
        return poor_main_reason;
    }

    public void setPoor_main_reason(String poor_main_reason) {
        this.poor_main_reason = poor_main_reason;
    }

    public String getPoor_other_reason() {
        return poor_other_reason;
    }

    public void setPoor_other_reason(String poor_other_reason) {
        this.poor_other_reason = poor_other_reason;
    }

    public String getPoor_property() {
        return poor_property;
    }

    public void setPoor_property(String poor_property) {
        this.poor_property = poor_property;
    }

    public double getFamily_income() {
        return family_income;
    }

    public void setFamily_income(double family_income) {
        this.family_income = family_income;
    }

    public double getFamily_avg_income() {
        return family_avg_income;
    }

    public void setFamily_avg_income(double family_avg_income) {
        this.family_avg_income = family_avg_income;
    }

    public String getHouse_danger_level() {
        return house_danger_level;
    }

    public void setHouse_danger_level(String house_danger_level) {
        this.house_danger_level = house_danger_level;
    }

    public String getFamily_address() {
        return family_address;
    }

    public void setFamily_address(String family_address) {
        this.family_address = family_address;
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

    public boolean isCoord() {
        return coord;
    }

    public void setCoord(boolean coord) {
        this.coord = coord;
    }

    public int getCoord_operate() {
        return coord_operate;
    }

    public void setCoord_operate(int coord_operate) {
        this.coord_operate = coord_operate;
    }

    public List<PicturesCountEntity> getPictures_count() {
        return pictures_count;
    }

    public void setPictures_count(List<PicturesCountEntity> pictures_count) {
        this.pictures_count = pictures_count;
    }
}
